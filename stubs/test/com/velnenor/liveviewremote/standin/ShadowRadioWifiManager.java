/*
 * Stand-in for the watch's Wi-Fi radio near the camera's access point: a Robolectric shadow of
 * WifiManager, registered for every test and example in robolectric.properties. State changes
 * broadcast their intents; startScan yields the access points in range; enabling a configured
 * network whose SSID and password match an access point connects it (connection info, the
 * connectivity network and NETWORK_STATE_CHANGED_ACTION); a wrong password gives AUTHENTICATING
 * and then the supplicant's ERROR_AUTHENTICATING; disconnect gives DISCONNECTED.
 */
package com.velnenor.liveviewremote.standin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

@Implements(WifiManager.class)
public class ShadowRadioWifiManager extends ShadowWifiManager {

    /** The access points in range: SSID to password. */
    private static final Map<String, String> sAccessPoints = new ConcurrentHashMap<>();

    private static final long SCAN_MSEC = 200;

    private static final Network CAMERA_NETWORK = ShadowNetwork.newInstance(100);

    /** The device this radio is part of. */
    private final Application mApplication = RuntimeEnvironment.getApplication();

    /** Puts an access point in range of the watch. */
    public static void addAccessPoint(String ssid, String password) {
        sAccessPoints.put(ssid, password);
    }

    /** Takes every access point out of range. */
    public static void clearAccessPoints() {
        sAccessPoints.clear();
    }

    @Implementation
    @Override
    protected boolean setWifiEnabled(boolean enabled) {
        if (!enabled) {
            disconnect();
        }
        int previous = getWifiState();
        super.setWifiEnabled(enabled);
        if (previous != getWifiState()) {
            broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, getWifiState())
                    .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean startScan() {
        if (!isWifiEnabled()) {
            return false;
        }
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : sAccessPoints.keySet()) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        setScanResults(results);
        // A scan takes the radio a while; the results are announced after it.
        final Timer scan = new Timer(true);
        scan.schedule(new TimerTask() {
            @Override
            public void run() {
                mApplication.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                        .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
                scan.cancel();
            }
        }, SCAN_MSEC);
        return true;
    }

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        super.enableNetwork(netId, attemptConnect);
        WifiConfiguration config = getWifiConfiguration(netId);
        if (config == null || !isWifiEnabled()) {
            return false;
        }
        String ssid = config.SSID.replaceAll("\"", "");
        String password = sAccessPoints.get(ssid);
        if (password == null) {
            // Out of range: nothing answers and the join never completes.
            return true;
        }
        setConnectionInfo(wifiInfo(ssid, netId));
        if (config.preSharedKey.equals("\"" + password + "\"")) {
            NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf((ConnectivityManager) mApplication
                    .getSystemService(Context.CONNECTIVITY_SERVICE))
                    .addNetwork(CAMERA_NETWORK, connected);
            broadcastNetworkState(connected);
        } else {
            broadcastNetworkState(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.AUTHENTICATING, ConnectivityManager.TYPE_WIFI, 0,
                    true, NetworkInfo.State.CONNECTING));
            broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED)
                    .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        }
        return true;
    }

    @Implementation
    protected boolean disconnect() {
        ConnectivityManager connectivity = (ConnectivityManager) mApplication
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity.getNetworkInfo(CAMERA_NETWORK) == null) {
            return true;
        }
        shadowOf(connectivity).removeNetwork(CAMERA_NETWORK);
        setConnectionInfo(ShadowWifiInfo.newInstance());
        broadcastNetworkState(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        return true;
    }

    private WifiInfo wifiInfo(String ssid, int netId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(netId);
        return info;
    }

    private void broadcastNetworkState(NetworkInfo networkInfo) {
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, getConnectionInfo()));
    }

    private void broadcast(Intent intent) {
        mApplication.sendBroadcast(intent);
    }
}
