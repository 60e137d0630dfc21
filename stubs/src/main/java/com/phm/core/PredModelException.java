// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

/** A predictive model failed to predict. */
public class PredModelException extends PHMException {
    public PredModelException(Namable source, String message) {
        super(source, message, null);
    }
}
