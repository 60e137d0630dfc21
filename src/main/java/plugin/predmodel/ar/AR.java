package plugin.predmodel.ar;

import com.phm.core.BoundParamPredictiveModel;
import com.phm.core.CalibrationDataException;
import com.phm.core.CalibrationException;
import com.phm.core.DataStatistic;
import com.phm.core.MultipassCalibration;
import com.phm.core.PHMException;
import com.phm.core.PluginConfigurationException;
import com.phm.core.PredModelException;
import com.phm.core.Signal;
import com.phm.core.SignalBindingVerifyException;
import com.phm.core.VerifyException;
import com.phm.core.daccess.DataPoint;
import com.phm.core.daccess.DataStream;

import java.util.ArrayList;

import javax.vecmath.GMatrix;
import javax.vecmath.GVector;

/** AR is a univariate model that predicts the current value of a parameter as a function of its own most recently seen past values. */
public class AR extends BoundParamPredictiveModel implements MultipassCalibration {
	// **************************************************************************
	// CLASS DEFINES
	// **************************************************************************
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
	/**
	 * Parallel to CONFIG_NAMES: entry i is the type of config i. getConfigNames and getConfigTypes
	 * return these shared static lists themselves, so changes made through them reach every
	 * instance.
	 */
	private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
	private static final ArrayList<String> PARAM_NAMES = new ArrayList<String>();
	private static final String DESC = "Auto Regression (AR) is a univariate predictive model wherein x(t) = a0 + sum(a1*x(t-1)+....+an*x(t-n)).  The order of the AR model is given by the value of n.";
	
	static {
		CONFIG_NAMES.add("Order");
		CONFIG_NAMES.trimToSize();
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.trimToSize();
		PARAM_NAMES.add("AR Input");
		PARAM_NAMES.trimToSize();
	}

	// **************************************************************************
	// MEMBER VARIABLES
	// **************************************************************************
	/** The order of the model */
	private int order = 10;

	/** Data statistics for information about the variable */
	private DataStatistic dStat = new DataStatistic();

	/** The coefficients learned by the model. */
	private double[] coefs;

	// **************************************************************************
	// ACCESSORS
	// **************************************************************************
	/**
	 * Returns the order of the model
	 * @return the order of the model
	 */
	public int getOrder() {
		return this.order;
	}

	/**
	 * Sets the order of the model
	 * @param newOrder the order of the model
	 */
	public void setOrder(final int newOrder) {
		this.order = newOrder;
	}

	/**
	 * Returns the statistics for the variable
	 * @return the statistics for the variable
	 */
	public DataStatistic getDStat() {
		return this.dStat;
	}

	/**
	 * Sets the statistics for the variable
	 * @param stats the statistics for the variable, if available
	 */
	public void setDStat(final DataStatistic stats) {
		this.dStat = stats;
	}

	/**
	 * Returns the weights learned by the model
	 * @return the weights learned by the model
	 */
	public double[] getCoefs() {
		return this.coefs;
	}

	/**
	 * Sets the weights for the model, if available
	 * @param values the weights for the model
	 */
	public void setCoefs(final double[] values) {
		this.coefs = values;
	}

	// **************************************************************************
	// OVERRIDDEN INHERITED METHODS
	// **************************************************************************

	/** {@inheritDoc} */
	@Override
	public ArrayList<String> getConfigNames() {
		return CONFIG_NAMES;
	}

