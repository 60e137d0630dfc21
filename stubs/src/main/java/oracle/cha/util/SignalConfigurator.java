// Stand-in for the rule tables in the management database (a server, not to be had): the rules
// come from the plain text file that the system property signal.rules names (format in README.md).
package oracle.cha.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.cha.impl.nativesystem.ConfigurableReader;

/** Gives a reader the signals that a rule set says it exports and imports. */
public class SignalConfigurator {
    /** Property naming the rules file; without it no rule set has signals. */
    public static final String RULES_PROPERTY = "signal.rules";

    /**
     * Adds to reader the definitions ('table.name=metric') of the lines
     * "RULE_SET READER export|import DEFINITION" with this rule set and the reader's class name.
     */
    public void readSignals(ConfigurableReader reader, int ruleSet) throws IOException {
        final String path = System.getProperty(RULES_PROPERTY);
        if (path == null) {
            return;
        }
        int lineNumber = 0;
        for (final String line : Files.readAllLines(Paths.get(path))) {
            lineNumber++;
            final String[] fields = line.trim().split("\\s+");
            if (fields[0].isEmpty() || fields[0].startsWith("#")) {
                continue;
            }
            if (fields.length != 4 || !(fields[2].equals("export") || fields[2].equals("import"))) {
                throw new IOException(path + ":" + lineNumber + ": expected 'RULE_SET READER export|import table.name=metric'");
            }
            if (fields[0].equals(Integer.toString(ruleSet)) && fields[1].equals(reader.getClass().getSimpleName())) {
                (fields[2].equals("export") ? reader.getExportMetrics() : reader.getImportMetrics()).add(fields[3]);
            }
        }
    }
}
