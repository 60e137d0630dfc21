/*
 * Tests SMR_ONLINE against the sample file named by the clsch.samples property, which CLSCHNative
 * plays back from its first sample for each context. The checks cover the config list length,
 * stream values in selection order with the missing-value rule, per-container rates and top lists
 * in each point's detail store, instance usage, smoothing across samples and how quickly the
 * reader closes.
 */
package plugin.reader.smr_online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.phm.core.PluginConfigurationException;
import com.phm.core.daccess.DataPoint;
import com.phm.core.daccess.DataStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import oracle.cha.diag.CauseSignal;
import oracle.cha.diag.TopTargetBySignal;
import oracle.cha.target.DetailStore;

import org.junit.jupiter.api.Test;

import plugin.reader.ReaderRun;

class SMR_ONLINETest {

    @Test
    void configListOfWrongLengthIsRefused() {
        final SMR_ONLINE reader = new SMR_ONLINE();
        // Six config names, so a list of two is refused with PluginConfigurationException.
        assertEquals(6, reader.getConfigNames().size());
        assertThrows(PluginConfigurationException.class, () -> reader.setConfigs(new ArrayList<Object>(Arrays.asList("h", "i"))));
    }

    /** Three samples; six PDBs whose CPU rates are k, then 2k per second, and memory k MB. */
    @Test
    void samplesTheDatabaseIntoDataPointsWithRatesTopListsAndInstanceUsage() throws Exception {
        // io is negative, then absent, then exactly -9999 over the three samples.
        final String[] streamLines = {"fte db_time=5 io=-3", "fte db_time=6", "fte db_time=7 io=-9999"};
        // CDB CPU counter in centiseconds: deltas of 40, then 80, between samples.
        final int[] cdbCpu = {1000, 1040, 1120};
        // PDB k's counter is 1000 + k * step, so its deltas are k, then 2k: for P8, 8 then 16.
        final int[] pdbCpuSteps = {0, 1, 3};
        final ArrayList<String> lines = new ArrayList<String>();
        for (int s = 0; s < 3; s++) {
            // The CDB's memory of 67108864 bytes is 64 * 1048576, the 64.0 MB expected as instance
            // memory.
            lines.addAll(Arrays.asList("sample", streamLines[s], "stat 2=" + cdbCpu[s] + " 6=67108864"));
            for (int k = 3; k <= 8; k++) {
                // Containers 3 to 8, each with k MB of memory given in bytes.
                lines.add("CONID:" + k + " name=P" + k + " con_id=" + k + " 2=" + (1000 + k * pdbCpuSteps[s]) + " 6=" + k * 1048576);
            }
        }
        System.setProperty("clsch.samples", ReaderRun.file(lines.toArray(new String[0])));
        // MISSING_VALUE -1.0 keeps replaced values apart from the -9999 that passes through
        // unchanged.
        final SMR_ONLINE reader = ReaderRun.configure(new SMR_ONLINE(), "INSTANCE", "smrtest", "SAMPLE_SEC", 1, "MISSING_VALUE", -1.0);
        final ArrayList<DataStream> streams = reader.getDataStreams();
        assertEquals(Arrays.asList("db_time", "io"), Arrays.asList(streams.get(0).getName(), streams.get(1).getName()));
        // Reversed selection: io becomes value 0 and db_time value 1 of every point.
        reader.setSelectedStreams(new ArrayList<DataStream>(Arrays.asList(streams.get(1), streams.get(0))));

        final ReaderRun run = ReaderRun.open(reader);
        final DataPoint first = run.take();
        final DataPoint second = run.take();
        final DataPoint third = run.take();
        // The timer starts after the takes, so only the close is measured.
        final long closing = System.currentTimeMillis();
        assertTrue(run.close(1500), "open() did not end within 1.5 s of close()");
        assertTrue(System.currentTimeMillis() - closing < 1500);
        // Once open() has returned, the reader must report itself not open.
        assertFalse(reader.isOpen());

        // Selection order; a negative or absent value is the missing value, the default one passes.
        assertEquals(Arrays.asList(-1.0, 5.0), Arrays.asList(first.getVal(0), first.getVal(1)));
        // io is absent from the second sample; db_time is 6.
        assertEquals(Arrays.asList(-1.0, 6.0), Arrays.asList(second.getVal(0), second.getVal(1)));
        assertEquals(-9999.0, third.getVal(0));
        // The first sample fills neither details nor instance usage; both start with the second
        // point.
        assertTrue(first.getDetailStore().getDetails().isEmpty());
        assertTrue(first.getDetailStore().getInstanceResources().isEmpty());

        // Rates are checked against the real time between points rather than SAMPLE_SEC, so dt2
        // and dt3 come from the point times.
        final double dt2 = (second.getTime() - first.getTime()) / 1000.0;
        final double dt3 = (third.getTime() - second.getTime()) / 1000.0;
        final DetailStore details = second.getDetailStore();
        final Map<String, Object> pdb8 = details.getDetails().get("CONID:8");
        // Per second: P8's delta of 8 over dt2, about 8 at one-second pacing.
        assertEquals(8 / dt2, (Double) pdb8.get("2"), 1e-9);
        // Details keep memory in bytes, while the top lists and instance usage below give it in
        // MB.
        assertEquals(8.0 * 1048576, (Double) pdb8.get("6"), 1e-9);
        assertEquals("P8", pdb8.get("name"));
        // The top lists keep the five largest: P3 drops out.
        assertEquals(Arrays.asList(4.0, 5.0, 6.0, 7.0, 8.0), sortedValues(details.getPdbTopLists().get(CauseSignal.MEMORY)));
        // The CPU list is also cut to five of the six PDBs, and its largest entry is P8's.
        assertEquals(5, details.getPdbTopLists().get(CauseSignal.CPU).size());
        assertEquals(8 / dt2, sortedValues(details.getPdbTopLists().get(CauseSignal.CPU)).get(4), 1e-9);
        // Instance CPU is the CDB's own delta, 1040 - 1000 = 40, over dt2, not the PDB sum 3 + 4 +
        // ... + 8 = 33.
        assertEquals(40 / dt2, details.getInstanceResources().get(CauseSignal.CPU), 1e-9);
        // 67108864 bytes become 64.0 MB.
        assertEquals(64.0, details.getInstanceResources().get(CauseSignal.MEMORY), 1e-9);

        // Smoothed: between the rates of the two intervals, for the PDBs and for the CDB.
        final double pdbTop = sortedValues(third.getDetailStore().getPdbTopLists().get(CauseSignal.CPU)).get(4);
        // P8's third-interval delta is 16; a value strictly between the two rates means the new
        // rate was blended with the earlier one, not taken as it is.
        assertTrue(pdbTop > 8 / dt2 && pdbTop < 16 / dt3, "PDB CPU " + pdbTop);
        final double cdb = third.getDetailStore().getInstanceResources().get(CauseSignal.CPU);
        // CDB deltas are 40, then 80; min and max allow for dt2 and dt3 differing.
        assertTrue(cdb > Math.min(40 / dt2, 80 / dt3) && cdb < Math.max(40 / dt2, 80 / dt3), "instance CPU " + cdb);
    }

    /** A sample interval over a minute gives a stats map without minute markers. */
    @Test
    void aSampleIntervalOverAMinuteStillEndsOpenCleanly() throws Exception {
        System.setProperty("clsch.samples", ReaderRun.file("sample", "fte db_time=1"));
        ReaderRun.open(ReaderRun.configure(new SMR_ONLINE(), "INSTANCE", "slow", "SAMPLE_SEC", 120)).assertClosesCleanly();
    }

    /**
     * Sorts ascending in natural order (a null comparator), so index 4 of a five-entry list is its
     * largest value.
     */
    private static ArrayList<Double> sortedValues(ArrayList<TopTargetBySignal> topList) {
        final ArrayList<Double> values = new ArrayList<Double>();
        for (final TopTargetBySignal target : topList) {
            values.add(target.getValue());
        }
        values.sort(null);
        return values;
    }
}
