/*
 * Drives a CRFMI_ONLINE reader through ReaderRun against scripted monitor samples and checks the
 * points it queues: values and times, rounding to whole seconds, pacing by SAMPLE_SEC, ending and
 * closing, and a second reader on the same HOSTNAME taking over from the first. Each test sets the
 * crfmi.samples system property to what ReaderRun.file returns for its lines, then configures and
 * opens readers. The property is global to the JVM, so every test sets its own before configuring.
 */
package plugin.reader.crfmi_online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.phm.core.daccess.DataPoint;
import com.phm.core.daccess.ReaderException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import plugin.reader.ReaderRun;

class CRFMI_ONLINETest {

    /** A monitor file of count samples, tstamp 1, 2, ... and cpu equal to it. */
    private static String monitor(int count) throws Exception {
        final List<String> lines = new ArrayList<String>();
        for (int i = 1; i <= count; i++) {
            // Each sample is a "sample" line and one fte line, so count samples take 2 * count
            // lines; cpu equal to tstamp lets a test tell from a value which sample it came from.
            lines.addAll(Arrays.asList("sample", "fte tstamp=" + i + " cpu=" + i));
        }
        return ReaderRun.file(lines.toArray(new String[0]));
    }

    @Test
    void masterDeliversTheMonitorsSamplesUntilOneHasNoTstamp() throws Exception {
        // Four samples: two that round to the same second, one without mem, and a last one without
        // tstamp, which the test expects to end the run.
        System.setProperty("crfmi.samples", ReaderRun.file("sample", "fte tstamp=100.2 cpu=5 mem=7",
                "sample", "fte tstamp=100.4 cpu=6 mem=8", "sample", "fte tstamp=101.6 cpu=7", "sample", "fte cpu=8"));
        // Three streams, which are values 0 to 2 of each point: tstamp, cpu and mem, as the
        // asserts below read them.
        final CRFMI_ONLINE reader = ReaderRun.configure(new CRFMI_ONLINE(), "HOSTNAME", "alone", "SAMPLE_SEC", 1);
        assertEquals(3, reader.getDataStreams().size());
        final ReaderRun run = ReaderRun.open(reader);
        final DataPoint first = run.take();
        final DataPoint second = run.take();
        // The run is expected to end by itself on the tstamp-less sample, with the ReaderException
        // checked below as its failure.
        run.awaitEnd();

        // tstamp 100.2 rounds to 100 s, so the point's time is 100000 ms.
        assertEquals(Arrays.asList(100000L, 100.2, 5.0, 7.0), Arrays.asList(first.getTime(), first.getVal(0), first.getVal(1), first.getVal(2)));
        // 100.4 rounds to the same second and is dropped; mem is absent from 101.6.
        assertEquals(Arrays.asList(102000L, 7.0, -9999.0), Arrays.asList(second.getTime(), second.getVal(1), second.getVal(2)));
        // 101.6 rounds to 102 s, giving 102000 ms, and the fourth sample adds no point after it.
        assertTrue(run.queue.isEmpty());
        assertInstanceOf(ReaderException.class, run.failure);
    }

    @Test
    void masterWaitsASampleIntervalBetweenSamples() throws Exception {
        // Fifty samples are far more than 2 s of pacing can deliver, so a full queue would show
        // the file was read without waiting.
        System.setProperty("crfmi.samples", monitor(50));
        final ReaderRun run = ReaderRun.open(ReaderRun.configure(new CRFMI_ONLINE(), "HOSTNAME", "paced", "SAMPLE_SEC", 1));
        Thread.sleep(2000);
        // close must make open() return within 1.5 s although samples remain.
        assertTrue(run.close(1500));
        // At one sample per second, 2 s allow two or three points.
        assertTrue(run.queue.size() <= 3, run.queue.size() + " points in 2 s");
    }

    /** A sample interval over a minute gives a stats map without minute markers. */
    @Test
    void aSampleIntervalOverAMinuteStillEndsOpenCleanly() throws Exception {
        System.setProperty("crfmi.samples", monitor(1));
        ReaderRun.open(ReaderRun.configure(new CRFMI_ONLINE(), "HOSTNAME", "slow", "SAMPLE_SEC", 120)).assertClosesCleanly();
    }

    @Test
    void secondReaderFollowsTheMasterThroughTheSwitchAndTakesOverWhenItCloses() throws Exception {
        // Thirty samples: enough for three master points, the switch and the seven the follower
        // takes.
        System.setProperty("crfmi.samples", monitor(30));
        // Both readers share HOSTNAME failover, which the test relies on to pair them; the one
        // opened first is the master.
        final CRFMI_ONLINE master = ReaderRun.configure(new CRFMI_ONLINE(), "HOSTNAME", "failover", "SAMPLE_SEC", 1);
        final CRFMI_ONLINE follower = ReaderRun.configure(new CRFMI_ONLINE(), "HOSTNAME", "failover", "SAMPLE_SEC", 1);
        // Both report the same streams, so value 1 is cpu for either.
        assertEquals(master.getDataStreams().size(), follower.getDataStreams().size());
        final ReaderRun masterRun = ReaderRun.open(master);
        final ReaderRun followerRun = ReaderRun.open(follower);
        final List<Double> masterValues = new ArrayList<Double>();
        for (int i = 0; i < 3; i++) {
            masterValues.add((Double) masterRun.take().getVal(1));
        }
        // Closing the master is the switch: from here the follower must produce the points itself.
        assertTrue(masterRun.close(3000));

        final List<Double> followerValues = new ArrayList<Double>();
        for (int i = 0; i < 7; i++) {
            final DataPoint point = followerRun.take();
            // A point's time is its tstamp rounded to whole seconds, in ms: tstamp 4 gives 4000.
            assertEquals(point.getTime(), Math.round((Double) point.getVal(0)) * 1000);
            followerValues.add((Double) point.getVal(1));
        }
        assertTrue(followerRun.close(3000));
        // The same points as the master's, then the monitor's series goes on without a gap.
        assertEquals(masterValues, followerValues.subList(0, 3));
        // cpu equals tstamp, so each value one above the last means no sample was lost or repeated
        // across the switch.
        for (int i = 1; i < followerValues.size(); i++) {
            assertEquals(followerValues.get(i - 1) + 1, followerValues.get(i));
        }
    }
}
