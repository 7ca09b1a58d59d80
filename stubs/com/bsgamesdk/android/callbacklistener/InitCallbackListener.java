/*
 * Stand-in for the publisher SDK's init callback.
 */
package com.bsgamesdk.android.callbacklistener;

public interface InitCallbackListener {
    void onSuccess();

    void onFailed();
}
