// Stand-in for the monitoring library's sample record (not to be had): only what the readers call.
package oracle.cha.impl.nativesystem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.cha.diag.CauseSignal;
import oracle.cha.diag.TopTargetBySignal;

/** One sample of a source: stream values, the instance's counters and one detail map per container. */
public class SampleRecord {
    private final Map<String, Double> fteSignals = new LinkedHashMap<String, Double>();
    private Map<String, Object> statistics = new HashMap<String, Object>();
    private final Map<String, Map<String, Object>> details = new HashMap<String, Map<String, Object>>();
    private final Map<CauseSignal, ArrayList<TopTargetBySignal>> pdbTopLists =
            new EnumMap<CauseSignal, ArrayList<TopTargetBySignal>>(CauseSignal.class);
    private final Map<CauseSignal, Double> instanceResources = new EnumMap<CauseSignal, Double>(CauseSignal.class);

    /** The stream values by stream name. */
    public Map<String, Double> getFTESignals() {
        return fteSignals;
    }

    /** The instance's counters by statistic key. */
    public Map<String, Object> getStatistics() {
        return statistics;
    }

    /** Leaves the record with no statistics; a map that was taken from it keeps its counters. */
    public void clearStatistics() {
        statistics = new HashMap<String, Object>();
    }

    /** One map per container under "CONID:<n>", holding "name", "con_id" and counters. */
    public Map<String, Map<String, Object>> getDetails() {
        return details;
    }

    public ArrayList<TopTargetBySignal> getPdbTopList(CauseSignal signal) {
        return pdbTopLists.get(signal);
    }

    public void putPdbTopList(CauseSignal signal, ArrayList<TopTargetBySignal> topList) {
        pdbTopLists.put(signal, topList);
    }

    public Map<CauseSignal, ArrayList<TopTargetBySignal>> getAllPdbTopLists() {
        return pdbTopLists;
    }

    public void putInstanceResource(CauseSignal signal, Double value) {
        instanceResources.put(signal, value);
    }

    public Map<CauseSignal, Double> getAllInstanceResources() {
        return instanceResources;
    }
}
