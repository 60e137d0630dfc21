// Stand-in for the monitoring library's utilities (not to be had): only what the readers call.
package oracle.cha.util;

public final class CHAUtil {
    private CHAUtil() {
    }

    /** The environment variable as an int when it parses and lies within [min, max], else def. */
    public static int getNumericEnv(String name, int min, int max, int def) {
        try {
            int value = Integer.parseInt(System.getenv(name));
            return (value >= min && value <= max) ? value : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
