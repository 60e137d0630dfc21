// Stand-in for the monitoring library's native readers (not to be had): what the readers call,
// with the playback helpers that CLSCHNative and CRFMINative share.
package oracle.cha.impl.nativesystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A source whose exported and imported signals a rule set configures. */
public abstract class ConfigurableReader {
    private final ArrayList<String> exportMetrics = new ArrayList<String>();
    private final ArrayList<String> importMetrics = new ArrayList<String>();
    private final Map<String, Double> externalMetrics = new LinkedHashMap<String, Double>();

    /** Definitions 'table.name=metric' of the metrics this source exports. */
    public List<String> getExportMetrics() {
        return exportMetrics;
    }

    /** Definitions 'table.name=metric' of the metrics this source imports. */
    public List<String> getImportMetrics() {
        return importMetrics;
    }

    /** Keeps the latest value of an imported metric. */
    public synchronized void setExternalMetric(String metric, Double value) {
        externalMetrics.put(metric, value);
    }

    public void clearSignals() {
        exportMetrics.clear();
        importMetrics.clear();
    }

    /** The stream names of the samples in file order, then the imported metrics. */
    ArrayList<String> streamList(List<SampleRecord> samples) {
        final Set<String> names = new LinkedHashSet<String>();
        for (final SampleRecord sample : samples) {
            names.addAll(sample.getFTESignals().keySet());
        }
        for (final String definition : importMetrics) {
            names.add(definition.substring(definition.indexOf('=') + 1));
        }
        return new ArrayList<String>(names);
    }

    /** The sample, with the latest value of every external metric among its stream values. */
    synchronized SampleRecord withExternalMetrics(SampleRecord sample) {
        sample.getFTESignals().putAll(externalMetrics);
        return sample;
    }
}
