// Part of the stand-ins for the database and the OS monitor (servers and a device, not to be had):
// plays back the plain text sample file that a system property names (format in README.md).
package oracle.cha.impl.nativesystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The samples of one file, handed out once each, in order. */
final class SampleFile {
    final String path;
    final List<SampleRecord> samples = new ArrayList<SampleRecord>();
    private int next = 0;

    /**
     * Reads the file named by the system property: a line "sample" starts each sample, followed by
     * lines "fte NAME=VALUE ...", "stat KEY=VALUE ..." and "CONID:<n> KEY=VALUE ...".
     */
    SampleFile(String property) throws IOException {
        path = System.getProperty(property);
        if (path == null) {
            throw new IOException("Set the system property " + property + " to a sample file");
        }
        int lineNumber = 0;
        for (final String line : Files.readAllLines(Paths.get(path))) {
            lineNumber++;
            final String[] fields = line.trim().split("\\s+");
            if (fields[0].isEmpty() || fields[0].startsWith("#")) {
                continue;
            }
            if (fields[0].equals("sample")) {
                samples.add(new SampleRecord());
                continue;
            }
            try {
                final SampleRecord sample = samples.get(samples.size() - 1);
                for (int i = 1; i < fields.length; i++) {
                    final String[] pair = fields[i].split("=", 2);
                    if (fields[0].equals("fte")) {
                        sample.getFTESignals().put(pair[0], Double.valueOf(pair[1]));
                    } else if (fields[0].equals("stat")) {
                        sample.getStatistics().put(pair[0], value(pair[1]));
                    } else {
                        sample.getDetails().computeIfAbsent(fields[0], key -> new HashMap<String, Object>())
                                .put(pair[0], value(pair[1]));
                    }
                }
            } catch (RuntimeException e) {
                throw new IOException(path + ":" + lineNumber + ": expected a line 'sample' first, then KEY=VALUE pairs: " + e, e);
            }
        }
    }

    /** A number as a Double, anything else as it is. */
    private static Object value(String text) {
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /** The next sample; after the last one the source has stopped answering. */
    synchronized SampleRecord next(String source) throws IOException {
        if (next >= samples.size()) {
            throw new IOException(source + " stopped answering after the last sample of " + path);
        }
        return samples.get(next++);
    }
}
