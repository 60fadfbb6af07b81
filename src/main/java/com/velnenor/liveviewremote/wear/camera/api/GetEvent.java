package com.velnenor.liveviewremote.wear.camera.api;

/**
 * Get the changed state of the camera. The polling flag is passed as the parameter.
 */
public class GetEvent extends ApiRequest {

    /**
     * API KEY for this request.
     */
    private static final String API_NAME = "getEvent";

    /**
     * Constructor for create request for getEvent event.
     *
     * @param longPollingFlag condition for long polling.
     */
    public GetEvent(final boolean longPollingFlag) {
        super(API_NAME, API_VERSION_1_0);
        // The boolean is boxed and goes through addParam(Object), giving params [true] or [false].
        addParam(longPollingFlag);
    }
}
