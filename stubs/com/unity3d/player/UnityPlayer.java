// Stand-in for the Unity engine's UnityPlayer (see README): the game's current activity, and
// UnitySendMessage, which logs each message under the tag "Unity" instead of calling C# code.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    private UnityPlayer() {}

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
