// Stand-in for SafeDK's Logger (see README): writes to android.util.Log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private Logger() {}

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
