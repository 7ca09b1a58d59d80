/*
 * Stand-in for the publisher SDK's error value: a code and a message.
 */
package com.bsgamesdk.android.callbacklistener;

public class BSGameSdkError {
    private int errorCode;
    private String errorMessage;

    public BSGameSdkError() {
    }

    public BSGameSdkError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
