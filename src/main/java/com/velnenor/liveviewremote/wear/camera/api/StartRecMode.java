package com.velnenor.liveviewremote.wear.camera.api;

/**
 * Request camera to start rec mode.
 */
public class StartRecMode extends ApiRequest {

    /**
     * API KEY for this request.
     */
    public static final String API_KEY_START_REC_MODE = "startRecMode";

    /**
     * Constructor for create request to start rec mode.
     */
    public StartRecMode() {
        // Takes no parameters; each instance takes a fresh id from the shared counter.
        super(API_KEY_START_REC_MODE, API_VERSION_1_0);
    }

}
