package com.velnenor.liveviewremote.wear.camera;

import com.velnenor.liveviewremote.wear.connectivity.DeviceDescriptionInfo;

/**
 * A factory of camera controller.
 */
public class CameraControllerFactory {
    /**
     * Create camera from deviceDescriptionInfo.
     *
     * @param deviceDescriptionInfo of connected device.
     * @param callback for CameraControllerCallback.
     * @return controller for the device.
     */
    public static CameraController createCamera(DeviceDescriptionInfo deviceDescriptionInfo,
            CameraController.CameraControllerCallback callback) {
        // Device info is not inspected here. Every call builds a new SonyCameraController,
        // whatever device is connected.
        return new SonyCameraController(deviceDescriptionInfo, callback);
    }
}
