// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

import com.phm.core.daccess.DataPoint;
import com.phm.core.daccess.DataStream;

import java.util.ArrayList;

/** A predictive model plug-in whose input parameters the engine binds to signals, in getInputParamNames order. */
public abstract class BoundParamPredictiveModel extends Plugin {
    private final ArrayList<Signal> inputSignals = new ArrayList<Signal>();

    /** The bound signals; the engine adds to this list. */
    public ArrayList<Signal> getInputSignals() {
        return inputSignals;
    }

    /** The engine's own checks are not rebuilt here; models add theirs. */
    public void verify() throws VerifyException {
    }

    public void monitoringStarted() throws PHMException {
    }

    public void calibrationBackup() {
    }

    public void calibrationRollback() {
    }

    public abstract ArrayList<DataStream> getDataStreams();

    public abstract ArrayList<String> getInputParamNames();

    public abstract boolean isCompatibleInputType(Class<?> type, String paramName);

    public abstract DataPoint predict(DataPoint obs) throws PredModelException;
}
