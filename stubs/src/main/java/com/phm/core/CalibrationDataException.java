// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

/** The calibration data do not suffice. */
public class CalibrationDataException extends CalibrationException {
    public CalibrationDataException(Namable source, String message) {
        super(source, message);
    }
}
