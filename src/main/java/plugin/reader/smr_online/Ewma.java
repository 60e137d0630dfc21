/*
 * Gives each new value and the running average equal weight, with the first value taken as it is.
 */
package plugin.reader.smr_online;

/**
 * Exponentially weighted moving average of one value.
 */
public class Ewma {
    /** Weight of the newest value; the average so far keeps the rest. */
    private static final double WEIGHT = 0.5;

    private double average = 0.0;
    private boolean empty = true;

    /**
     * Adds a value.
     * @return the smoothed value; the first value comes back as it is.
     */
    public double addValue(final double value) {
        // Adding 4 and then 8 returns 4 and then 0.5 × 8 + 0.5 × 4 = 6.
        average = empty ? value : WEIGHT * value + (1.0 - WEIGHT) * average;
        empty = false;
        return average;
    }
}
