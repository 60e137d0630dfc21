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
        detector.setConfigs(list(0.0, true, lowTest, extreme, 5.0, 20.0, 2, alarmExpireCount));
        detector.setInputSignal(input());
        detector.verify();
        detector.calibrationStarted();
        detector.calibrationBackup();
        calibrate(detector, 0, 1, 3, 4, 5);
        detector.monitoringStarted();
        return detector;
    }

    @Test
    void learnsTheLargestStepAndReportsLargerDropsAndRises() throws Exception {
        final DELTA_FAULTDET detector = trained(false, false, 1);
        assertTrue(detector.isCalibrated());
        assertEquals(2.0, detector.getConfigs().get(0));
        assertEquals(List.of("UNDECIDED", "NORMAL", "HIGH", "NORMAL", "LOW", "NORMAL"), states(detector, 10, 12, 15, 16, 13, 14));
        assertEquals(List.of("UNDECIDED", "NORMAL", "NORMAL", "NORMAL", "LOW"), states(trained(true, false, 1), 10, 12, 15, 16, 13));
    }

    @Test
    void extremeLimitAndAlarmExpireCountActAsDetectSays() throws Exception {
        // Only a step beyond the limits counts; below MIN Limit a LOW holds on small steps.
        assertEquals(List.of("UNDECIDED", "NORMAL", "LOW", "LOW", "NORMAL", "HIGH", "HIGH", "NORMAL"),
                states(trained(false, true, 1), 9, 6, 3, 2.5, 6, 21, 21.5, 19));
        // With count 3 a decision other than NORMAL is kept for the next two inputs, UNDECIDED too.
        assertEquals(List.of("UNDECIDED", "UNDECIDED", "NORMAL", "HIGH", "HIGH", "HIGH", "NORMAL"),
                states(trained(false, false, 3), 10, 11, 12, 15, 16, 17, 18));
    }

    @Test
    void refusesConfigsOutOfRangeAndAnUnboundInput() {
        final DELTA_FAULTDET detector = new DELTA_FAULTDET();
        for (final ArrayList<Object> configs : List.of(list(1.0, true, false, false, 5.0, 20.0, 1, 1),
                list(1.0, true, false, false, 5.0, 20.0, 101, 1), list(1.0, true, false, false, 5.0, 20.0, 2, 0),
                list(1.0, true, false, false, 5.0, 20.0, 2, 121), list(-1.0, false, false, false, 5.0, 20.0, 2, 1),
                list(1.1e10, false, false, false, 5.0, 20.0, 2, 1), list(Double.NaN, false, false, false, 5.0, 20.0, 2, 1),
                list(1.0, true, false, false, 5.0, 20.0, 2))) {
            assertThrows(PluginConfigurationException.class, () -> detector.setConfigs(configs), configs.toString());
        }
        assertThrows(SignalBindingVerifyException.class, detector::verify);
    }

    @Test
    void rollbackAfterAFailedCalibrationBringsBackTheWorkingKernel() throws Exception {
        final DELTA_FAULTDET detector = trained(false, false, 1);
        states(detector, 10, 11);
        detector.calibrationBackup();
        detector.calibrationStarted();
        assertThrows(CalibrationDataException.class, () -> calibrate(detector, 7));
        detector.calibrationRollback();

        assertTrue(detector.isCalibrated());
        assertEquals(2.0, detector.getConfigs().get(0));
        detector.monitoringStarted();
        assertEquals(List.of("UNDECIDED", "NORMAL", "HIGH"), states(detector, 10, 11, 14));
    }
}
