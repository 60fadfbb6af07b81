package com.velnenor.liveviewremote.wear.camera.api;

/**
 * Stop movie recording.
 */
public final class StopMovieRec extends ApiRequest {

    /**
     * API KEY for this request.
     */
    private static final String API_KEY_STOP_REC = "stopMovieRec";

    /**
     * Constructor of create request for stopMovieRec event.
     */
    public StopMovieRec() {
        // Takes no parameters; params is sent as an empty array.
        super(API_KEY_STOP_REC, API_VERSION_1_0);
    }
}
