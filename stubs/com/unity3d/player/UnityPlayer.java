/*
 * Stand-in for the Unity engine's player class (the engine is not rebuilt here). It holds the
 * activity Unity runs in and prints each message that Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        Log.i(TAG, line);
        System.out.println("[Unity] " + line);
    }
}
