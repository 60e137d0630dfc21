// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

/** A fault detector's decision, by state name. */
public class MState {
    public enum State { UNDECIDED, NORMAL, ABNORMAL, LOW, HIGH }

    private final String stateName;

    public MState(String stateName) {
        this.stateName = stateName;
    }

    public String getStateName() {
        return stateName;
    }
}
