package plugin.reader.smr_online;

import com.phm.core.PluginConfigurationException;
import com.phm.core.daccess.DataPoint;
import com.phm.core.daccess.DataStream;
import com.phm.core.daccess.OnlineDataReader;
import com.phm.core.daccess.ReaderException;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.diag.CauseSignal;
import oracle.cha.diag.TopTargetBySignal;
import oracle.cha.impl.nativesystem.CLSCHNative;
import oracle.cha.impl.nativesystem.SampleRecord;
import oracle.cha.target.DetailStore;
import oracle.cha.util.CHAMgmtdbUtil;
import oracle.cha.util.CHAUtil;
import oracle.cha.util.SignalConfigurator;
import oracle.cha.util.SignalConsumer;
import oracle.cha.util.SignalCrossbarSwitch;
import oracle.cha.util.SignalSource;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

/**
 * An online reader that samples database statistics through clsch.
 */
public class SMR_ONLINE extends OnlineDataReader 
                          implements SignalSource, SignalConsumer, Serializable {

    // Logger.
    private static final Logger LOG = Logger.getLogger(SMR_ONLINE.class.getPackage()
                                      .getName());

    // Plug descriptions.
    private static final String DESCRIPTION = "Shared File Online Reader";
    private static final String DATA_DESCRIPTION = "Database Wait Events";

    // Constants.
    private static final Integer MSEC_PER_SEC = 1000;
    private static final Integer DEFAULT_SAMPLE_SEC = 10;
    private static final Integer SLEEP_MAX_MSEC = 1000;
    private static final Double DEFAULT_MISSING_VALUE = -9999.0;

    // Configuration constants.
    private static final String HOSTNAME = "HOSTNAME";
    private static final String INSTANCE = "INSTANCE";
    private static final String DATABASE = "DATABASE";
    private static final String SAMPLE_SEC = "SAMPLE_SEC";
    private static final String RULE_SET = "RULE_SET";
    private static final String MISSING = "MISSING_VALUE";

    // Configuration defaults.
    private static final Integer INVALID_RULE_SET = 0;
    private static final Integer DEFAULT_RULE_SET = INVALID_RULE_SET;

    // Refresh rate for stat map in msec.
    private static final int STAT_UPDATE_MSEC = 300000;
    private static final int ON_TIME_LIMIT_MSEC = 1000;
    // Chars used in stat map.
    private static final char STAT_CHAR_UNUSED = '-';
    private static final char STAT_CHAR_ON_TIME = '.';
    private static final char STAT_CHAR_DELAYED = '+';
    private static final char STAT_CHAR_LOST = '*';
    private static final char STAT_CHAR_EXCEPTION = '#';

    // Key to use in SMR sample details map.
    private static final String PDB_CONTAINER_KEY = "CONID:";
    private static final String PDB_NAME_KEY = "name";
    private static final String PDB_CONID_KEY = "con_id";

    // CDB container ID.
    private static final int CDB_CONID = 0;

    // Reference to the clsch library.
    private transient CLSCHNative clsch = null;

    // Additional configuration settings.
    private transient String hostname = "";
    private transient String instance = "";
    private transient String database = "";

    // Number of CPUs on the instance's node.
    private transient int numberOfCPUs = 1;

    // How many PDBs will be pulled from clsch record.
    private transient int topPdbCount = 1;

    // Value to be used when monitored value is not available.
    private transient Double missingValue = DEFAULT_MISSING_VALUE;

    // Current ruleset used.
    private transient int currRuleSet = INVALID_RULE_SET;

    // Control flags and config.
    private transient volatile boolean connOpenFlag = false;
    private transient volatile boolean stopReadFlag = false;
    private transient volatile AtomicIntegerArray selectedStreamMap = null;
    private transient volatile Configuration theConfig = null;

    // Data stream list.
    private transient volatile ArrayList<DataStream> dataStreams = 
                                          new ArrayList<DataStream>();

    // Signal source and consumer related stuff and support class.
    private transient TransferHandler transferHandler = null;

    // Current values for the instance and all pdbs.
    private transient CauseSignalEwma causeSignalEwma = new CauseSignalEwma();
    // Sum of all pdb values for each signal.
    private transient Map<CauseSignal, Double> pdbSumValues = 
                           new EnumMap<CauseSignal, Double>(CauseSignal.class);

    // Status map for monitoring missing samples, etc.
    private transient char[] statsCharmap;
    private transient int sampleMSec;
    private transient int expectedInterval;
    private transient long statEndTimestamp;
    private transient long statStartTimestamp;
    // Index of the slot marked last, so marking it again does not start another window.
    private transient int lastStatsIdx;
    
    /**
     * Constructor.
     */
    public SMR_ONLINE() {
        // Initialize configuration.
        theConfig = new Configuration();
        theConfig.add(HOSTNAME, String.class, "");
        theConfig.add(INSTANCE, String.class, "");
        theConfig.add(DATABASE, String.class, "");
        theConfig.add(SAMPLE_SEC, Integer.class, DEFAULT_SAMPLE_SEC);
        theConfig.add(RULE_SET, Integer.class, DEFAULT_RULE_SET);
        theConfig.add(MISSING, Double.class, DEFAULT_MISSING_VALUE);

        // Get toppdb top count from environment.
        topPdbCount = CHAUtil.getNumericEnv("ORA_OCHAD_TOPPDB_COUNT", 1, 4096, 5);
        // Static init of MGMTDB util.
        try {
            // Constructed only for its initialization. Failure is logged but not rethrown, so the
            // reader is still created.
            new CHAMgmtdbUtil();
        } catch (SoftwareModuleException msmE) {
            String mesg = String.format("MGMTDB utility initialization failed " +
                         "with:%n%s%n", msmE.toString());
            LOG.log(Level.SEVERE, mesg);
        } catch (NotExistsException neE) {
            String mesg = String.format("MGMTDB utility initialization failed " +
                         "with:%n%s%n", neE.toString());
            LOG.log(Level.SEVERE, mesg);
        }
    }

    /**
     * Get/Set methods delegate to theConfig.
     */
    public String getHostname() {
        return (String) theConfig.getObject(HOSTNAME);
    }

    public void setHostname(String hostname) throws Exception {
        theConfig.setObject(HOSTNAME, hostname);
    }

    public String getInstance() {
        return (String) theConfig.getObject(INSTANCE);
    }

    public void setInstance(String instance) throws Exception {
        theConfig.setObject(INSTANCE, instance);
    }

    public String getDBName() {
        return (String) theConfig.getObject(DATABASE);
    }

    public void setDBName(String dbname) throws Exception {
        theConfig.setObject(DATABASE, dbname);
    }

    public Integer getSampleSec() {
        return (Integer) theConfig.getObject(SAMPLE_SEC);
    }

    public void setSampleSec(Integer sampleSec) throws Exception {
        // Values below 1 are raised to 1 second, so sampleMSec is at least 1000.
        sampleSec = (sampleSec < 1) ? 1 : sampleSec;
        theConfig.setObject(SAMPLE_SEC, sampleSec);
    }

    public Integer getRuleSet() {
        return (Integer) theConfig.getObject(RULE_SET);
    }

    public void setRuleSet(Integer ruleSet) throws Exception {
        ruleSet = (ruleSet < 1) ? 1 : ruleSet;
        theConfig.setObject(RULE_SET, ruleSet);
    }

    public Double getMissingValue() {
        return (Double) theConfig.getObject(MISSING);
    }

    public void setMissingValue(Double missingValue) throws Exception {
        theConfig.setObject(MISSING, missingValue);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public ArrayList<String> getConfigNames() {
        return theConfig.getNames();
    }
    /**
     * {@inheritDoc}.
     */
    @Override
    public ArrayList<Class<?>> getConfigTypes() {
        return theConfig.getTypes();
    }
    /**
     * {@inheritDoc}.
     */
    @Override
    public ArrayList<Object> getConfigs() {
        return theConfig.getConfigs();
    }
    /**
     * {@inheritDoc}.
     */
    @Override
    public void setConfigs(ArrayList<Object> configs)
            throws PluginConfigurationException {
        try {            
            theConfig.setConfigs(configs);
        } catch (Exception e) {
            String mesg = String.format("Failed to set config. Exception '%s'",
                                        e.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new PluginConfigurationException(this,
                                        "Failed to set config.", e);
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public String getDataDescription() throws ReaderException {
        return DATA_DESCRIPTION;
    }

    /**
     * {@inheritDoc}.
     * A separate data stream instance will be created for every database
     * wait event.
     */
    @Override
    public ArrayList<DataStream> getDataStreams() throws ReaderException {
        initClsch();
        // The stream list is fetched from clsch once and then cached. initClsch still runs on
        // every call so a changed rule set is loaded.
        if (dataStreams.isEmpty()) {
            // Get dynamic stream list from clsch.
            ArrayList<String> streamList  = getStreamListFromClsch();
            for (String streamName : streamList) {
                DataStream dStream = new DataStream();
                dStream.setName(streamName);
                dStream.setDescription(streamName);
                dStream.setDataType(Double.class);
                dataStreams.add(dStream);
            }
            dataStreams.trimToSize();
        }
        return dataStreams;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setSelectedStreams(ArrayList<DataStream> selectedStreamsIn)
            throws ReaderException {
        selectedStreamMap = new AtomicIntegerArray(selectedStreamsIn.size());
        ArrayList<DataStream> streams = getDataStreams();
        for (int i = 0; i < selectedStreamsIn.size(); i++) {
            // Maps each selected stream to its index in the full stream list by equals();
            // createDataPoint uses this order.
            selectedStreamMap.set(i, streams.indexOf(selectedStreamsIn.get(i)));
        }
        super.setSelectedStreams(selectedStreamsIn);
    }

    /**
     * {@inheritDoc}.
     * Takes the samples from the shared file and puts them into the queue.
     */
    @Override
    public void open(BlockingQueue<DataPoint> queue) throws ReaderException {
        long timestamp;
        SampleRecord sample;
        DataPoint dataPt;
        Map<String, Map<String, Object>> oldValues = 
                new HashMap<String, Map<String, Object>>();
        Set<String> skipList = new HashSet<String>();
        boolean firstSample = true;
        long lastTimestamp = 0;

        sampleMSec = getSampleSec() * MSEC_PER_SEC;

        // Make sure that missing value override is taken into account.
        missingValue = getMissingValue();

        // Save snapshot.
        hostname = getHostname();
        instance = getInstance();
        database = getDBName();

        // Initialize transfer handler.
        transferHandler = new TransferHandler(theConfig, currRuleSet);
        // If registration fails, open throws before connOpenFlag is set, so isOpen() stays false.
        try {
            transferHandler.registerAsSignalSource(this, clsch);
            transferHandler.registerAsSignalConsumer(this, clsch);
        } catch (Exception ex) {
            throw new ReaderException(ex);
        }
        // Set control flags.
        connOpenFlag = true;
        // Cleared here so a close() from before this open does not end the loop at once.
        stopReadFlag = false;

        // Init the stat map.
        statsCharmap = new char[STAT_UPDATE_MSEC / sampleMSec];
        // statsCharmap, allocated just above, has one char per sample in a STAT_UPDATE_MSEC window
        // (30 at 10 s). It must exist before initStats, which reads its length.
        initStats();

        // Create skip list for difference per second calculation.
        // We do not want to compute a delta for those.
        skipList.add(PDB_NAME_KEY);
        skipList.add(PDB_CONID_KEY);
        // Keys in the skip list keep their raw sampled values instead of being turned into
        // per-second rates.
        skipList.add("6");
        skipList.add("9");
        skipList.add("10");

        LOG.log(Level.INFO, String.format("Start monitoring db '%s' inst '%s' "
                                          + "on host '%s'",
                                 database, instance, hostname));
        while (!stopReadFlag) {
            try {
                // Wait until the next time slot starts.
                timestamp = sleepSampleInterval();
                if (stopReadFlag) {
                    // Exit if we are stopped.
                    break;
                }
                
                // Sample the dbms instance.
                sample = sampleSMR(timestamp);
                // Runs after sampling, so time spent in getDbSample counts toward a delayed mark.
                computeStats(false);
                firstSample = false;
                // Compute diffs without accounting for sample interval.
                if (lastTimestamp == 0L) {
                    // lastTimestamp is 0 on the first pass and after any exception; this call only
                    // seeds the baselines and strips raw values from the sample.
                    diffPerSec(sample, PDB_CONTAINER_KEY, skipList, oldValues,
                               lastTimestamp);
                } else {
                    // The interval is the difference of slot times, so it is a multiple of
                    // sampleMSec, e.g. 20000 if one slot was skipped.
                    diffPerSec(sample, PDB_CONTAINER_KEY, skipList, oldValues,
                               timestamp - lastTimestamp);
                }
                lastTimestamp = timestamp;

                // Get pdb statistics.
                createTopPDBLists(sample);

                // Sum pdb rates and merge with instance values.
                // CauseSignalEwma will smooth the value.
                addInstanceResourceUsage(sample);

                // Notify local consumers.
                transferHandler.notifySignalConsumers(this, sample);

                // Map the raw clsch values to selected stream values.
                dataPt = createDataPoint(timestamp, sample);
                // Blocks while the queue is full. An interrupt surfaces as an exception and is
                // counted like a failed sample.
                queue.put(dataPt);
                LOG.log(Level.FINER, "Sample loop: Sample ok.");
            } catch (Exception e) {
                // A failed sample marks its slot with the exception char. Resetting lastTimestamp
                // makes the next good sample only re-seed the baselines.
                computeStats(true);
                lastTimestamp = 0;
                // The first failure after open is logged at INFO only; later ones at WARNING with
                // the stack trace.
                if (firstSample) {
                    LOG.log(Level.INFO, "Sample loop: First sample skipped.");
                    firstSample = false;
                } else {
                    LOG.log(Level.WARNING, String.format(
                               "Sample loop: Got exception '%s'", e.toString()),
                               e);
                    LOG.log(Level.WARNING, 
                            "Exception ignored.");
                }
            }
        }
        LOG.log(Level.INFO, String.format("Stop monitoring db '%s' inst '%s' "
                                        + "on host '%s'",
                                 database, instance, hostname));
        printStatsmap();

        // Reset control flags and signal source details.
        this.connOpenFlag = false;
        // Cleared so that a later open() starts with a running loop.
        this.stopReadFlag = false;
        deRegister();
    }

    /**
     *  Reset signal source details.
     */
    private synchronized void deRegister() {
        transferHandler.deRegisterAsSignalSource(this);
        transferHandler.deRegisterAsSignalConsumer(this);
    }

    /**
     * {@inheritDoc}.
     * @return true while the reader is sampling.
     */
    @Override
    public boolean isOpen() {
        return this.connOpenFlag;
    }

    /**
     * {@inheritDoc}.
     * @throws com.phm.core.daccess.ReaderException
     */
    @Override
    public void close() throws ReaderException {
        // Set stop read flag for the open method to exit main loop.
        if (connOpenFlag) {
            // Has an effect only while open() is looping. open() sees the flag after its current
            // sleep chunk or sample.
            stopReadFlag = true;
        }
    }
    
    /**
     * Init clsch and load the signal rule set.
     * @throws ReaderException
     */
    private void initClsch() throws ReaderException {
        SignalConfigurator config = new SignalConfigurator();
        try {
            // The native context is created only once per reader instance.
            if (clsch == null) {
                clsch = new CLSCHNative();
                clsch.initDbContext();
                theConfig.resetHasChanged();
            }
            // Always accept the newest config.
            if (getRuleSet() != currRuleSet) {
                // Rule set 0 equals the initial currRuleSet, so the default configuration loads no
                // rules. setRuleSet raises any value below 1 to 1, so setting it always differs
                // from 0 and causes a load.
                clsch.clearSignals();
                config.readSignals(clsch, getRuleSet());
                currRuleSet = getRuleSet();                
                theConfig.resetHasChanged();
            }
        } catch (Exception e) {
            String mesg = String.format("Failed to initialize clsch. Exception '%s'",
                                        e.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new ReaderException(this, "Failed to initialize clsch.", e);
        }
    }

    /**
     * Cleanup clsch and remove data streams.
     * @throws Exception
     */
    private void exitClsch() throws Exception {
        if (clsch != null) {
            clsch.exitDbContext();
            clsch = null;
            dataStreams = null;
        }
    }

    /**
     * Query a list of streams from clsch.
     * @return A list of stream names.
     * @throws com.phm.core.daccess.ReaderException
     */
    private ArrayList<String> getStreamListFromClsch() throws ReaderException {
        String mesg;
        hostname = (String)theConfig.getObject(HOSTNAME);
        instance = (String)theConfig.getObject(INSTANCE);

        try {
            return clsch.getDbStreamList(hostname, instance);
        } catch (Exception e) {
            mesg = String.format("Failed to get stream list from clsch. Exception '%s'",
                                 e.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new ReaderException(this, "Failed to get stream list from clsch.", e);
        }
    }

    /**
     * Wait a sample interval before the next sample.
     * Sleep only a certain amount of msecs so the plug-in will react quickly
     * when stopped in this method.
     * @return The time-slot the plugin is scheduled to send data.
     */
    private long sleepSampleInterval() {
        long now = System.currentTimeMillis();
        // Aligns to the next multiple of sampleMSec, always in the future. For example, sampleMSec
        // 10000 and now 123456 give 130000; a now of exactly 120000 gives 130000.
        long next = ((now / sampleMSec) * sampleMSec) + sampleMSec; 
        long sleeptime = next - now;

        // Sleeps in chunks of at most SLEEP_MAX_MSEC so a stop from close() is seen within about a
        // second; interrupts only shorten a chunk.
        while((!stopReadFlag) && (sleeptime > 0L)) {
            sleeptime = (sleeptime > SLEEP_MAX_MSEC) ? SLEEP_MAX_MSEC : sleeptime;
            try {
                Thread.sleep(sleeptime);
            } catch (InterruptedException iE) {}
            now = System.currentTimeMillis();
            sleeptime = next - now;
        }
        // Returns the aligned slot time, not the wake-up time, so timestamps and intervals are
        // whole multiples of sampleMSec.
        return next;
    }

    /**
     * Sample the database instance through clsch.
     * @param timestamp
     * @return A sample record.
     * @throws com.phm.core.daccess.ReaderException
     */
    private synchronized SampleRecord sampleSMR(long timestamp)
            throws ReaderException, Exception {
        long start = System.currentTimeMillis();
        SampleRecord aSample = null;

        transferHandler.setExternalMetrics(clsch);
        aSample = clsch.getDbSample(hostname, instance);
        LOG.log(Level.FINEST, String.format("DB sampling took %d msec.",
                              System.currentTimeMillis() - start));
        return aSample;
    }

    /**
     * Compute difference per second from a sample record.
     * Build diffs those keys from the sample record that start with keyPattern.
     * If a diff can not be build, the corresponding entry in the sample record
     * is removed.
     * This method overwrites the sample record with the values 
     * (current - previous) / intervalLength.
     * The method skips all values in the sample object for keys that are
     * in the skip list.
     * @param sample
     * @param keyPattern
     * @param skipList
     * @param oldValues
     * @param intervalMSec
     */
    private void diffPerSec(SampleRecord sample, String keyPattern,
                   Set<String> skipList,
                   Map<String, Map<String, Object>> oldValues,
                   long intervalMSec) {
        Map<String, Object> current;
        Map<String, Object> previous;
        Map<String, Map<String, Object>> savedOldValues =
                new HashMap<String, Map<String, Object>>();

        // The previous values are moved aside and oldValues is rebuilt from this sample only, so
        // entries for containers absent from this sample are forgotten.
        savedOldValues.putAll(oldValues);
        oldValues.clear();

        Map<String, Map<String, Object>> allDetails = sample.getDetails();
        for (Iterator<String> iter = allDetails.keySet().iterator(); iter.hasNext();) {
            String outerKey = iter.next();
            if (!outerKey.startsWith(keyPattern)) {
                continue;
            }
            current = allDetails.get(outerKey);
            previous = savedOldValues.get(outerKey);
            diff(outerKey, previous, current, skipList, oldValues, intervalMSec);
            // Remove map that cannot be diffed.
            if ((intervalMSec == 0L) || (previous == null)) {
                // On the first sample or after a reset (interval 0), or for a container with no
                // previous values, the raw counters are removed from the sample. Consumers only
                // ever see rates.
                iter.remove();
            }
        }
        // Handle the other statistics here.
        String outerKey = "_INSTANCE_";
        current = sample.getStatistics();
        // Instance statistics are kept in oldValues under "_INSTANCE_". This key lacks the
        // container prefix, so it cannot clash with a container entry.
        previous = savedOldValues.get(outerKey);
        diff(outerKey, previous, current, skipList, oldValues, intervalMSec);
        if ((intervalMSec == 0L) || (previous == null)) {
            sample.clearStatistics();
        }
    }

    /**
     * Difference operation that computes a diff for a map of values.
     * @param outerKey
     * @param previous
     * @param current
     * @param skipList
     * @param oldValues
     * @param intervalMSec
     */
    private void diff(String outerKey, Map<String, Object> previous, 
                   Map<String, Object> current, Set<String> skipList,
                   Map<String, Map<String, Object>> oldValues,
                   double intervalMSec) {
        double intervalSec = intervalMSec / MSEC_PER_SEC;

        // it is not always possible to compute difference (first 
        // sample, etc)
        if ((intervalMSec == 0.0) || (previous == null)) {
            // No rate can be computed, so the raw map is stored as the baseline. The caller
            // removes it from the sample, so it is not overwritten afterwards.
            oldValues.put(outerKey, current);
            return;
        }

        // Save current info.
        Map<String, Object> newPrevious = new HashMap<String, Object>();

        // The raw values must be copied before the loop below overwrites current with rates;
        // otherwise the next diff would subtract a rate from a counter.
        newPrevious.putAll(current);
        oldValues.put(outerKey, newPrevious);

        // Overwrite the existing map in the diff with the new diff values.
        for (String k : current.keySet()) {
            Object value = current.get(k);
            // Skip values that are strings.
            if (value instanceof String) {
                // String values, such as the PDB name, stay in place unchanged.
                continue;
            }
            // Skip values if the key was on the skip list. 
            if (skipList.contains(k)) {
                continue;
            }
            // Numeric types are widened through asDouble. A key missing from previous, or a
            // non-numeric value, yields a rate of 0.0.
            Double cv = asDouble(value);
            Double pv = asDouble(previous.get(k));
            // Compute difference but suppress negative values.
            double diff = 0.0;
            if ((cv != null) && (pv != null)) {
                // Example: a counter going from 1000 to 1500 over 10000 ms gives 50.0 per second.
                diff = (cv - pv) / intervalSec;
                // A counter that went backwards, for example after a restart, is reported as 0
                // rather than as a negative rate.
                if (diff < 0.0) {
                    diff = 0.0;
                }
            }
            current.put(k, diff);
        }
    }

    /**
     * Compute the toplist for every signal.
     * @param sample 
     */
    private void createTopPDBLists(SampleRecord sample) {
        Map<String, Map<String, Object>> allDetails = sample.getDetails();

        // EWMA updates for all containers in this sample are bracketed by beginUpdate/endUpdate.
        // The per-sample PDB sums are then rebuilt from scratch.
        causeSignalEwma.beginUpdate();
        // Clear value map. Accumulate resource sums here.
        pdbSumValues.clear();
        // Loop through all pdbs and add their values as needed.
        for (String key : allDetails.keySet()) {
            // Skip over all but PDB containers.
            if (!key.startsWith(PDB_CONTAINER_KEY)) {
                continue;
            }
            Map<String, Object> pdbDetails = allDetails.get(key);
            // Validate strings and get container ID.
            Object o = pdbDetails.get(PDB_NAME_KEY);
            // If name is not a String skip.
            if (o == null) {
                LOG.log(Level.WARNING, "TOPPDB: PDB name is null.");
                continue;
            } else if (!(o instanceof String)) {
                LOG.log(Level.WARNING, String.format("TOPPDB: name is a %s", 
                                                     o.getClass().getName()));
                continue;
            }
            String pdbName = (String) o;

            // Get con ID or log warning and continue if not possible.
            o = pdbDetails.get(PDB_CONID_KEY);
            int conID;
            if (o == null) {
                LOG.log(Level.WARNING, "TOPPDB: con_id is null.");
                continue;
            } else if (o instanceof Double) {
                // Fractional con_id values are truncated.
                conID = ((Double) o).intValue();
            } else if (o instanceof Integer) {
                conID = ((Integer) o).intValue();
            } else if (o instanceof String) {
                // A con_id string that is not an integer throws NumberFormatException. It
                // propagates to open(), and the whole sample is counted as an exception.
                conID = Integer.parseInt((String) o);
            } else {
                LOG.log(Level.WARNING, String.format("TOPPDB: con_id is a %s",
                                                     o.getClass().getName()));
                continue;
            }
            
            // Append new values to the sorted list.
            for (CauseSignal signal : CauseSignal.values()) {
                // Every signal gets a list entry for each valid PDB; missing lists are created on
                // the fly.
                ArrayList<TopTargetBySignal> topList = 
                        sample.getPdbTopList(signal);
                if (topList == null) {
                    topList = new ArrayList<TopTargetBySignal>();
                    sample.putPdbTopList(signal, topList);
                }
                addTopPDB(topList, signal, pdbDetails, pdbName, conID);
            }
        }
        causeSignalEwma.endUpdate();
        // Must run after all PDBs were added, since it trims each list to topPdbCount.
        sortTopLists(sample);
    }

    /**
     * Reduce the size of the topLists to topPdbCount.
     * @param sample
     */
    private void sortTopLists(SampleRecord sample) {
        Map<CauseSignal, ArrayList<TopTargetBySignal>> map =
                                                    sample.getAllPdbTopLists();
        for (ArrayList<TopTargetBySignal> list : map.values()) {
            // Keeps the topPdbCount largest values; the result is not ordered. Lists already
            // within the limit are left untouched.
            if (list.size() <= topPdbCount) {
                continue;
            }
            ArrayList<TopTargetBySignal> topList =
                    new ArrayList<TopTargetBySignal>();
            int minIdx = -1;
            for (TopTargetBySignal t : list) {
                if (topList.size() < topPdbCount) {
                    topList.add(t);
                    if (topList.size() == topPdbCount) {
                        minIdx = minIndex(topList);
                    }
                } else {
                    // Replaces the current minimum only when strictly larger, so on ties the
                    // earlier entry stays. Example with count 2 and values 3, 7, 5: the result is
                    // [5, 7].
                    if (t.getValue() > topList.get(minIdx).getValue()) {
                        topList.set(minIdx, t);
                        minIdx = minIndex(topList);
                    }
                }
            }
            list.clear();
            list.addAll(topList);
        }
    }

    /**
     * Returns the index of the smallest TopList entry.
     * @param list
     * @return List index.
     */
    private int minIndex(List<TopTargetBySignal> list) {
        // Returns the first index holding the smallest value. The list must not be empty; here it
        // always holds topPdbCount entries.
        int idx = 0;
        int minI = 0;
        double minVal = list.get(0).getValue();

        for (TopTargetBySignal t : list) {
            if (t.getValue() < minVal) {
                minVal = t.getValue();
                minI = idx;
            }
            idx += 1;
        }
        return minI;
    }

    /**
     * Decide what the instance usage is and set a value for it.
     * The instance usage is currently set to a maximum of all pdb values and
     * the CDB container values for the instance.
     * @param sample
     */
    private void addInstanceResourceUsage(SampleRecord sample) {
        // Statistics are empty after diffPerSec removed the raw values (first sample or after a
        // reset); no instance resources are reported then.
        if (sample.getStatistics().isEmpty()) {
            return;
        }

        for (CauseSignal signal : CauseSignal.values()) {
            // Take the max of the CDB container value and the
            // smoothed sum of all PDB values.
            double cdbValue = computeResource(signal, sample.getStatistics());
            Ewma ewma = causeSignalEwma.get(CDB_CONID, signal);
            // The CDB value uses the EWMA slot for container ID 0.
            cdbValue = ewma.addValue(cdbValue);
            Double pdbValue = pdbSumValues.get(signal);
            if (pdbValue != null) {
                // Instance usage is the larger of the smoothed CDB value and the sum of the
                // smoothed PDB values. pdbSumValues is filled by createTopPDBLists, which must run
                // first.
                cdbValue = Math.max(cdbValue, pdbValue);
            }
            cdbValue = signal.cutValue(cdbValue);
            sample.putInstanceResource(signal, cdbValue);
        }
    }

    /**
     * Computes and creates an entry in the topList of signal on the basis
     * of pdb details.
     * @param topList list to be updated.
     * @param signal used to compute the right usage value.
     * @param pdbDetails statistics for a single pdb.
     * @param name used to create an entry in the list.
     * @param conid used to create an entry in the list.
     */
    private void addTopPDB(ArrayList<TopTargetBySignal> topList, 
                           CauseSignal signal,
                           Map<String, Object> pdbDetails, String name,
                           int conid) {
        double value = computeResource(signal, pdbDetails);
        // Use smoothened EWMA value.
        Ewma ewma = causeSignalEwma.get(conid, signal);
        // The EWMA is updated even when the resulting value is zero or negative.
        value = ewma.addValue(value);
        value = signal.cutValue(value);
        // Add only values > 0.0
        if (value > 0.0) {
            // Only positive values enter the top list and the PDB sum, so PDBs with no usage do
            // not appear.
            topList.add(new TopTargetBySignal(database, hostname, 
                                            name, conid, signal, value));
            addToPDBSum(signal, value);
        }
    }

    /**
     * Add a value to the sum of PDB signal values.
     * @param signal
     * @param value
     */
    private void addToPDBSum(CauseSignal signal, double value) {
        Double sumValue = pdbSumValues.get(signal);

        sumValue = (sumValue == null) ? value : sumValue + value;
        pdbSumValues.put(signal, sumValue);
    }

    /**
     * Compute the value of the signal s.
     * Search all keys(s.getSignalKeys()) and symbolically add their values.
     * @param s
     * @param stats
     * @return The computed signal value.
     */
    private double computeResource(CauseSignal s, Map<String, Object> stats) {
        double value = 0.0;
        String[] keys = s.getSignalKeys();
        for (String key : keys) {
            Object o = stats.get(key);
            if (o == null) {
                continue;
            }
            Double dVal;
            if ((dVal = asDouble(o)) == null) {
                LOG.log(Level.SEVERE, String.format("computeResource: Statistic "
                            + "for %s is %s.", key, o.getClass().getName()));
                continue;
            }
            value += dVal;
        }

        // Computes % values for CPU.
        if (s == CauseSignal.CPU) {
            // numberOfCPUs is at least 1; it is set from the num_cpus signal in
            // signalValueChanged.
            value /= numberOfCPUs;
        }
        // Computes MB value for Memory.
        if (s == CauseSignal.MEMORY) {
            // Bytes to MB, e.g. 2147483648 becomes 2048.0.
            value /= 1024 * 1024;
        }
        return value;
    }

    /**
     * Returns the Double value of v.
     * Float, Integer, Long, and BigInteger are converted to double.
     * @param v
     * @return Double value of v, possibly converted, or null if v is not
     *         convertible.
     */
    private Double asDouble(Object v) {
        // Types not listed here (Short, BigDecimal, String, ...) return null, and callers skip or
        // zero them. Large Long and BigInteger values lose precision.
        Double d = null;
        if (v instanceof Double) {
            d = (Double) v;
        } else if (v instanceof Float) {
            d = ((Float) v).doubleValue();
        } else if (v instanceof Integer) {
            d = ((Integer) v).doubleValue();
        } else if (v instanceof Long) {
            d = ((Long) v).doubleValue();
        } else if (v instanceof BigInteger) {
            d = ((BigInteger)v).doubleValue();
        }
        return d;
    }

    /**
     * Create a DataPoint from a SampleRecord.
     * @param timestamp
     * @param sample
     * @return DataPoint created from sample.
     * @throws ReaderException
     */
    private DataPoint createDataPoint(long timestamp, SampleRecord sample)
            throws ReaderException {
        ArrayList<DataStream> allStreams = getDataStreams();
        // Position j of the data point holds the stream at index selectedStreamMap[j] of the full
        // stream list.
        DataPoint dataPt = new DataPoint(selectedStreamMap.length());
        Map<String, Double> signals = sample.getFTESignals();
        dataPt.setTime(timestamp);

        for(int j = 0; j < selectedStreamMap.length(); j++) {
            DataStream aStream = allStreams.get(selectedStreamMap.get(j));
            Double aValue = signals.get(aStream.getName());

            if (aValue == null) {
                aValue = missingValue;
            }
            // Any negative value becomes missingValue, except one equal to DEFAULT_MISSING_VALUE
            // within 1e-6. That value passes through unchanged even when missingValue was
            // overridden.
            if (aValue < 0.0) {
                // Set value to missing value if it arrived negative.
                if (Math.abs(aValue - DEFAULT_MISSING_VALUE) > 0.000001) {
                    aValue = missingValue;
                }
            }
            // Set (the default) value.
            dataPt.setVal(aValue, j);
        }
        DetailStore detailStore = dataPt.getDetailStore();
        detailStore.addDetails(sample.getDetails());
        detailStore.addPdbTopLists(sample.getAllPdbTopLists());
        detailStore.addInstanceResources(sample.getAllInstanceResources());
        return dataPt;
    }

    /**
     *  Signal source and consumer related code.
     */
    @Override
    public void signalValueChanged(SignalCrossbarSwitch.Signal signal,
            Object value) {
        if (value != null) {
            LOG.log(Level.FINE, String.format("XFER: signalValueChanged callback %s.%s=%s",
                                    signal.getTable(),
                                    signal.getName(),
                                    value.getClass().getName()));
        } else {
            LOG.log(Level.FINE, String.format("XFER: signalValueChanged callback %s.%s=null",
                                    signal.getTable(),
                                    signal.getName()));
        }
        // Only Double values are handled; other types and null are only logged.
        if ((value != null) && (value instanceof Double)) {
            Double dVal = (Double) value;
            LOG.log(Level.FINE, String.format("XFER: Signal changed via callback %s.%s=%f",
                                    signal.getTable(),
                                    signal.getName(), dVal));
            try {
                // Check for signal associated config values here.
                String importName = transferHandler.signalToImport(signal);
                if ((importName != null) && (importName.equals("num_cpus"))) {
                    // A reported CPU count of 0 or less becomes 1, keeping the CPU division in
                    // computeResource well defined.
                    numberOfCPUs = (dVal.intValue() <= 0) ? 1 : dVal.intValue();
                    LOG.log(Level.INFO, String.format("OS reader reports: CPUs=%d",
                                                      numberOfCPUs));
                }
                transferHandler.setSignalValue(signal, dVal);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public synchronized void signalDeRegistered(SignalCrossbarSwitch.Signal signal) {
        LOG.log(Level.INFO, String.format("Signal %s.%s deregistered by source",
                        signal.getTable(), signal.getName()));
        // Synchronized on the reader, like sampleSMR and deRegister, so deregistration does not
        // interleave with a sample in progress.
        transferHandler.deregisterSignal(signal);
    }

    @Override
    public void masterFailed(SignalCrossbarSwitch.Signal signal) {}

    /** 
     *  Stats map related code.
     */
    private void initStats() {
        long now = System.currentTimeMillis();

        cleanStatsmap();
        statEndTimestamp = nextEndTime(now);
        statStartTimestamp = statEndTimestamp - STAT_UPDATE_MSEC;
        lastStatsIdx = -1;
        // Slot containing the open time; the first sample at the next boundary is due at the end
        // of this slot.
        expectedInterval = intervalForTime(now);
    }

    /**
     * Marks the stat map for the sample just taken. expectedInterval is the slot that started at
     * the previous sample. Its end is when this sample was due, and any slots before the current
     * one that got no mark are recorded as lost.
     */
    private void computeStats(boolean wasException) {
        long now = System.currentTimeMillis();
        // A sample counts as on time if it finishes less than ON_TIME_LIMIT_MSEC after this
        // expected time; otherwise it is marked delayed.
        long expectedTime = endTimeForInterval(expectedInterval);
        // Make sure we don't count the current sample as skipped.
        int currentInterval = intervalForTime(now) - 1;

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, String.format("STATS: Expected interval=%d",
                                          expectedInterval));
            LOG.log(Level.FINE, String.format("STATS:  Current interval=%d",
                                          currentInterval));
            LOG.log(Level.FINE, String.format("STATS: Expected time=%d",
                                          expectedTime));
            LOG.log(Level.FINE, String.format("STATS:  Current time=%d",
                                          now));
        }
        // Lost samples?
        if (expectedInterval < currentInterval) {
            // Each skipped slot gets its own mark, so updateStatsmap sees every index in order and
            // cannot step over a window boundary.
            for (int i = expectedInterval; i < currentInterval; i++) {
                updateStatsmap(STAT_CHAR_LOST, i);
            }
        }
        // Exception?
        if (wasException) {
            updateStatsmap(STAT_CHAR_EXCEPTION, currentInterval);
        } else {
            // On time?
            if (now < expectedTime + ON_TIME_LIMIT_MSEC) {
                updateStatsmap(STAT_CHAR_ON_TIME, currentInterval);
            } else {
                // Delayed?
                updateStatsmap(STAT_CHAR_DELAYED, currentInterval);
            }
        }
        // The slot that contains now becomes the expected one; its end is the due time of the next
        // sample.
        expectedInterval = intervalForTime(now);
    }

    /**
     * Next multiple of STAT_UPDATE_MSEC strictly after now. For example, now=1000123456 gives
     * 1000200000.
     */
    private long nextEndTime(long now) {
        return (now / STAT_UPDATE_MSEC * STAT_UPDATE_MSEC) + STAT_UPDATE_MSEC;
    }

    /**
     * Maps a time to a 1-based slot number relative to the window ending at statEndTimestamp. Slot
     * k covers [end - (length-k+1)*sampleMSec, end - (length-k)*sampleMSec). For example, with
     * length 30, sampleMSec 10000 and end 300000, now=290000 gives slot 30, now=289999 gives slot
     * 29, and now=300000 gives slot 31. Times past the end keep counting upward, and
     * updateStatsmap wraps them.
     */
    private int intervalForTime(long now) {
        if (now >= statEndTimestamp) {
            return statsCharmap.length + 1
                    + (int) (now - statEndTimestamp) / sampleMSec;
        } else {
            return statsCharmap.length
                    - (int) (statEndTimestamp - now - 1) / sampleMSec;
        }
    }

    /**
     * End time of slot `interval`, consistent with intervalForTime. With length 30 and sampleMSec
     * 10000, slot 30 ends at statEndTimestamp and slot 29 ends 10000 ms earlier.
     */
    private long endTimeForInterval(int interval) {
        return statEndTimestamp - (sampleMSec * (statsCharmap.length - interval));
    }

    private void cleanStatsmap() {
        for (int idx = 0; idx < statsCharmap.length; idx++) {
            statsCharmap[idx] = STAT_CHAR_UNUSED;
        }
    }

    private void printStatsmap() {
        StringBuilder s = new StringBuilder();
        // Used to put a minute marker before each group of samples, e.g. 6 per minute at 10 s;
        // none when a sample interval is longer than a minute.
        int samplesPerMin = 60000 / sampleMSec;
        for (int idx = 0; idx < statsCharmap.length; idx++) {
            if ((samplesPerMin > 0) && ((idx % samplesPerMin) == 0)) {
                s.append(' ').append(idx/samplesPerMin);
            }
            s.append(statsCharmap[idx]);
        }
        LOG.log(Level.INFO, String.format("STATS: Interval start: %s Instance: %s:%s",
                                          new Date(statStartTimestamp),
                                          instance, s));
    }

    /**
     * Slot numbers are 1-based, so slot 1 is index 0. Indices below 0 fall before the window and
     * are dropped.
     */
    private void updateStatsmap(char ch, int interval) {
        int idx = interval - 1;

        // Ignores samples that are out of the current range, and all of them when a sample
        // interval is longer than STAT_UPDATE_MSEC (an empty map).
        if ((idx < 0) || (statsCharmap.length == 0)) {
            return;
        }
        // Start new map.
        if ((idx != 0) && ((idx % statsCharmap.length) == 0) && (idx != lastStatsIdx)) {
            // At each nonzero multiple of the map length the full window is logged and cleared,
            // and statStartTimestamp moves on by one window. statEndTimestamp stays fixed, so
            // later slots land through the modulo below.
            printStatsmap();
            cleanStatsmap();
            statStartTimestamp += STAT_UPDATE_MSEC;
        }
        lastStatsIdx = idx;
        statsCharmap[idx % statsCharmap.length] = ch;
    }

}
