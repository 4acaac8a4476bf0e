/*
 * Pairs a numeric error code with a message. toString formats them as "[code] message", so code 3
 * with "No fill" gives "[3] No fill".
 */
package com.torvito;

/*
 * This is a simple error handle class.
 */

public class AdErrorCode {
    private int mErrorCode = -1;
    private String mErrorMsg = "";

    public AdErrorCode(int errorCode, String errorMsg) {
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return "[" + mErrorCode + "] " + mErrorMsg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMsg;
    }
}
