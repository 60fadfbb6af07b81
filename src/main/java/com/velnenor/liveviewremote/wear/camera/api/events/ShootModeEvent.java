package com.velnenor.liveviewremote.wear.camera.api.events;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing information about the current shoot mode.
 */
public class ShootModeEvent {
    // The available shoot modes on the camera.
    public static final String SHOOT_MODE_MOVIE = "movie";
    /**
     * Mode strings are lower case and compared exactly.
     */
    public static final String SHOOT_MODE_STILL = "still";

    // fields in JSONObject
    private static final String KEY_TYPE = "type";
    private static final String KEY_CURRENT_SHOOT_MODE = "currentShootMode";
    private static final String KEY_SHOOT_MODE_CANDIDATES = "shootModeCandidates";

    public final String mType;

    public final String mCurrentShootMode;

    public final String[] mShootModeCandidates;

    /**
     * Constructor, do not use. Use {@link #parse(JSONObject)} as factory instead.
     *
     * @param type type of message.
     * @param currentShootMode The current shoot mode.
     * @param shootModeCandidates The list of all supported shoot modes.
     */
    private ShootModeEvent(String type, String currentShootMode, String[] shootModeCandidates) {
        mType = type;
        mCurrentShootMode = currentShootMode;
        // Stored without a copy. parse always passes a freshly built array.
        mShootModeCandidates = shootModeCandidates;
    }

    /**
     * Parse event from JSONObject.
     *
     * @param jsonObject JSONObject response from getEvent.
     * @return event extract from jsonObject
     * @throws JSONException if parsing fails.
     */
    public static ShootModeEvent parse(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        // Candidates are optional, and when absent the array is empty rather than null. Type and
        // currentShootMode are required and throw JSONException when missing.
        JSONArray jsonShootModeCandidates = jsonObject.optJSONArray(KEY_SHOOT_MODE_CANDIDATES);

        String[] shootModeCandidates = new String[jsonShootModeCandidates != null
                ? jsonShootModeCandidates.length() : 0];

        if (jsonShootModeCandidates != null) {
            for (int i = 0; i < jsonShootModeCandidates.length(); i++) {
                shootModeCandidates[i] = jsonShootModeCandidates.getString(i);
            }
        }

        return new ShootModeEvent(
                jsonObject.getString(KEY_TYPE),
                jsonObject.getString(KEY_CURRENT_SHOOT_MODE),
                shootModeCandidates);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ShootModeEvent)) {
            return false;
        }

        ShootModeEvent that = (ShootModeEvent) obj;

        // Candidates are compared element by element in order. The same modes in a new order count
        // as a change and are dispatched again.
        return ((mType != null) ? mType.equals(that.mType) : that.mType == null)
                && ((mCurrentShootMode != null) ? mCurrentShootMode.equals(that.mCurrentShootMode)
                : that.mCurrentShootMode == null) && Arrays.equals(mShootModeCandidates,
                that.mShootModeCandidates);
    }

    @Override
    public int hashCode() {
        int result = (mType != null) ? mType.hashCode() : 0;
        // The running result is multiplied by 31 before the next field's hash is added. Null
        // fields contribute 0.
        result = SonyCameraEvents.HASH_PRIME * result
                + ((mCurrentShootMode != null) ? mCurrentShootMode.hashCode() : 0);

        result = SonyCameraEvents.HASH_PRIME * result + ((mShootModeCandidates != null)
                ? Arrays.hashCode(mShootModeCandidates) : 0);

        return result;
    }
}
