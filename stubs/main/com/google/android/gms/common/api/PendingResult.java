/*
 * Stand-in for com.google.android.gms.common.api.PendingResult of Google Play services. The
 * in-process message layer completes each call before it returns, so await() hands back the
 * result at once.
 */
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
