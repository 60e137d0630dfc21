// Stand-in for the engine's signal switch library (not to be had): see SignalCrossbarSwitch.
package oracle.cha.util;

/** The switch failed; declared where the readers expect it. */
public class CrossbarSwitchException extends Exception {
}
