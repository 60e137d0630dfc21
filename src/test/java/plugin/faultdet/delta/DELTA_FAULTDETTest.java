/*
 * Tests DELTA_FAULTDET, which learns the largest step seen in training and flags larger rises or
 * drops. The tests cover learning Max Delta, the LOW Test, Extreme Limit and window options,
 * holding alarms over several inputs, rejecting configs out of range, and restoring the detector
 * after a failed recalibration.
 */
package plugin.faultdet.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.Drive.calibrate;
import static plugin.Drive.input;
import static plugin.Drive.list;
import static plugin.Drive.states;

import com.phm.core.CalibrationDataException;
import com.phm.core.PluginConfigurationException;
import com.phm.core.SignalBindingVerifyException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DELTA_FAULTDETTest {

    /** Configs in order: Max Delta, Train, LOW Test, Extreme Limit, MIN Limit, MAX Limit, Window Size, Alarm Expire Count. */
    private static DELTA_FAULTDET trained(boolean lowTest, boolean extreme, int alarmExpireCount) throws Exception {
        final DELTA_FAULTDET detector = new DELTA_FAULTDET();
        // Max Delta starts at 0.0 and Train is true, so training sets it. The window is 2, the
        // limits are 5 and 20, and the alarm count is passed in.
        detector.setConfigs(list(0.0, true, lowTest, extreme, 5.0, 20.0, 2, alarmExpireCount));
        detector.setInputSignal(input());
        detector.verify();
        detector.calibrationStarted();
        detector.calibrationBackup();
        // The steps in training are 1, 2, 1 and 1, so the largest step, 2 from 1 to 3, becomes Max
        // Delta.
        calibrate(detector, 0, 1, 3, 4, 5);
        detector.monitoringStarted();
        return detector;
    }

    @Test
    void learnsTheLargestStepAndReportsLargerDropsAndRises() throws Exception {
        final DELTA_FAULTDET detector = trained(false, false, 1);
        assertTrue(detector.isCalibrated());
        assertEquals(2.0, detector.getConfigs().get(0));
        // Tracing the values: 10 fills only half the window, so the state is UNDECIDED. A rise of
        // 2 to 12 is not above 2, so NORMAL. A rise of 3 to 15 gives HIGH, then 16 is NORMAL, a
        // drop of 3 to 13 gives LOW, and 14 is NORMAL.
        assertEquals(List.of("UNDECIDED", "NORMAL", "HIGH", "NORMAL", "LOW", "NORMAL"), states(detector, 10, 12, 15, 16, 13, 14));
        // With LOW Test on, the same rise of 3 to 15 stays NORMAL, and only the drop of 3 to 13 is
        // reported.
        assertEquals(List.of("UNDECIDED", "NORMAL", "NORMAL", "NORMAL", "LOW"), states(trained(true, false, 1), 10, 12, 15, 16, 13));

        // A window of 3 trains and detects over the same two steps, so a steady ramp stays NORMAL.
        final DELTA_FAULTDET wide = new DELTA_FAULTDET();
        // This detector is never bound or verified; the test runs calibrate and detect on it
        // directly.
        wide.setConfigs(list(0.0, true, false, false, 5.0, 20.0, 3, 1));
        calibrate(wide, 0, 1, 2, 3, 4);
        wide.monitoringStarted();
        assertEquals(2.0, wide.getConfigs().get(0));
        // 12 − 10 = 2 and 13 − 11 = 2 are within the learned 2, while 17 − 12 = 5 gives HIGH.
        assertEquals(List.of("UNDECIDED", "UNDECIDED", "NORMAL", "NORMAL", "HIGH"), states(wide, 10, 11, 12, 13, 17));
    }

    @Test
    void extremeLimitAndAlarmExpireCountActAsDetectSays() throws Exception {
        // Only a step beyond the limits counts; below MIN Limit a LOW holds on small steps.
        assertEquals(List.of("UNDECIDED", "NORMAL", "LOW", "LOW", "NORMAL", "HIGH", "HIGH", "NORMAL"),
                states(trained(false, true, 1), 9, 6, 3, 2.5, 6, 21, 21.5, 19));
        // With count 3 a fault is kept for the next two inputs; a fresh fault, at the first full
        // window or a drop while HIGH is held, is reported at once.
        assertEquals(List.of("UNDECIDED", "HIGH", "HIGH", "LOW", "LOW", "LOW", "NORMAL"),
                states(trained(false, false, 3), 10, 15, 16, 12, 13, 14, 14));
    }

    @Test
    void refusesConfigsOutOfRangeAndAnUnboundInput() throws Exception {
        final DELTA_FAULTDET detector = new DELTA_FAULTDET();
        // The rejected lists cover window sizes 1 and 101, alarm counts 0 and 121, Max Delta
        // values of −1, 1.1e10 and NaN, and a list one config short.
        for (final ArrayList<Object> configs : List.of(list(1.0, true, false, false, 5.0, 20.0, 1, 1),
                list(1.0, true, false, false, 5.0, 20.0, 101, 1), list(1.0, true, false, false, 5.0, 20.0, 2, 0),
                list(1.0, true, false, false, 5.0, 20.0, 2, 121), list(-1.0, false, false, false, 5.0, 20.0, 2, 1),
                list(1.1e10, false, false, false, 5.0, 20.0, 2, 1), list(Double.NaN, false, false, false, 5.0, 20.0, 2, 1),
                list(1.0, true, false, false, 5.0, 20.0, 2))) {
            // The failing list is passed as the message, so a failure shows which case was
            // accepted.
            assertThrows(PluginConfigurationException.class, () -> detector.setConfigs(configs), configs.toString());
        }
        // An empty window size or alarm count keeps the current one.
        detector.setConfigs(list(1.0, true, false, false, 5.0, 20.0, null, null));
        // A new detector's window size 2 and alarm count 1 are what the null entries keep.
        assertEquals(List.of(2, 1), detector.getConfigs().subList(6, 8));
        // verify fails because no input signal is bound.
        assertThrows(SignalBindingVerifyException.class, detector::verify);
    }

    @Test
    void rollbackAfterAFailedCalibrationBringsBackTheWorkingKernel() throws Exception {
        final DELTA_FAULTDET detector = trained(false, false, 1);
        // Detection runs first, so the kernel that is restored has already been used.
        states(detector, 10, 11);
        detector.calibrationBackup();
        detector.calibrationStarted();
        // A training set of just one value is rejected as calibration data.
        assertThrows(CalibrationDataException.class, () -> calibrate(detector, 7));
        detector.calibrationRollback();

        assertTrue(detector.isCalibrated());
        assertEquals(2.0, detector.getConfigs().get(0));
        detector.monitoringStarted();
        // Max Delta is back to 2 and the window fills again: 10 is UNDECIDED, a rise of 1 is
        // NORMAL, and a rise of 3 to 14 is HIGH.
        assertEquals(List.of("UNDECIDED", "NORMAL", "HIGH"), states(detector, 10, 11, 14));
    }
}
