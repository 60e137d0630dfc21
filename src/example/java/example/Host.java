/*
 * Runs the plug-ins from the command line, picking one of three modes by the first argument.
 * "read" configures every reader first, then drives each on its own thread and prints its points.
 * "model" trains a fault detector or a predictive model on the values of one file and runs it over
 * another. "bcp" feeds state names through one BCP filter. All modes build plug-ins by class name
 * and apply NAME=value settings through one shared parser. A PHMException or
 * IllegalArgumentException ends the run with exit code 1 after printing its chain of causes; bad
 * usage ends it with exit code 2.
 */
package example;

import com.phm.core.BoundParamPredictiveModel;
import com.phm.core.FaultDetector;
import com.phm.core.MState;
import com.phm.core.MultipassCalibration;
import com.phm.core.PHMException;
import com.phm.core.Plugin;
import com.phm.core.PluginConfigurationException;
import com.phm.core.Signal;
import com.phm.core.daccess.DataPoint;
import com.phm.core.daccess.DataStream;
import com.phm.core.daccess.OnlineDataReader;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.cha.diag.CauseSignal;
import oracle.cha.diag.TopTargetBySignal;
import oracle.cha.target.DetailStore;

import plugin.tool.bcp.BCP;

/**
 * Example host: plays the engine's part for the plug-ins, the way the engine drives them.
 * <pre>
 * read CLASS COUNT [NAME=value ...] [-- CLASS COUNT [NAME=value ...] ...]
 * model CLASS TRAIN_FILE TEST_FILE [NAME=value ...]
 * bcp [SERIES_LEN=n] DECISION ...
 * </pre>
 */
public final class Host {
    private Host() {
    }

