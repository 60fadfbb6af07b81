package com.velnenor.liveviewremote.wear.camera.api;

/**
 * Change the shoot mode on the external device.
 */
public class SetShootMode extends ApiRequest {

    /**
     * Constructor to set shoot mode.
     *
     * @param shootMode string.
     */
    public SetShootMode(final String shootMode) {
        // The mode string becomes the only param, with no check on its value.
        super("setShootMode", API_VERSION_1_0);
        addParam(shootMode);
    }
}
