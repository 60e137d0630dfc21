// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

/** Something the engine shows by name: a plug-in. */
public interface Namable {
    String getName();

    void setName(String name);
}
