/*
 * Checks BCP's decision filter with series lengths of 3 and 2: no decision until the series is
 * full, how many ABNORMAL inputs switch the decision either way, UNDECIDED inputs skipped, other
 * states refused, and reset.
 */
package plugin.tool.bcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.phm.core.MState.State;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BCPTest {

    /**
     * All inputs go in order into the same BCP, so its series and decision carry over from one
     * call to the next.
     */
    private static List<State> filter(BCP bcp, State... inputs) {
        final List<State> outputs = new ArrayList<State>();
        for (final State input : inputs) {
            outputs.add(bcp.filter(input));
        }
        return outputs;
    }

    @Test
    void filtersDecisionsOnceTheSeriesIsFull() {
        final BCP bcp = new BCP();
        bcp.setSeriesLen(3);
        // Series N and NN give UNDECIDED; NNN gives NORMAL; NNA stays NORMAL; NAA turns ABNORMAL,
        // so two of three are needed to leave NORMAL.
        assertEquals(List.of(State.UNDECIDED, State.UNDECIDED, State.NORMAL, State.NORMAL, State.ABNORMAL),
                filter(bcp, State.NORMAL, State.NORMAL, State.NORMAL, State.ABNORMAL, State.ABNORMAL));
        // After ABNORMAL one ABNORMAL in the series keeps it; UNDECIDED inputs are ignored.
        assertEquals(List.of(State.ABNORMAL, State.ABNORMAL, State.ABNORMAL, State.NORMAL),
                filter(bcp, State.NORMAL, State.UNDECIDED, State.NORMAL, State.NORMAL));
        assertThrows(IllegalArgumentException.class, () -> bcp.filter(State.LOW));

        // reset empties the series, so three inputs again give two UNDECIDED first.
        bcp.reset();
        assertEquals(List.of(State.UNDECIDED, State.UNDECIDED, State.ABNORMAL),
                filter(bcp, State.ABNORMAL, State.ABNORMAL, State.ABNORMAL));

        // A new series length drops the counts with the decisions: two ABNORMAL fill the window.
        final BCP resized = new BCP();
        resized.setSeriesLen(3);
        filter(resized, State.NORMAL, State.NORMAL, State.NORMAL);
        resized.setSeriesLen(2);
        assertEquals(List.of(State.NORMAL, State.ABNORMAL), filter(resized, State.ABNORMAL, State.ABNORMAL));
    }
}
