// Stand-in for the monitoring engine that loads the plug-ins (not in this repository): only what the plug-ins and the example host call.
package com.phm.core.daccess;

import com.phm.core.Namable;
import com.phm.core.PHMException;

/** An online data reader failed. */
public class ReaderException extends PHMException {
    public ReaderException(Throwable cause) {
        super(null, String.valueOf(cause), cause);
    }

    public ReaderException(Namable source, String message) {
        super(source, message, null);
    }

    public ReaderException(Namable source, String message, Throwable cause) {
        super(source, message, cause);
    }
}
