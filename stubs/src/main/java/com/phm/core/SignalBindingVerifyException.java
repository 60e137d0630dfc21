// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

/** A plug-in's input signals are not bound as it needs them. */
public class SignalBindingVerifyException extends VerifyException {
    public SignalBindingVerifyException(Namable source, String message) {
        super(source, message);
    }
}
