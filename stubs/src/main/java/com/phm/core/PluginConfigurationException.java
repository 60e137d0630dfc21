// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

/** A plug-in refused a configuration. */
public class PluginConfigurationException extends PHMException {
    public PluginConfigurationException(Namable source, String message) {
        super(source, message, null);
    }

    public PluginConfigurationException(Namable source, String message, Throwable cause) {
        super(source, message, cause);
    }
}
