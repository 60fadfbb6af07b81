package com.velnenor.liveviewremote.wear.camera.api;

/**
 * Get the information about API.
 */
public class GetApplicationInfo extends ApiRequest {

    /**
     * API KEY for this request.
     */
    private static final String API_NAME = "getApplicationInfo";

    /**
     * Constructor for getApplicationInfo.
     */
    public GetApplicationInfo() {
        // No parameters; params stays empty and the id comes from the shared counter.
        super(API_NAME, API_VERSION_1_0);
    }
}
