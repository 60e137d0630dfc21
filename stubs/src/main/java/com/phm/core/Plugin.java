// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

import java.util.ArrayList;

/** What every plug-in kind has: a name, a description and configs that the engine sets as one list. */
public abstract class Plugin implements Namable {
    private String name;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public abstract String getDescription();

    public abstract ArrayList<String> getConfigNames();

    public abstract ArrayList<Class<?>> getConfigTypes();

    public abstract ArrayList<Object> getConfigs();

    public abstract void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException;
}
