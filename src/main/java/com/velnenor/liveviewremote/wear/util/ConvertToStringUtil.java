/*
 * Turns BluetoothAdapter and WifiManager state codes into their constant names for log lines.
 * Codes without a case fall to the default and carry their number: 99 gives "UNKNOWN(99)" and
 * "WIFI_STATE_UNKNOWN(99)".
 */
package com.velnenor.liveviewremote.wear.util;

import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiManager;

/**
 * Names of radio states, for the logs.
 */
public class ConvertToStringUtil {

    public static String convertBluetoothState(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * WifiManager.WIFI_STATE_UNKNOWN has no case of its own, so its value 4 comes out through the
     * default as "WIFI_STATE_UNKNOWN(4)".
     */
    public static String convertWifiState(int state) {
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLING:
                return "WIFI_STATE_DISABLING";
            case WifiManager.WIFI_STATE_DISABLED:
                return "WIFI_STATE_DISABLED";
            case WifiManager.WIFI_STATE_ENABLING:
                return "WIFI_STATE_ENABLING";
            case WifiManager.WIFI_STATE_ENABLED:
                return "WIFI_STATE_ENABLED";
            default:
                return "WIFI_STATE_UNKNOWN(" + state + ")";
        }
    }
}
