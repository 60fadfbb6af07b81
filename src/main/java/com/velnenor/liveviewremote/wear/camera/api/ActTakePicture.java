package com.velnenor.liveviewremote.wear.camera.api;

/**
 * Immediate shooting request to take a still picture.
 */
public final class ActTakePicture extends ApiRequest {

    /**
     * API KEY for this request.
     */
    public static final String API_KEY_ACT_TAKE_PICTURE = "actTakePicture";

    /**
     * Constructor of create request for actTakePicture event.
     */
    public ActTakePicture() {
        // Takes no parameters, so the body is {method, params: [], id, version}.
        super(API_KEY_ACT_TAKE_PICTURE, API_VERSION_1_0);
    }
}
