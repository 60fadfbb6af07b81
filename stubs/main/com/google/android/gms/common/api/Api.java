/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play services: names an API that a
 * GoogleApiClient is built for.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
