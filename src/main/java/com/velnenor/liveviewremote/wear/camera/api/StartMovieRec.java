package com.velnenor.liveviewremote.wear.camera.api;

/**
 * Request to start movie recording on the external device.
 */
public final class StartMovieRec extends ApiRequest {

    /**
     * API KEY for this request.
     */
    private static final String API_KEY_START_REC = "startMovieRec";

    /**
     * Constructor of create request for startMovieRec event.
     */
    public StartMovieRec() {
        // Takes no parameters; it only builds the start request.
        super(API_KEY_START_REC, API_VERSION_1_0);
    }
}
