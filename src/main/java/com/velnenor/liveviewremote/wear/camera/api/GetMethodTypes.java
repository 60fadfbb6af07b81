package com.velnenor.liveviewremote.wear.camera.api;

/**
 * Get the list of all API compatible with corresponding version of target connected to input
 * version.
 */
public class GetMethodTypes extends ApiRequest {

    /**
     * API KEY for this request.
     */
    private static final String API_NAME = "getMethodTypes";

    /**
     * Constructor for create request for GetMethodTypes event.
     */
    public GetMethodTypes() {
        super(API_NAME, API_VERSION_1_0);
        // The version asked about is the one the request itself uses, so params is ["1.0"].
        addParam(API_VERSION_1_0);
    }
}
