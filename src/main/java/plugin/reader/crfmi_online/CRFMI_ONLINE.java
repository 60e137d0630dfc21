package plugin.reader.crfmi_online;

import com.phm.core.PluginConfigurationException;
import com.phm.core.daccess.DataPoint;
import com.phm.core.daccess.DataStream;
import com.phm.core.daccess.OnlineDataReader;
import com.phm.core.daccess.ReaderException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.impl.nativesystem.CRFMINative;
import oracle.cha.impl.nativesystem.SampleRecord;
import oracle.cha.target.DetailStore;
import oracle.cha.util.CHAMgmtdbUtil;
import oracle.cha.util.CHAUtil;
import oracle.cha.util.CrossbarMasterExistsException;
import oracle.cha.util.CrossbarSwitchException;
import oracle.cha.util.SignalConfigurator;
import oracle.cha.util.SignalConsumer;
import oracle.cha.util.SignalCrossbarSwitch;
import oracle.cha.util.SignalCrossbarSwitch.Signal;
import oracle.cha.util.SignalSource;
import oracle.cluster.common.ManageableEntityException;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

import plugin.reader.smr_online.Configuration;
import plugin.reader.smr_online.TransferHandler;

/**
 * The reader is configurable. Configurable attributes are: <ul>
 * <li>SAMPLE_SEC:    reader sampling interval in seconds
 * <li>RULE_SET:      ID of configuration set used by this reader
 * <li>HOSTNAME:      name of host whose CRFMI data is read
 * <li>MISSING_VALUE: the value to be used if specified metric was not found in current sample
 * </ul>
 */
public class CRFMI_ONLINE extends OnlineDataReader implements SignalSource, SignalConsumer, Serializable {

    /**
     * Reader states
     */
    enum ReaderState {

        INIT,          /**< Initial state */
        MASTER,        /**< I am sampling as master */
        LWREADER,      /**< I am waiting for samples as LW reader */
        MASTERFAILED   /**< Master reader went down. Will try mastership */
    }
    private static final Logger LOG = Logger.getLogger(CRFMI_ONLINE.class.getPackage().getName());
    private static final String DESCRIPTION = "CRFMI API Online Reader";
    private static final String DATA_DESCRIPTION = "OS metrics";
    private static final int MSEC_PER_SEC = 1000;
    private static final int RECOVER_TIMEOUT_MSEC = 2 * MSEC_PER_SEC;
    private static final int DEFAULT_SAMPLE_SEC = 10;
    private static final int STAT_UPDATE_MSEC = 300 * MSEC_PER_SEC; // 5 minutes
    private static final int ON_TIME_LIMIT_MSEC = MSEC_PER_SEC; // 1 second
    private static final char STAT_CHAR_UNUSED = '-';
    private static final char STAT_CHAR_ON_TIME = '.';
    private static final char STAT_CHAR_DELAYED = '+';
    private static final char STAT_CHAR_LOST = '*';
    private static final char STAT_CHAR_EXCEPTION = '#';
    private static final int INVALID_RULE_SET = 0;
    private static final int DEFAULT_RULE_SET = INVALID_RULE_SET;
    private static final int SLEEP_MAX_MSEC = MSEC_PER_SEC;
    private static final int OSYSMOND_INTERVAL_MSEC = 5 * MSEC_PER_SEC;
    private static final int DATASTREAM_SLEEP_MSEC = MSEC_PER_SEC;
    private static final int DATASTREAM_WAIT_SEC = 60;
    private static final int READER_TEST_OFF = 0;
    private static final int READER_TEST_DEREGISTER = 1;
    private static final Double DEFAULT_MISSING_VALUE = -9999.0;
    private static final String HOSTNAME = "HOSTNAME";
    private static final String SAMPLE_SEC = "SAMPLE_SEC";
    private static final String RULE_SET = "RULE_SET";
    private static final String MISSING = "MISSING_VALUE";
    private static final String CRFMI_MASTER_TABLE_NAME = "$" + HOSTNAME;
    private static final String CRFMI_MASTER_SIGNAL_NAME = "CRFMIMaster-Signals";
    private static final String CRFMI_MASTER_STREAM_NAME = "CRFMIMaster-Streams";
    /** Interface object to external agent */
    private transient CRFMINative crfmi = null;
    /** Host name of monitored host */
    private transient String hostname = "";
    /** The missing value */
    private transient Double missingValue = DEFAULT_MISSING_VALUE;
    /** Current configuration set used */
    private transient int currRuleSet = INVALID_RULE_SET;
    /** Flag signals if reader is open or closed */
    private transient volatile boolean connOpenFlag = false;
    /** Flag signals wheter the reader should stop reading */
    private transient volatile boolean stopReadFlag = false;
    /**
     * The reader keeps its own list of streams. We keep selected stream
     * numbers in an array. The mapping is selected_stream_idx -> order in list
     * of streams reported by the agent.
     */
    private transient volatile AtomicIntegerArray selectedStreamMap = null;
    /** Configuration */
    private transient volatile Configuration theConfig = null;
    /** List of available streams  */
    private transient volatile ArrayList<DataStream> dataStreams = new ArrayList<>();
    /** Number of available streams */
    private transient volatile int dataStreamCount = 0;
    /** Special modes for testing */
    private transient volatile int readerTest;
    /** MASTER: signals originated in master */
    private transient Signal allSignals;
    /** MASTER: names of streams informed to LW readers */
    private transient Signal allStreamNames;
    /** Data distribution service/crossbar client cache */
    private transient TransferHandler transferHandler = null;
    /** Queue, for transferring received samples */
    private transient volatile BlockingQueue<SampleRecord> sampleQueue = new LinkedBlockingQueue<SampleRecord>(100);
    /** Statistics map for OK/late/missed samples */
    private transient char[] statsCharmap;
    /** Configured sampling interval */
    private transient int sampleMSec;
    /** Expected interval */
    private transient int expectedInterval;
    /** Stat end timestamp */
    private transient long statEndTimestamp;
    /** Stat start timestamp for writing intermediate output */
    private transient long statStartTimestamp;
    /** Index of the entry updated last, so updating it again does not start another period */
    private transient int lastStatsIdx;
    /** Current state of reader: init, master, LW reader, master_failed*/
    private transient volatile ReaderState readerState;

