/*
 * Drives the watch's radios and Wi-Fi stack through a chain of broadcast-driven steps that end
 * with a camera found on the network and its device description fetched. Public entry points
 * register either a scan receiver or a connect receiver, take one step toward the wanted radio
 * state, and return; each resulting system broadcast re-enters the same entry point until the
 * radios are ready. Listeners registered with this manager receive progress, scan results, errors
 * and the parsed description. A handler thread, created by initialize, carries the scan retry and
 * the connection timeout, so initialize must run before any scan, connect or timer call.
 */
package com.velnenor.liveviewremote.wear.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.velnenor.liveviewremote.util.Constants.ErrorCode;
import com.velnenor.liveviewremote.wear.util.ConvertToStringUtil;
import com.velnenor.liveviewremote.util.LogUtil;
import com.velnenor.liveviewremote.wear.util.SonyCameraUtil;
import com.velnenor.liveviewremote.wear.view.receiver.ConnectionReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ConnectionManager controls the Wi-Fi connection with the camera. Before connecting,
 * Bluetooth is turned off and Wi-Fi is turned on. Then a Wi-Fi configuration is created
 * from the SSID and PSK and the network is enabled. When the connection state changes to
 * CONNECTED, the camera is searched and its device description is fetched.
 */
public class ConnectionManager {
    /**
     * Extra connect attempts after the first timeout for a normal connection. With 1 attempt and a
     * 20 s timeout, failure is reported after about 40 s.
     */
    private static final int DEFAULT_CONNECTION_RETRY_COUNT = 1;

    /**
     * Extra attempts used by reConnectCamera. With 2 attempts and a 20 s timeout, failure is
     * reported after about 60 s.
     */
    private static final int RECONNECT_CONNECTION_RETRY_COUNT = 2;

    /**
     * Time each connect() attempt is given before mConnectionTimerTask retries or reports failure.
     */
    private static final long DEFAULT_CONNECTION_TIMEOUT_MSEC = 20 * 1000;

    /**
     * Delay before startScan is tried again when WifiManager.startScan refuses the request.
     */
    private static final int START_SCAN_DELAY_MSEC = 500;

    /**
     * SSID text compared against the current connection so that a CONNECTED broadcast arriving
     * before the SSID is known is ignored.
     */
    private static final String INVALID_SSID = "<unknown ssid>";

    private final Context mContext;

    /**
     * The one receiver currently registered with the context: a ScanReceiver, a ConnectReceiver or
     * null. Only setReceiver and unsetReceiver change it, under mReceiverLock.
     */
    private BroadcastReceiver mConnectionReceiver;

    private WifiManager mWifiManager;

    private ConnectivityManager mConnectivityManager;

    private BluetoothAdapter mBluetoothAdapter;

    private HandlerThread mHandlerThread;

    private Handler mHandler;

    /**
     * WifiInfo of the network that was connected most recently. The DISCONNECTED handler reads it
     * to tell losing the camera from leaving some other network, so it is cleared whenever this
     * class disconnects on purpose.
     */
    private WifiInfo mCurrentConnectedWifiInfo;

    /**
     * SSID and PSK of the last connect request. Reconnects and receiver callbacks reuse them, and
     * initialize clears them, after which isCameraConnected returns false.
     */
    private String mSsid;

    private String mPsk;

    /**
     * When true, the final timeout reports ERROR_CONNECTION_FAILED_RECOMMEND_FORGET instead of
     * ERROR_CONNECTION_FAILED. Only reConnectCamera sets it.
     */
    private boolean mRecommendToForget;

    /**
     * Retry budget copied into mCurrentRetryCount on each connect request. reConnectCamera raises
     * it to 2, and nothing in this class sets it back to 1, so later requests keep the higher
     * count.
     */
    private int mRetryCount = DEFAULT_CONNECTION_RETRY_COUNT;

    /**
     * Retries remaining in the current request, counted down by mConnectionTimerTask.
     */
    private int mCurrentRetryCount;

    /**
     * Radio states captured in the constructor. A radio that is turning on counts as enabled.
     * restoreBluetoothAndWifiState puts the radios back to these states on release.
     */
    private boolean mIsBluetoothEnabledWhenStartApp;

    private boolean mIsWifiEnabledWhenStartApp;

