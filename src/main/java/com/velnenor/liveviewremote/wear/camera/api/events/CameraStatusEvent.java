package com.velnenor.liveviewremote.wear.camera.api.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing information about the current camera status.
 */
public class CameraStatusEvent {
    // The available status values.
    public static final String STATUS_NOT_READY = "NotReady";
    /**
     * Status strings are case-sensitive and not uniform: IDLE is upper case while the others are
     * camel case. Compare against these constants rather than normalized text.
     */
    public static final String STATUS_IDLE = "IDLE";
    public static final String STATUS_MOVIE_RECORDING = "MovieRecording";

    // fields in JSONObject
    private static final String KEY_TYPE = "type";
    private static final String KEY_CAMERA_STATUS = "cameraStatus";

    /**
     * Event type.
     */
    public final String mType;

    /**
     * Name of current status.
     */
    public final String mCameraStatus;

    /**
     * Constructor, do not use. Use {@link #parse(JSONObject)} as factory instead.
     *
     * @param type type of message.
     * @param currentCameraStatus Name of current status.
     */
    private CameraStatusEvent(String type, String currentCameraStatus) {
        mType = type;
        mCameraStatus = currentCameraStatus;
    }

    /**
     * Parse event from JSONObject.
     *
     * @param jsonObject JSONObject response from getEvent.
     * @return event extract from jsonObject
     * @throws JSONException if parsing fails.
     */
    public static CameraStatusEvent parse(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        // Both keys are required. A missing type or cameraStatus throws JSONException, which
        // discards every event parsed from that getEvent response.
        return new CameraStatusEvent(
                jsonObject.getString(KEY_TYPE),
                jsonObject.getString(KEY_CAMERA_STATUS));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CameraStatusEvent)) {
            return false;
        }

        CameraStatusEvent that = (CameraStatusEvent) o;

        // Two events are equal only when both type and status match. This equality decides whether
        // a status change is dispatched.
        return ((mType != null) ? mType.equals(that.mType) : that.mType == null)
                && ((mCameraStatus != null) ? mCameraStatus.equals(that.mCameraStatus)
                : that.mCameraStatus == null);

    }

    @Override
    public int hashCode() {
        int result = (mType != null) ? mType.hashCode() : 0;
        result = SonyCameraEvents.HASH_PRIME * result
                + ((mCameraStatus != null) ? mCameraStatus.hashCode() : 0);
        return result;
    }
}
