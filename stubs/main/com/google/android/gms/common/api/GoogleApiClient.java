/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services, which
 * needs Play services on the device. connect() connects at once, unless the host made connections
 * fail with WearableNetwork.failConnections; then the failure reaches the
 * OnConnectionFailedListener.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.WearableNetwork;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<OnConnectionFailedListener> mFailedListeners;

    private volatile boolean mConnected;

    private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
        mFailedListeners = failedListeners;
    }

    /**
     * The library's connect() returns at once and reports the outcome later; this one decides on
     * the spot and calls each failure listener on the caller's thread.
     */
    public void connect() {
        int errorCode = WearableNetwork.getConnectionErrorCode();
        if (errorCode == ConnectionResult.SUCCESS) {
            mConnected = true;
        } else {
            for (OnConnectionFailedListener listener : mFailedListeners) {
                listener.onConnectionFailed(new ConnectionResult(errorCode));
            }
        }
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static class Builder {

        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mFailedListeners);
        }
    }
}