	/** {@inheritDoc} */
	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		return CONFIG_TYPES;
	}

	/** {@inheritDoc} */
	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();

		configs.add(this.order);

		return configs;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return DESC;
	}

	/** {@inheritDoc} */
	@Override
	public ArrayList<DataStream> getDataStreams() {
		final ArrayList<DataStream> streams = new ArrayList<DataStream>();

		// An unbound signal still adds a null entry, so stream positions keep matching input
		// signal positions.
		for (final Signal sig : this.getInputSignals())
			streams.add(sig != null ? sig.getTag() : null);

		streams.trimToSize();
		return streams;
	}

	/** {@inheritDoc} */
	@Override
	public ArrayList<String> getInputParamNames() {
		return PARAM_NAMES;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCompatibleInputType(final Class<?> type, final String paramName) {
		// Only the single "AR Input" parameter is accepted, and it takes any Number subtype.
		if (paramName.equals(PARAM_NAMES.get(0)))
			return Number.class.isAssignableFrom(type);

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void setConfigs(final ArrayList<Object> configs) throws PluginConfigurationException	{	
		validateConfigs(configs);
		
		// Assigned only after validateConfigs passes, so a rejected order leaves the previous one
		// in place.
		this.order = (Integer)configs.get(0);
	}

	/**
	 * Handy method to validate configs
	 * @param configs to be validated
	 * @throws PluginConfigurationException raised on invalid configurations
	 */
	private void validateConfigs(final ArrayList<Object> configs) throws PluginConfigurationException {
		if(configs == null || configs.size() != CONFIG_NAMES.size())
			throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
		
		final Integer orderValue = (Integer)configs.get(0);
		
		 // Accepted range is 1 to 10000 inclusive.
		 if(orderValue <= 0 || orderValue > 10000)
			throw new PluginConfigurationException(this, "AR Model order should be greater than 0 and less than 10000");
	}
	
	/** {@inheritDoc} */
	@Override
	public void monitoringStarted() throws PHMException {
		// Holds order past values plus the current one. A fresh buffer means no prediction until
		// order+1 non-NaN observations arrive after monitoring starts.
		this.circBuffer = new CircularBuffer(this.order+1);
	}

	/** The toplevel structure for the prediction data. */
	transient private CircularBuffer circBuffer;
	
	/** {@inheritDoc} */
	@Override
	public DataPoint predict(final DataPoint obs) throws PredModelException {
		final DataPoint predPoint = new DataPoint(1);

		predPoint.setTime(obs.getTime());
		
		// A NaN input is neither buffered nor predicted; the returned point carries only the time.
		if (Double.isNaN(((Number)obs.getVal(0)).doubleValue())) return predPoint;
			
		final double val = ((Number)obs.getVal(0)).doubleValue();
		
		// Values are stored in the normalized space fitted in calibration pass 0, and the sum is
		// unnormalized again before returning.
		this.circBuffer.add(this.dStat.getNormVal(val));
		
		// Until the window is full (11 values for order 10) the point is returned without a value.
		if (this.circBuffer.getNumVals() < (this.order + 1))
			return predPoint;
		
		double pred = coefs[0];
	
		// Uses the order oldest values, valueAt(0..order-1). The newest value at index order is
		// the current observation and is not an input, matching the regressors and target used in
		// calibrate.
		for (int i = 0; i < this.order; i++)
			pred += coefs[i+1] * this.circBuffer.valueAt(i);
	
		predPoint.setVal(this.dStat.getUnnormVal(pred), 0);
	
		return predPoint;
	}

	// **************************************************************************
	// TRAINABLE INTERFACE METHODS
	// **************************************************************************
	/** {@inheritDoc} */
	@Override
	public void setPreferredCalibrationMethod(final CalibrationMethod method) {
	}
	
	/** {@inheritDoc} */
	@Override
	public CalibrationMethod getPreferredCalibrationMethod() {
		return CalibrationMethod.MULTIPASS;
	}

	/** {@inheritDoc} */
	@Override
	public int getNumCalibrationPasses() {
		// Pass 0 collects the normalization statistics that pass 1 needs, so the passes must run
		// in this order.
		return 2;
	}

	/** Temporary variable to hold backedup statistics during a calibration attempt */
	transient private DataStatistic dStatBk;

	/** Temporary variable to hold backedup coefficients during a calibration attempt */
	transient private double[] coefsBk;
	
	/** {@inheritDoc} */
	@Override
	public void calibrationBackup() {
		// Keeps references to the current objects, not copies.
		this.dStatBk = this.dStat;
		this.coefsBk = this.coefs;
	}

	/** {@inheritDoc} */
	@Override
	public void calibrationRollback() {
		this.dStat = this.dStatBk;
		this.coefs = this.coefsBk;
	}
	
	/** Temporary values for learning the linear stuff */
	transient private double[][] A;
	transient private double[] G;
	transient private double[] tmpArray;
	
	/** {@inheritDoc} */
	@Override
	public void startCalibration(final int pass) throws CalibrationException {
		switch(pass) {
		case 0:
			// A fresh object, so the one that calibrationBackup keeps is not emptied.
			this.dStat = new DataStatistic();
		break;
		case 1:		
			// A fresh buffer keeps training windows from mixing with values seen during
			// monitoring.
			this.circBuffer = new CircularBuffer(this.order + 1);
			
			// allocate memory
			this.tmpArray = new double[this.order];
	
			// Normal equations A * coefs = G with a leading constant column: row and column 0 hold
			// the intercept terms, and 1..order hold the lagged values.
			this.A = new double[this.order + 1][this.order + 1];
			this.G = new double[this.order + 1];
			
			// setup the matrices
			this.coefs = new double[this.order + 1];
			
			for(int row=0; row<this.order+1; row++) {
				for(int col=0; col<this.order+1; col++)
					A[row][col] = 0;

				G[row] = 0;
			}
		break;
		default:
			break;			
		}
	}

	/** {@inheritDoc} */
	@Override
	public void calibrate(final int pass, final DataPoint value) throws CalibrationException {
		// NaN samples are skipped in both passes, so they are neither counted in the statistics
		// nor buffered.
		if (Double.isNaN(((Number)value.getVal(0)).doubleValue())) return;

		switch(pass) {
		case 0:
			final double val = ((Number)value.getVal(0)).doubleValue();
			
			this.dStat.addVal(val);
		break;
		case 1:
			final double xVal = ((Number)value.getVal(0)).doubleValue();
			this.circBuffer.add(this.dStat.getNormVal(xVal));
	
			// Windows start once order+1 values are buffered; each later sample yields one more
			// overlapping window.
			if (this.circBuffer.getNumVals() < (this.order + 1))
				return;

			for(int indx=0; indx < this.order; indx++)
				tmpArray[indx] = this.circBuffer.valueAt(indx);
			
			// The newest value is the target; tmpArray holds the order values before it, oldest
			// first.
			final double y = this.circBuffer.valueAt(this.order);
			
			for(int row=1; row < this.order + 1; row++)	{		
				for(int col=1; col < this.order + 1; col++) {	
					// Both triangles accumulate the same products, so A stays symmetric and holds
					// every window.
					A[row][col] += tmpArray[row-1] * tmpArray[col-1];
				}	
				
				G[row] += tmpArray[row-1] * y;
			}
			
			// A[0][0] counts windows, A[i][0] sums regressor i-1 and G[0] sums the targets, which
			// together give the intercept coefs[0].
			A[0][0] += 1;
			
			for(int indx=1; indx < this.order + 1; indx++) {
				A[indx][0] += tmpArray[indx-1];
				A[0][indx] = A[indx][0];
			}
			
	   		G[0] += y;
		break;
		default:
			break;			
		}
	}

	/** {@inheritDoc} */
	@Override
	public void stopCalibration(final int pass) throws CalibrationException {
		switch(pass) {
		case 0:
			// Needs at least order squared non-NaN values, e.g. 100 for order 10.
			if (this.dStat.getNumVals() < this.order * this.order)
				throw new CalibrationDataException(this, "Training requires at least " + this.order*this.order + " points");
		break;
		case 1:
			try {
				final GMatrix AMat = new GMatrix(this.order + 1, this.order + 1);
				final GVector permVec = new GVector(this.order + 1);
				final GVector yVec = new GVector(G);
				final GVector bVec = new GVector(coefs);
				final GMatrix LUMatrix = new GMatrix(this.order + 1, this.order + 1);
				
				for(int i=0; i<this.order+1; i++) 
					AMat.setRow(i, A[i]);
				
				// LU decomposition with row permutation, then back substitution, solves for the
				// order+1 coefficients in bVec.
				AMat.LUD(LUMatrix, permVec);
				bVec.LUDBackSolve(LUMatrix, yVec, permVec);
				
				for(int i=0; i<this.coefs.length; i++)
					this.coefs[i] = bVec.getElement(i);
			} finally {
				// The accumulators are released whether or not the solve succeeds.
				this.A = null;
				this.G = null;
			}
		break;
		default:
			break;			
		}
	}

	/** {@inheritDoc} */
	@Override
	public void calibrate(final DataPoint[] values) throws CalibrationException	{
		// Runs both passes over the same in-memory array, each with its own start and stop.
		for(int pIndx=0; pIndx < getNumCalibrationPasses(); pIndx++) {
			startCalibration(pIndx);
				
			for(final DataPoint value: values)
				calibrate(pIndx, value);
				
			stopCalibration(pIndx);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCalibrated() {
		// Calibrated means coefficients exist; startCalibration pass 1 and setCoefs assign them,
		// and invalidateCalibration clears them.
		return this.coefs != null;
	}

	/** {@inheritDoc} */
	@Override
	public void invalidateCalibration() {
		this.coefs = null;
	}

	// **************************************************************************
	// VALIDATEABLE INTERFACE METHODS
	// **************************************************************************
	/** {@inheritDoc} */
	@Override
	public void verify() throws VerifyException	{
		super.verify();

		try {
			// Checks the current order against the same 1 to 10000 range as setConfigs.
			validateConfigs(this.getConfigs());
		}
		catch(final PluginConfigurationException configException) {
			throw new VerifyException(this, configException);
		}
		
		if (getInputSignals().isEmpty())
			throw new SignalBindingVerifyException(this, "No input signals specified");
	}

	// **************************************************************************
	// INNER CLASSES
	// **************************************************************************
	class CircularBuffer {
		double[] buffer;
		int start;
		int stop;
	
		public CircularBuffer(final int buffSize) {
			this.buffer = new double[buffSize];
			// -1 in both indexes marks an empty buffer.
			this.start = -1;
			this.stop = -1;
		}
	
		/** Adds a value, overwriting the oldest one once the buffer is full. */
		public void add(final double value) {
			if (this.stop == -1) {
				this.start = 0;
				this.stop = 0;
			} else {
				this.stop = (this.stop + 1) % this.buffer.length;
				
				// Once stop wraps onto start the buffer is full, so advancing start drops the
				// oldest value.
				if (this.stop == this.start)
					this.start = (this.start + 1) % this.buffer.length;
			}
			
			this.buffer[this.stop] = value;
		}
		
		/** Returns the number of values stored in this buffer. */
		public int getNumVals() {
			if (this.stop == -1)
				return 0;
			
			// A negative difference means stop has wrapped behind start, which happens only when
			// full. For example, length 11, start 4, stop 3 gives 11.
			final int n = this.stop - this.start;				
			if (n>=0) return n+1;
			return this.buffer.length;
		}
	
		/**
		 * Note indx is relative to the start index, so indx = 0 returns
		 * the oldest stored value.
		 */
		public double valueAt(final int indx) {
			// With a full buffer, valueAt(buffer.length - 1) is the newest value.
			return this.buffer[(this.start+indx)%this.buffer.length];
		}
	}
}
