package com.velnenor.liveviewremote.wear.camera.api;

import com.velnenor.liveviewremote.util.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to camera API.
 */
public abstract class ApiRequest {

    /**
     * API Version 1.0.
     */
    protected static final String API_VERSION_1_0 = "1.0";

    /**
     * Holds JSON param.
     */
    public JSONObject mJsonObject = null;

    /**
     * Holds current id.
     */
    private static AtomicInteger sRequestId = new AtomicInteger(0);

    /**
     * Method of request name.
     */
    private final String mMethod;

    /**
     * Version of request name.
     */
    private final String mVersion;

    /**
     * Id of request param.
     */
    private final int mId;

    /**
     * Constructor for request API JSON construction.
     *
     * @param method name.
     * @param version for API.
     */
    protected ApiRequest(final String method, final String version) {
        // The id is drawn before the JSON is built. A request whose JSON fails still uses up a
        // counter value.
        mId = generateNewRequestId();
        mMethod = method;
        mVersion = version;
        try {
            // Builds {"method", "params": [], "id", "version"}. Subclasses then append to params
            // through addParam.
            mJsonObject = new JSONObject()
                    .put("method", method)
                    .put("params", new JSONArray())
                    .put("id", mId)
                    .put("version", version);
        } catch (JSONException e) {
            // On failure mJsonObject keeps its initial null.
            LogUtil.e("Failed to create request JSON.", e);
        }
    }

    /**
     * Check if it's same method with json object.
     *
     * @param method name.
     * @param json to check.
     * @return true if same otherwise false.
     */
    protected static boolean isSameMethod(final String method, final JSONObject json) {
        boolean sameMethod = false;
        try {
            // Reads the first string of the first array under "method". A missing key or any other
            // shape is logged and counts as not the same.
            sameMethod = method.equals(json.getJSONArray("method").getJSONArray(0).getString(0));
        } catch (JSONException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return sameMethod;
    }

    /**
     * Generate the next request ID for this API call.
     *
     * @return the ID.
     */
    protected static int generateNewRequestId() {
        final int id = sRequestId.incrementAndGet();
        // Ids run from 1 to Integer.MAX_VALUE. After MAX_VALUE is handed out the counter goes back
        // to 0, so the next id is 1 again.
        if (id == Integer.MAX_VALUE) {
            sRequestId.set(0);
        }
        return id;
    }

    /**
     * Add JSON object to param.
     *
     * @param object to add param.
     */
    protected void addParam(final Object object) {
        try {
            // getJSONArray throws when "params" is absent. The failure is only logged and the
            // value is dropped.
            final JSONArray params = mJsonObject.getJSONArray("params");
            params.put(object);
        } catch (JSONException e) {
            LogUtil.e("Failed to add param");
        }
    }

    /**
     * Add int value to param.
     *
     * @param param to add.
     */
    protected void addParam(final int param) {
        try {
            final JSONArray params = mJsonObject.getJSONArray("params");
            params.put(param);
        } catch (JSONException e) {
            LogUtil.e("Failed to add param");
        }
    }

}
