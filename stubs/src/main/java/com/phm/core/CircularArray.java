// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core;

import java.io.Serializable;

/** A fixed number of slots; once all are full, adding drops the oldest element. Element 0 is the oldest. */
public class CircularArray implements Serializable {
    private final Object[] slots;
    private int oldest = 0;
    private int numElements = 0;

    public CircularArray(int numSlots) {
        slots = new Object[numSlots];
    }

    public void addElement(Object element) {
        slots[(oldest + numElements) % slots.length] = element;
        if (numElements < slots.length) {
            numElements++;
        } else {
            oldest = (oldest + 1) % slots.length;
        }
    }

    /** @param index 0 for the oldest element up to getNumElements() - 1 for the newest */
    public Object getElement(int index) {
        if (index < 0 || index >= numElements) {
            throw new IndexOutOfBoundsException("Element " + index + " of " + numElements);
        }
        return slots[(oldest + index) % slots.length];
    }

    public int getNumElements() {
        return numElements;
    }

    public int getNumSlots() {
        return slots.length;
    }

    public void removeAllElements() {
        java.util.Arrays.fill(slots, null);
        oldest = 0;
        numElements = 0;
    }
}
