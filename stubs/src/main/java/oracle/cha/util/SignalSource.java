// Stand-in for the engine's signal switch library (not to be had): see SignalCrossbarSwitch.
package oracle.cha.util;

/** Something that publishes signals through the switch. */
public interface SignalSource {
}
