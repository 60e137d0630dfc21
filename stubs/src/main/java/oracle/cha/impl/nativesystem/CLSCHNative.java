// Stand-in for the database instance and its sampling library (a server, not to be had): plays back
// the sample file that the system property clsch.samples names (format in README.md).
package oracle.cha.impl.nativesystem;

import java.io.IOException;
import java.util.ArrayList;

/** One context on a database instance; each context plays the file back from its first sample. */
public class CLSCHNative extends ConfigurableReader {
    public static final String SAMPLES_PROPERTY = "clsch.samples";

    private SampleFile database;

    public void initDbContext() throws IOException {
        database = new SampleFile(SAMPLES_PROPERTY);
    }

    public void exitDbContext() {
        database = null;
    }

    /** The stream names of the samples, then the imported metrics. */
    public ArrayList<String> getDbStreamList(String host, String instance) {
        return streamList(database.samples);
    }

    public SampleRecord getDbSample(String host, String instance) throws IOException {
        return withExternalMetrics(database.next("Database instance " + instance));
    }
}
