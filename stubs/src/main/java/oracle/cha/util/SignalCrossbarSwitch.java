// Stand-in for the engine's in-process signal switch (a library of the engine's, not to be had):
// a small working replacement with the calls the readers make.
package oracle.cha.util;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Passes signal values from their one source to the consumers registered for them, within one
 * process. Consumers are called outside the switch's lock, so they may call the switch again.
 * The exceptions are declared as the readers expect them; this switch fails with
 * CrossbarMasterExistsException alone.
 */
public final class SignalCrossbarSwitch {
    private static final SignalCrossbarSwitch THE_SWITCH = new SignalCrossbarSwitch();

    private final Map<Signal, SignalSource> sources = new HashMap<Signal, SignalSource>();
    /** Last value of each signal that a source registered or changed. */
    private final Map<Signal, Object> values = new HashMap<Signal, Object>();
    /** Each consumer with a signal it registered for, which may have the wildcard table. */
    private final List<Map.Entry<SignalConsumer, Signal>> consumers = new ArrayList<Map.Entry<SignalConsumer, Signal>>();

    private SignalCrossbarSwitch() {
    }

    /** The one switch of the process. */
    public static SignalCrossbarSwitch getSwitch() {
        return THE_SWITCH;
    }

    public synchronized void registerSource(SignalSource source, Signal signal, Object value)
            throws CrossbarSwitchException, CrossbarMasterExistsException {
        final SignalSource holder = sources.get(signal);
        if (holder != null && holder != source) {
            throw new CrossbarMasterExistsException("Signal " + signal + " has a source already");
        }
        sources.put(signal, source);
        values.put(signal, value);
    }

    /** Registers consumer for signal and hands it at once the last value of each signal that matches. */
    public void registerConsumer(SignalConsumer consumer, Signal signal) throws CrossbarSwitchException {
        final Map<Signal, Object> current = new HashMap<Signal, Object>();
        synchronized (this) {
            consumers.add(new SimpleImmutableEntry<SignalConsumer, Signal>(consumer, signal));
            for (final Map.Entry<Signal, Object> entry : values.entrySet()) {
                if (entry.getValue() != null && entry.getKey().matches(signal)) {
                    current.put(entry.getKey(), entry.getValue());
                }
            }
        }
        for (final Map.Entry<Signal, Object> entry : current.entrySet()) {
            consumer.signalValueChanged(entry.getKey(), entry.getValue());
        }
    }

    public synchronized void deRegisterConsumer(SignalConsumer consumer) throws CrossbarSwitchException {
        consumers.removeIf(entry -> entry.getKey() == consumer);
    }

    /** Keeps the value and tells every consumer whose registration the signal matches. */
    public void changeSignalValue(SignalSource source, Signal signal, Object value) throws CrossbarSwitchException {
        synchronized (this) {
            values.put(signal, value);
        }
        for (final SignalConsumer consumer : consumersOf(signal)) {
            consumer.signalValueChanged(signal, value);
        }
    }

    /** Drops the source's signals and their values, and tells their consumers. */
    public void deRegisterSource(SignalSource source) throws CrossbarSwitchException {
        final List<Signal> held = signalsOf(source);
        synchronized (this) {
            for (final Signal signal : held) {
                sources.remove(signal);
                values.remove(signal);
            }
        }
        for (final Signal signal : held) {
            for (final SignalConsumer consumer : consumersOf(signal)) {
                consumer.signalDeRegistered(signal);
            }
        }
    }

    /** Tells the consumers of the source's signals that their master failed, then deregisters it. */
    public void postMasterFailedAndDeRegister(SignalSource source) throws CrossbarSwitchException {
        for (final Signal signal : signalsOf(source)) {
            for (final SignalConsumer consumer : consumersOf(signal)) {
                consumer.masterFailed(signal);
            }
        }
        deRegisterSource(source);
    }

    private synchronized List<Signal> signalsOf(SignalSource source) {
        final List<Signal> held = new ArrayList<Signal>();
        for (final Map.Entry<Signal, SignalSource> entry : sources.entrySet()) {
            if (entry.getValue() == source) {
                held.add(entry.getKey());
            }
        }
        return held;
    }

    private synchronized Set<SignalConsumer> consumersOf(Signal signal) {
        final Set<SignalConsumer> matching = new LinkedHashSet<SignalConsumer>();
        for (final Map.Entry<SignalConsumer, Signal> entry : consumers) {
            if (signal.matches(entry.getValue())) {
                matching.add(entry.getKey());
            }
        }
        return matching;
    }

    /** A signal: a name in a table, within one configuration (rule set). */
    public static final class Signal {
        /** The table that stands for every table. */
        public static final String WILDCARD_TABLE = "*";

        private final String table;
        private final String name;
        private final int config;

        public Signal(String table, String name, int config) {
            this.table = table;
            this.name = name;
            this.config = config;
        }

        public String getTable() {
            return table;
        }

        public String getName() {
            return name;
        }

        public int getConfig() {
            return config;
        }

        public boolean isWildcardTable() {
            return WILDCARD_TABLE.equals(table);
        }

        /** Names and configs are equal, and the pattern's table is this one's or the wildcard. */
        public boolean matches(Signal pattern) {
            return name.equals(pattern.name) && config == pattern.config
                    && (pattern.isWildcardTable() || table.equals(pattern.table));
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Signal)) {
                return false;
            }
            final Signal that = (Signal) other;
            return table.equals(that.table) && name.equals(that.name) && config == that.config;
        }

        @Override
        public int hashCode() {
            return Objects.hash(table, name, config);
        }

        @Override
        public String toString() {
            return config + ":" + table + "." + name;
        }
    }
}
