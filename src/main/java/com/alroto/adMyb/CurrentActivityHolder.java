/*
 * Keeps one static Activity reference that callers set and read; it starts null.
 */
package com.alroto.adMyb;

import android.app.Activity;

public class CurrentActivityHolder {

    private static Activity topActivity;

    public static void setTopActivity(Activity activity) {
        topActivity = activity;
    }

    public static Activity getTopActivity() {
        return topActivity;
    }
}
