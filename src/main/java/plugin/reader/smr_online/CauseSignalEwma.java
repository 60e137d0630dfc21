/*
 * Smooths each cause signal separately for each container across samples. A caller brackets every
 * sample with beginUpdate and endUpdate and calls get for each container it updates in between. A
 * container that is left out of a sample loses its averages, so when it comes back it starts again
 * from its first value. Container 0 is the one exception and is always kept.
 */
package plugin.reader.smr_online;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.cha.diag.CauseSignal;

/**
 * One Ewma per container id and CauseSignal.
 */
public class CauseSignalEwma {
    /** The CDB's slot is read after endUpdate, so it is kept from sample to sample. */
    private static final int CDB_CONID = 0;

    /**
     * Each container has an EnumMap of its own, with an entry for each signal it has used.
     */
    private final Map<Integer, Map<CauseSignal, Ewma>> ewmas = new HashMap<Integer, Map<CauseSignal, Ewma>>();
    /** Containers asked for since beginUpdate. */
    private final Set<Integer> updated = new HashSet<Integer>();

    /** Returns the container's Ewma for signal, made on first use. */
    public Ewma get(final int conid, final CauseSignal signal) {
        updated.add(conid);
        return ewmas.computeIfAbsent(conid, id -> new EnumMap<CauseSignal, Ewma>(CauseSignal.class))
                .computeIfAbsent(signal, s -> new Ewma());
    }

    /** Starts one sample's updates of the containers. */
    public void beginUpdate() {
        updated.clear();
    }

    /** Ends one sample's updates: drops the Ewmas of the containers that it did not update. */
    public void endUpdate() {
        // A container that is removed gets new Ewma objects on its next get, and the first value
        // it then adds comes back unsmoothed.
        ewmas.keySet().removeIf(conid -> conid != CDB_CONID && !updated.contains(conid));
    }
}
