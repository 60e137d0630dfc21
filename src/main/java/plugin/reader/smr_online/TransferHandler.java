/*
 * Connects a ConfigurableReader to the crossbar switch returned by SignalCrossbarSwitch.getSwitch
 * in both directions. Export definitions of the form table.external=signal are registered as
 * crossbar sources, and notifySignalConsumers then publishes the matching values of each
 * SampleRecord under them. Import definitions are registered as consumers. Incoming values are
 * stored through setSignalValue, and setExternalMetrics copies them into the reader's metrics,
 * summing matching signals for wildcard tables. The three maps are the shared state: registration
 * fills them and deregistration clears them, and the import-side methods that register, update or
 * copy values are synchronized on this handler.
 */
package plugin.reader.smr_online;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.impl.nativesystem.ConfigurableReader;
import oracle.cha.impl.nativesystem.SampleRecord;
import oracle.cha.util.CrossbarMasterExistsException;
import oracle.cha.util.CrossbarSwitchException;
import oracle.cha.util.SignalConsumer;
import oracle.cha.util.SignalCrossbarSwitch;
import oracle.cha.util.SignalCrossbarSwitch.Signal;
import oracle.cha.util.SignalSource;

public class TransferHandler {
    private static final Logger LOG = Logger.getLogger(TransferHandler.class.getPackage().getName());

    /**
     * Used only to resolve a "$" reference in the table part of a definition.
     */
    private volatile Configuration theConfig = null;
    private SignalCrossbarSwitch crossbarSwitch = null;
    /**
     * Becomes true after the first export signal registers successfully, and gates all publishing
     * in notifySignalConsumers.
     */
    private boolean isSignalSource = false;
    /**
     * Passed as the third argument of every Signal built here, for both exports and imports.
     */
    private final int ruleSet;

    /**
     * Maps each exported crossbar signal to the key looked up in a sample's FTE signal map.
     */
    private final Map<Signal, String> exportSignalMap = new HashMap<Signal, String>();
    /**
     * Maps each imported signal to the reader metric it feeds, including wildcard-table signals.
     */
    private final Map<Signal, String> importSignalMap = new HashMap<Signal, String>();
    /**
     * Holds the latest value per concrete signal; wildcard-table signals never get an entry from
     * registration.
     */
    private final Map<Signal, Double> importValueMap = new HashMap<Signal, Double>();

    public TransferHandler(final Configuration aConfig, final int aRuleSet) {
        theConfig = aConfig;
        ruleSet = aRuleSet;
        crossbarSwitch = SignalCrossbarSwitch.getSwitch();
    }

    public SignalCrossbarSwitch getCrossbarSwitch() {
        return crossbarSwitch;
    }

    /** Registers driver as a signal source. */
    public void registerAsSignalSource(final SignalSource source, final ConfigurableReader reader) throws Exception {
        try {
            for (final String metric : reader.getExportMetrics())
                registerExportSignal(source, metric);
        } catch (final Exception ex) {
            LOG.log(Level.SEVERE, String.format("Failed to register as signal source: '%s'.", ex.getMessage()), ex);
            throw ex;
        }
    }

    public void deRegisterAsSignalSource(final SignalSource source) {
        try {
            crossbarSwitch.deRegisterSource(source);
        } catch (final CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, "Failed to deregister source", ex);
        }

