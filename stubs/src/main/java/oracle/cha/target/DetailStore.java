// Stand-in for the monitoring library's per-point detail store (not to be had): keeps what the readers add.
package oracle.cha.target;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

import oracle.cha.diag.CauseSignal;
import oracle.cha.diag.TopTargetBySignal;

/** Details that travel with one data point. */
public class DetailStore {
    private final Map<String, Map<String, Object>> details = new TreeMap<String, Map<String, Object>>();
    private final Map<CauseSignal, ArrayList<TopTargetBySignal>> pdbTopLists =
            new EnumMap<CauseSignal, ArrayList<TopTargetBySignal>>(CauseSignal.class);
    private final Map<CauseSignal, Double> instanceResources = new EnumMap<CauseSignal, Double>(CauseSignal.class);

    public void addDetails(Map<String, Map<String, Object>> more) {
        details.putAll(more);
    }

    public void addPdbTopLists(Map<CauseSignal, ArrayList<TopTargetBySignal>> more) {
        pdbTopLists.putAll(more);
    }

    public void addInstanceResources(Map<CauseSignal, Double> more) {
        instanceResources.putAll(more);
    }

    public Map<String, Map<String, Object>> getDetails() {
        return details;
    }

    public Map<CauseSignal, ArrayList<TopTargetBySignal>> getPdbTopLists() {
        return pdbTopLists;
    }

    public Map<CauseSignal, Double> getInstanceResources() {
        return instanceResources;
    }
}
