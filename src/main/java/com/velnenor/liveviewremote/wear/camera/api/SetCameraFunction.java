package com.velnenor.liveviewremote.wear.camera.api;

/**
 * Set the camera function of the external device.
 */
public class SetCameraFunction extends ApiRequest {

    /**
     * API KEY for this request.
     */
    private static final String API_KEY_SET_CAMERA_FUNCTION = "setCameraFunction";

    /**
     * Constructor to set camera function.
     *
     * @param function to set
     */
    public SetCameraFunction(final String function) {
        super(API_KEY_SET_CAMERA_FUNCTION, API_VERSION_1_0);
        // The function name is the only entry of params, and its value is not checked.
        addParam(function);
    }
}
