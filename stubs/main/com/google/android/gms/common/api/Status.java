/*
 * Stand-in for com.google.android.gms.common.api.Status of Google Play services.
 */
package com.google.android.gms.common.api;

/**
 * Keeps only the status code, without the status message and resolution that the Play services
 * Status also carries.
 */
public final class Status {

    public static final Status SUCCESS = new Status(0);

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
