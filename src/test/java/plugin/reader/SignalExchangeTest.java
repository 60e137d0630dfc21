/*
 * Tests that CRFMI_ONLINE and SMR_ONLINE readers pass values to each other through the rules of a
 * rule set. The rule file and the sample files reach the readers through system properties. The
 * first test runs one OS reader and two instance readers together. The second drives a
 * TransferHandler directly to check what an import keeps after its source is gone.
 */
package plugin.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.phm.core.daccess.DataPoint;
import com.phm.core.daccess.DataStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cha.diag.CauseSignal;
import oracle.cha.impl.nativesystem.ConfigurableReader;
import oracle.cha.util.SignalCrossbarSwitch.Signal;

import org.junit.jupiter.api.Test;

import plugin.reader.crfmi_online.CRFMI_ONLINE;
import plugin.reader.smr_online.Configuration;
import plugin.reader.smr_online.SMR_ONLINE;
import plugin.reader.smr_online.TransferHandler;

class SignalExchangeTest {

    /**
     * Finds a stream's index by name, and fails the test if there is none.
     */
    private static int streamIndex(List<DataStream> streams, String name) {
        for (int i = 0; i < streams.size(); i++) {
            if (streams.get(i).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no stream " + name);
    }

    @Test
    void readersShareSignalsThroughTheRuleSetsExportsAndImports() throws Exception {
        // The readers below use RULE_SET 7, so the last line, whose first field is 8, is there
        // only to be left out.
        System.setProperty("signal.rules", ReaderRun.file(
                "7 CRFMINative export $HOSTNAME.num_cpus=num_cpus",
                "7 CLSCHNative import $HOSTNAME.num_cpus=num_cpus",
                "7 CLSCHNative export $INSTANCE.db_time=db_time",
                "7 CRFMINative import *.db_time=db_time_all",
                "8 CLSCHNative export $INSTANCE.db_time=other"));
        final List<String> monitor = new ArrayList<String>();
        // Thirty samples, each reporting num_cpus=4, keep the OS reader running for the whole
        // test.
        for (int i = 1; i <= 30; i++) {
            monitor.add("sample");
            monitor.add("fte tstamp=" + i + " num_cpus=4");
        }
        System.setProperty("crfmi.samples", ReaderRun.file(monitor.toArray(new String[0])));
        // Each of the three samples has db_time 2.5, and stat 2 rises by 200 each time.
        System.setProperty("clsch.samples", ReaderRun.file("sample", "fte db_time=2.5", "stat 2=1000",
                "sample", "fte db_time=2.5", "stat 2=1200", "sample", "fte db_time=2.5", "stat 2=1400"));

        final CRFMI_ONLINE os = ReaderRun.configure(new CRFMI_ONLINE(), "HOSTNAME", "xnode", "SAMPLE_SEC", 1, "RULE_SET", 7);
        final ReaderRun osRun = ReaderRun.open(os);
        // Waiting for the OS reader's first point means its num_cpus export exists before the
        // instance readers open.
        osRun.take();
        final List<ReaderRun> dbRuns = new ArrayList<ReaderRun>();
        for (final String instance : new String[] {"xdb1", "xdb2"}) {
            dbRuns.add(ReaderRun.open(ReaderRun.configure(new SMR_ONLINE(), "HOSTNAME", "xnode", "INSTANCE", instance,
                    "SAMPLE_SEC", 1, "RULE_SET", 7)));
        }

        // The CPU count from the OS reader shows as SMR_ONLINE's stream and divides its CPU usage.
        final int numCpus = streamIndex(dbRuns.get(0).reader.getDataStreams(), "num_cpus");
        final DataPoint first = dbRuns.get(0).take();
        final DataPoint second = dbRuns.get(0).take();
        assertEquals(4.0, second.getVal(numCpus));
        final double seconds = (second.getTime() - first.getTime()) / 1000.0;
        // Between the two points, stat 2 rises by 200, which is divided by the seconds elapsed and
        // then by 4 CPUs; one second apart, that gives 200 / 1 / 4 = 50.
        assertEquals(200 / seconds / 4, second.getDetailStore().getInstanceResources().get(CauseSignal.CPU), 1e-9);

        // The wildcard import sums both instances' exports.
        final int dbTimeAll = streamIndex(os.getDataStreams(), "db_time_all");
        double sum = 0.0;
        // Takes up to eight points, until both instances' exports of 2.5 have come in and add up
        // to 5.0.
        for (int i = 0; i < 8 && sum != 5.0; i++) {
            sum = (Double) osRun.take().getVal(dbTimeAll);
        }
        assertEquals(5.0, sum);
        for (final ReaderRun run : dbRuns) {
            assertTrue(run.close(3000));
        }
        assertTrue(osRun.close(3000));
    }

    @Test
    void anImportKeepsItsLastValueOnceItsSourceDeregistersTheSignal() throws Exception {
        final Configuration config = new Configuration();
        config.add("HOSTNAME", String.class, "gone");
        // The handler uses rule set 9, and its configuration gives HOSTNAME as "gone", which fills
        // in $HOSTNAME in the import below.
        final TransferHandler handler = new TransferHandler(config, 9);
        final Map<String, Double> metrics = new HashMap<String, Double>();
        final ConfigurableReader reader = new ConfigurableReader() {
            @Override
            public synchronized void setExternalMetric(String metric, Double value) {
                metrics.put(metric, value);
            }
        };
        reader.getImportMetrics().add("$HOSTNAME.num_cpus=num_cpus");
        handler.registerAsSignalConsumer(new SMR_ONLINE(), reader);
        final Signal signal = new Signal("gone", "num_cpus", 9);
        // The value 4.0 is set and pushed once, the signal is then deregistered, and a second push
        // must still deliver 4.0 as num_cpus.
        handler.setSignalValue(signal, 4.0);
        handler.setExternalMetrics(reader);
        handler.deregisterSignal(signal);
        handler.setExternalMetrics(reader);
        assertEquals(4.0, metrics.get("num_cpus"));
    }
}
