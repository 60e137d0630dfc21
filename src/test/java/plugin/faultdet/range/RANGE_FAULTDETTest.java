/*
 * Tests RANGE_FAULTDET, which learns a minimum and a maximum from training and reports values
 * below or above them. The tests cover the learned range, the sliding-window and count modes set
 * by Check Interval and Check Count, and the configs that are rejected.
 */
package plugin.faultdet.range;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static plugin.Drive.calibrate;
import static plugin.Drive.input;
import static plugin.Drive.list;
import static plugin.Drive.states;

import com.phm.core.PluginConfigurationException;
import com.phm.core.VerifyException;
import com.phm.core.WindowSizeException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RANGE_FAULTDETTest {

    /** Configs in order: Min Range, Max Range, Check Interval, Train, Check Count for non-normal. */
    private static RANGE_FAULTDET trained(int window, int count) throws Exception {
        final RANGE_FAULTDET detector = new RANGE_FAULTDET();
        // Min Range and Max Range start at 0.0 and are replaced by training, since Train is true.
        detector.setConfigs(list(0.0, 0.0, window, true, count));
        detector.setInputSignal(input());
        detector.verify();
        detector.calibrationStarted();
        detector.calibrationBackup();
        // The NaN in training is left out of the range, so the learned range is 3 to 8.
        calibrate(detector, 3, 5, Double.NaN, 8, 4);
        detector.monitoringStarted();
        return detector;
    }

    @Test
    void learnsTheTrainingRangeAndReportsValuesOutsideIt() throws Exception {
        final RANGE_FAULTDET detector = trained(1, 0);
        assertEquals(List.of(3.0, 8.0), detector.getConfigs().subList(0, 2));
        // Both bounds count as inside, so 3 and 8 are NORMAL, and a NaN input is NORMAL too.
        assertEquals(List.of("LOW", "HIGH", "NORMAL", "NORMAL", "NORMAL"), states(detector, 2.9, 8.1, 3, 8, Double.NaN));
    }

    @Test
    void checkIntervalAndCountGiveTheSlidingWindowAndCountModes() throws Exception {
        // Sliding window: every slot must agree, a mixed window keeps the state; as many NaNs as
        // slots empty the window and give NORMAL.
        assertEquals(List.of("UNDECIDED", "UNDECIDED", "HIGH", "HIGH", "HIGH", "NORMAL", "NORMAL", "NORMAL", "NORMAL", "NORMAL"),
                states(trained(3, 0), 9, 9, 9, 5, 5, 5, 1, Double.NaN, Double.NaN, Double.NaN));
        // With an interval of 3 and a count of 2: 9, 5, 9 has two values above 8, giving HIGH. 5,
        // 9, 5 and 9, 5, 1 have only one value on either side, giving NORMAL. 5, 1, 1 has two
        // values below 3, giving LOW.
        assertEquals(List.of("UNDECIDED", "NORMAL", "HIGH", "NORMAL", "NORMAL", "LOW"), states(trained(3, 2), 9, 5, 9, 5, 1, 1));
    }

    @Test
    void refusesWindowsCountsAndRangesOutOfRule() {
        final RANGE_FAULTDET detector = new RANGE_FAULTDET();
        // The rejected cases are an interval of 0, an interval of 1001, a count of 4 above an
        // interval of 3, and a count of 1 with an interval of 1.
        for (final ArrayList<Object> configs : List.of(list(0.0, 1.0, 0, true, 0), list(0.0, 1.0, 1001, true, 0),
                list(0.0, 1.0, 3, true, 4), list(0.0, 1.0, 1, true, 1))) {
            assertThrows(WindowSizeException.class, () -> detector.setConfigs(configs), configs.toString());
        }
        // A minimum above the maximum is a configuration error but not a window error.
        final PluginConfigurationException minAboveMax =
                assertThrows(PluginConfigurationException.class, () -> detector.setConfigs(list(2.0, 1.0, 1, false, 0)));
        assertFalse(minAboveMax instanceof WindowSizeException);
        // verify fails with no input bound.
        assertThrows(VerifyException.class, detector::verify);
    }
}
