package com.velnenor.liveviewremote.wear.connectivity;

import android.net.Uri;

import java.util.Map;

/**
 * Data class for device description.
 */
public class DeviceDescriptionInfo {
    private final String mDeviceName;
    private final Map<String, Uri> mEndPointMap;

    /**
     * Constructor
     * 
     * @param deviceName Name of the Liveview camera
     * @param endPoints End point map of the Liveview camera.
     */
    public DeviceDescriptionInfo(String deviceName, Map<String, Uri> endPoints) {
        // Either value may be null when the description lacked that element.
        mDeviceName = deviceName;
        // The map is kept by reference, so changes made through getEndPoints show here.
        mEndPointMap = endPoints;
    }

    /**
     * @return Name of the Liveview camera
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * @return End point map of the Liveview camera.
     */
    public Map<String, Uri> getEndPoints() {
        return mEndPointMap;
    }
}
