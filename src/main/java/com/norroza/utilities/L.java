package com.norroza.utilities;

import android.util.Log;

/** This class is used to simplify calls to the log.d() method */
public class L {

    /**
     * Always logs at debug level under the fixed tag "debug".
     */
    public static void de(String message) {
        Log.d("debug", message);
    }
}
