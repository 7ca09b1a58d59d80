/*
 * Stand-in for the publisher SDK's exit callback.
 */
package com.bsgamesdk.android.callbacklistener;

public interface ExitCallbackListener {
    void onExit();
}
