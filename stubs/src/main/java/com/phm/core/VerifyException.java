// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

/** A plug-in is not ready to run as it is configured and bound. */
public class VerifyException extends PHMException {
    public VerifyException(Namable source, String message) {
        super(source, message, null);
    }

    public VerifyException(Namable source, Throwable cause) {
        super(source, "verification failed", cause);
    }
}
