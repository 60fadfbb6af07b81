/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, which needs
 * Play services on the device. Only the members this project calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    public static final int SERVICE_MISSING = 1;

    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    public static final int SERVICE_INVALID = 9;

    public static final int SERVICE_UPDATING = 18;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return "connection failed with code " + mErrorCode;
    }
}
