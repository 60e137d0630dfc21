/*
 * Helpers for tests that stand in for the engine: they build one-value points, an input signal of
 * type Double, and config lists, and they run calibration passes and detection in the order the
 * engine uses. The plug-in tests all share them.
 */
package plugin;

import com.phm.core.CalibrationException;
import com.phm.core.FaultDetException;
import com.phm.core.FaultDetector;
import com.phm.core.MultipassCalibration;
import com.phm.core.Signal;
import com.phm.core.daccess.DataPoint;
import com.phm.core.daccess.DataStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plays the engine's calls for the models and detectors. */
public final class Drive {
    private Drive() {
    }

    /**
     * No time is set on the point, so detectors and models see only its value in slot 0.
     */
    public static DataPoint point(double value) {
        final DataPoint point = new DataPoint(1);
        point.setVal(value, 0);
        return point;
    }

    /**
     * The stream has a name and a Double type and nothing more; a test binds it to give a plug-in
     * the one input it needs to pass verify.
     */
    public static Signal input() {
        final DataStream stream = new DataStream();
        stream.setName("input");
        stream.setDataType(Double.class);
        return new Signal(stream);
    }

    /**
     * Copies the values into a new ArrayList, so a test can still change the list after building
     * it.
     */
    public static ArrayList<Object> list(Object... values) {
        return new ArrayList<Object>(Arrays.asList(values));
    }

    /** All calibration passes over the values, as the engine runs them. */
    public static void calibrate(MultipassCalibration plugin, double... values) throws CalibrationException {
        // Each pass runs startCalibration, then every value in order, then stopCalibration, and a
        // plug-in that needs two passes sees the same values twice.
        for (int pass = 0; pass < plugin.getNumCalibrationPasses(); pass++) {
            plugin.startCalibration(pass);
            for (final double value : values) {
                plugin.calibrate(pass, point(value));
            }
            plugin.stopCalibration(pass);
        }
    }

    /** The detector's state name for each value. */
    public static List<String> states(FaultDetector detector, double... values) throws FaultDetException {
        final List<String> states = new ArrayList<String>();
        for (final double value : values) {
            states.add(detector.detect(point(value)).getStateName());
        }
        return states;
    }
}