    public static void main(String[] args) throws Exception {
        // Math.min keeps this from failing when there are no arguments, since subList(0, 0) is
        // then empty; otherwise rest is every argument after the mode word.
        final List<String> rest = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
        try {
            if (args.length > 0 && args[0].equals("read")) {
                read(rest);
            } else if (args.length > 3 && args[0].equals("model")) {
                // rest starts at CLASS, so subList(3, ...) skips CLASS, TRAIN_FILE and TEST_FILE.
                // For "model C a b X=1", rest is [C, a, b, X=1] and the settings are [X=1].
                model(args[1], args[2], args[3], rest.subList(3, rest.size()));
            } else if (args.length > 0 && args[0].equals("bcp")) {
                bcp(rest);
            } else {
                System.err.println("usage: read CLASS COUNT [NAME=value ...] [-- CLASS COUNT [NAME=value ...] ...]\n"
                        + "       model CLASS TRAIN_FILE TEST_FILE [NAME=value ...]\n"
                        + "       bcp [SERIES_LEN=n] DECISION ...");
                System.exit(2);
            }
        } catch (PHMException | IllegalArgumentException e) {
            // Prints the top message first, then each nested cause on its own indented line, so a
            // wrapped configuration error still shows its root.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                System.out.println((cause == e ? "" : "  caused by: ") + cause.getMessage());
            }
            System.exit(1);
        }
    }

    /** Configures and opens every reader at once; closes each after COUNT points. */
    private static void read(List<String> args) throws Exception {
        final List<Thread> drivers = new ArrayList<Thread>();
        int start = 0;
        // Splits the arguments into groups at each "--", each group being CLASS COUNT and
        // settings. For "A 3 x=1 -- B 2" the groups are [A, 3, x=1] and [B, 2], and start jumps
        // past the separator to the next group.
        while (start < args.size()) {
            int end = start;
            while (end < args.size() && !args.get(end).equals("--")) {
                end++;
            }
            final OnlineDataReader reader = (OnlineDataReader) create(args.get(start));
            final int count = Integer.parseInt(args.get(start + 1));
            // The #n suffix follows group order, so two groups of the same class still print under
            // different names.
            reader.setName(reader.getName() + "#" + (drivers.size() + 1));
            configure(reader, args.subList(start + 2, end));
            final ArrayList<DataStream> streams = reader.getDataStreams();
            final StringBuilder names = new StringBuilder();
            for (final DataStream stream : streams) {
                names.append(' ').append(stream.getName());
            }
            System.out.println(reader.getName() + ": " + reader.getDescription() + " (" + reader.getDataDescription() + "), streams:" + names);
            // Every stream is selected, so value i of each point lines up with stream i in print.
            reader.setSelectedStreams(streams);
            // Threads are only created here and all start after the loop, so every reader is
            // configured before any is opened.
            drivers.add(new Thread(() -> drive(reader, count)));
            start = end + 1;
        }
        for (final Thread driver : drivers) {
            driver.start();
        }
        for (final Thread driver : drivers) {
            driver.join();
        }
    }

    /**
     * open(queue) runs on a thread of its own, which leaves this thread free to poll the queue and
     * to call close when it is done.
     */
    private static void drive(OnlineDataReader reader, int count) {
        final BlockingQueue<DataPoint> queue = new LinkedBlockingQueue<DataPoint>();
        final Thread opener = new Thread(() -> {
            try {
                reader.open(queue);
            } catch (PHMException e) {
                System.out.println(reader.getName() + ": " + e.getMessage());
            }
        });
        opener.start();
        int delivered = 0;
        try {
            // Stops after count points, or once open() has returned and the queue is drained;
            // points still queued after count is reached are never printed.
            while (delivered < count && (opener.isAlive() || !queue.isEmpty())) {
                // The one-second timeout lets the loop check the opener again instead of waiting
                // forever on a reader that has stopped.
                final DataPoint point = queue.poll(1, TimeUnit.SECONDS);
                if (point != null) {
                    print(reader, point);
                    delivered++;
                }
            }
            // close comes before join because join waits for open() to return.
            reader.close();
            opener.join();
        } catch (Exception e) {
            System.out.println(reader.getName() + ": " + e);
        }
        System.out.println(reader.getName() + ": closed after " + delivered + " points");
    }

    /**
     * Prints the point's time and each selected stream's value by index, then every part of the
     * detail store that has entries.
     */
    private static void print(OnlineDataReader reader, DataPoint point) {
        final StringBuilder line = new StringBuilder(reader.getName()).append(" time=").append(point.getTime());
        for (int i = 0; i < reader.getSelectedStreams().size(); i++) {
            line.append(' ').append(reader.getSelectedStreams().get(i).getName()).append('=').append(point.getVal(i));
        }
        final DetailStore details = point.getDetailStore();
        for (final Map.Entry<String, Map<String, Object>> container : details.getDetails().entrySet()) {
            line.append("\n  ").append(container.getKey()).append(" rates ").append(container.getValue());
        }
        for (final Map.Entry<CauseSignal, ArrayList<TopTargetBySignal>> topList : details.getPdbTopLists().entrySet()) {
            line.append("\n  top ").append(topList.getKey());
            for (final TopTargetBySignal target : topList.getValue()) {
                line.append(' ').append(target.getName()).append('=').append(String.format("%.2f", target.getValue()));
            }
        }
        if (!details.getInstanceResources().isEmpty()) {
            line.append("\n  instance ").append(details.getInstanceResources());
        }
        System.out.println(line);
    }

    /** Binds one input, verifies, calibrates on the training values, then detects or predicts each test value. */
    private static void model(String className, String trainFile, String testFile, List<String> settings) throws Exception {
        // Any plug-in that is not a FaultDetector is cast to BoundParamPredictiveModel, so a
        // plug-in of another type fails with a ClassCastException.
        final Plugin plugin = create(className);
        final DataStream input = new DataStream();
        input.setName("input");
        input.setDescription(trainFile);
        input.setDataType(Double.class);
        final List<Double> training = values(trainFile);
        final List<Double> test = values(testFile);
        // The detector runs in this order: configure, bind the input, verify, start calibration,
        // back it up, calibrate, start monitoring, then detect. The model path below skips
        // calibrationStarted and calibrationBackup.
        if (plugin instanceof FaultDetector) {
            final FaultDetector detector = (FaultDetector) plugin;
            configure(detector, settings);
            detector.setInputSignal(new Signal(input));
            detector.verify();
            detector.calibrationStarted();
            detector.calibrationBackup();
            calibrate((MultipassCalibration) detector, training);
            detector.monitoringStarted();
            for (int i = 0; i < test.size(); i++) {
                // Test points are stamped 0, 1, 2 and so on, just like the training points.
                System.out.println(test.get(i) + " " + detector.detect(point(i, test.get(i))).getStateName());
            }
        } else {
            final BoundParamPredictiveModel model = (BoundParamPredictiveModel) plugin;
            configure(model, settings);
            model.getInputSignals().add(new Signal(input));
            model.verify();
            calibrate((MultipassCalibration) model, training);
            model.monitoringStarted();
            for (int i = 0; i < test.size(); i++) {
                System.out.println(test.get(i) + " " + model.predict(point(i, test.get(i))).getVal(0));
            }
        }
    }

    /** The plug-in's own calibrate(DataPoint[]) runs all its passes over the training values. */
    private static void calibrate(MultipassCalibration plugin, List<Double> training) throws PHMException {
        // Builds the whole training set as points stamped by index and hands it to the array
        // overload in a single call.
        final DataPoint[] points = new DataPoint[training.size()];
        for (int i = 0; i < points.length; i++) {
            points[i] = point(i, training.get(i));
        }
        plugin.calibrate(points);
    }

    /**
     * Arguments take effect in order on a single filter, so a SERIES_LEN applies only to the
     * decisions after it, and the filter keeps its state from one decision to the next. A name
     * that is not an MState.State constant, or a SERIES_LEN that is not a number, raises an
     * IllegalArgumentException that main reports.
     */
    private static void bcp(List<String> args) {
        final BCP filter = new BCP();
        for (final String arg : args) {
            if (arg.startsWith("SERIES_LEN=")) {
                filter.setSeriesLen(Integer.parseInt(arg.substring("SERIES_LEN=".length())));
            } else {
                System.out.println(arg + " -> " + filter.filter(MState.State.valueOf(arg)));
            }
        }
    }

    private static Plugin create(String className) throws Exception {
        // The class needs an accessible no-argument constructor. A plug-in that starts without a
        // name is named after its simple class name.
        final Plugin plugin = (Plugin) Class.forName(className).getDeclaredConstructor().newInstance();
        if (plugin.getName() == null) {
            plugin.setName(plugin.getClass().getSimpleName());
        }
        return plugin;
    }

    /** Sets the current configs with each NAME=value setting parsed by its config's type. */
    private static void configure(Plugin plugin, List<String> settings) throws PluginConfigurationException {
        // The list starts from the current configs, so any config with no setting keeps its value,
        // and setConfigs gets all the changes together at the end.
        final List<String> names = plugin.getConfigNames();
        final ArrayList<Object> configs = new ArrayList<Object>(plugin.getConfigs());
        for (final String setting : settings) {
            // For "Window Size=3" the name is "Window Size" and the text is "3". A setting with no
            // '=' gives an empty name, which matches no config and is rejected below.
            final String name = setting.substring(0, Math.max(0, setting.indexOf('=')));
            int index = -1;
            for (int i = 0; i < names.size(); i++) {
                // Names match without regard to case, and if several match, the last one wins.
                index = names.get(i).equalsIgnoreCase(name) ? i : index;
            }
            if (index < 0) {
                throw new IllegalArgumentException("No config '" + name + "'; configs: " + names);
            }
            final String text = setting.substring(name.length() + 1);
            final Class<?> type = plugin.getConfigTypes().get(index);
            // Integer and Double texts that do not parse throw NumberFormatException, which main
            // reports. Boolean.valueOf turns anything but "true", in any case, into false. Configs
            // of other types get the raw text.
            configs.set(index, type == Integer.class ? Integer.valueOf(text) : type == Double.class ? Double.valueOf(text)
                    : type == Boolean.class ? (Object) Boolean.valueOf(text) : text);
        }
        plugin.setConfigs(configs);
    }

    /**
     * Reads one number per line, trimming each line and skipping blank ones; any other line that
     * does not parse throws.
     */
    private static List<Double> values(String file) throws Exception {
        final List<Double> values = new ArrayList<Double>();
        for (final String line : Files.readAllLines(Paths.get(file))) {
            if (!line.isBlank()) {
                values.add(Double.valueOf(line.trim()));
            }
        }
        return values;
    }

    /**
     * A one-value point carrying the given time, with the value in slot 0.
     */
    private static DataPoint point(long time, double value) {
        final DataPoint point = new DataPoint(1);
        point.setTime(time);
        point.setVal(value, 0);
        return point;
    }
}
