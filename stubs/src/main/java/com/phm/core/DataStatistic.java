// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

import java.io.Serializable;

/** Mean and standard deviation of the values added, to normalize values with. */
public class DataStatistic implements Serializable {
    private int numVals;
    private double mean;
    /** Sum of squared differences from the mean (Welford). */
    private double squares;

    public void reset() {
        numVals = 0;
        mean = 0.0;
        squares = 0.0;
    }

    public void addVal(double val) {
        numVals++;
        double delta = val - mean;
        mean += delta / numVals;
        squares += delta * (val - mean);
    }

    public int getNumVals() {
        return numVals;
    }

    /** (x - mean) / standard deviation; a series with no spread divides by 1. */
    public double getNormVal(double x) {
        return (x - mean) / spread();
    }

    public double getUnnormVal(double z) {
        return z * spread() + mean;
    }

    private double spread() {
        double deviation = numVals == 0 ? 0.0 : Math.sqrt(squares / numVals);
        return deviation > 0.0 ? deviation : 1.0;
    }
}