    /**
     * Copy-on-write list, so listeners can be added or removed while broadcast, executor or timer
     * threads iterate over it. Each loop works on a snapshot of the list.
     */
    private List<ConnectManagerListener> mConnectManagerListeners = new CopyOnWriteArrayList<>();

    /**
     * Guards swapping the registered receiver, which is done from public calls and from receiver
     * callbacks.
     */
    private final Object mReceiverLock = new Object();

    private AsyncSearchTask mAsyncSearchTask;

    public ConnectionManager(Context context) {
        mContext = context;
        mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // These read the radios before this class changes them, which makes them the baseline that
        // release restores.
        mIsWifiEnabledWhenStartApp = isWifiEnabled();
        mIsBluetoothEnabledWhenStartApp = isBluetoothEnabled();
    }

    public void initialize() {
        // Only a ConnectReceiver is removed here. A ScanReceiver is removed by the stopScan call
        // below, so no receiver is left registered.
        synchronized (mReceiverLock) {
            if (mConnectionReceiver instanceof ConnectReceiver) {
                unsetReceiver();
            }
        }
        mSsid = null;
        mPsk = null;
        mCurrentConnectedWifiInfo = null;
        // The handler thread is created only once. Later calls reuse it, so repeated initialize
        // calls do not leak threads.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("ConnectionManager");
            mHandlerThread.start();
            Looper looper = mHandlerThread.getLooper();
            // getLooper returns null if the thread has already quit. In that case the timers fall
            // back to the main thread.
            if (looper == null) {
                looper = Looper.getMainLooper();
            }
            mHandler = new Handler(looper);
        }
        // Pending scan retries and connection timeouts from an earlier session are dropped so they
        // cannot fire against the cleared SSID and PSK.
        stopScan();
        stopConnectionTimer();
        if (mAsyncSearchTask != null) {
            mAsyncSearchTask.cancel(true);
            mAsyncSearchTask = null;
        }
    }

    /**
     * Add ConnectionManager Listener
     *
     * @param listener ConnectionManagerListener
     */
    public void addConnectionManagerListener(ConnectManagerListener listener) {
        mConnectManagerListeners.add(listener);
    }

    /**
     * Remove ConnectionManager Listener
     *
     * @param listener ConnectionManagerListener
     */
    public void removeConnectionManagerListener(ConnectManagerListener listener) {
        mConnectManagerListeners.remove(listener);
    }

    /**
     * Connect camera with ssid and psk parameter. When need to reuse current connection.
     * Will call connect device flow directly.
     * When need not. Will call disconnect firstly, in according to the result of disconnect,
     * will call connect device flow secondly.
     *
     * @param ssid              the camera ssid
     * @param psk               the camera password
     * @param reuseConnection   if you don't need to disconnect your own device, set this true
     */
    public void connectCamera(String ssid, String psk, boolean reuseConnection) {
        // Listeners get onConnecting here and again inside the private overload, which also
        // notifies on every re-entry from a receiver.
        for (ConnectManagerListener listener : mConnectManagerListeners) {
            listener.onConnecting(ssid);
        }
        // A user request never recommends forgetting the network. Only the reConnectCamera path
        // passes true.
        connectCamera(ssid, psk, false, reuseConnection);
    }

    /**
     * ReConnect camera in the latest time and same parameter.
     */
    public void reConnectCamera() {
        for (ConnectManagerListener listener : mConnectManagerListeners) {
            listener.onConnecting(mSsid);
        }
        // The higher retry budget is set before the private call copies it into
        // mCurrentRetryCount.
        mRetryCount = RECONNECT_CONNECTION_RETRY_COUNT;
        connectCamera(mSsid, mPsk, true, true);
    }

    /**
     * Disconnect from the camera network if it is connected.
     */
    public void disconnectCamera() {
        // Stop Receive connection state change in advance.
        // Otherwise the disconnection would be reported as ERROR_CONNECTIVITY.
        synchronized (mReceiverLock) {
            if (mConnectionReceiver instanceof ConnectReceiver) {
                unsetReceiver();
            }
        }
        // The Wi-Fi link is dropped only when it is on the camera's SSID, so a different network
        // the watch is using is left alone.
        if (isCameraConnected()) {
            mWifiManager.disconnect();
        }
    }

    public void startScan() {
        synchronized (mReceiverLock) {
            // Registering the ScanReceiver first lets the broadcasts caused by changeStateToScan
            // call startScan again until it returns true.
            if (!(mConnectionReceiver instanceof ScanReceiver)) {
                setReceiver(new ScanReceiver());
            }
        }
        if (changeStateToScan()) {
            LogUtil.i("Start scan");
            // A pending retry is removed before a new scan request, so at most one retry is
            // queued.
            mHandler.removeCallbacks(mStartScanTimerTask);
            // When the system refuses the scan, it is retried after 500 ms. When it accepts, the
            // ScanReceiver delivers the results through SCAN_RESULTS_AVAILABLE_ACTION.
            if (!mWifiManager.startScan()) {
                mHandler.postDelayed(mStartScanTimerTask, START_SCAN_DELAY_MSEC);
            }
        }
    }

    public void stopScan() {
        synchronized (mReceiverLock) {
            if (mConnectionReceiver instanceof ScanReceiver) {
                unsetReceiver();
            }
        }
        mHandler.removeCallbacks(mStartScanTimerTask);
    }

    /**
     * Requires a prior initialize, since the handler thread is quit here without a null check.
     */
    public void release() {
        if (mAsyncSearchTask != null) {
            mAsyncSearchTask.cancel(true);
            mAsyncSearchTask = null;
        }
        // After this the thread is gone, and a new session needs initialize to create a fresh one.
        mHandlerThread.quit();
        mHandlerThread = null;
        // disconnectCamera unregisters the ConnectReceiver before dropping the link, so no
        // ERROR_CONNECTIVITY is reported for this deliberate disconnect. Any ScanReceiver is
        // removed just below.
        disconnectCamera();
        synchronized (mReceiverLock) {
            unsetReceiver();
        }
        restoreBluetoothAndWifiState();
    }

    /**
     * The three notify methods only forward error codes that other components detect, to every
     * registered listener.
     */
    public void notifyOnPhoneNotFoundError() {
        for (ConnectManagerListener listener : mConnectManagerListeners) {
            listener.onError(ErrorCode.ERROR_PHONE_NOT_FOUND);
        }
    }

    public void notifyOnInvalidGooglePlayServiceVersion() {
        for (ConnectManagerListener listener : mConnectManagerListeners) {
            listener.onError(ErrorCode.ERROR_INVALID_GOOGLE_PLAY_SERVICE_VERSION);
        }
    }

    public void notifyOnMessageDecryptError() {
        for (ConnectManagerListener listener : mConnectManagerListeners) {
            listener.onError(ErrorCode.ERROR_MESSAGE_DECRYPT);
        }
    }

    /**
     * Connect camera with ssid, psk, recommendToForget, reuseConnection parameter.
     *
     * @param ssid                  the camera ssid
     * @param psk                   the camera password
     * @param recommendToForget     if set, a final connection failure recommends forgetting
     *                              the network
     * @param reuseConnection       if you don't need to disconnect your own device, set this true
     */
    private void connectCamera(String ssid, String psk, boolean recommendToForget,
                               boolean reuseConnection) {
        mRecommendToForget = recommendToForget;
        for (ConnectManagerListener listener : mConnectManagerListeners) {
            listener.onConnecting(ssid);
        }
        // Each request starts with the full retry budget, including re-entries from receiver
        // callbacks. An unrelated Wi-Fi event during a connect therefore refills the count.
        mCurrentRetryCount = mRetryCount;
        mSsid = ssid;
        mPsk = psk;
        // The receiver must be registered before changeStateToConnect, because every branch except
        // the reuse case waits for a broadcast to call this method again.
        setConnectReceiver();
        // Only an existing connection to the camera returns true here. Otherwise the camera search
        // starts later from the CONNECTED broadcast, through onCameraConnected.
        if (changeStateToConnect(reuseConnection)) {
            searchCamera();
        }
    }

    /**
     * Takes one step toward being connected and returns true only when the camera link can be
     * reused right away. For example, with Bluetooth on the step turns Bluetooth off, the
     * STATE_OFF broadcast calls connectCamera again, and the next pass sees Wi-Fi on and not
     * connected, so connect() runs.
     */
    private boolean changeStateToConnect(boolean reuseConnection) {
        boolean result = false;
        // Bluetooth is turned off before any Wi-Fi work. The Wi-Fi branches are reached only on a
        // later pass, once Bluetooth is no longer on.
        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            LogUtil.i("Turn off BT");
            mBluetoothAdapter.disable();
        } else if (mWifiManager.isWifiEnabled()) {
            boolean isWifiConnected = false;
            List<NetworkInfo> networkInfoList = getWifiNetworkInfoList();
            // If any Wi-Fi network is connected, it counts as connected, whatever its SSID.
            for (NetworkInfo networkInfo : networkInfoList) {
                // The WiFi connection state change will be received in following step automatically.
                // So don't continue on with the process and wait for changed state to be received.
                if (networkInfo.isConnected()) {
                    isWifiConnected = true;
                    break;
                }
            }
            if (!isWifiConnected) {
                LogUtil.i("Connect camera");
                connect();
            } else {
                // Save current WifiInfo instance which is required when handling
                // the DISCONNECTED state.
                mCurrentConnectedWifiInfo = mWifiManager.getConnectionInfo();
                // With reuse requested and the link already on the camera's SSID, nothing is torn
                // down and the caller searches at once.
                if (reuseConnection && isCameraConnected()) {
                    LogUtil.i("Ready to connect camera is completed");
                    result = true;
                } else {
                    if (mCurrentConnectedWifiInfo != null) {
                        LogUtil.i("Disconnect the network "
                                + "to make the fresh camera connection\n"
                                + "NetId=" + mCurrentConnectedWifiInfo.getNetworkId()
                                + "SSID=" + mCurrentConnectedWifiInfo.getSSID());
                    }
                    // To remove the instance of WifiInfo connected to Camera in advance
                    mCurrentConnectedWifiInfo = null;
                    mWifiManager.disconnect();
                }
            }
        } else {
            LogUtil.i("Turn on WiFi");
            // The WIFI_STATE_ENABLED broadcast then calls connectCamera again.
            mWifiManager.setWifiEnabled(true);
        }
        return result;
    }

    /**
     * Takes one step toward scanning and returns true only when Bluetooth and Wi-Fi are on and no
     * Wi-Fi network is connected. Unlike the connect path, it wants Bluetooth on. Each other
     * branch changes a radio and waits for the ScanReceiver to call startScan again.
     */
    private boolean changeStateToScan() {
        boolean result = false;
        if (!mBluetoothAdapter.isEnabled()) {
            LogUtil.i("Turn on BT");
            mBluetoothAdapter.enable();
        } else if (mWifiManager.isWifiEnabled()) {
            boolean isWifiConnected = false;
            List<NetworkInfo> networkInfoList = getWifiNetworkInfoList();
            for (NetworkInfo networkInfo : networkInfoList) {
                if (networkInfo.isConnected()) {
                    isWifiConnected = true;
                    break;
                }
            }
            if (isWifiConnected) {
                LogUtil.i("Disconnect connected device");
                // The ScanReceiver sees the network stop being connected and calls startScan,
                // which then reaches the ready branch.
                mWifiManager.disconnect();
            } else {
                result = true;
                LogUtil.i("Ready to scan device is completed");
            }
        } else {
            LogUtil.i("Turn on WiFi");
            mWifiManager.setWifiEnabled(true);
        }
        return result;
    }

    /**
     * Search the camera on the connected network and fetch its device description.
     */
    private void searchCamera() {
        LogUtil.methodEntry();
        // A new task replaces one that is pending or finished. While one is running, the call does
        // nothing, so the result of the running search is used.
        if (mAsyncSearchTask == null || mAsyncSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
            mAsyncSearchTask = new AsyncSearchTask(new AsyncSearchTask.AsyncSearchTaskListener() {
                @Override
                public void onReceive(String location) {
                    // A null location means the search got a reply without a usable location,
                    // which is reported as a device-description error. A failed search itself
                    // arrives through onError as ERROR_MSEARCH.
                    if (location == null) {
                        LogUtil.e("socket response is null");
                        for (ConnectManagerListener listener : mConnectManagerListeners) {
                            listener.onError(ErrorCode.ERROR_DEVICE_DESCRIPTION);
                        }
                    } else {
                        LogUtil.i("socket response is " + location);
                        getEndPoint(location);
                    }
                }

                @Override
                public void onError(String error) {
                    LogUtil.e("M-search failed");
                    for (ConnectManagerListener listener : mConnectManagerListeners) {
                        listener.onError(ErrorCode.ERROR_MSEARCH);
                    }
                }
            });
            mAsyncSearchTask.execute();
        }
    }

    /**
     * Fetches the device description from the location URL on a one-off single-thread executor and
     * parses it. Listeners are called on that executor's thread, not the caller's. The executor is
     * shut down once its only task has reported, whichever branch it took.
     */
    public void getEndPoint(final String location) {
        final ExecutorService exe = Executors.newSingleThreadExecutor();
        exe.submit(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new HttpClient();
                String response = ConnectUtil.getResult(client, location);
                // No response counts as a connectivity error, while a response that fails to parse
                // counts as a device-description error.
                if (response == null) {
                    LogUtil.e("get DeviceDescriptionInfo failed");
                    for (ConnectManagerListener listener : mConnectManagerListeners) {
                        listener.onError(ErrorCode.ERROR_CONNECTIVITY);
                    }
                    exe.shutdown();
                } else {
                    DeviceDescriptionInfo info = ConnectUtil.parseDeviceDescriptionXml(response);
                    if (info == null) {
                        LogUtil.e("parse failed");
                        for (ConnectManagerListener listener : mConnectManagerListeners) {
                            listener.onError(ErrorCode.ERROR_DEVICE_DESCRIPTION);
                        }
                    } else {
                        for (ConnectManagerListener listener : mConnectManagerListeners) {
                            listener.onReady(info);
                        }
                    }
                    exe.shutdown();
                }
            }
        });
    }

    /**
     * Connect wifi with ssid, psk. If not exit this configuration. Will set one new configuration.
     * If existed, will update current configuration.
     * Then do connection with saved configuration.
     */
    private void connect() {
        WifiConfiguration wifiConfiguration = getWifiConfiguration(mSsid);
        if (wifiConfiguration == null) {
            wifiConfiguration = new WifiConfiguration();
            wifiConfiguration = setWifiConfigurationParameter(wifiConfiguration);
            // addNetwork and updateNetwork return the network id to use, which may differ from the
            // one on the configuration passed in.
            wifiConfiguration.networkId = mWifiManager.addNetwork(wifiConfiguration);
        } else {
            wifiConfiguration = setWifiConfigurationParameter(wifiConfiguration);
            wifiConfiguration.networkId = mWifiManager.updateNetwork(wifiConfiguration);
        }
        LogUtil.i("Save Configuration {NetId=" + wifiConfiguration.networkId + ","
                + " SSID=" + wifiConfiguration.SSID + "}");
        // The list is read again after saving, so enableNetwork uses the id the system actually
        // stored for this SSID.
        mWifiManager.saveConfiguration();
        wifiConfiguration = getWifiConfiguration(mSsid);
        if (wifiConfiguration != null) {
            LogUtil.i("Saved Configuration {NetId=" + wifiConfiguration.networkId + ","
                    + " SSID=" + wifiConfiguration.SSID + "}");
            // true disables the other saved networks, so the system does not fall back to another
            // one during the attempt.
            mWifiManager.enableNetwork(wifiConfiguration.networkId, true);
        }
        // The timer starts even when the configuration could not be found again, so a failed save
        // still ends in a retry or a reported error.
        resetConnectionTimer();
    }

    /**
     * Find the saved configuration through ssid.
     *
     * @param ssid the camera ssid
     * @return if the configuration has exited, return its. If not, return null.
     */
    private WifiConfiguration getWifiConfiguration(String ssid) {
        List<WifiConfiguration> wifiConfigurations = mWifiManager.getConfiguredNetworks();
        if (wifiConfigurations != null) {
            for (WifiConfiguration config : wifiConfigurations) {
                // Saved configurations store ASCII SSIDs wrapped in double quotes, so "CAM" is
                // matched as "\"CAM\"".
                if (config.SSID.equals("\"" + ssid + "\"")) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Set the parameters of a WPA/WPA2-PSK network to this configuration.
     *
     * @param wifiConfiguration the WifiConfiguration instance
     * @return return the WifiConfiguration instance after setting
     */
    private WifiConfiguration setWifiConfigurationParameter(WifiConfiguration wifiConfiguration) {
        // The quotes mark SSID and PSK as plain text rather than hex. For example, SSID CAM
        // becomes "CAM". Both WPA and RSN, both CCMP and TKIP pairwise ciphers, and four group
        // ciphers are allowed, so the same configuration fits either WPA generation.
        wifiConfiguration.SSID = "\"" + mSsid + "\"";
        wifiConfiguration.preSharedKey = "\"" + mPsk + "\"";
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        return wifiConfiguration;
    }

    /**
     * Registers the ConnectReceiver only if it is not already the current receiver, so repeated
     * connect passes keep one registration.
     */
    private void setConnectReceiver() {
        synchronized (mReceiverLock) {
            if (!(mConnectionReceiver instanceof ConnectReceiver)) {
                setReceiver(new ConnectReceiver());
            }
        }
    }

    /**
     * Callers hold mReceiverLock. Unregistering the old receiver first keeps at most one receiver
     * registered at a time.
     */
    private void setReceiver(ConnectionReceiver receiver) {
        if (mConnectionReceiver != null) {
            mContext.unregisterReceiver(mConnectionReceiver);
        }
        mConnectionReceiver = receiver;
        mContext.registerReceiver(mConnectionReceiver, receiver.getIntentFilter());
    }

    /**
     * The null check makes a second call harmless, as in release after disconnectCamera.
     */
    private void unsetReceiver() {
        if (mConnectionReceiver != null) {
            mContext.unregisterReceiver(mConnectionReceiver);
            mConnectionReceiver = null;
        }
    }

    /**
     * Collects the NetworkInfo of every Wi-Fi network the system knows about. Networks whose info
     * is null are skipped, and the list is empty when there is no Wi-Fi network.
     */
    private List<NetworkInfo> getWifiNetworkInfoList() {
        List<NetworkInfo> wifiNetworkInfoList = new ArrayList<>();
        Network[] networks = mConnectivityManager.getAllNetworks();
        for (Network network : networks) {
            NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                wifiNetworkInfoList.add(networkInfo);
            }
        }
        return wifiNetworkInfoList;
    }

    /**
     * The search is started before listeners hear onConnected. The search reports later through
     * onReady or onError, so onConnected normally comes first.
     */
    private void onCameraConnected(WifiInfo wifiInfo, NetworkInfo networkInfo) {
        LogUtil.i("onCameraConnected:");
        LogUtil.i("NETWORK_STATE_CHANGED_ACTION wifiInfo = " + wifiInfo);
        LogUtil.i("NETWORK_STATE_CHANGED_ACTION networkInfo = " + networkInfo);
        searchCamera();
        for (ConnectManagerListener listener : mConnectManagerListeners) {
            listener.onConnected(mSsid, mPsk);
        }
    }

    /**
     * Remove the connection timer, then start it with new one.
     */
    private void resetConnectionTimer() {
        LogUtil.d("Remaining retry count : " + mCurrentRetryCount);
        stopConnectionTimer();
        mHandler.postDelayed(mConnectionTimerTask, DEFAULT_CONNECTION_TIMEOUT_MSEC);
    }

    /**
     * Only the timeout stops here. The ConnectReceiver stays registered and keeps reacting to
     * Wi-Fi broadcasts.
     */
    public void pauseConnection() {
        stopConnectionTimer();
    }

    public void resumeConnection() {
        LogUtil.methodEntry();
        // The receiver may have been removed by disconnectCamera or initialize, so it is
        // registered again before the timer restarts. The retry count is whatever remained.
        setConnectReceiver();
        resetConnectionTimer();
    }
    private void stopConnectionTimer() {
        mHandler.removeCallbacks(mConnectionTimerTask);
    }

    /**
     * Restore the bluetooth and wifi state to the state when the app started.
     */
    private void restoreBluetoothAndWifiState() {
        if (mIsBluetoothEnabledWhenStartApp) {
            if (!isBluetoothEnabled()) {
                mBluetoothAdapter.enable();
            }
        } else {
            if (isBluetoothEnabled()) {
                mBluetoothAdapter.disable();
            }
        }
        if (mIsWifiEnabledWhenStartApp) {
            if (!isWifiEnabled()) {
                mWifiManager.setWifiEnabled(true);
            }
        } else {
            if (isWifiEnabled()) {
                mWifiManager.setWifiEnabled(false);
            }
        }
    }

    /**
     * The comparison uses the SSID the system reports now, not the last broadcast. It is false
     * when no connect request is pending.
     */
    public boolean isCameraConnected() {
        return mSsid == null ? false : isSsidMatched(mWifiManager.getConnectionInfo(), mSsid);
    }

    private boolean isSsidMatched(WifiInfo info, String ssid) {
        if (info == null || ssid == null) {
            return false;
        }
        // The system reports ASCII SSIDs in quotes, so the quotes are stripped before comparing.
        // For example, "\"CAM\"" becomes CAM and matches mSsid CAM.
        return ssid.equals(info.getSSID().replaceAll("\"", ""));
    }

    /**
     * A radio that is turning on counts as enabled, so a request that is still in progress is not
     * repeated.
     */
    private boolean isBluetoothEnabled() {
        return (BluetoothAdapter.STATE_ON == mBluetoothAdapter.getState()
                || (BluetoothAdapter.STATE_TURNING_ON == mBluetoothAdapter.getState()));

    }

    private boolean isWifiEnabled() {
        return (WifiManager.WIFI_STATE_ENABLED == mWifiManager.getWifiState()
                || (WifiManager.WIFI_STATE_ENABLING == mWifiManager.getWifiState()));
    }

    /**
     * Active while scanning. It keeps Bluetooth and Wi-Fi on and Wi-Fi disconnected by calling
     * startScan on each relevant change, and hands scan results to listeners.
     */
    private class ScanReceiver extends ConnectionReceiver {
        @Override
        public IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            return filter;
        }

        @Override
        protected void handleBluetoothStateChanged(Intent intent) {
            int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            LogUtil.i("Bluetooth State Changed: "
                    + ConvertToStringUtil.convertBluetoothState(btState));
            switch (btState) {
                // Bluetooth being turned off by anyone is undone while the scan receiver is
                // registered.
                case BluetoothAdapter.STATE_OFF:
                    LogUtil.i("Enable Bluetooth because it is disabled");
                    mBluetoothAdapter.enable();
                    break;
                case BluetoothAdapter.STATE_ON:
                    startScan();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void handleWifiStateChanged(Intent intent) {
            // A missing state extra is read as disabled, which turns Wi-Fi back on.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_DISABLED);
            LogUtil.i("WiFi State Changed: "
                    + ConvertToStringUtil.convertWifiState(wifiState));
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    LogUtil.i("Enable WiFi because it is disabled");
                    mWifiManager.setWifiEnabled(true);
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    startScan();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void handleWifiNetworkStateChanged(Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            LogUtil.i("WiFi network State Changed: " + info.getState().name());
            // Any non-connected state, including an intermediate one, retries the scan.
            // changeStateToScan then decides whether to start it.
            if (!info.isConnected()) {
                startScan();
            }
        }

        @Override
        protected void handleWifiSupplicantStateChanged(Intent intent) {
            // Do nothing
        }

        @Override
        protected void handleScanResultsAvailable() {
            // Every registered listener gets the same list from getScanResults.
            List<ScanResult> scanResultOfDevices = mWifiManager.getScanResults();
            for (ConnectManagerListener listener : mConnectManagerListeners) {
                listener.onScanned(scanResultOfDevices);
            }
        }
    }

    /**
     * Active while connecting. Radio and network broadcasts either call connectCamera again to
     * take the next step, or report the outcome to listeners.
     */
    private class ConnectReceiver extends ConnectionReceiver {
        /**
         * Set only once authentication to the camera's SSID has begun. It limits authentication
         * errors to that attempt and is cleared after one report, so each failure is reported
         * once.
         */
        private boolean mEnableReceiveSupplicantStateChange = false;

        @Override
        public IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            return filter;
        }

        @Override
        protected void handleBluetoothStateChanged(Intent intent) {
            int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            LogUtil.i("Bluetooth State Changed: "
                    + ConvertToStringUtil.convertBluetoothState(btState));
            switch (btState) {
                case BluetoothAdapter.STATE_OFF:
                    // Bluetooth is now off, so the next connect pass can move on to the Wi-Fi
                    // steps.
                    connectCamera(mSsid, mPsk, mRecommendToForget, true);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void handleWifiStateChanged(Intent intent) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);
            LogUtil.i("WiFi State Changed: "
                    + ConvertToStringUtil.convertWifiState(wifiState));
            switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLED:
                    connectCamera(mSsid, mPsk, mRecommendToForget, true);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void handleWifiNetworkStateChanged(Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.State state = networkInfo.getState();
            LogUtil.i("WiFi network State Changed: " + state.name());
            switch (state) {
                case CONNECTED:
                    // Ignore the connected state while the SSID of the connection is unknown.
                    if (!isSsidMatched(mWifiManager.getConnectionInfo(), INVALID_SSID)) {
                        mEnableReceiveSupplicantStateChange = false;
                        mCurrentConnectedWifiInfo =
                                intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        // The connection is to a network other than the camera's SSID.
                        // ERROR_CONNECTION_FAILED is reported, and the pending timeout is not
                        // cancelled.
                        if (isCameraConnected()) {
                            stopConnectionTimer();
                            onCameraConnected(mCurrentConnectedWifiInfo, networkInfo);
                        } else {
                            for (ConnectManagerListener listener : mConnectManagerListeners) {
                                listener.onError(ErrorCode.ERROR_CONNECTION_FAILED);
                            }
                        }
                    }
                    break;
                case CONNECTING:
                    // Supplicant errors are only reported once authenticating to the camera
                    // network has started.
                    if (isSsidMatched(mWifiManager.getConnectionInfo(), mSsid)
                            && networkInfo.getDetailedState()
                            == NetworkInfo.DetailedState.AUTHENTICATING) {
                        mEnableReceiveSupplicantStateChange = true;
                    }
                    break;
                case DISCONNECTED:
                    // When the connection to the target camera is lost, report it
                    // instead of connecting again.
                    if (mCurrentConnectedWifiInfo != null && SonyCameraUtil
                            .isTargetCamera(mCurrentConnectedWifiInfo.getSSID())) {
                        mEnableReceiveSupplicantStateChange = false;
                        for (ConnectManagerListener listener : mConnectManagerListeners) {
                            listener.onError(ErrorCode.ERROR_CONNECTIVITY);
                        }
                    } else {
                        // This covers the disconnect that changeStateToConnect started and drops
                        // from other networks. Both continue the connect flow with reuse allowed.
                        connectCamera(mSsid, mPsk, mRecommendToForget, true);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void handleWifiSupplicantStateChanged(Intent intent) {
            // Supplicant events are ignored after initialize clears the SSID and outside the
            // authentication window opened by the CONNECTING case.
            if (mSsid == null || !mEnableReceiveSupplicantStateChange) {
                return;
            }

            // Report an authentication error of the supplicant.
            if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)
                    && WifiManager.ERROR_AUTHENTICATING ==
                    intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1)) {
                mEnableReceiveSupplicantStateChange = false;
                for (ConnectManagerListener listener : mConnectManagerListeners) {
                    listener.onError(ErrorCode.ERROR_AUTHENTICATION_FAILED);
                }
            }
        }

        /**
         * The ConnectReceiver's intent filter does not subscribe to scan results, so this handler
         * is never reached.
         */
        @Override
        protected void handleScanResultsAvailable() {
            // do nothing
        }
    }

    /**
     * Posted by startScan when the system refuses a scan. It calls startScan again, which may post
     * itself once more.
     */
    private Runnable mStartScanTimerTask = new Runnable() {
        @Override
        public void run() {
            startScan();
        }
    };

    /**
     * Fires after each 20 s attempt. While retries remain, it uses one and calls connect(), which
     * posts this task again. When none remain, each listener gets a single failure code.
     */
    private Runnable mConnectionTimerTask = new Runnable() {
        @Override
        public void run() {
            if (mCurrentRetryCount > 0) {
                mCurrentRetryCount--;
                connect();
            } else {
                for (ConnectManagerListener listener : mConnectManagerListeners) {
                    if (mRecommendToForget) {
                        listener.onError(ErrorCode.ERROR_CONNECTION_FAILED_RECOMMEND_FORGET);
                    } else {
                        listener.onError(ErrorCode.ERROR_CONNECTION_FAILED);
                    }
                }
            }
        }
    };

    /**
     * Callbacks may arrive on the handler thread, the executor thread used by getEndPoint, or
     * whichever thread delivers the broadcasts and search results. Implementations must not assume
     * the caller's thread.
     */
    public interface ConnectManagerListener {
        void onConnecting(String ssid);

        void onConnected(String ssid, String psk);

        void onError(ErrorCode error);

        void onScanned(List<ScanResult> response);

        void onReady(DeviceDescriptionInfo deviceDescriptionInfo);
    }
}
