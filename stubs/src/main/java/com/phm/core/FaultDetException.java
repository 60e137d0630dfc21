// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

/** A fault detector failed to detect. */
public class FaultDetException extends PHMException {
    public FaultDetException(Namable source, String message) {
        super(source, message, null);
    }
}
