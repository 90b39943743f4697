/*
 * Stand-in for the Qiniu upload SDK (com.qiniu.android.http.ResponseInfo), which cannot be had for
 * this build. The outcome of an upload: the HTTP status, or one of the negative codes below when
 * no answer came, and the error text.
 */
package com.qiniu.android.http;

public final class ResponseInfo {

    public static final int NetworkError = -1;
    public static final int Cancelled = -2;
    public static final int InvalidFile = -3;
    public static final int InvalidToken = -5;

    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "{statusCode:" + statusCode + ", error:" + error + "}";
    }
}
