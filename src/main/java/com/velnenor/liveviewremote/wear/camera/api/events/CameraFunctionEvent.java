/*
 * Turns one JSON object from a getEvent reply into a value that holds the event type, the current
 * camera function and the list of candidate functions. It compares such values by content, so a
 * caller can tell whether a newly polled event differs from the last one. The constructor is
 * private, so parse is the way to build one here. equals and hashCode both use all three fields,
 * and the candidate array is compared element by element.
 */
package com.velnenor.liveviewremote.wear.camera.api.events;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing information about the current camera function.
 */
public class CameraFunctionEvent {
    public static final String CAMERA_FUNCTION_REMOTE_SHOOTING = "Remote Shooting";

    // fields in JSONObject
    private static final String KEY_TYPE = "type";
    private static final String KEY_CURRENT_CAMERA_FUNCTION = "currentCameraFunction";
    private static final String KEY_CAMERA_FUNCTION_CANDIDATES = "cameraFunctionCandidates";

    public final String mType;

    public final String mCurrentCameraFunction;

    public final String[] mCameraFunctionCandidates;

    /**
     * Constructor, do not use. Use {@link #parse(JSONObject)} as factory instead.
     *
     * @param type of message.
     * @param currentCameraFunction Name of current camera function.
     * @param cameraFunctionCandidates Array of available camera functions.
     */
    private CameraFunctionEvent(String type, String currentCameraFunction,
            String[] cameraFunctionCandidates) {
        mType = type;
        mCurrentCameraFunction = currentCameraFunction;
        mCameraFunctionCandidates = cameraFunctionCandidates;
    }

    /**
     * Parse event from JSONObject.
     *
     * @param jsonObject JSONObject response from getEvent.
     * @return event extract from jsonObject
     * @throws JSONException if parsing fails.
     */
    public static CameraFunctionEvent parse(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        // optJSONArray gives null when the key is missing or is not an array, so a missing
        // candidates list becomes an empty array instead of an exception.
        JSONArray jsonCameraFunctionCandidates = jsonObject
                .optJSONArray(KEY_CAMERA_FUNCTION_CANDIDATES);

        String[] cameraFunctionCandidates = new String[jsonCameraFunctionCandidates != null
                ? jsonCameraFunctionCandidates.length() : 0];
        if (jsonCameraFunctionCandidates != null) {
            for (int i = 0; i < jsonCameraFunctionCandidates.length(); i++) {
                // Elements are copied in order, so index i in the JSON array is index i here; that
                // order later matters to equals.
                cameraFunctionCandidates[i] = jsonCameraFunctionCandidates.getString(i);
            }
        }

        // Type and current function are required: getString throws JSONException when either key
        // is absent, and the exception goes to the caller instead of yielding a partial event.
        return new CameraFunctionEvent(
                jsonObject.getString(KEY_TYPE),
                jsonObject.getString(KEY_CURRENT_CAMERA_FUNCTION),
                cameraFunctionCandidates);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CameraFunctionEvent)) {
            return false;
        }

        CameraFunctionEvent that = (CameraFunctionEvent) o;

        // Arrays.equals compares the arrays element by element, so two events with the same
        // candidates in the same order are equal even when they hold different array objects,
        // while a different order makes them unequal.
        return ((mType != null) ? mType.equals(that.mType) : that.mType == null)
                && ((mCurrentCameraFunction != null) ? mCurrentCameraFunction
                .equals(that.mCurrentCameraFunction) : that.mCurrentCameraFunction == null)
                        && Arrays.equals(mCameraFunctionCandidates, that.mCameraFunctionCandidates);
    }

    @Override
    public int hashCode() {
        // Multiply-and-add over the same three fields that equals uses, with 0 for a null field;
        // for example the result is HASH_PRIME * (HASH_PRIME * hType + hCurrent) + hCandidates.
        int result = (mType != null) ? mType.hashCode() : 0;
        result = SonyCameraEvents.HASH_PRIME * result
                + ((mCurrentCameraFunction != null) ? mCurrentCameraFunction.hashCode() : 0);
        result = SonyCameraEvents.HASH_PRIME * result
                + ((mCameraFunctionCandidates != null) ? Arrays.hashCode(mCameraFunctionCandidates)
                : 0);

        return result;
    }
}
