// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

import com.phm.core.daccess.DataPoint;

import java.util.ArrayList;

/** A fault detector plug-in: the engine binds its input signal, configures, verifies and calibrates it, then calls detect. */
public abstract class FaultDetector extends Plugin {
    private Signal inputSignal;

    public Signal getInputSignal() {
        return inputSignal;
    }

    public void setInputSignal(Signal inputSignal) {
        this.inputSignal = inputSignal;
    }

    public abstract ArrayList<String> getStateNames();

    public abstract int getWindowSize();

    public abstract boolean isCompatibleInputType(Class<?> type);

    public abstract MState detect(DataPoint value) throws FaultDetException;

    public abstract void verify() throws VerifyException;

    public abstract void calibrationStarted() throws CalibrationException;

    public abstract void calibrationBackup() throws CalibrationException;

    public abstract void calibrationRollback() throws CalibrationException;

    public abstract void monitoringStarted() throws PHMException;

    public abstract void restart();
}
