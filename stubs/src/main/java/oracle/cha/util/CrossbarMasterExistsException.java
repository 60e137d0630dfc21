// Stand-in for the engine's signal switch library (not to be had): see SignalCrossbarSwitch.
package oracle.cha.util;

/** Another source already holds the signal. */
public class CrossbarMasterExistsException extends Exception {
    public CrossbarMasterExistsException(String message) {
        super(message);
    }
}