    /**
     * Constructor sets default configuration values
     */
    public CRFMI_ONLINE() {
        // Test modes come from the environment and default to off.
        readerTest = CHAUtil.getNumericEnv("ORA_OCHAD_CRFMI_READER_TEST", READER_TEST_OFF, Integer.MAX_VALUE, READER_TEST_OFF);
        theConfig = new Configuration();
        theConfig.add(HOSTNAME, String.class, hostname);
        theConfig.add(SAMPLE_SEC, Integer.class, DEFAULT_SAMPLE_SEC);
        theConfig.add(RULE_SET, Integer.class, DEFAULT_RULE_SET);
        theConfig.add(MISSING, Double.class, DEFAULT_MISSING_VALUE);
        setInitState();
        // The instance is not kept. A failure is only logged, and construction continues.
        try {
            new CHAMgmtdbUtil();
        } catch (SoftwareModuleException | NotExistsException e) {
            String mesg = String.format("MGMTDB utility initialization failed with:%n%s%n", e.toString());
            LOG.log(Level.SEVERE, mesg);
        }
    }

    public String getHostname() {
        return (String) theConfig.getObject(HOSTNAME);
    }

    public void setHostname(String hostname) throws Exception {
        theConfig.setObject(HOSTNAME, hostname);
    }

    public Integer getSampleSec() {
        return (Integer) theConfig.getObject(SAMPLE_SEC);
    }

    public void setSampleSec(Integer sampleSec) throws Exception {
        // Values below 1 are raised to 1, so the sampling interval is never zero.
        sampleSec = sampleSec < 1 ? 1 : sampleSec;
        theConfig.setObject(SAMPLE_SEC, sampleSec);
    }

    public Integer getRuleSet() {
        return (Integer) theConfig.getObject(RULE_SET);
    }

    public void setRuleSet(Integer ruleSet) throws Exception {
        // Values below 1 are raised to 1; only the constructor default leaves rule set 0 in place.
        ruleSet = ruleSet < 1 ? 1 : ruleSet;
        theConfig.setObject(RULE_SET, ruleSet);
    }

    public Double getMissingValue() {
        return (Double) theConfig.getObject(MISSING);
    }

    public void setMissingValue(Double missingValue) throws Exception {
        theConfig.setObject(MISSING, missingValue);
    }

    @Override
    public ArrayList<String> getConfigNames() {
        return theConfig.getNames();
    }

    @Override
    public ArrayList<Class<?>> getConfigTypes() {
        return theConfig.getTypes();
    }

