// Stand-in for the engine's signal switch library (not to be had): see SignalCrossbarSwitch.
package oracle.cha.util;

/** Something that the switch tells of the signals it registered for. */
public interface SignalConsumer {
    void signalValueChanged(SignalCrossbarSwitch.Signal signal, Object value);

    void signalDeRegistered(SignalCrossbarSwitch.Signal signal);

    void masterFailed(SignalCrossbarSwitch.Signal signal);
}
