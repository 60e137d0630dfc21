// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

import com.phm.core.daccess.DataPoint;

import java.io.Serializable;

/** A plug-in that the engine calibrates in passes over the training data: startCalibration, calibrate each point, stopCalibration. */
public interface MultipassCalibration extends Serializable {
    enum CalibrationMethod { MULTIPASS }

    void setPreferredCalibrationMethod(CalibrationMethod method);

    CalibrationMethod getPreferredCalibrationMethod();

    boolean isCalibrated();

    void invalidateCalibration();

    void calibrate(DataPoint[] values) throws CalibrationException;

    int getNumCalibrationPasses();

    void startCalibration(int pass) throws CalibrationException;

    void calibrate(int pass, DataPoint value) throws CalibrationException;

    void stopCalibration(int pass) throws CalibrationException;
}
