package plugin.tool.validation_kernel;

import com.phm.core.CalibrationDataException;
import com.phm.core.CalibrationException;
import com.phm.core.CircularArray;
import com.phm.core.MState;
import com.phm.core.MultipassCalibration;
import com.phm.core.Namable;
import com.phm.core.daccess.DataPoint;

import java.util.ArrayList;

/**
 * This class represents a configured instance of the Fault Range Detection Algorithm.
 */
public class RANGE implements MultipassCalibration {

	/** A description of the algorithm. */
	private static final String DESCRIPTION = "RANGE validation kernel triggers a " +
		"fault if the data points go out of the specified range of values.";

	/** The state names in this estimator. */
	private static final ArrayList<String> STATE_NAMES = new ArrayList<String>();
	static {
		// This static list is shared by every instance and returned as is by getStateNames.
		STATE_NAMES.add(MState.State.LOW.name());
		STATE_NAMES.add(MState.State.NORMAL.name());
		STATE_NAMES.add(MState.State.HIGH.name());
	}

	/** The minimum expected range. */
	public static final double MIN_RANGE = -1e10;
	/** The maximum expected range. */
	public static final double MAX_RANGE = 1e10;
	/** The minimum supported fault range estimator window size. */
	public static final int MIN_WINDOW_SIZE = 1;
	/** The maximum supported fault range estimator window size. */
	public static final int MAX_WINDOW_SIZE = 1000;
	/** The default estimator window size. */
	public static final int DEFAULT_WINDOW_SIZE = 1;
	/** The minimum nonNormalCnt value an estimator will accept. */
	public static final int MIN_NONNORM_COUNT = 1;
	/** The default nonNormalCnt value for an estimator. */
	public static final int DEF_NONNORM_COUNT =  0;

	/** The preferred method to use during kernel training. */
	private CalibrationMethod preferredTrainingMethod = CalibrationMethod.MULTIPASS;
	/** The minimum expected range. */
	private double minRange = MIN_RANGE;
	/** The maximum expected range. */
	private double maxRange = MAX_RANGE;
	/** The range exceedance input window. */
	private CircularArray inWindow = new CircularArray(DEFAULT_WINDOW_SIZE);
	/** Flag indicating if the range training is user specified. */
	private boolean trainingRangeUsed = false;
	/** Flag indicating if the range has been trained. */
	private boolean rangeTrained = false;
	/** Flag indicating if kernel is in validating phase. */
	transient private boolean validating = false;
	/** Number of minimum exceedances during the current run. */		
	transient private int currNumMinExceedances = 0;
	/** Number of maximum exceedances during the current run. */		
	transient private int currNumMaxExceedances = 0;
	/** Number of non-exceedances during the current run. */		
	transient private int currNumNonExceedances = 0;
	/** The current state name. */
	transient private String currStateName = MState.State.UNDECIDED.name();
	/** Supports namable errors. */
	transient Namable identifiableParent;
	/** The number of samples of range exceeding parameter values that will trigger a non-NORMAL state. */
	private int nonNormals = DEF_NONNORM_COUNT;
	/** The count of successive NaN inputs. */
	private int successiveNaNcnt = 0;

