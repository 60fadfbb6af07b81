package com.velnenor.liveviewremote.wear.camera.api.events;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing information about the available list.
 */
public class AvailableApiListEvent {

    private static final String KEY_TYPE = "type";

    private static final String KEY_NAMES = "names";

    /**
     * Event type.
     */
    public final String mType;

    /**
     * Array containing the value of all available APIs.
     */
    public final String[] mNames;

    /**
     * Constructor.
     * @param type type of event.
     * @param names names of available APIs.
     */
    private AvailableApiListEvent(String type, String[] names) {
        mType = type;
        // Copies the array, so later changes to the caller's array do not alter this event.
        mNames = Arrays.copyOf(names, names.length);
    }

    /**
     * Creates an empty event with type "availableApiList" and no available APIs.
     *
     * @return event.
     */
    public static AvailableApiListEvent createEmptyEvent() {
        // The type string matters here. A camera event equals this one only if its type is also
        // "availableApiList" and its names array is empty.
        return new AvailableApiListEvent("availableApiList", new String[0]);
    }

    /**
     * Parse event from JSONObject.
     *
     * @param jsonObject JSONObject response from getEvent.
     * @return event extract from jsonObject
     * @throws JSONException if parsing fails.
     */
    public static AvailableApiListEvent parse(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        // Unlike the other events, names is required here. A missing key throws JSONException.
        JSONArray jsonNames = jsonObject.getJSONArray(KEY_NAMES);

        String[] names = new String[jsonNames != null ? jsonNames.length() : 0];
        if (jsonNames != null) {
            for (int i = 0; i < jsonNames.length(); i++) {
                names[i] = jsonNames.getString(i);
            }
        }

        return new AvailableApiListEvent(
                jsonObject.getString(KEY_TYPE),
                names);
    }

    /**
     * Check if specified API is available.
     *
     * @param api name of API to search for.
     * @return true if API is available, otherwise false.
     */
    public boolean isAvailable(String api) {
        boolean result = false;
        for (String name : mNames) {
            // The match is exact and case-sensitive. A null api gives false.
            if (name.equals(api)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AvailableApiListEvent)) {
            return false;
        }

        AvailableApiListEvent that = (AvailableApiListEvent) o;

        // Names are compared in order, so the same APIs listed in a different order count as a
        // different event.
        return ((mType != null) ? mType.equals(that.mType) : that.mType == null)
                && Arrays.equals(mNames, that.mNames);
    }

    @Override
    public int hashCode() {
        return SonyCameraEvents.HASH_PRIME * ((mType != null) ? mType.hashCode() : 0)
                + ((mNames != null) ? Arrays.hashCode(mNames) : 0);
    }
}
