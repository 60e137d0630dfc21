/*
 * Tests the AR predictive model. With order 2 and training on a sine wave, each prediction must
 * match the value it is given, and the first inputs and NaN inputs must give null. The tests also
 * check that rollback keeps the trained model after a failed recalibration, and that out-of-range
 * orders, a missing input and too few training points are refused.
 */
package plugin.predmodel.ar;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static plugin.Drive.calibrate;
import static plugin.Drive.input;
import static plugin.Drive.list;
import static plugin.Drive.point;

import com.phm.core.CalibrationDataException;
import com.phm.core.PluginConfigurationException;
import com.phm.core.SignalBindingVerifyException;

import org.junit.jupiter.api.Test;

class ARTest {

    @Test
    void predictsASineWaveItWasTrainedOn() throws Exception {
        final AR model = new AR();
        // Order 2 can fit this training exactly, because a sampled sine satisfies x(t) − 3 =
        // 2cos(0.3)·(x(t−1) − 3) − (x(t−2) − 3).
        model.setConfigs(list(2));
        model.getInputSignals().add(input());
        model.verify();
        final double[] training = new double[200];
        for (int t = 0; t < training.length; t++) {
            training[t] = 3.0 + Math.sin(0.3 * t);
        }
        calibrate(model, training);
        model.monitoringStarted();

        // The first two inputs give null because an order of 2 needs two earlier values before it
        // can predict.
        assertNull(model.predict(point(3.0 + Math.sin(0.0))).getVal(0));
        assertNull(model.predict(point(3.0 + Math.sin(0.3))).getVal(0));
        // A NaN gives null, and as the loop below shows, it does not break the history: at t = 2
        // the prediction still comes from the values at t = 0 and t = 1.
        assertNull(model.predict(point(Double.NaN)).getVal(0));
        for (int t = 2; t < 40; t++) {
            final double value = 3.0 + Math.sin(0.3 * t);
            // Each prediction is compared with the value passed in, which the two earlier values
            // should determine.
            assertEquals(value, (Double) model.predict(point(value)).getVal(0), 1e-6);
        }
    }

    @Test
    void rollbackAfterAFailedRecalibrationKeepsTheModel() throws Exception {
        final AR model = new AR();
        model.setConfigs(list(2));
        final double[] training = new double[100];
        for (int t = 0; t < training.length; t++) {
            training[t] = 3.0 + Math.sin(0.3 * t);
        }
        // Calibration works here with no input bound and no verify.
        calibrate(model, training);
        model.calibrationBackup();
        // Two values are too few to train an order of 2.
        assertThrows(CalibrationDataException.class, () -> calibrate(model, 100, 200));
        model.calibrationRollback();

        model.monitoringStarted();
        model.predict(point(3.0));
        model.predict(point(3.0 + Math.sin(0.3)));
        // After rollback the model predicts 3 + sin(0.6) from the two inputs before it, as it did
        // before the failed recalibration.
        assertEquals(3.0 + Math.sin(0.6), (Double) model.predict(point(3.0 + Math.sin(0.6))).getVal(0), 1e-6);
    }

    @Test
    void refusesAnOrderOutOfRangeNoInputAndTooFewTrainingPoints() throws Exception {
        final AR model = new AR();
        assertThrows(PluginConfigurationException.class, () -> model.setConfigs(list(0)));
        assertThrows(PluginConfigurationException.class, () -> model.setConfigs(list(10001)));
        model.setConfigs(list(3));
        assertThrows(SignalBindingVerifyException.class, model::verify);

        // With order 3, eight training points are rejected and nine are accepted.
        assertThrows(CalibrationDataException.class, () -> calibrate(model, 1, 2, 3, 4, 5, 6, 7, 8));
        assertDoesNotThrow(() -> calibrate(model, 1, 2, 3, 4, 5, 6, 7, 8, 10));
    }
}
