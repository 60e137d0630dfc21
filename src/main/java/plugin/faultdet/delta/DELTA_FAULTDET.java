/*
 * Exposes a DELTA validation kernel as a fault detector plugin. An eight-element configuration
 * list is checked by validateConfigs and then pushed into the kernel by setConfigs, and getConfigs
 * reads the same values back in the same order. Calibration, monitoring, detection and state
 * queries are all forwarded to the kernel, which holds every piece of working state. Before
 * training, monitoring and one-shot calibration, the detector registers itself as the kernel's
 * identifiable parent. A deep-copied backup of the kernel lets a calibration be rolled back.
 */
package plugin.faultdet.delta;

import com.phm.core.CalibrationException;
import com.phm.core.CircularArray;
import com.phm.core.FaultDetException;
import com.phm.core.FaultDetector;
import com.phm.core.MState;
import com.phm.core.MultipassCalibration;
import com.phm.core.PHMException;
import com.phm.core.PluginConfigurationException;
import com.phm.core.SignalBindingVerifyException;
import com.phm.core.UserToolkit;
import com.phm.core.VerifyException;
import com.phm.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.DELTA;

public class DELTA_FAULTDET extends FaultDetector
implements MultipassCalibration
{
    private static final String DESCRIPTION = "A fault is reported if the magnitude of the change in a data value from the " +
    "previous consecutive data value exceeds the specified delta limit.";

    /**
     * The index of each name is the position used by setConfigs, getConfigs and validateConfigs,
     * and the list's size is the exact length a configuration list must have.
     */
    private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
    static
    {
        CONFIG_NAMES.add("Max Delta");
        CONFIG_NAMES.add("Train");
        CONFIG_NAMES.add("LOW Test");
        CONFIG_NAMES.add("Extreme Limit");
        CONFIG_NAMES.add("MIN Limit");
        CONFIG_NAMES.add("MAX Limit");
        CONFIG_NAMES.add("Window Size");
        CONFIG_NAMES.add("Alarm Expire Count");
    }

    /**
     * These types match CONFIG_NAMES by index, and the casts in setConfigs and validateConfigs
     * depend on this order: index 0 is Double, 1 to 3 are Boolean, 4 and 5 are Double, and 6 and 7
     * are Integer.
     */
    private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
    static
    {
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Boolean.class);
        CONFIG_TYPES.add(Boolean.class);
        CONFIG_TYPES.add(Boolean.class);
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Integer.class);
        CONFIG_TYPES.add(Integer.class);
    }

    private DELTA deltaKernel = new DELTA();

    /**
     * The backup is written by calibrationBackup and read by calibrationRollback. Being transient,
     * it is skipped when this detector goes through Java serialization.
     */
    private transient DELTA deltaKernelBk;

    public DELTA_FAULTDET()
    {
        deltaKernel=new DELTA();
        super.setName(deltaKernel.getShortName());
        // A new detector starts in training mode, so a configured Max Delta has no effect until
        // Train is switched off.
        deltaKernel.setTrainingMaxDeltaUsed (true);
    }

    public DELTA getDeltaKernel()
    {
        return deltaKernel;
    }

    public void setDeltaKernel (DELTA deltaK)
    {
        deltaKernel=deltaK;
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
        // Only a change of the Train flag does anything here. Turning it on invalidates the
        // calibration so the kernel must retrain; turning it off leaves the calibration as it is.
        if (deltaKernel.isTrainingMaxDeltaUsed() != (Boolean) configs.get(1))
        {
            deltaKernel.setTrainingMaxDeltaUsed ((Boolean) configs.get(1));
            if (deltaKernel.isTrainingMaxDeltaUsed())
            {
                deltaKernel.invalidateCalibration();
            }
        }
        // With training on, the Max Delta at index 0 is neither applied nor validated, so it may
        // even be null.
        if (!deltaKernel.isTrainingMaxDeltaUsed())
        {
            deltaKernel.setMaxDelta ((Double) configs.get(0));
        }
        Boolean negOnly = (Boolean) configs.get(2);
        deltaKernel.setNegTest(negOnly);
        Boolean extremeLim = (Boolean) configs.get(3);
        deltaKernel.setXLimit(extremeLim);
        // A null MIN or MAX Limit leaves the kernel's current limit unchanged.
        Double minLimitTmp = (Double) configs.get(4);
        if(minLimitTmp != null)
        {
            deltaKernel.setMinLimit(minLimitTmp);
        }
        Double maxLimitTmp = (Double) configs.get(5);
        if(maxLimitTmp != null)
        {
            deltaKernel.setMaxLimit(maxLimitTmp);
        }
        Integer winSize = (Integer) configs.get(6);
        if (winSize != null)
        {
            // Each non-null window size installs a new CircularArray of that size, even when the
            // size has not changed.
            deltaKernel.setInWindow(new CircularArray (winSize));
        }
        Integer alarmExpireCnt = (Integer) configs.get(7);
        if (alarmExpireCnt != null)
        {
            deltaKernel.setAlarmExpireCnt (alarmExpireCnt);
        }
    }

    @Override
    public ArrayList<Object> getConfigs()
    {
        // The order must match CONFIG_NAMES, because verify sends this list straight back through
        // validateConfigs.
        ArrayList<Object> v = new ArrayList<Object>();
        v.add (deltaKernel.getMaxDelta());
        v.add (deltaKernel.isTrainingMaxDeltaUsed());
        v.add( deltaKernel.getNegTest());
        v.add (deltaKernel.getXLimit());
        v.add(deltaKernel.getMinLimit());
        v.add(deltaKernel.getMaxLimit());
        v.add(deltaKernel.getWindowSize());
        v.add(deltaKernel.getAlarmExpireCnt());

        return v;
    }

    @Override
    public ArrayList<String> getStateNames()
    {
        return deltaKernel.getStateNames();
    }

    @Override
    public int getWindowSize()
    {
        return deltaKernel.getWindowSize();
    }

    public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn)
    {
        deltaKernel.setPreferredCalibrationMethod(tMethodIn);
    }

    public CalibrationMethod getPreferredCalibrationMethod()
    {
        return deltaKernel.getPreferredCalibrationMethod();
    }

    @Override
    public boolean isCompatibleInputType(Class<?> type)
    {
        return deltaKernel.isCompatibleInputType(type);
    }

    public void calibrationStarted()
        throws CalibrationException
    {
        // The parent is set again on every entry point: training, monitoring, and the one-shot
        // calibrate.
        deltaKernel.setIdentifiableParent(this);
        deltaKernel.trainingStarted();
    }

    public void calibrationBackup()
        throws CalibrationException
    {
        try
        {
            // A deep copy keeps later calibration changes to deltaKernel from reaching the backup.
            // Any failure during the copy is rethrown as a CalibrationException.
            deltaKernelBk = (DELTA) UserToolkit.deepCopy (deltaKernel);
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
        deltaKernel = deltaKernelBk;
    }

    public void monitoringStarted()
        throws PHMException
    {
        deltaKernel.setIdentifiableParent (this);
        deltaKernel.validatingStarted();
    }


    public void restart()
    {
        deltaKernel.restart();
    }


    public boolean isCalibrated()
    {
        return deltaKernel.isCalibrated();
    }


    public void invalidateCalibration()
    {
        deltaKernel.invalidateCalibration();
    }

    public void calibrate(DataPoint[] values)
        throws CalibrationException
    {
        deltaKernel.setIdentifiableParent(this);
        deltaKernel.calibrate(values);
    }

    /**
     * The kernel decides how many passes there are, and the per-pass start, calibrate and stop
     * calls are forwarded unchanged.
     */
    public int getNumCalibrationPasses()
    {
        return deltaKernel.getNumCalibrationPasses();
    }

    public void startCalibration (int pass)
        throws CalibrationException
    {
        deltaKernel.startCalibration(pass);
    }

    public void calibrate(int pass, DataPoint value)
        throws CalibrationException
    {
        deltaKernel.calibrate(pass, value);
    }

    public void stopCalibration(int pass)
        throws CalibrationException
    {
        deltaKernel.stopCalibration(pass);
    }


    public MState detect(DataPoint value)
        throws FaultDetException
    {
        return deltaKernel.detect(value);
    }


    /**
     * Re-checks the kernel's current settings as read through getConfigs and turns a configuration
     * error into a VerifyException. It then requires an input signal to be bound.
     */
    public void verify()
        throws VerifyException
    {
        //Validate configs
        try
        {
            validateConfigs(getConfigs());
        }
        catch(PluginConfigurationException fe)
        {
            throw new VerifyException(this, fe);
        }

        if(super.getInputSignal() == null)
        {
            throw new SignalBindingVerifyException(this,"No input signal");
        }
    }

    private void validateConfigs(ArrayList<Object> configs)
        throws PluginConfigurationException
    {
        // A null list, or one whose length is not the number of config names, goes to the else
        // branch.
        if (configs != null && configs.size() == CONFIG_NAMES.size())
        {
            // Train is unboxed here, so it must not be null. Example: with Train false and Max
            // Delta 0.5, validation passes; null, NaN, infinity, or a value below DELTA.MIN_DELTA
            // or above DELTA.MAX_DELTA is rejected.
            if (!(Boolean)configs.get(1))
            {
                Double maxDeltaTmp = (Double) configs.get(0);
                if (maxDeltaTmp == null || Double.isNaN (maxDeltaTmp) || Double.isInfinite (maxDeltaTmp))
                {
                    throw new PluginConfigurationException(this,"Invalid max delta value\n" +
                    "Please specify a numeric value for max delta");
                }
                if (maxDeltaTmp < DELTA.MIN_DELTA)
                {
                    throw new PluginConfigurationException(this,"Max delta must be at least 0.0");
                }
                if (maxDeltaTmp > DELTA.MAX_DELTA)
                {
                    throw new PluginConfigurationException(this,"Max delta must be at most 1.0E10");
                }
            }

            // Window must be 2 to 100 and alarm expire count 1 to 120, both inclusive; an empty
            // one keeps the kernel's current value, as setConfigs does.
            Integer winSize = (Integer) configs.get(6);
            if (winSize != null && winSize < DELTA.MIN_WINDOW_SIZE)
            {
                throw new PluginConfigurationException(this,"Window size must be at least 2");
            }
            if (winSize != null && winSize > DELTA.MAX_WINDOW_SIZE)
            {
                throw new PluginConfigurationException(this,"Window size must be at most 100");
            }

            Integer alarmExpireCnt = (Integer) configs.get(7);
            // Example: an alarm expire count of 0 is rejected, while null skips both checks.
            if (alarmExpireCnt != null && alarmExpireCnt < DELTA.MIN_ALARM_COUNT)
            {
                throw new PluginConfigurationException(this,"Min alarm count must be at least 1");
            }
            if (alarmExpireCnt != null && alarmExpireCnt > DELTA.MAX_ALARM_COUNT)
            {
                throw new PluginConfigurationException(this,"Min alarm count must be at most 120");
            }
        }
        else
        {
            throw new PluginConfigurationException(this,
                "Please provide value for all '"+CONFIG_NAMES.size()+"' parameters");
        }
    }

}
