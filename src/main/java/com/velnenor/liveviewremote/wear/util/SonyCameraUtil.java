package com.velnenor.liveviewremote.wear.util;

import java.util.regex.Pattern;

/**
 * Utilities for the cameras the app drives.
 */
public class SonyCameraUtil {

    /**
     * A camera's Wi-Fi Direct name: "DIRECT-", four characters, ":" and the model, such as
     * DIRECT-Ab1C:DSC-QX10. WifiInfo.getSSID() wraps the name in quotes.
     */
    private static final Pattern TARGET_CAMERA_SSID =
            Pattern.compile("^(\"?)DIRECT-[0-9A-Za-z]{4}:[^\"]+\\1$");

    /**
     * @param ssid an SSID, bare or in quotes; may be null
     * @return true when the SSID is a camera's
     */
    public static boolean isTargetCamera(String ssid) {
        return ssid != null && TARGET_CAMERA_SSID.matcher(ssid).matches();
    }
}
