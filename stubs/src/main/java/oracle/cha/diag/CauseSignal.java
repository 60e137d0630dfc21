// Stand-in for the monitoring library's diagnosis types (not to be had): only what SMR_ONLINE calls.
package oracle.cha.diag;

/** A resource that a database container uses, computed from its statistics. */
public enum CauseSignal {
    /** Statistic "2": CPU time in centiseconds, so its rate per second is percent of one CPU. */
    CPU(100.0, "2"),
    /** Statistic "6": memory in bytes, taken as it is. */
    MEMORY(Double.POSITIVE_INFINITY, "6");

    private final double maxValue;
    private final String[] signalKeys;

    CauseSignal(double maxValue, String... signalKeys) {
        this.maxValue = maxValue;
        this.signalKeys = signalKeys;
    }

    /** The statistic keys whose values add up to this signal. */
    public String[] getSignalKeys() {
        return signalKeys.clone();
    }

    /** The value within the signal's valid range: not below 0, and CPU not above 100 percent. */
    public double cutValue(double value) {
        return Math.max(0.0, Math.min(maxValue, value));
    }
}
