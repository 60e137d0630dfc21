/*
 * Exposes a RANGE validation kernel as a fault detector plugin. A five-element configuration list
 * is checked by validateConfigs, applied by setConfigs and read back by getConfigs in the same
 * index order. Every calibration, monitoring and detection call is forwarded to the kernel, which
 * holds all working state. A deep-copied kernel serves as the rollback point for calibration.
 * Window size and non-normal count are always required and always applied, while Min and Max Range
 * matter only when training is off.
 */
package plugin.faultdet.range;

import com.phm.core.CalibrationException;
import com.phm.core.CircularArray;
import com.phm.core.FaultDetException;
import com.phm.core.FaultDetector;
import com.phm.core.MState;
import com.phm.core.MultipassCalibration;
import com.phm.core.PHMException;
import com.phm.core.PluginConfigurationException;
import com.phm.core.UserToolkit;
import com.phm.core.VerifyException;
import com.phm.core.WindowSizeException;
import com.phm.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.RANGE;

public class RANGE_FAULTDET extends FaultDetector
    implements MultipassCalibration
{
    private static final String DESCRIPTION = "A fault is reported if the input data value exceeds the specified range limit.";

    /**
     * The position of each name is the index used by setConfigs, getConfigs and validateConfigs,
     * and the list's size is the required list length.
     */
    private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
    static
    {
        CONFIG_NAMES.add("Min Range");
        CONFIG_NAMES.add("Max Range");
        CONFIG_NAMES.add("Check Interval");
        CONFIG_NAMES.add("Train");
        CONFIG_NAMES.add("Check Count for non-normal");
    }

    private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
    static
    {
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Integer.class);
        CONFIG_TYPES.add(Boolean.class);
        CONFIG_TYPES.add(Integer.class);
    }

    private RANGE rangeKernel = new RANGE();

    /**
     * Filled by calibrationBackup and swapped in by calibrationRollback. Being transient, it is
     * left out of Java serialization.
     */
    private transient RANGE rangeKernelBk;

    public RANGE_FAULTDET()
    {
        rangeKernel = new RANGE();
        super.setName(rangeKernel.getShortName());
        // New detectors start in training mode, so the configured Min and Max Range are ignored
        // until Train is turned off.
        rangeKernel.setTrainingRangeUsed (true);
    }

    public RANGE getRangeKernel()
    {
        return rangeKernel;
    }

    public void setRangeKernel(RANGE rangeK)
    {
        rangeKernel=rangeK;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    public ArrayList<String> getConfigNames()
    {
        return CONFIG_NAMES;
    }

    @Override
    public ArrayList<Class<?>> getConfigTypes()
    {
        return CONFIG_TYPES;
    }

    @Override
    public void setConfigs(ArrayList<Object> configs)
        throws PluginConfigurationException
    {
        validateConfigs(configs);
        // Only a change of Train acts here. Turning it on invalidates the calibration so the
        // kernel must retrain; turning it off keeps the current calibration.
        if (rangeKernel.isTrainingRangeUsed() != (Boolean) configs.get(3))
        {
            rangeKernel.setTrainingRangeUsed ((Boolean) configs.get(3));
            if (rangeKernel.isTrainingRangeUsed())
            {
                rangeKernel.invalidateCalibration();
            }
        }
        // Both bounds are applied together, and only when training is off. validateConfigs has
        // already checked that both are finite and that min is not above max.
        if (!rangeKernel.isTrainingRangeUsed())
        {
            rangeKernel.setMinRange ((Double) configs.get(0));
            rangeKernel.setMaxRange ((Double) configs.get(1));
        }
        Integer winSize = (Integer) configs.get(2);
        // validateConfigs has rejected a null window size, so unboxing is safe here. A new
        // CircularArray is built on every call, even when the size has not changed.
        rangeKernel.setInWindow(new CircularArray (winSize));
        Integer nonNormals=(Integer) configs.get(4);
        // Already checked to be non-null and no larger than the window size.
        rangeKernel.setNonNormalCount(nonNormals);
    }

    @Override
    public ArrayList<Object> getConfigs()
    {
        // The order must match CONFIG_NAMES, because verify passes this list straight back to
        // validateConfigs.
        ArrayList<Object> v = new ArrayList<Object>();
        v.add (rangeKernel.getMinRange());
        v.add (rangeKernel.getMaxRange());
        v.add (rangeKernel.getWindowSize());
        v.add (rangeKernel.isTrainingRangeUsed());
        v.add (rangeKernel.getNonNormalCount());
        return v;
    }

    @Override
    public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn)
    {
        rangeKernel.setPreferredCalibrationMethod(tMethodIn);
    }

    @Override
    public CalibrationMethod getPreferredCalibrationMethod()
    {
        return rangeKernel.getPreferredCalibrationMethod();
    }

    @Override
    public ArrayList<String> getStateNames()
    {
        return rangeKernel.getStateNames();
    }

    @Override
    public int getWindowSize()
    {
        return rangeKernel.getWindowSize();
    }

    public boolean isCompatibleInputType(Class<?> type)
    {
        return rangeKernel.isCompatibleInputType(type);
    }

    public void calibrationStarted()
        throws CalibrationException
    {
        rangeKernel.setIdentifiableParent (this);
        rangeKernel.trainingStarted();
    }

    public void calibrationBackup()
        throws CalibrationException
    {
        try
        {
            // A deep copy keeps later calibration changes from reaching the backup. Any exception
            // during the copy becomes a CalibrationException.
            rangeKernelBk = (RANGE) UserToolkit.deepCopy (rangeKernel);
        }
        catch(Exception e)
        {
            throw new CalibrationException ("unable to create backup", e);
        }
    }

    public void calibrationRollback()
        throws CalibrationException
    {
        // The backup object itself becomes the live kernel, so calibrationBackup must have run
        // first.
        rangeKernel = rangeKernelBk;
    }

    public void monitoringStarted()
        throws PHMException
    {
        rangeKernel.setIdentifiableParent (this);
        rangeKernel.validatingStarted();
    }

    public void restart()
    {
        rangeKernel.restart();
    }

    public boolean isCalibrated()
    {
        return rangeKernel.isCalibrated();
    }

    public void invalidateCalibration()
    {
        rangeKernel.invalidateCalibration();
    }

    public void calibrate(DataPoint[] values)
        throws CalibrationException
    {
        rangeKernel.setIdentifiableParent (this);
        rangeKernel.calibrate(values);
    }

    public int getNumCalibrationPasses()
    {
        // The kernel decides the pass count, and each per-pass call is forwarded unchanged.
        return rangeKernel.getNumCalibrationPasses();
    }

    public void startCalibration(int pass)
        throws CalibrationException
    {
        rangeKernel.startCalibration(pass);
    }

    public void calibrate(int pass, DataPoint value)
        throws CalibrationException
    {
        rangeKernel.calibrate(pass, value);
    }

    public void stopCalibration(int pass)
        throws CalibrationException
    {
        rangeKernel.stopCalibration(pass);
    }

    public MState detect(DataPoint value)
        throws FaultDetException
    {
        return rangeKernel.detect(value);
    }

    public void verify()
        throws VerifyException
    {
        try
        {
            // Validates the kernel's current settings and wraps a configuration error in a
            // VerifyException. It then requires a bound input signal.
            validateConfigs(getConfigs());
        }
        catch(PluginConfigurationException fe)
        {
            throw new VerifyException(this, fe);
        }

        if(super.getInputSignal() == null)
        {
            throw new VerifyException(this,"RANGE:No input signal");
        }
    }

    private void validateConfigs(ArrayList<Object> configs)
        throws PluginConfigurationException
    {
        if (configs != null && configs.size() == CONFIG_NAMES.size())
        {
            // Train is unboxed here, so it must not be null. Min is checked only against
            // RANGE.MIN_RANGE and max only against RANGE.MAX_RANGE.
            if (!(Boolean) configs.get(3))
            {
                Double minRangeTmp = (Double) configs.get(0);
                if (minRangeTmp == null || Double.isNaN (minRangeTmp) || Double.isInfinite (minRangeTmp))
                {
                    throw new PluginConfigurationException(this,"Invalid min range value\n" +
                    "Please specify a numeric value for min range");
                }
                if (minRangeTmp < RANGE.MIN_RANGE)
                {
                    throw new PluginConfigurationException(this,
                        "Min range must be at least -1.0E10");
                }

                Double maxRangeTmp = (Double) configs.get(1);
                if (maxRangeTmp == null || Double.isNaN (maxRangeTmp) || Double.isInfinite (maxRangeTmp))
                {
                    throw new PluginConfigurationException(this,"Invalid max range\n" +
                    "Please specify a numeric value for max range");
                }
                if (maxRangeTmp > RANGE.MAX_RANGE)
                {
                    throw new PluginConfigurationException(this,
                        "Max range must be at most 1.0E10");
                }

                // Only a strictly greater min is rejected. Example: min 5 with max 3 fails, while
                // min 3 with max 3 passes.
                if (minRangeTmp > maxRangeTmp)
                {
                    throw new PluginConfigurationException(this,
                        "Min range must be less than max range");
                }
            }

            Integer winSize = (Integer) configs.get(2);
            // These window checks run whether or not training is on, because setConfigs always
            // applies the window size.
            if (winSize==null)
            {
                throw new WindowSizeException(this,"Invalid window size\n" +
                "Please specify a numeric value for window size");
            }

            if (winSize < RANGE.MIN_WINDOW_SIZE)
            {
                throw new WindowSizeException(this,
                    "Window size must be at least 1");
            }
            if (winSize > RANGE.MAX_WINDOW_SIZE)
            {
                throw new WindowSizeException(this,
                    "Window size must be at most 1000");
            }

            Integer nonNormals=(Integer) configs.get(4);
            if (nonNormals==null)
            {
                throw new WindowSizeException(this,"Invalid count for non-normal\n" +
                "Please specify a numeric value for the non-normal count");
            }

            // Only negative counts are rejected, so zero is accepted.
            if(nonNormals < 0)
            {
                throw new WindowSizeException(this,
                        "Count for non-normal must be at least 1");
            }

            // Example: with a window size of 5, a count of 5 passes and a count of 6 is rejected.
            if(nonNormals > winSize)
            {
                throw new WindowSizeException(this,
                        "Count for non-normal cannot be more than Window size " + winSize);
            }

            // At exactly the kernel's default window size, the non-normal count must be zero.
            if(winSize==RANGE.DEFAULT_WINDOW_SIZE && nonNormals>0)
            {
                throw new WindowSizeException(this,
                        "Count for non-normal cannot be non-zero for default window size " + winSize);
            }

        }
        else
        {
            throw new PluginConfigurationException(this,
                "Please provide value for all '"+CONFIG_NAMES.size()+"' parameters");
        }
    }
}
