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
 * This class represents a configured instance of the Delta Fault Detection Algorithm.
 */
public class DELTA implements MultipassCalibration {

	/** A description of the algorithm. */
	private static final String DESCRIPTION = "DELTA validation kernel triggers a " +
		"fault if the delta between consequitive data points goes out of the " +
		"specified delta range.";

	/** The state names in this estimator. */
	private static final ArrayList<String> STATE_NAMES = new ArrayList<String>();
	static {
		// This static list is shared by every instance and returned as is by getStateNames, so a
		// change to it affects all kernels.
		STATE_NAMES.add(MState.State.LOW.name());
		STATE_NAMES.add(MState.State.NORMAL.name());
		STATE_NAMES.add(MState.State.HIGH.name());
	}

	/** The minimum expected range. */
	public static final double MIN_RANGE = 0.01;
	/** The maximum expected range. */
	public static final double MAX_RANGE = 1e10;
    /** The minimum delta limit. */
    public static final double MIN_DELTA = 0.0;
	/** The maximum delta limit. */
	public static final double MAX_DELTA = 1e10;
	/** The minimum supported fault range estimator window size. */
	public static final int MIN_WINDOW_SIZE = 2;
	/** The maximum supported fault range estimator window size. */
	public static final int MAX_WINDOW_SIZE = 100;
	/** The minimum alarm expiration count. */
	public static final int MIN_ALARM_COUNT = 1;
	/** The maximum alarm expiration count. */
	public static final int MAX_ALARM_COUNT = 120;	
	/** The default estimator window size. */
	public static final int DEFAULT_WINDOW_SIZE = 2;

	/** The preferred method to use during kernel training. */
	private CalibrationMethod preferredTrainingMethod = CalibrationMethod.MULTIPASS;
	/** The maximum expected range. */
	private double maxRange = MAX_RANGE;
	/** The minimum expected range. */
	private double minRange = MIN_RANGE;
    /** The maximum expected delta. */
	private double maxDelta = MAX_DELTA;
	/** The delta input window. */
	private CircularArray inWindow = new CircularArray(DEFAULT_WINDOW_SIZE);
	/** Flag indicating if the delta range training is user specified. */
	private boolean trainingMaxDeltaUsed = false;
	/** Flag indicating if the delta range has been trained. */
	private boolean deltaTrained = false;
	/** Flag indicating if kernel is in the validating phase. */
	transient private boolean validating = false;
	/** Flag indicating if only negative delta will cause fault. */
	private boolean negTestOnly = false;
	/** Flag indicating if extreme limits will be used. */
	private boolean extremeLimits = false;
    /** Count for Alarm expiration. */
	private int alarmExpireCnt = 1;
	
    
	/** Supports namable errors. */
	transient Namable identifiableParent;

	/** The last state decision; serialized, so a deep copy of the kernel detects as it did. */
	private MState.State lastDec = MState.State.UNDECIDED;
    /** Count of inputs since last abnormal. */
	private int cntSinceLastAbnormal = alarmExpireCnt+1;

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
	 * Set the expected delta.
	 *
	 * @param maxDeltaIn the expected maximum delta
	 */
	public void setMaxDelta(double maxDeltaIn) {
		maxDelta = maxDeltaIn; 
	}

