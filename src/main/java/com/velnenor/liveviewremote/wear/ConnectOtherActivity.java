/*
 * Lists cameras found by Wi-Fi scans and lets the user pick one, then hands the pick to
 * AskConnectionActivity. Scan results from the shared ConnectionManager are forwarded on the UI
 * thread to ConnectOtherFragment, but only while it is the current content. Once a connection to
 * some SSID starts, the activity returns RESULT_OK with that SSID to its caller and closes. Phone,
 * decryption, Play services and battery errors close it without a result. The manager listener and
 * the battery receiver are attached in onStart and detached in onStop, and the screen is kept on
 * only between onResume and onPause.
 */
package com.velnenor.liveviewremote.wear;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.WindowManager;

import com.velnenor.liveviewremote.wear.connectivity.ConnectionManager;
import com.velnenor.liveviewremote.wear.connectivity.DeviceDescriptionInfo;
import com.velnenor.liveviewremote.wear.preferences.LiveViewRemotePreferences;
import com.velnenor.liveviewremote.util.Constants;
import com.velnenor.liveviewremote.util.LogUtil;
import com.velnenor.liveviewremote.wear.view.ConnectOtherFragment;
import com.velnenor.liveviewremote.wear.view.ConnectionProgressFragment;
import com.velnenor.liveviewremote.wear.view.ContentViewManager;
import com.velnenor.liveviewremote.wear.view.receiver.BatteryStatusReceiver;

import java.util.List;

/**
 * The {@link Activity} for connect to the camera listed in
 * {@link ConnectionManager.ConnectManagerListener#onScanned(List) onScanned}
 */
public class ConnectOtherActivity extends Activity implements ConnectOtherFragment.OrderedDeviceSelectionListener {
    /**
     * Set in onStart and cleared by releaseConnectionManager, so it is null whenever this activity
     * is not registered as a listener.
     */
    private ConnectionManager mConnectionManager;

    private ContentViewManager mContentViewManager;
    private BatteryStatusReceiver mBatteryStatusReceiver;

    private LiveViewRemotePreferences mLiveViewRemotePreferences;
    
    private final ConnectionManager.ConnectManagerListener mConnectManagerListener =
            new ConnectionManager.ConnectManagerListener() {
                @Override
                public void onScanned(final List<ScanResult> scanResults) {

                    LogUtil.methodEntry();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.d("scan result: " + scanResults.size());
                            Fragment contentFragment = mContentViewManager.getContentFragment();
                            // The content may have switched to another fragment, so the results
                            // are dropped unless the selection list is showing.
                            if (contentFragment instanceof ConnectOtherFragment) {
                                ((ConnectOtherFragment) contentFragment).onScanned(scanResults);
                            }
                        }
                    });
                }

        @Override
        public void onConnecting(String ssid) {
            // The listener is removed before finishing so this closing activity gets no further
            // callbacks. The caller receives RESULT_OK with the new SSID under
            // ConnectionProgressFragment.EXTRA_NEW_SSID.
            releaseConnectionManager();
            final Intent intent = new Intent();
            intent.putExtra(ConnectionProgressFragment.EXTRA_NEW_SSID, ssid);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onConnected(String ssid, String psk) {


        }

        @Override
        public void onReady(DeviceDescriptionInfo deviceDescriptionInfo) {
        }

        @Override
        public void onError(Constants.ErrorCode errorCode) {
            // Only these three codes end the screen; any other error code leaves the list open so
            // the user can choose again.
            switch (errorCode) {
                case ERROR_PHONE_NOT_FOUND:
                case ERROR_MESSAGE_DECRYPT:
                case ERROR_INVALID_GOOGLE_PLAY_SERVICE_VERSION:
                    finish();
                    break;
                default:
                    // Do nothing
                    break;
            }
        }
    };

    /**
     * Any error reported by the battery receiver closes the screen, whatever its code.
     */
    private final BatteryStatusReceiver.Listener mBatteryStatusListener = new BatteryStatusReceiver.Listener() {
        @Override
        public void onError(Constants.ErrorCode errorCode) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLiveViewRemotePreferences = new LiveViewRemotePreferences(getApplicationContext());
        mContentViewManager = new ContentViewManager(this);
        mContentViewManager.setContentFragment(new ConnectOtherFragment());
        mBatteryStatusReceiver = new BatteryStatusReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetched again on every start because onStop clears the field, and between stop and start
        // the application may have released the manager or created a new one.
        mConnectionManager = ((LiveViewRemoteApplication) getApplication()).getConnectionManager();
        if (mConnectionManager != null) {
            mConnectionManager.addConnectionManagerListener(mConnectManagerListener);
        }

        mBatteryStatusReceiver.setListener(mBatteryStatusListener);
        mBatteryStatusReceiver.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The display is kept awake only while the list is in the foreground; onPause clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContentViewManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mContentViewManager.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseConnectionManager();
        mBatteryStatusReceiver.unbind();
        mBatteryStatusReceiver.setListener(null);
    }

    /**
     * Repeat calls do nothing: after onConnecting has released the manager, the call from onStop
     * finds the field already null.
     */
    private void releaseConnectionManager() {
        if (mConnectionManager != null) {
            mConnectionManager.removeConnectionManagerListener(mConnectManagerListener);
            mConnectionManager = null;
        }
    }

    @Override
    public void onDeviceSelected(ScanResult device) {
        // The chosen camera travels under "extra_device", the key AskConnectionActivity reads, and
        // this activity stays in the back stack beneath it.
        Intent intent = new Intent(this, AskConnectionActivity.class);
        intent.putExtra("extra_device", device);
        startActivity(intent);
    }

    @Override
    public void onPreviousCameraSelected() {
        // Finishes without calling setResult, so the caller gets RESULT_CANCELED and no SSID.
        finish();
    }
}
