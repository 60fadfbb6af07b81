package com.velnenor.liveviewremote.wear.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The watch's settings, kept in SharedPreferences: the camera it last connected to and whether a
 * taken picture is previewed.
 */
public class LiveViewRemotePreferences {

    private static final String PREFERENCES_NAME = "live_view_remote";

    private static final String KEY_SSID = "camera_ssid";

    private static final String KEY_PSK = "camera_psk";

    private static final String KEY_PREVIEW_ENABLED = "preview_enabled";

    private final SharedPreferences mPreferences;

    /**
     * The SSID and password of a camera.
     */
    public static class CameraConfig {
        public final String ssid;

        public final String psk;

        CameraConfig(String ssid, String psk) {
            this.ssid = ssid;
            this.psk = psk;
        }
    }

    public LiveViewRemotePreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the camera saved by {@link #setCameraConfig}, or null when none is saved
     */
    public CameraConfig getPreviousCameraConfig() {
        String ssid = mPreferences.getString(KEY_SSID, null);
        if (ssid == null) {
            return null;
        }
        return new CameraConfig(ssid, mPreferences.getString(KEY_PSK, null));
    }

    public void setCameraConfig(String ssid, String psk) {
        mPreferences.edit().putString(KEY_SSID, ssid).putString(KEY_PSK, psk).apply();
    }

    public void forgetPreviouslyConnectedCamera() {
        mPreferences.edit().remove(KEY_SSID).remove(KEY_PSK).apply();
    }

    /**
     * Preview stays on until it is turned off.
     */
    public boolean isPreviewEnabled() {
        return mPreferences.getBoolean(KEY_PREVIEW_ENABLED, true);
    }

    public void setPreviewEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(KEY_PREVIEW_ENABLED, enabled).apply();
    }
}
