// Stand-in for the monitoring library's diagnosis types (not to be had): only what SMR_ONLINE calls.
package oracle.cha.diag;

/** One container's use of one resource, an entry of a top list. */
public class TopTargetBySignal {
    private final String database;
    private final String host;
    private final String name;
    private final int conid;
    private final CauseSignal signal;
    private final double value;

    public TopTargetBySignal(String database, String host, String name, int conid, CauseSignal signal, double value) {
        this.database = database;
        this.host = host;
        this.name = name;
        this.conid = conid;
        this.signal = signal;
        this.value = value;
    }

    public String getDatabase() {
        return database;
    }

    public String getHost() {
        return host;
    }

    public String getName() {
        return name;
    }

    public int getConid() {
        return conid;
    }

    public CauseSignal getSignal() {
        return signal;
    }

    public double getValue() {
        return value;
    }
}
