// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

import com.phm.core.daccess.DataStream;

/** An input binding: the data stream a plug-in's input reads. */
public class Signal {
    private final DataStream tag;

    public Signal(DataStream tag) {
        this.tag = tag;
    }

    public DataStream getTag() {
        return tag;
    }
}
