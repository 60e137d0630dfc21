// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core.daccess;

import oracle.cha.target.DetailStore;

/** One value per stream at one time, with the point's own detail store. */
public class DataPoint {
    private long time;
    private final Object[] vals;
    private final DetailStore detailStore = new DetailStore();

    public DataPoint(int size) {
        vals = new Object[size];
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Object getVal(int index) {
        return vals[index];
    }

    public void setVal(Object val, int index) {
        vals[index] = val;
    }

    public DetailStore getDetailStore() {
        return detailStore;
    }
}
