// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

/** A plug-in refused a window size. */
public class WindowSizeException extends PluginConfigurationException {
    public WindowSizeException(Namable source, String message) {
        super(source, message);
    }
}
