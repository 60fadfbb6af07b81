package com.velnenor.liveviewremote.wear.camera.api;

/**
 * Request to stop the live view.
 */
public final class StopLiveView extends ApiRequest {

    /**
     * API KEY for this request.
     */
    private static final String API_KEY_STOP_LIVE_VIEW = "stopLiveview";

    /**
     * Constructor of create request for stopLiveView event.
     */
    public StopLiveView() {
        // Builds the request only; it has no link to a running StartLiveView parser.
        super(API_KEY_STOP_LIVE_VIEW, API_VERSION_1_0);
    }
}
