/*
 * Stands in for the engine in reader tests. It sets configs by name, selects every stream, runs
 * open(queue) on a thread of its own and keeps any exception it throws in failure. A test calls
 * configure and then open, takes points from the queue, and ends with close or
 * assertClosesCleanly.
 */
package plugin.reader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.phm.core.daccess.DataPoint;
import com.phm.core.daccess.OnlineDataReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Drives a reader as the engine does: configs by name, all streams selected, open(queue) on its own thread. */
public final class ReaderRun {
    public final OnlineDataReader reader;
    public final BlockingQueue<DataPoint> queue = new LinkedBlockingQueue<DataPoint>();
    /**
     * Written by the thread running open and read by the test thread, so volatile makes sure the
     * test sees the stored exception.
     */
    public volatile Exception failure;
    private final Thread thread;

    /**
     * The thread is only created here; open starts it after the object is fully built.
     */
    private ReaderRun(OnlineDataReader reader) {
        this.reader = reader;
        thread = new Thread(() -> {
            try {
                reader.open(queue);
            } catch (Exception e) {
                failure = e;
            }
        });
    }

    /** Sets configs given as name, value, ... and selects all streams. */
    public static <R extends OnlineDataReader> R configure(R reader, Object... nameValues) throws Exception {
        final ArrayList<Object> configs = new ArrayList<Object>(reader.getConfigs());
        for (int i = 0; i < nameValues.length; i += 2) {
            // Names are matched exactly; an unknown name gives index −1, and set then throws.
            configs.set(reader.getConfigNames().indexOf(nameValues[i]), nameValues[i + 1]);
        }
        reader.setConfigs(configs);
        reader.setSelectedStreams(reader.getDataStreams());
        return reader;
    }

    public static ReaderRun open(OnlineDataReader reader) {
        final ReaderRun run = new ReaderRun(reader);
        run.thread.start();
        return run;
    }

    public DataPoint take() throws InterruptedException {
        // Waits up to 10 s and then fails the test instead of returning null.
        final DataPoint point = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(point, "no data point within 10 s");
        return point;
    }

    /** Closes the reader and waits at most waitMSec for open() to end; true when it ended. */
    public boolean close(long waitMSec) throws Exception {
        reader.close();
        // The join has a time limit, so a reader that never returns from open gives false instead
        // of hanging the test.
        thread.join(waitMSec);
        return !thread.isAlive();
    }

    /** Once open() runs, close() ends it within 3 s, with no failure and the reader closed. */
    public void assertClosesCleanly() throws Exception {
        // Polls up to 500 × 10 ms = 5 s for the reader to report itself open, so that close does
        // not come before open has started.
        for (int i = 0; i < 500 && !reader.isOpen(); i++) {
            Thread.sleep(10);
        }
        assertTrue(close(3000), "open() did not end within 3 s of close()");
        assertNull(failure);
        assertFalse(reader.isOpen());
    }

    public void awaitEnd() throws InterruptedException {
        thread.join(10000);
    }

    /** A temporary file holding the lines. */
    public static String file(String... lines) throws Exception {
        final Path path = Files.createTempFile("reader", ".txt");
        path.toFile().deleteOnExit();
        // Lines are joined with "\n" and no final newline, the file is deleted when the JVM exits,
        // and the method returns the path as a string.
        return Files.write(path, String.join("\n", lines).getBytes()).toString();
    }
}
