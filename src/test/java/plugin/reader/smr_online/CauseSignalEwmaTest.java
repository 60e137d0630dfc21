/*
 * Checks that CauseSignalEwma smooths each container's signal and that endUpdate forgets
 * containers not fetched since beginUpdate, except container 0.
 */
package plugin.reader.smr_online;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.cha.diag.CauseSignal;

import org.junit.jupiter.api.Test;

class CauseSignalEwmaTest {

    @Test
    void dropsContainersNoLongerSampledButKeepsTheCdb() {
        final CauseSignalEwma ewmas = new CauseSignalEwma();
        ewmas.beginUpdate();
        ewmas.get(3, CauseSignal.CPU).addValue(10.0);
        ewmas.get(4, CauseSignal.CPU).addValue(10.0);
        ewmas.endUpdate();
        // Container 0 is only ever fetched outside an update, yet the test expects it kept.
        ewmas.get(0, CauseSignal.CPU).addValue(10.0);

        ewmas.beginUpdate();
        // Container 3 was fetched in both updates: 10, then 30, gives 20.
        assertEquals(20.0, ewmas.get(3, CauseSignal.CPU).addValue(30.0));
        ewmas.endUpdate();
        assertEquals(20.0, ewmas.get(0, CauseSignal.CPU).addValue(30.0));
        // Container 4 was not in the last sample: it starts over.
        assertEquals(30.0, ewmas.get(4, CauseSignal.CPU).addValue(30.0));
    }
}