	/**
	 * Get the expected maximum delta.
	 *
	 * @return the expected maximum delta
	 */
	public double getMaxDelta() {
		return maxDelta;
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
	 * Set if delta training is used.
	 *
	 * @param trainingMaxDeltaUsedIn true if delta training is used else false
	 */
	public void setTrainingMaxDeltaUsed(boolean trainingMaxDeltaUsedIn) {
		trainingMaxDeltaUsed = trainingMaxDeltaUsedIn;
	}

	/**
	 * Get if delta training is used.
	 *
	 * @return true if delta training is used else false
	 */
	public boolean isTrainingMaxDeltaUsed() {
		return trainingMaxDeltaUsed;
	}

	/**
	 * Set if delta range is trained.
	 *
	 * @param deltaTrainedIn true if delta range is trained else false
	 */
	public void setDeltaTrained(boolean deltaTrainedIn) {
		deltaTrained = deltaTrainedIn;
	}

	/**
	 * Get if delta range is trained.
	 *
	 * @return true if delta range is trained else false
	 */
	public boolean isDeltaTrained() {
		return deltaTrained;
	}
  
	/**
	 * Set if negative test.
	 *
	 * @param setNegIn true if test negative delta, otherwise positive also
	 */
	public void setNegTest(boolean setNegIn) {
		negTestOnly = setNegIn;
	}

	/**
	 * Get if only test negative delta.
	 *
	 * @return true if only test negative delta otherwise test positive also
	 */
	public boolean getNegTest() {
		return negTestOnly;
	}    
   
	/**
	 * Set if extreme limits.
	 *
	 * @param setXIn true if extreme limit otherwise no change
	 */
	public void setXLimit(boolean setXIn) {
		extremeLimits = setXIn;
	}

	/**
	 * Get if Extreme limit test.
	 *
	 * @return true if Extreme limit test otherwise regular test
	 */
	public boolean getXLimit() {
		return extremeLimits;
	}
 
	/**
	 * Set the lower limit.
	 *
	 * @param minLimitIn the lower limit
	 */
	public void setMinLimit(double minLimitIn) {
		minRange = minLimitIn;
	}

	/**
	 * Get the lower limit.
	 *
	 * @return the lower limit
	 */
	public double getMinLimit() {
		return minRange;
	}  

    /**
	 * Set the upper limit.
	 *
	 * @param maxLimitIn the upper limit
	 */
	public void setMaxLimit(double maxLimitIn) {
		maxRange = maxLimitIn;
	}

	/**
	 * Get the upper limit.
	 *
	 * @return the upper limit
	 */
	public double getMaxLimit() {
		return maxRange;
	}    
    
    /**
	 * Set the alarm expire count.
	 *
	 * @param setAlarmExpireCnt the alarm expire count
	 */
	public void setAlarmExpireCnt(int setAlarmExpireCnt) {
		alarmExpireCnt = setAlarmExpireCnt;
	}

	/**
	 * Get the alarm expire count.
	 *
	 * @return the alarm expire count
	 */
	public int getAlarmExpireCnt() {
		return alarmExpireCnt;
	}    
    
	/**
	 * Obtain a descriptive name of this algorithm.
	 *
	 * @return a descriptive name
	 */
	public String getShortName() {
		return "DELTA";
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
	 * Reset kernel states for restarting the training process; no decision or alarm hold carries
	 * over.
	 */
	private void reset() {
		inWindow.removeAllElements();
		lastDec = MState.State.UNDECIDED;
		cntSinceLastAbnormal = alarmExpireCnt+1;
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
		// Without delta training the configured maxDelta is used as is, so the kernel counts as
		// calibrated.
		if (!trainingMaxDeltaUsed) {
			// Defaults can be used.
			return true;
		}

		// startCalibration sets maxDelta to NaN, so a pass that never filled the window leaves the
		// kernel uncalibrated.
		return (deltaTrained && !Double.isNaN(maxDelta));
	}

	public void invalidateCalibration() {
		deltaTrained = false;
	}

	public void calibrate(DataPoint[] values) throws CalibrationException {
		// getNumCalibrationPasses is 0 when training is off, so no pass runs and maxDelta stays as
		// configured.
		for (int pIndx = 0; pIndx < getNumCalibrationPasses(); pIndx++) {
			startCalibration(pIndx);
			for (DataPoint value : values) {
				calibrate(pIndx, value);
			}
			stopCalibration(pIndx);
		}
	}

	public int getNumCalibrationPasses() {
		return (trainingMaxDeltaUsed ? 1 : 0);
	}

	public void startCalibration(int pass) throws CalibrationException {
		if (!trainingMaxDeltaUsed) {
			// No training is used.
			return;
		}

		switch (pass) {
			case 0: {
				// NaN marks "no delta seen yet". Both calibrate and stopCalibration test for it.
				maxDelta = Double.NaN;
				deltaTrained = false;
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
		
		if (!trainingMaxDeltaUsed) {
			// No training is used.
			return;
		}

		switch (pass) {
			case 0: {
				inWindow.addElement(value.getVal(0));
				if (inWindow.getNumElements() < inWindow.getNumSlots()) {
					// Not enough inputs to calculate the delta.
					return;
				}

				// Like detect, training measures the newest value against the oldest one in the
				// window, so the trained limit spans the same number of steps.
				double currDelta =
					((Number) inWindow.getElement(inWindow.getNumElements() - 1)).doubleValue()
					-((Number) inWindow.getElement(0)).doubleValue();
				if (Double.isNaN(maxDelta)) {
					maxDelta = Math.abs(currDelta);
				}
				else {
					// Only the absolute step is kept, so the trained limit applies equally to
					// rises and drops.
					if(Math.abs(currDelta) > maxDelta){
                    maxDelta = Math.abs(currDelta);
					}
                }
				break;
			}
			// All other cases should never occur.
		}
	}

	public void stopCalibration(int pass) throws CalibrationException {
		if (!trainingMaxDeltaUsed) {
			// No training is used.
			return;
		}

		switch (pass) {
			case 0: {
				// Still NaN means fewer non-NaN values arrived than the window holds.
				if (Double.isNaN(maxDelta)) {
					throw new CalibrationDataException(identifiableParent,
						"Training requires at least " + inWindow.getNumSlots() + " points");
				}

				deltaTrained = true;
				// Training values are cleared so validation starts with an empty window.
				reset();
				break;
			}
			// All other cases should never occur.
		}
	}

	public MState detect(DataPoint value) {
		String stateName = MState.State.UNDECIDED.name();
		MState.State prevDec = MState.State.UNDECIDED;
        
		// Without a value do nothing.
		if (Double.isNaN((((Number) value.getVal(0)).doubleValue()))) {
			return new MState(stateName);
		}

		// Store input.
		inWindow.addElement(value.getVal(0));
		// Every sample returns UNDECIDED until the window is full.
		if (inWindow.getNumElements() < inWindow.getNumSlots()) {
			// Not enough inputs to calculate the delta.
			return new MState(stateName);
		}
		
		// Check Delta against the oldest value in the window.
		double val = ((Number) value.getVal(0)).doubleValue();
		double firstValue = ((Number) inWindow.getElement(0)).doubleValue();
		// For a window of 3 and inputs 0, 1, 2, this delta is 2, spanning two steps.
		double currDelta = val - firstValue;

		// Saved before limit() overwrites lastDec, so the hold below can restore it.
		prevDec = lastDec;
		
		if (extremeLimits) {
			// The arguments are evaluated before limit() runs, so lastDec here is the previous
			// decision. Once LOW, the state stays LOW while the value stays at or below minRange,
			// even with small steps; HIGH works the same way above maxRange.
			limit((val <= minRange && (currDelta < -maxDelta || lastDec == MState.State.LOW)),
					(val >= maxRange && (currDelta > maxDelta || lastDec == MState.State.HIGH)));
		} else {
			// Without extreme limits only the step matters, not the value itself.
			limit(currDelta < -maxDelta, currDelta > maxDelta);
		}
		
		// Keep a non-normal decision until the alarm expires; a fresh fault is reported as is.
		if(cntSinceLastAbnormal < alarmExpireCnt){
		    cntSinceLastAbnormal++;
			if(prevDec != MState.State.NORMAL && lastDec == MState.State.NORMAL){
				lastDec = prevDec;
			}
		}		

		return new MState((lastDec.name()));
	}

	private void limit(boolean lowCondition, boolean highCondition) {
		// LOW is checked first, so it wins if both conditions hold.
		if (lowCondition) {
			lastDec = MState.State.LOW;
			cntSinceLastAbnormal = 0;
		}
		else if (highCondition) {
			// With negTestOnly, a rise past the limit reads NORMAL and does not restart the alarm
			// counter.
			if (negTestOnly) {
				lastDec = MState.State.NORMAL;
			}
			else {
				lastDec = MState.State.HIGH;
				cntSinceLastAbnormal = 0;
			}
		}
		else {
			lastDec = MState.State.NORMAL;
		}
	}

	public void setIdentifiableParent(Namable parentIn) {
		identifiableParent = parentIn;
	}
}
