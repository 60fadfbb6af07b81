package com.velnenor.liveviewremote.wear.camera.api;

/**
 * Set self timer count.
 */
public class SetSelfTimer extends ApiRequest {

    /**
     * API KEY for this request.
     */
    public static final String API_KEY_SET_SELF_TIMER = "setSelfTimer";

    /**
     * Constructor of create request for setSelfTimer event.
     *
     * @param selfTimerDuration for timer shoot.
     */
    public SetSelfTimer(final int selfTimerDuration) {
        super(API_KEY_SET_SELF_TIMER, API_VERSION_1_0);
        // Uses the int overload, so params holds a JSON number, not a string.
        addParam(selfTimerDuration);
    }
}
