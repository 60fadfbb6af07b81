/*
 * Dispatches Bluetooth and Wi-Fi broadcasts to one abstract handler per action, so a subclass
 * implements one connection step's reactions without parsing actions itself. Which of the five
 * actions arrive depends on the filter the subclass returns from getIntentFilter, used when it is
 * registered.
 */
package com.velnenor.liveviewremote.wear.view.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * Receives the Bluetooth and Wi-Fi broadcasts of a connection step and hands each action to its
 * handler.
 */
public abstract class ConnectionReceiver extends BroadcastReceiver {

    /**
     * @return the filter of the actions this receiver handles
     */
    public abstract IntentFilter getIntentFilter();

    /**
     * The constant is compared to the action, so a null action matches no branch. Actions outside
     * these five are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            handleBluetoothStateChanged(intent);
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            handleWifiStateChanged(intent);
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            handleWifiNetworkStateChanged(intent);
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            handleWifiSupplicantStateChanged(intent);
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            // Receives no intent; the handler has to fetch the scan results itself.
            handleScanResultsAvailable();
        }
    }

    /**
     * The handlers get the whole intent and read the state extras they need.
     */
    protected abstract void handleBluetoothStateChanged(Intent intent);

    protected abstract void handleWifiStateChanged(Intent intent);

    protected abstract void handleWifiNetworkStateChanged(Intent intent);

    protected abstract void handleWifiSupplicantStateChanged(Intent intent);

    protected abstract void handleScanResultsAvailable();
}
