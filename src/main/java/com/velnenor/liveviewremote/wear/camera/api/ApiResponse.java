package com.velnenor.liveviewremote.wear.camera.api;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Responses for API.
 */
public class ApiResponse {
    /**
     * Id of response to request.
     */
    private final int mId;

    /**
     * Error for response to request.
     */
    private final List<?> mError;

    /**
     * Constructor for response to request.
     *
     * @param id for response to request.
     * @param code for request result.
     * @param message for request result.
     */
    protected ApiResponse(final int id, final int code, final String message) {
        // The error is kept as a fixed-size two-item list of code then message.
        this.mId = id;
        this.mError = Arrays.asList(new Serializable[]{code, message});
    }

    /**
     * Returns id of response to request.
     *
     * @return id of response.
     */
    public int getId() {
        return mId;
    }
}