	/**
	 * Set the preferred training method.
	 */
	public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
		preferredTrainingMethod = tMethodIn;
	}

	/**
	 * Get the preferred training method.
	 *
	 * @return the preferred training method
	 */
	public CalibrationMethod getPreferredCalibrationMethod() {
		return preferredTrainingMethod;
	}

	/**
	 * Set the expected minimum range.
	 *
	 * @param minRangeIn the expected minimum range
	 */
	public void setMinRange(double minRangeIn) {
		minRange = minRangeIn;
	}

	/**
	 * Get the expected minimum range.
	 *
	 * @return the expected minimum range
	 */
	public double getMinRange() {
		return minRange;
	}
	
	/**
	 * Set the expected maximum range.
	 *
	 * @param maxRangeIn the expected maximum range
	 */
	public void setMaxRange(double maxRangeIn) {
		maxRange = maxRangeIn;
	}

	/**
	 * Get the expected maximum range.
	 *
	 * @return the expected maximum range
	 */
	public double getMaxRange() {
		return maxRange;
	}

	/**
	 * Set the input window of this kernel.
	 *
	 * @param inWindowIn the input window of this kernel
	 */
	public void setInWindow(CircularArray inWindowIn) {
		inWindow = inWindowIn;
	}

	/**
	 * Get the input window of this kernel.
	 *
	 * @return the input window of this kernel
	 */
	public CircularArray getInWindow() {
		return inWindow;
	}

	/**
	 * Set if training range is used.
	 *
	 * @param trainingRangeUsedIn true if training range is used else false
	 */
	public void setTrainingRangeUsed(boolean trainingRangeUsedIn) {
		trainingRangeUsed = trainingRangeUsedIn;
	}

	/**
	 * Get if training range is used.
	 *
	 * @return true if training range is used else false
	 */
	public boolean isTrainingRangeUsed() {
		return trainingRangeUsed;
	}

	/**
	 * Set if range is trained.
	 *
	 * @param rangeTrainedIn true if range is trained else false
	 */
	public void setRangeTrained(boolean rangeTrainedIn) {
		rangeTrained = rangeTrainedIn;
	}

	/**
	 * Get if range is trained.
	 *
	 * @return true if range is trained else false
	 */
	public boolean isRangeTrained() {
		return rangeTrained;
	}

	/**
	 * Get the nonNormals count.
	 *
	 * @return the nonNormals value.
	 */
	public int getNonNormalCount() {
		return nonNormals;
	}

	/**
	 * Set nonNormals count.
	 *
	 * @param nonNormalsIn the new nonNormals count.
	 */
	public void setNonNormalCount(int nonNormalsIn) {
		// 0 selects sliding-window mode in detectStateName; a positive value selects count mode.
		nonNormals  = nonNormalsIn;
	}

	/**
	 * Obtain a descriptive name of this algorithm.
	 *
	 * @return a descriptive name
	 */
	public String getShortName() {
		return "RANGE";
	}

	/**
	 * Obtain a description of this algorithm.
	 *
	 * @return a description
	 */
	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * Obtain a list of state names in this algorithm.
	 *
	 * @return a list of state names in this algorithm
	 */
	public ArrayList<String> getStateNames() {
		return STATE_NAMES;
	}

	/**
	 * Obtain the size of the input vector used by this algorithm.
	 *
	 * @return the size of the input vector
	 */
	public int getWindowSize() {
		if (inWindow != null) {
			return inWindow.getNumSlots();
		}

		// -1 signals that no window is set.
		return -1;
	}

	/**
	 * Indicates if an object of this type can be fed to this estimator.
	 *
	 * @param type the input object class this estimator requires
	 *
	 * @return the input compatibility with this estimator
	 */
	public boolean isCompatibleInputType(Class<?> type) {
		return Number.class.isAssignableFrom(type);
	}

	/**
	 * Reset kernel states for restarting the training process.
	 */
	private void reset() {
		inWindow.removeAllElements();
		currStateName = MState.State.UNDECIDED.name();
		currNumMinExceedances = 0;
		currNumMaxExceedances = 0;
		currNumNonExceedances = 0;
		successiveNaNcnt = 0;
	}
	
	/**
	 * Used to notify kernel that a new round of training started.
	 */
	public void trainingStarted() {
		reset();
		validating = false;
		invalidateCalibration();
	}

	/**
	 * Used to notify kernel that a new round of validating started.
	 */
	public void validatingStarted() {
		reset();
		validating = true;
	}

	/**
	 * Reset algorithm for use on a different stream.
	 */
	public void restart() {
		if (validating) {
			reset();
		}
	}

	public boolean isCalibrated() {
		if (!trainingRangeUsed) {
			// Defaults can be used.
			return true;
		}

		// startCalibration sets both limits to NaN, and they stay NaN until a non-NaN value is
		// trained.
		return (rangeTrained && !Double.isNaN(minRange) && !Double.isNaN(maxRange));
	}

	public void invalidateCalibration() {
		rangeTrained = false;
	}

	public void calibrate(DataPoint[] values) throws CalibrationException {
		for (int pIndx = 0; pIndx < getNumCalibrationPasses(); pIndx++) {
			startCalibration(pIndx);
			for (DataPoint value : values) {
				calibrate(pIndx, value);
			}
			stopCalibration(pIndx);
		}
	}

	public int getNumCalibrationPasses() {
		// No pass runs when training is off, so the configured limits stay in force.
		return (trainingRangeUsed ? 1 : 0);
	}

	public void startCalibration(int pass) throws CalibrationException {
		if (!trainingRangeUsed) {
			// No training is used.
			return;
		}

		switch (pass) {
			case 0: {
				// NaN marks the limits as unset, so the first non-NaN value sets both.
				minRange = Double.NaN;
				maxRange = Double.NaN;
				rangeTrained = false;
				break;
			}
			// All other cases should never occur.
		}
	}

	public void calibrate(int pass, DataPoint value) throws CalibrationException {
        // Without a value do nothing.
		if (Double.isNaN((((Number) value.getVal(0)).doubleValue()))) {
			return;
		}
		
		if (!trainingRangeUsed) {
			// No training is used.
			return;
		}

		switch (pass) {
			case 0: {
				// Get value.
				double val = ((Number) value.getVal(0)).doubleValue();
				
				// Check if min/max are initialized.
				if (Double.isNaN(minRange) || Double.isNaN(maxRange)) {
					// The first value sets both limits; e.g. inputs 5, 3, 8 give minRange 3 and
					// maxRange 8.
					minRange = val;
					maxRange = val;
					break;
				}

				// After the first value minRange <= maxRange, so a value cannot be below one limit
				// and above the other, and else-if is enough.
				if (val < minRange) {
					minRange = val;
				}
				else if (val > maxRange) {
					maxRange = val;
				}
				break;
			}
			// All other cases should never occur.
		}
	}

	public void stopCalibration(int pass) throws CalibrationException {
		if (!trainingRangeUsed) {
			// No training is used.
			return;
		}

		switch (pass) {
			case 0: {
				// Both limits stay NaN only when every training value was NaN or no value was
				// given.
				if (Double.isNaN(minRange) || Double.isNaN(maxRange)) {
					throw new CalibrationDataException(identifiableParent,
						"Training requires at least 1 point");
				}

				rangeTrained = true;
				// Clears the window and counters so validation begins at UNDECIDED.
				reset();
				break;
			}
			// All other cases should never occur.
		}
	}

	public MState detect(DataPoint value) {
        // Without a value do nothing.
		if (Double.isNaN((((Number) value.getVal(0)).doubleValue()))) {
			// NaN values enter neither the window nor the counters, and the reported state stays
			// as it was until this count reaches the window size.
			++successiveNaNcnt;
			// Check if windows size exceeded.
			if (successiveNaNcnt >= inWindow.getNumSlots()) {
				// After as many NaNs as the window holds (1 by default), the window is emptied and
				// NORMAL is reported instead of UNDECIDED. In-range values do not clear the count,
				// so NaNs separated by in-range samples still add up.
				reset();
				currStateName = MState.State.NORMAL.name();
			}
		}
		else {
			// Update exceedance counters.
			updateExceedanceCounters((Number) value.getVal(0));

			// Detect state.
			currStateName = detectStateName();
		}

		return new MState(currStateName);
	}

	/**
	 * Update the number of exceedances of parameter values in this input window.
	 *
	 * @param value the new input value to be added to the counter
	 */
	private void updateExceedanceCounters(Number value) {
		// Check if series value will be replaced.
		if (inWindow.getNumElements() == inWindow.getNumSlots()) {
			// Check exceedances.
			double val = ((Number) inWindow.getElement(0)).doubleValue();
			// The oldest value is about to be overwritten by addElement, so its category is taken
			// off first. This keeps the three counters summing to the number of values in the
			// window.
			if (val < minRange) {
				--currNumMinExceedances;
			}
			else if (val > maxRange) {
				--currNumMaxExceedances;
			}
			else {
				--currNumNonExceedances;
			}
		}

		// Add new value.
		inWindow.addElement(value);

		// Update exceedances.
		double val = value.doubleValue();
		if (val < minRange) {
			++currNumMinExceedances;
			// An out-of-range value restarts the NaN count; in-range values do not touch it.
			successiveNaNcnt = 0;
		}
		else if (val > maxRange) {
			++currNumMaxExceedances;

			// If out of range then reset successive NaN counter.
			successiveNaNcnt = 0;
		}
		else {
			++currNumNonExceedances;
		}
	}

	/**
	 * Detect the appropriate state name based on the current counts.
	 *
	 * @return the appropriate state name based on the number of successful detections
	 */
	private String detectStateName() {
		String stateName = currStateName;

		// Check sliding window mode.
		if (getNonNormalCount() == 0) {
			// Wait until counters have sufficient inputs.
			if (inWindow.getNumElements() == inWindow.getNumSlots()) {
				// In sliding-window mode, LOW or HIGH needs every slot out of range on that side,
				// and NORMAL needs every slot in range. A mixed window keeps the previous state;
				// e.g. a window of 3 with two low values and one in-range value reports whatever
				// was reported before.
				stateName = stateNameFromExceedanceCounters(inWindow.getNumSlots(), stateName);
			}
		}
		else {
			// In count mode the state is decided once the window holds at least nonNormals values,
			// and a mixed result falls back to NORMAL. If nonNormals exceeds the window size this
			// never happens and the state stays as it was.
			if (inWindow.getNumElements() >= getNonNormalCount()) {
				stateName = stateNameFromExceedanceCounters(getNonNormalCount(), MState.State.NORMAL.name());
			}
		}

		return stateName;
	}

	/**
	 * Detect the appropriate state name based on the current counters.
	 *
	 * @param limit the exceedance counter limit that indicates an alarm
	 *
	 * @param defaultVal the default value to return during invalid states
	 *
	 * @return the appropriate state name based on the number of successful detections
	 */
	private String stateNameFromExceedanceCounters(int limit, String defaultVal) {
		String stateName;

		// LOW is tested before HIGH, so it wins when both counts reach the limit, which needs a
		// window of at least twice the limit.
		if (currNumMinExceedances >= limit) {
			stateName = MState.State.LOW.name();
		}
		else if (currNumMaxExceedances >= limit) {
			stateName = MState.State.HIGH.name();
		}
		else if (currNumNonExceedances >= inWindow.getNumSlots()) {
			// NORMAL here needs every slot in range; in count mode, fewer exceedances than
			// nonNormals still reach NORMAL through defaultVal.
			stateName = MState.State.NORMAL.name();
		}
		else {
			stateName = defaultVal;
		}

		return stateName;
	}

	public void setIdentifiableParent(Namable parentIn) {
		identifiableParent = parentIn;
	}
}
