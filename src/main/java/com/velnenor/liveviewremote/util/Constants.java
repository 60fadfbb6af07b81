package com.velnenor.liveviewremote.util;

public class Constants {

    /**
     * UTF-8 character set.
     */
    public static final String CHARSET_UTF_8 = "UTF-8";

    public static class RequestPskMessage {
        public static final String REQUEST_PSK_PATH = "/request-psk";

        public static final String KEY_SSID = "ssid";

        public static final String KEY_PSK = "psk";
    }
}
