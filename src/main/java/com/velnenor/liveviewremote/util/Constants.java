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

    /**
     * The errors the watch reports. ErrorFragment stores a code as its ordinal and turns it back
     * with {@link #constantOf(int)}.
     */
    public enum ErrorCode {
        ERROR_UNKNOWN,
        ERROR_CAMERA_STATE,
        ERROR_CONNECTIVITY,
        ERROR_PHONE_NOT_FOUND,
        ERROR_CONNECTION_FAILED,
        ERROR_CONNECTION_FAILED_RECOMMEND_FORGET,
        ERROR_AUTHENTICATION_FAILED,
        ERROR_MSEARCH,
        ERROR_UNSUPPORTED_WEAR_DEVICE,
        ERROR_DEVICE_DESCRIPTION,
        ERROR_UNSUPPORTED_CAMERA,
        ERROR_MEDIA_STATE,
        ERROR_INVALID_GOOGLE_PLAY_SERVICE_VERSION,
        ERROR_MESSAGE_DECRYPT,
        ERROR_TEMPERATURE_CRITICAL,
        ERROR_PERMISSION_DENIED;

        /**
         * @param ordinal the ordinal of a code
         * @return the code
         */
        public static ErrorCode constantOf(int ordinal) {
            return values()[ordinal];
        }
    }
}
