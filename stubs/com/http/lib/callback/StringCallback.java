/*
 * Stand-in for the HTTP lib's text callback. Its methods run on the HTTP thread; onFinish comes
 * last, after onSuccess or onError.
 */
package com.http.lib.callback;

import com.http.lib.exception.HttpException;

import okhttp3.Request;

public abstract class StringCallback {
    public void onSuccess(Request originRequest, String response) {
    }

    public void onError(Request originRequest, HttpException e) {
    }

    public void onFinish() {
    }
}
