// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core.daccess;

import com.phm.core.Plugin;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

/** A reader plug-in: the engine configures it, selects streams, then runs open(queue) on a thread of its own until close(). */
public abstract class OnlineDataReader extends Plugin {
    private ArrayList<DataStream> selectedStreams = new ArrayList<DataStream>();

    public void setSelectedStreams(ArrayList<DataStream> selectedStreams) throws ReaderException {
        this.selectedStreams = selectedStreams;
    }

    public ArrayList<DataStream> getSelectedStreams() {
        return selectedStreams;
    }

    public abstract String getDataDescription() throws ReaderException;

    public abstract ArrayList<DataStream> getDataStreams() throws ReaderException;

    public abstract void open(BlockingQueue<DataPoint> queue) throws ReaderException;

    public abstract void close() throws ReaderException;

    public abstract boolean isOpen();
}