    @Override
    public ArrayList<Object> getConfigs() {
        return theConfig.getConfigs();
    }

    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        try {
            theConfig.setConfigs(configs);
        } catch (Exception e) {
            String mesg = String.format("Failed to set config. Exception '%s'",
                    e.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new PluginConfigurationException(this, mesg, e);
        }
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getDataDescription() throws ReaderException {
        return DATA_DESCRIPTION;
    }

    /**
     * Get name of available streams
     *
     * @return Array list of available stream names
     * @throws ReaderException
     */
    @Override
    public ArrayList<DataStream> getDataStreams() throws ReaderException {
        initReader();

        // The list is built once per reset. A master reads it from CRFMI and publishes it to LW
        // readers; an LW reader blocks up to DATASTREAM_WAIT_SEC for the master's copy. In any
        // other state the list may come back empty.
        if (dataStreams.isEmpty()) {
            switch (readerState) {
                case MASTER:
                    LOG.log(Level.INFO, "CRFMI master. Reading data streams from crfmi.");
                    ArrayList<String> streamList = getStreamListFromCrfmi();
                    for (String streamName : streamList) {
                        DataStream dStream = new DataStream();
                        dStream.setName(streamName);
                        dStream.setDescription(streamName);
                        dStream.setDataType(Double.class);
                        dataStreams.add(dStream);
                    }
                    dataStreams.trimToSize();
                    dataStreamCount = dataStreams.size();
                    publishDataStreams();
                    break;
                case LWREADER:
                    LOG.log(Level.INFO, "CRFMI LW reader. Awaiting streams from master.");
                    waitForDataStreams();
                    break;
                default:
                    break;
            }
        }

        return dataStreams;
    }

    /**
     * Select streams
     *
     * @param selectedStreamsIn The streams selected for reading
     */
    @Override
    public void setSelectedStreams(
            ArrayList<DataStream> selectedStreamsIn)
            throws ReaderException {

        // The user may select a subset of the available streams. The selectedStreamMap
        // array has the same length as the selected stream list and holds, for each
        // selected stream, its index in the list of all available streams. This way
        // the values returned to the demanding object are limited to the selected ones.
        selectedStreamMap = new AtomicIntegerArray(selectedStreamsIn.size());
        // May initialize the reader and, as an LW reader, block until the master publishes its
        // streams.
        ArrayList<DataStream> streams = getDataStreams();
        for (int i = 0; i < selectedStreamsIn.size(); i++) {
            // Position i of the selection maps to the stream's index in the full list;
            // createDataPoint relies on this mapping.
            selectedStreamMap.set(i, streams.indexOf(selectedStreamsIn.get(i)));
            // map i'th selected stream to its index in all agent streams
        }
        super.setSelectedStreams(selectedStreamsIn);
    }

    /**
     * Open data access.
     *
     * @param queue
     * @throws ReaderException
     */
    @Override
    public void open(BlockingQueue<DataPoint> queue) throws ReaderException {

        ReaderException toThrow = null;
        SampleRecord sample = null;
        // Access config data only once: on open CRFMI
        sampleMSec = getSampleSec() * MSEC_PER_SEC;
        missingValue = getMissingValue();
        hostname = getHostname();

        connOpenFlag = true;
        stopReadFlag = false;

        // One character per sample interval in a five-minute period. For example, SAMPLE_SEC 10
        // gives 300000/10000 = 30 entries; the setter's lower bound of 1 second caps it at 300.
        statsCharmap = new char[STAT_UPDATE_MSEC / sampleMSec];
        initStats();

        LOG.log(Level.INFO, String.format("Start monitoring host '%s'", hostname));
        long deregisterTs = System.currentTimeMillis() + 100 * MSEC_PER_SEC;
        long lastTStamp = 0;

        // Sample loop
        while (!stopReadFlag) {
            try {
                switch (readerState) {
                    case MASTER:
                        // Wait until the next time slot starts; a close() while waiting ends
                        // the loop through its condition without sampling.
                        sleepSampleInterval(sampleMSec);
                        if (stopReadFlag) {
                            continue;
                        }
                        sample = sampleCrfmi();
                        computeStats(false);
                        Double tstamp = sample.getFTESignals().get("tstamp");
                        if (tstamp != null) {
                            long rTStamp = Math.round(tstamp);
                            // A sample with the same rounded timestamp as the previous one is
                            // dropped before it reaches consumers, the crossbar or the queue. This
                            // way each whole second is delivered at most once. Stats were already
                            // updated for it.
                            if (rTStamp == lastTStamp) {
                                continue;
                            }
                            lastTStamp = rTStamp;
                        }
                        // Local signal consumers are notified first; the same sample then goes
                        // through the crossbar to LW readers.
                        transferHandler.notifySignalConsumers(this, sample);
                        publishSample(sample);
                        // Test mode, enabled by the bit in ORA_OCHAD_CRFMI_READER_TEST. After 100
                        // seconds as master the reader gives up mastership, which puts it back to
                        // INIT. The next pass re-initializes and re-arms the deadline, so the
                        // cycle repeats.
                        if (((readerTest & READER_TEST_DEREGISTER) != 0)
                                && (System.currentTimeMillis() > deregisterTs)) {
                            deregisterAsMaster();
                            Thread.sleep(RECOVER_TIMEOUT_MSEC);
                        }
                        break;
                    case LWREADER:
                        sample = waitForSampleWithTimeout();
                        break;
                    // After a reset or a master failure, registration is retried and statistics
                    // restart. Nothing is read in this pass.
                    case INIT:
                    case MASTERFAILED:
                        initReader();
                        initStats();
                        deregisterTs = System.currentTimeMillis() + 100 * MSEC_PER_SEC;
                        continue;
                }
                // An LW reader gets null when no sample arrived within one second.
                if (sample == null) {
                    continue;
                }

                // Extract timestamp from sample. It applies to all signals in the sample.
                Double tstamp = sample.getFTESignals().get("tstamp");
                if (tstamp != null) {
                    // The sample timestamp is in seconds and is rounded to whole seconds before
                    // conversion. For example, 1700.6 becomes 1701 and then 1701000 msec.
                    long timestamp = Math.round(tstamp) * MSEC_PER_SEC;
                    DataPoint dataPt = createDataPoint(timestamp, sample);

                    queue.put(dataPt);
                    continue;
                }

                // Leaving the loop here means deregistration below still runs before the exception
                // reaches the caller.
                toThrow = new ReaderException(this, "Sample set does not contain signal 'tstamp'");
                break;
            } catch (Exception e) {
                computeStats(true);
                LOG.log(Level.SEVERE, String.format("Sample loop: Got exception '%s'", e.toString()));
                LOG.log(Level.SEVERE, "Exception ignored.");
                try {
                    Thread.sleep(RECOVER_TIMEOUT_MSEC);
                } catch (InterruptedException interruptEx) {
                }
            }
        }

        // Both flags are reset so that a later open() starts from a clean state.
        connOpenFlag = false;
        stopReadFlag = false;

        // Statistics are logged only by a master, and the role held at the end decides which
        // deregistration runs.
        if (readerState == ReaderState.MASTER) {
            printStatsmap();
            deregisterAsMaster();
        } else if (readerState == ReaderState.LWREADER) {
            deregisterAsLWReader();
        }
        LOG.log(Level.INFO, String.format("Stop monitoring host '%s'", hostname));
        if (toThrow != null) {
            throw toThrow;
        }
    }

    /**
     * Close data access
     *
     * @throws ReaderException
     */
    @Override
    public void close() throws ReaderException {
        // Only raises the stop flag; open() notices it at its next loop check and does the cleanup
        // itself.
        if (connOpenFlag) {
            stopReadFlag = true;
        }
    }

    @Override
    public boolean isOpen() {
        return connOpenFlag;
    }

    /**
     * Callback - implementation of SignalConsumer interface
     *
     * @param signal
     */
    public void masterFailed(Signal signal) {
        // Only an LW reader reacts; the sample loop then sees MASTERFAILED and calls initReader,
        // which tries to take over mastership.
        if (readerState == ReaderState.LWREADER) {
            readerState = ReaderState.MASTERFAILED;
        }
    }

    /**
     * Callback - implementation of SignalConsumer interface
     *
     * @param signal
     */
    public void signalDeRegistered(Signal signal) {
        LOG.log(Level.INFO, String.format("Signal %s.%s deregistered by source",
                signal.getTable(),
                signal.getName()));
        transferHandler.deregisterSignal(signal);
    }

    /**
     * Callback - implementation of SignalConsumer interface
     *
     * @param signal
     * @param value
     */
    public void signalValueChanged(Signal signal, Object value) {
        try {
            if (value != null) {
                String type = value.getClass().getName();
                LOG.log(Level.FINE, String.format("XFER: signalValueChanged callback %s.%s=%s",
                        signal.getTable(),
                        signal.getName(),
                        type));
            } else {
                LOG.log(Level.FINE, String.format("XFER: signalValueChanged callback %s.%s=null",
                        signal.getTable(),
                        signal.getName()));
            }
            // Only values of the current rule set on the master table are handled here. Other
            // signals are passed to the transfer handler, and only when the value is a Double.
            if ((signal.getConfig() == currRuleSet)
                    && (theConfig.mapConfigVariable(CRFMI_MASTER_TABLE_NAME).equals(signal.getTable())
                    && (value != null))) {

                switch (signal.getName()) {
                    case CRFMI_MASTER_STREAM_NAME:
                        LOG.log(Level.FINE, String.format("Received data streams via callback [set=%d].", currRuleSet));
                        dataStreams.clear();
                        // Each stream is copied into a new DataStream object, so the reader's list
                        // holds no instance of the received value.
                        for (DataStream s : (ArrayList<DataStream>) value) {
                            DataStream dStream = new DataStream();
                            dStream.setName(s.getName());
                            dStream.setDescription(s.getDescription());
                            dStream.setDataType(s.getDataType());
                            dataStreams.add(dStream);
                        }
                        // Set after the list is filled, because waitForDataStreams polls this
                        // count and must see a complete list once it is nonzero.
                        dataStreamCount = dataStreams.size();
                        break;
                    case CRFMI_MASTER_SIGNAL_NAME:
                        LOG.log(Level.FINE, String.format("Received sample via callback [set=%d].", currRuleSet));
                        // offer on the queue bounded to 100 does not block the callback; a sample
                        // is dropped when the queue is full.
                        sampleQueue.offer((SampleRecord) value);
                        break;
                }
            } else {
                if (value instanceof Double) {
                    transferHandler.setSignalValue(signal, (Double) value);
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, String.format("Failed to change signal value: %s", ex.getMessage()));
        }
    }

    /**
     * Init the reader. The reader starts as master. If there is already
     * a registered master, moves to LWREADER state and continues as LW reader.
     * If the master goes down, tries to become master.
     *
     * @throws ReaderException
     */
    private synchronized void initReader() throws ReaderException {
        if (transferHandler == null) {
            // Created once, with the rule set configured at the time of the first call.
            transferHandler = new TransferHandler(theConfig, getRuleSet());
        }

        try {
            switch (readerState) {
                case INIT:
                    LOG.log(Level.INFO, "Reader initialization.");

                    currRuleSet = getRuleSet();
                    allSignals = new Signal(theConfig.mapConfigVariable(CRFMI_MASTER_TABLE_NAME),
                            CRFMI_MASTER_SIGNAL_NAME, currRuleSet);
                    allStreamNames = new Signal(theConfig.mapConfigVariable(CRFMI_MASTER_TABLE_NAME),
                            CRFMI_MASTER_STREAM_NAME, currRuleSet);

                    tryMasterRegistration();
                    setMasterState();
                    LOG.log(Level.INFO, "I am master.");
                    break;

                // tryMasterRegistration sets MASTER first, so the following deregisterAsLWReader
                // only resets to INIT. That reset clears the stream list, so the next
                // getDataStreams rereads it from CRFMI and publishes it again. setMasterState then
                // sets MASTER once more.
                case MASTERFAILED:
                    LOG.log(Level.INFO, "Received event: CRFMI master went down");

                    try {
                        tryMasterRegistration();
                        deregisterAsLWReader();
                        setMasterState();
                        LOG.log(Level.INFO, "Mastership transferred to me.");
                    } catch (CrossbarMasterExistsException ex) {
                        LOG.log(Level.INFO, "Another reader is master. Mastership transfer aborted.");
                        // Stays an LW reader after losing the race; no consumer registration is
                        // redone here.
                        readerState = ReaderState.LWREADER;
                    }
                    break;
            }
        } catch (CrossbarMasterExistsException ex) {
            LOG.log(Level.INFO, "Another reader is master. Registering as CRFMI LW reader.");
            try {
                deregisterAsMaster();
                tryLWReaderRegistration();
            } catch (CrossbarSwitchException regEx) {
                String mesg =
                        String.format("Failed to register as CRFMI LW reader. '%s'.", regEx.toString());
                LOG.log(Level.SEVERE, mesg);
                throw new ReaderException(this, mesg, regEx);
            }
        } catch (CrossbarSwitchException switchEx) {
            String mesg =
                    String.format("Failed to complete reader registration. '%s'.", switchEx.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new ReaderException(this, mesg, switchEx);
        } catch (Exception initEx) {
            deregisterAsMaster();
            String mesg =
                    String.format("Failed to initialize crfmi. Exception '%s'.", initEx.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new ReaderException(this, mesg, initEx);
        }
    }

    /**
     * Set state of reader while being master.
     *
     * @throws Exception
     */
    private void setMasterState() throws Exception {
        // Marked master before the CRFMI context exists. If a later step throws, initReader's
        // generic handler deregisters as master.
        readerState = ReaderState.MASTER;
        initCrfmi();
        SignalConfigurator config = new SignalConfigurator();
        // Clear the signal list of CRFMI before (re)reading the signal configuration
        // of the current configuration set.
        crfmi.clearSignals();
        // Signals of an earlier configuration set were cleared just above, so only the current
        // rule set's signals are read.
        config.readSignals(crfmi, currRuleSet);
        transferHandler.registerAsSignalSource(this, crfmi);
        transferHandler.registerAsSignalConsumer(this, crfmi);
        theConfig.resetHasChanged();
    }

    /**
     * Reset reader to initial state
     */
    private void setInitState() {
        readerState = ReaderState.INIT;
        // Also clears the stream count, so the next getDataStreams reloads the list.
        dataStreams.clear();
        dataStreamCount = 0;
        if (transferHandler != null) {
            transferHandler.deRegisterAsSignalSource(this);
            transferHandler.deRegisterAsSignalConsumer(this);
        }
    }

    /**
     * Try registering as CRFMI master reader by registering all signals of CRFMI.
     *
     * @throws CrossbarSwitchException
     * @throws CrossbarMasterExistsException if another CRFMI master exists; used for
     * switching to the LW CRFMI reader
     */
    private void tryMasterRegistration()
            throws CrossbarSwitchException,
            CrossbarMasterExistsException {
        @SuppressWarnings("LocalVariableHidesMemberVariable")
        SignalCrossbarSwitch crossbar = transferHandler.getCrossbarSwitch();
        // Registering the sample signal and the stream signal as source is what claims mastership.
        // A second reader gets CrossbarMasterExistsException here. The state becomes MASTER only
        // if both calls succeed.
        crossbar.registerSource(this, allSignals, null);
        crossbar.registerSource(this, allStreamNames, null);
        LOG.log(Level.INFO, String.format("Registered as CRFMI master reader [set=%d].", currRuleSet));
        readerState = ReaderState.MASTER;
    }

    /**
     * Register as CRFMI LW reader by registering as consumer of CRFMI signals.
     *
     * @throws CrossbarSwitchException
     */
    private void tryLWReaderRegistration()
            throws CrossbarSwitchException {
        @SuppressWarnings("LocalVariableHidesMemberVariable")
        SignalCrossbarSwitch crossbar = transferHandler.getCrossbarSwitch();
        crossbar.registerConsumer(this, allSignals);
        crossbar.registerConsumer(this, allStreamNames);
        LOG.log(Level.INFO, String.format("Registered as CRFMI LW reader [set=%d].", currRuleSet));
        readerState = ReaderState.LWREADER;
    }

    /**
     * Deregister this reader as CRFMI master reader from crossbar.
     */
    private void deregisterAsMaster() {
        // LW readers are notified only when this reader actually held mastership. The reset and
        // the CRFMI exit always run, and an exit failure is only logged.
        if (readerState == ReaderState.MASTER) {
            LOG.log(Level.INFO, "Deregistering as CRFMI master reader.");
            postMasterDownAndDeRegister();
        }
        setInitState();
        try {
            exitCrfmi();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to exit CRFMI.", ex);
        }
    }

    /**
     * Deregister this LW reader.
     */
    private void deregisterAsLWReader() {
        if ((readerState == ReaderState.LWREADER)
                || (readerState == ReaderState.MASTERFAILED)) {
            LOG.log(Level.INFO, "Deregistering as CRFMI LW reader.");
        }
        setInitState();
    }

    /**
     * Publish the sample received from CRFMI via crossbar
     *
     * @param sample The CRFMI sample
     */
    private void publishSample(SampleRecord sample) {
        @SuppressWarnings("LocalVariableHidesMemberVariable")
        SignalCrossbarSwitch crossbar = transferHandler.getCrossbarSwitch();
        try {
            LOG.log(Level.FINE, String.format("Publishing sample [set=%d].", currRuleSet));
            crossbar.changeSignalValue(this, allSignals, sample);
        } catch (CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, "Failed to post signal value change.", ex);
        }
    }

    /**
     * Publish list of streams the master reads via crossbar as value of CRFMI_MASTER_STREAM_NAME signal.
     */
    private void publishDataStreams() {
        @SuppressWarnings("LocalVariableHidesMemberVariable")
        SignalCrossbarSwitch crossbar = transferHandler.getCrossbarSwitch();
        try {
            LOG.log(Level.FINE, String.format("Publishing data streams [set=%d].", currRuleSet));
            crossbar.changeSignalValue(this, allStreamNames, dataStreams);
        } catch (CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, "Failed to post data stream value change.", ex);
        }
    }

    /**
     * Wait the master to deliver the stream names. The stream names are needed
     * to select streams for reading, like getting the number of available streams.
     *
     * @throws ReaderException if no streams were received in time
     */
    private void waitForDataStreams() throws ReaderException {
        long end = System.currentTimeMillis() + DATASTREAM_WAIT_SEC * MSEC_PER_SEC;
        // Ends once the signalValueChanged callback has filled the stream list, or throws after
        // DATASTREAM_WAIT_SEC.
        while (dataStreamCount == 0) {
            try {
                Thread.sleep(DATASTREAM_SLEEP_MSEC);
            } catch (InterruptedException e) {
            }
            // Remaining time is truncated to whole seconds, so the wait fails as soon as less than
            // one second is left.
            int toWait = (int) ((end - System.currentTimeMillis()) / MSEC_PER_SEC);
            LOG.log(Level.INFO, String.format("Waiting for data streams [%d sec. remaining].", toWait));
            if (toWait < 1) {
                String msg = String.format("No data streams received since %d sec.", DATASTREAM_WAIT_SEC);
                LOG.log(Level.SEVERE, msg);
                throw new ReaderException(this, msg);
            }
        }
        LOG.log(Level.INFO, "Received data streams.");
    }

    /**
     * Wait up to one second for a sample received from the master.
     *
     * @return the received sample, or null on timeout
     */
    private SampleRecord waitForSampleWithTimeout() {
        SampleRecord r = null;
        try {
            // An interrupt is ignored and treated like a timeout.
            r = sampleQueue.poll(MSEC_PER_SEC, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
        if (r != null) {
            LOG.log(Level.FINE, String.format("Got sample [set=%d].", currRuleSet));
        }
        return r;
    }

    /**
     * Post master failed event to signals
     */
    private void postMasterDownAndDeRegister() {
        @SuppressWarnings("LocalVariableHidesMemberVariable")
        SignalCrossbarSwitch crossbar = transferHandler.getCrossbarSwitch();
        try {
            LOG.log(Level.INFO, "CRFMI master reader going down. Posting readers.");
            crossbar.postMasterFailedAndDeRegister(this);
        } catch (CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, "Failed to post mastership change.", ex);
        }
    }

    /**
     * Initialize the CRFMI API context, if not yet done.
     *
     * @throws Exception
     */
    private void initCrfmi() throws Exception {
        // Only one CRFMI context is created while crfmi is non-null.
        if (crfmi == null) {
            LOG.log(Level.INFO, "Init CRFMI API");
            crfmi = new CRFMINative();
            crfmi.initContext();
        }
    }

    /**
     * Exit the CRFMI API context and free the native object.
     *
     * @throws Exception
     */
    private void exitCrfmi() throws Exception {
        if (crfmi != null) {
            LOG.log(Level.INFO, "Exit CRFMI API");
            crfmi.exitContext();
            // Cleared so that the next setMasterState creates a fresh context.
            crfmi = null;
        }
    }

    /**
     * Get list of streams from CRFMI
     *
     * @return ArrayList of available streams
     * @throws ReaderException
     */
    private ArrayList<String> getStreamListFromCrfmi()
            throws ReaderException {
        hostname = (String) theConfig.getObject(HOSTNAME);
        try {
            // Requires the CRFMI context, so it is only called in MASTER state.
            return crfmi.getStreamList();
        } catch (Exception e) {
            String mesg = String.format("Failed to get stream list from crfmi. Exception '%s'",
                    e.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new ReaderException(this, mesg, e);
        }
    }

    /**
     * Sleep until next sample moment
     *
     * @param sampleMSec The sampling interval in msec.
     */
    private void sleepSampleInterval(int sampleMSec) {

        long now = System.currentTimeMillis();
        if (sampleMSec > 0) {
            // Aligns to the next multiple of the interval. For example, now 123456 with 10000 msec
            // gives a next of 130000 and a sleep of 6544 msec.
            long next = ((now / sampleMSec) * sampleMSec) + sampleMSec;
            long sleeptime = next - now;

            while (!stopReadFlag && (sleeptime > 0)) {
                // Sleeps in slices of at most one second so that stopReadFlag is checked at least
                // once per second.
                sleeptime = (sleeptime > SLEEP_MAX_MSEC) ? SLEEP_MAX_MSEC : sleeptime;
                try {
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e) {
                }
                now = System.currentTimeMillis();
                sleeptime = next - now;
            }
        }
    }

    /**
     * Get a new sample from CRFMI
     *
     * @return A sample record, consists of signal map
     * @throws ReaderException
     */
    private SampleRecord sampleCrfmi()
            throws ReaderException,
            Exception {
        long start = System.currentTimeMillis();
        // External metrics are handed to CRFMI before each sample is taken.
        transferHandler.setExternalMetrics(crfmi);
        SampleRecord aSample = crfmi.getSample();
        LOG.log(Level.FINEST, String.format("DB sampling took %d msec.\n",
                (System.currentTimeMillis() - start)));
        return aSample;
    }

    /**
     * Create data point instance
     *
     * @param timestamp
     * @param sample All signals from agent for a given sample
     * @return The data point created
     * @throws ReaderException
     */
    private DataPoint createDataPoint(long timestamp, SampleRecord sample)
            throws ReaderException {

        ArrayList<DataStream> allStreams = getDataStreams();
        // Values are placed in the order of the selected streams, so setSelectedStreams must have
        // run before the first data point.
        DataPoint dataPt = new DataPoint(selectedStreamMap.length());
        Map<String, Double> signals = sample.getFTESignals();

        dataPt.setTime(timestamp);
        for (int j = 0; j < selectedStreamMap.length(); j++) {
            DataStream aStream = allStreams.get(selectedStreamMap.get(j));
            Double aValue = signals.get(aStream.getName());
            if (aValue == null) {
                // A stream absent from this sample gets the configured missing value instead of
                // null.
                aValue = missingValue;
            }
            dataPt.setVal(aValue, j);
        }
        DetailStore detailStore = dataPt.getDetailStore();
        detailStore.addDetails(sample.getDetails());
        return dataPt;
    }

    /**
     * Init statistics map
     */
    private void initStats() {
        long now = System.currentTimeMillis();
        cleanStatsmap();
        statEndTimestamp = nextEndTime(now);
        statStartTimestamp = statEndTimestamp - STAT_UPDATE_MSEC;
        lastStatsIdx = -1;
        expectedInterval = intervalForTime(now);
    }

    /**
     * Compute/update statistics
     *
     * @param wasException Flag signals if exception was caught
     */
    private void computeStats(boolean wasException) {

        long now = System.currentTimeMillis();

        // The end of the interval the previous call expected next. A sample counts as on time if
        // it arrives within ON_TIME_LIMIT_MSEC of it. For example, expected interval 12 ends at
        // 120000, so a sample at 120500 is '.' and one at 121000 is '+'.
        long expectedTime = endTimeForInterval(expectedInterval);
        // The interval just completed, i.e. the one before the interval holding now; this is the
        // one the current sample is credited to.
        int currentInterval = intervalForTime(now) - 1;

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, String.format("STATS: Expected interval=%d", expectedInterval));
            LOG.log(Level.FINE, String.format("STATS:  Current interval=%d", currentInterval));
            LOG.log(Level.FINE, String.format("STATS: Expected time=%d", expectedTime));
            LOG.log(Level.FINE, String.format("STATS:  Current time=%d", now));
        }

        // Fill missed intervals with lost entries
        if (expectedInterval < currentInterval) {
            for (int i = expectedInterval; i < currentInterval; i++) {
                updateStatsmap(STAT_CHAR_LOST, i);
            }
        }

        // Update entry for current interval
        if (wasException) {
            updateStatsmap(STAT_CHAR_EXCEPTION, currentInterval);
        } else if (now < (expectedTime + ON_TIME_LIMIT_MSEC)) {
            updateStatsmap(STAT_CHAR_ON_TIME, currentInterval);
        } else {
            updateStatsmap(STAT_CHAR_DELAYED, currentInterval);
        }

        // The next call measures against the interval that contains now.
        expectedInterval = intervalForTime(now);
    }

    /**
     * Next end of stat interval start timestamp
     *
     * @param now Current time
     * @return timestamp
     *
     * Examples: 115.345 -> 300.000
     *	     298.123 -> 300.000
     *	     505.123 -> 600.000
     */
    private long nextEndTime(long now) {
        return ((now / STAT_UPDATE_MSEC) * STAT_UPDATE_MSEC) + STAT_UPDATE_MSEC;
    }

    /**
     * Sample interval for given time, counted relative to the current stat period.
     * Times at or after the stat end timestamp give intervals beyond the length of
     * the statistics map.
     *
     * @param now timestamp
     * @return the interval id.
     */
    private int intervalForTime(long now) {

        if (now >= statEndTimestamp) {
            // Times at or after the stat end keep counting on past the map length, so interval
            // numbers never restart. For example, with the end at 300000 and a 10000 msec
            // interval, 300000 gives 31 and 310000 gives 32.
            return statsCharmap.length + 1 + (int) (now - statEndTimestamp) / sampleMSec;
        }

        // Interval n covers [statStart + (n-1)*sampleMSec, statStart + n*sampleMSec). For example,
        // with the end at 300000, 30 entries and 10000 msec, 115345 gives 30 - 184654/10000 = 12,
        // 290000 gives 30, and 289999 gives 29. The cast to int applies before the division.
        return statsCharmap.length - (int) (statEndTimestamp - now - 1) / sampleMSec;
    }

    /**
     * Ending time for given interval
     *
     * @param interval the interval
     * @return timestamp
     */
    private long endTimeForInterval(int interval) {
        // Inverse of intervalForTime; returns the exclusive end of the interval. For example,
        // interval 12 gives 300000 - 10000*(30-12) = 120000, and interval 30 gives 300000.
        return statEndTimestamp - (sampleMSec * (statsCharmap.length - interval));
    }

    /**
     * Reset all stats to default char
     */
    private void cleanStatsmap() {
        for (int idx = 0; idx < statsCharmap.length; idx++) {
            statsCharmap[idx] = STAT_CHAR_UNUSED;
        }
    }

    /**
     * Log statistics map
     */
    private void printStatsmap() {
        StringBuilder s = new StringBuilder();
        // Inserts the minute number before every minute's worth of entries. For example, 10 second
        // sampling gives 6 entries per minute; an interval longer than a minute gives none.
        int samplesPerMin = (60 * MSEC_PER_SEC) / sampleMSec;
        for (int idx = 0; idx < statsCharmap.length; idx++) {
            if (samplesPerMin > 0 && idx % samplesPerMin == 0) {
                s.append(' ').append(idx / samplesPerMin);
            }
            s.append(statsCharmap[idx]);
        }
        LOG.log(Level.INFO, String.format("STATS: Interval start: %s Host: %s:%s",
                new Date(statStartTimestamp),
                hostname,
                s));
    }

    /**
     * Update statistics entry
     *
     * @param ch The status character
     * @param interval The interval whose entry is to be updated
     */
    private void updateStatsmap(char ch, int interval) {
        // Interval numbers start at 1, so interval 0 or below is ignored; so is every interval
        // when the sample interval is longer than STAT_UPDATE_MSEC (an empty map).
        int idx = interval - 1;
        if (idx >= 0 && statsCharmap.length > 0) {
            // statEndTimestamp is never advanced here, so intervals keep growing and the map is
            // used modulo its length. Writing idx 30, 60, ... with 30 entries first logs and
            // clears the previous five-minute period and moves its start forward. The new entry
            // then lands in slot 0.
            if ((idx != 0) && (idx % statsCharmap.length == 0) && (idx != lastStatsIdx)) {
                printStatsmap();
                cleanStatsmap();
                statStartTimestamp += STAT_UPDATE_MSEC;
            }
            lastStatsIdx = idx;
            statsCharmap[idx % statsCharmap.length] = ch;
        }
    }
}