        exportSignalMap.clear();
    }

    private void registerExportSignal(final SignalSource source, final String exportDefinition) throws Exception {
        try {
            LOG.log(Level.FINE, String.format("XFER: Registering export signal: '%s'.", exportDefinition));
            final String[] exportName = decodeExportDefinition(exportDefinition);

            // For "A.temp=T1" this builds Signal("A", "temp", ruleSet) and later publishes the
            // sample value named "T1" under it.
            final Signal signal = new Signal(exportName[0], exportName[1], ruleSet);
            crossbarSwitch.registerSource(source, signal, null);
            isSignalSource = true;
            exportSignalMap.put(signal, exportName[2]);

            LOG.log(Level.FINE, String.format("XFER: Exported signal %s as '%s.%s'.", exportName[2], exportName[0], exportName[1]));
        } catch (final CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, String.format("Failed to register signal '%s': '%s'.", exportDefinition, ex.getMessage()), ex);
            throw ex;
        } catch (final CrossbarMasterExistsException ex) {
            // A signal that already has a source is logged and skipped without being rethrown, so
            // the remaining exports still register; it gets no entry in exportSignalMap.
            LOG.log(Level.FINE, String.format("XFER: Duplicate signal: %s.", exportDefinition));
        } catch (final Exception ex) {
            LOG.log(Level.SEVERE, String.format("Exception for export '%s': %s", exportDefinition, ex.getMessage()), ex);
            throw ex;
        }
    }

    /** Registers driver as a signal consumer. */
    public void registerAsSignalConsumer(final SignalConsumer consumer, final ConfigurableReader reader) throws Exception {
        try {
            for (final String metric : reader.getImportMetrics())
                registerImportSignal(consumer, reader, metric, 1.0d);
        } catch (final Exception ex) {
            LOG.log(Level.SEVERE, "Failed to retrieve list of signals to import.", ex);
            throw ex;
        }
    }

    public synchronized void deRegisterAsSignalConsumer(final SignalConsumer consumer) {
        try {
            // deregister the consumer with the crossbar switch
            crossbarSwitch.deRegisterConsumer(consumer);
        } catch (final CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, "Failed to deregister consumer", ex);
        }

        importSignalMap.clear();
        importValueMap.clear();
    }

    private synchronized void registerImportSignal(final SignalConsumer consumer, final ConfigurableReader reader,
                                                   final String importDefinition, final double defaultValue) throws Exception {
        try {
            LOG.log(Level.FINE, String.format("XFER: Registering import signal: '%s'.", importDefinition));
            final String[] exportName = decodeExportDefinition(importDefinition);

            final Signal signal = new Signal(exportName[0], exportName[1], ruleSet);

            // If the same signal is defined twice, the first metric name is kept, but the reader
            // metric and consumer registration below still run for each definition.
            if (!importSignalMap.containsKey(signal)) {
                importSignalMap.put(signal, exportName[2]);
                if (!signal.isWildcardTable()) importValueMap.put(signal, defaultValue);
            }

            // Seeds the metric with the default (1.0 from registerAsSignalConsumer) so the reader
            // has a value before any import arrives.
            reader.setExternalMetric(exportName[2], defaultValue);
            crossbarSwitch.registerConsumer(consumer, signal);

            LOG.log(Level.FINE, String.format("XFER: Imported '%s.%s' as metric %s.", exportName[0], exportName[1], exportName[2]));
        } catch (final CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, String.format("Failed to register signal '%s': '%s'.", importDefinition, ex.getMessage()), ex);
            throw ex;
        } catch (final Exception ex) {
            LOG.log(Level.SEVERE, String.format("Exception for import '%s': %s", importDefinition, ex.getMessage()), ex);
            throw ex;
        }
    }

    /**
     * Not synchronized; it walks exportSignalMap while registration may add to it.
     */
    public void notifySignalConsumers(final SignalSource source, final SampleRecord sample) {
        try {
            if (isSignalSource) {
                for (final Signal signal : exportSignalMap.keySet()) {
                    final String signalName = exportSignalMap.get(signal);
                    final Double v = sample.getFTESignals().get(signalName);
                    if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, String.format("XFER: Publishing signal %s as '%s.%s' value=%f.", signalName, signal.getTable(), signal.getName(), v));
                    crossbarSwitch.changeSignalValue(source, signal, v);
                }
            }
        } catch (final CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, "Failed to post signal value change.", ex);
        }
    }

    /**
     * Each call overwrites the previous value for that signal; setExternalMetrics reads the stored
     * value later rather than at once.
     */
    public synchronized void setSignalValue(final Signal signal, final Double value) {
        if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, String.format("XFER: Signal '%s.%s' set to %f", signal.getTable(), signal.getName(), value));
        importValueMap.put(signal, value);
    }

    public synchronized void deregisterSignal(final Signal signal) {
        LOG.log(Level.FINE, String.format("XFER: Deregister Signal '%s.%s'", signal.getTable(), signal.getName()));
        // After removal, wildcard sums no longer include this signal.
        importValueMap.remove(signal);
    }

    public synchronized void setExternalMetrics(final ConfigurableReader reader) throws Exception {
        for (final Signal signal : importSignalMap.keySet()) {
            final String metric = importSignalMap.get(signal);

            if (!signal.isWildcardTable()) {
                final Double value = importValueMap.get(signal);
                // Once its source deregistered the signal there is no value, and the metric keeps
                // the last one it was given.
                if (value == null) continue;
                reader.setExternalMetric(metric, value);
                if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, String.format("XFER: Metric '%s' set to %f", metric, value));
            } else {
                // wildcard signals sum the values of all matching imported signals
                Double value = 0.0d;

                if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, String.format("XFER: Loop trying to match %d:'%s.%s'", signal.getConfig(), signal.getTable(), signal.getName()));
                // Only concrete signals with stored values are summed: with matches holding 2.0
                // and 3.5 the metric gets 5.5, and with no match it gets 0.0.
                for (final Signal sig : importValueMap.keySet()) {
                    if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, String.format("XFER: Loop %d:'%s.%s'", sig.getConfig(), sig.getTable(), sig.getName()));
                    if (sig.matches(signal)) {
                        LOG.log(Level.FINE, "XFER: Match!");
                        value += importValueMap.get(sig);
                    }
                }

                reader.setExternalMetric(metric, value);
                if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, String.format("XFER: Metric (Wildcard) '%s' set to %f", metric, value));
            }
        }
    }

    /**
     * Returns {table, external, signal}: with the entry PLANT holding "A", "$PLANT.temp=T1" gives
     * {"A", "temp", "T1"}. Only the table part goes through mapConfigVariable.
     */
    private String[] decodeExportDefinition(final String exportDefinition) throws Exception {
        final String[] exportNames = new String[3];
        final String[] split1 = exportDefinition.split("=");
        // Rejects a definition with no "=" or with more than one, and "a.b=" too, because split
        // drops the trailing empty part.
        if (split1.length != 2) throw new Exception("Export definition is not in format 'table.external=signal'.");
        final String[] split2 = split1[0].split("\\.");

        // The left side must have exactly one dot, so "a.b.c=x" and "ab=x" both fail.
        if (split2.length != 2) throw new Exception("Export definition is not in format 'table.external=signal'.");

        exportNames[0] = theConfig.mapConfigVariable(split2[0]);

        exportNames[1] = split2[1];

        exportNames[2] = split1[1];

        return exportNames;
    }

    /**
     * Returns null for a signal that was never imported or was cleared by
     * deRegisterAsSignalConsumer.
     */
    public String signalToImport(final Signal signal) {
        return importSignalMap.get(signal);
    }

    /**
     * Returns null for a signal that was never exported or was cleared by
     * deRegisterAsSignalSource.
     */
    public String signalToExport(final Signal signal) {
        return exportSignalMap.get(signal);
    }
}
