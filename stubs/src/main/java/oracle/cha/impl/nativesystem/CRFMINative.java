// Stand-in for the OS monitor daemon (a device, not to be had): plays back the sample file that the
// system property crfmi.samples names (format in README.md).
package oracle.cha.impl.nativesystem;

import java.io.IOException;
import java.util.ArrayList;

/** A context on the one OS monitor of the process: every context reads on where the last one stopped. */
public class CRFMINative extends ConfigurableReader {
    public static final String SAMPLES_PROPERTY = "crfmi.samples";

    private static SampleFile monitor;

    public void initContext() throws IOException {
        synchronized (CRFMINative.class) {
            if (monitor == null || !monitor.path.equals(System.getProperty(SAMPLES_PROPERTY))) {
                monitor = new SampleFile(SAMPLES_PROPERTY);
            }
        }
    }

    public void exitContext() {
    }

    /** The stream names of the samples, then the imported metrics. */
    public ArrayList<String> getStreamList() {
        return streamList(monitor.samples);
    }

    public SampleRecord getSample() throws IOException {
        return withExternalMetrics(monitor.next("OS monitor"));
    }
}
