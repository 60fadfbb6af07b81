/*
 * Shows a connection prompt for one scanned camera and closes itself once the user answers or a
 * connection attempt starts. The camera is the ScanResult passed under "extra_device", and it is
 * handed to AskConnectionFragment when the activity is created. From onCreate to onDestroy the
 * activity listens on the application's shared ConnectionManager and finishes on onConnecting or
 * onConnected. Failures the fragment reports are passed back to that manager so its other
 * listeners learn of them. Every callback that finishes or notifies is posted to the UI thread.
 */
package com.velnenor.liveviewremote.wear;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;

import com.velnenor.liveviewremote.wear.connectivity.ConnectionManager;
import com.velnenor.liveviewremote.wear.connectivity.DeviceDescriptionInfo;
import com.velnenor.liveviewremote.util.Constants;
import com.velnenor.liveviewremote.wear.view.AskConnectionFragment;

import java.util.List;

/**
 * The {@link Activity} for showing the connection request dialog to use the camera.
 */

public class AskConnectionActivity extends WearableActivity
        implements AskConnectionFragment.AskConnectionCallback {

    /**
     * Only the two connection-start events matter here, and whichever arrives first closes the
     * prompt; scans, readiness and errors are left to other listeners.
     */
    private final ConnectionManager.ConnectManagerListener mConnectManagerListener =
            new ConnectionManager.ConnectManagerListener() {


                @Override
                public void onScanned(List<ScanResult> scanResult) {
                    // Do nothing
                }

                @Override
                public void onConnecting(final String ssid) {
                    // The listener is not assumed to be called on the main thread, so finish is
                    // posted through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }

                @Override
                public void onConnected(final String ssid, final String psk) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }

                @Override
                public void onReady(DeviceDescriptionInfo deviceDescriptionInfo) {
                    // Do nothing
                }

                @Override
                public void onError(Constants.ErrorCode errorCode) {
                    // Do nothing
                }
            };


    /**
     * Called by the fragment after it tries to send the request. A failed send is reported to the
     * manager as a phone-not-found error before the activity closes; a successful send just closes
     * it.
     */
    @Override
    public void onSendMessage(final boolean isSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isSuccess) {
                    // The manager is null if the application has not initialized it yet or has
                    // already released it, so every use here is guarded.
                    ConnectionManager connectionManager = ((LiveViewRemoteApplication)getApplication())
                            .getConnectionManager();
                    if (connectionManager != null) {
                        connectionManager.notifyOnPhoneNotFoundError();
                    }
                }
                finish();
            }
        });
    }

    @Override
    public void onPhoneNotFoundError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConnectionManager connectionManager = ((LiveViewRemoteApplication)getApplication())
                        .getConnectionManager();
                if (connectionManager != null) {
                    connectionManager.notifyOnPhoneNotFoundError();
                }
                finish();
            }
        });
    }

    @Override
    public void onInvalidGooglePlayServiceVersion() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConnectionManager connectionManager = ((LiveViewRemoteApplication)getApplication()).getConnectionManager();
                if (connectionManager != null) {
                    connectionManager.notifyOnInvalidGooglePlayServiceVersion();
                }
                finish();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDevice returns null when the intent has no "extra_device" extra, and the fragment
        // receives that value unchanged.
        getFragmentManager().beginTransaction().add(android.R.id.content,
                AskConnectionFragment.createInstance(getDevice())).commit();
        ConnectionManager connectionManager = ((LiveViewRemoteApplication)getApplication()).getConnectionManager();
        if (connectionManager != null) {
            // The listener is registered in onCreate and removed only in onDestroy, so connection
            // events can close the prompt even while it is not in the foreground.
            connectionManager.addConnectionManagerListener(mConnectManagerListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ConnectionManager connectionManager = ((LiveViewRemoteApplication)getApplication()).getConnectionManager();
        if (connectionManager != null) {
            connectionManager.removeConnectionManagerListener(mConnectManagerListener);
        }
    }

    private ScanResult getDevice() {
        // This key must match the one ConnectOtherActivity uses in onDeviceSelected.
        return getIntent().getParcelableExtra("extra_device");
    }
}
