/*
 * Stand-in for the watch the app runs on, for tests and examples under Robolectric: a Sony
 * SmartWatch 3 with the location permission granted, Bluetooth and Wi-Fi on, the camera's access
 * point in range and the camera stand-in answering the SSDP search.
 */
package com.velnenor.liveviewremote.standin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.android.gms.wearable.WearableNetwork;
import com.velnenor.liveviewremote.wear.connectivity.AsyncSearchTask;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class WatchHost {

    public static final String CAMERA_SSID = "DIRECT-Ab1C:DSC-QX10";

    public static final String CAMERA_PASSWORD = "camera-password";

    private WatchHost() {
    }

    /**
     * Sets up the watch and starts a camera reporting the given API version.
     */
    public static CameraStandIn start(String apiVersion, boolean noMedia) throws IOException {
        ShadowBuild.setManufacturer("Sony");
        ShadowBuild.setModel("SmartWatch 3");
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        ShadowRadioWifiManager.clearAccessPoints();
        ShadowRadioWifiManager.addAccessPoint(CAMERA_SSID, CAMERA_PASSWORD);
        CameraStandIn camera = new CameraStandIn(apiVersion, noMedia);
        System.setProperty(AsyncSearchTask.SSDP_ADDRESS_PROPERTY, camera.getSsdpAddress());
        return camera;
    }

    /**
     * Plays the other device: pairs the listener as the only node and sends it a message, as
     * that device's app would through the Wearable message layer.
     */
    public static void deliver(WearableListenerService listener, String path, byte[] data) {
        WearableNetwork.unpairAll();
        WearableNetwork.pair("node", listener);
        GoogleApiClient client =
                new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build();
        client.connect();
        Wearable.MessageApi.sendMessage(client, "node", path, data).await();
    }

    /**
     * Runs the main looper, while the app's and the camera's threads go on, until the condition
     * holds or the time runs out.
     *
     * @return whether the condition holds
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMsec)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMsec;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
