// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

/** Base of the engine's checked exceptions; the message starts with the name of the plug-in concerned, if any. */
public class PHMException extends Exception {
    public PHMException(Namable source, String message, Throwable cause) {
        super(source == null ? message : source.getName() + ": " + message, cause);
    }
}
