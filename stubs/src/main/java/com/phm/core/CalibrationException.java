// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

/** A calibration failed. */
public class CalibrationException extends PHMException {
    public CalibrationException(String message, Throwable cause) {
        super(null, message, cause);
    }

    protected CalibrationException(Namable source, String message) {
        super(source, message, null);
    }
}
