/*
 * Stand-in for the common lib's callback hub. Its callback writes each key and bundle to the log
 * under the tag "CallbackManager", where the game would receive them.
 */
package com.base.commonlib.callback;

import android.os.Bundle;
import android.util.Log;

public class CallbackManager {
    public static final String TAG = "CallbackManager";
    private static final CallbackManager INSTANCE = new CallbackManager();

    public interface Callback {
        void callback(String key, Bundle bundle);
    }

    private final Callback callback = new Callback() {
        @Override
        public void callback(String key, Bundle bundle) {
            Log.i(TAG, key + " " + bundle);
        }
    };

    public static CallbackManager getInstance() {
        return INSTANCE;
    }

    public Callback getCallback() {
        return callback;
    }
}
