/*
 * Parses the raw JSON text of a getEvent reply into one holder with up to five typed events. Each
 * event is read from a fixed slot of the reply's "result" array and passed to that event type's
 * own parse method. A private Builder collects what was parsed, and build creates the holder, so a
 * JSONException still ends in a holder whose unparsed fields are null. HASH_PRIME is the
 * multiplier that the event classes use in their hashCode methods.
 */
package com.velnenor.liveviewremote.wear.camera.api.events;

import com.velnenor.liveviewremote.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that represents a response from getEvent API, either a polling or a sync status response.
 */
public class SonyCameraEvents {

    /**
     * Slot positions in the "result" array; a slot that is missing or holds the wrong kind of
     * value gives null from optJSONObject or optJSONArray.
     */
    private static final int EVENT_IDX_AVAILABLE_API_LIST = 0;

    private static final int EVENT_IDX_CAMERA_STATUS = 1;

    /**
     * Unlike the other slots, this one is read as a JSON array, not as an object.
     */
    private static final int EVENT_IDX_STORAGE_INFORMATION = 10;

    private static final int EVENT_IDX_CAMERA_FUNCTION = 12;

    private static final int EVENT_IDX_SHOOT_MODE = 21;

    public static final int HASH_PRIME = 31;

    /**
     * Any of these five fields may be null when its slot was absent or when parsing stopped early.
     */
    public final AvailableApiListEvent mAvailableApiList;

    public final CameraStatusEvent mCameraStatus;

    public final StorageInformationEvent mStorageInfo;

    public final CameraFunctionEvent mCameraFunction;

    public final ShootModeEvent mShootMode;

    /**
     * Constructor.
     * Do not use directly. Use {@link #parse(String)} as factory instead.
     *
     * @param availableApiList event.
     * @param cameraStatus event.
     * @param cameraFunction event.
     * @param shootMode event.
     * @param storageInfo event.
     */
    private SonyCameraEvents(AvailableApiListEvent availableApiList, CameraStatusEvent cameraStatus,
            CameraFunctionEvent cameraFunction, ShootModeEvent shootMode,
            StorageInformationEvent storageInfo) {
        // The constructor's parameter order differs from the field order, so each argument is
        // assigned to its field by name.
        mAvailableApiList = availableApiList;
        mCameraStatus = cameraStatus;
        mCameraFunction = cameraFunction;
        mShootMode = shootMode;
        mStorageInfo = storageInfo;
    }

    /**
     * Parse events from jsonString.
     *
     * @param jsonString string in JSON to parse event from.
     * @return events.
     */
    public static SonyCameraEvents parse(String jsonString) {
        // Created before the try so that the catch path can still build a holder.
        Builder builder = new SonyCameraEvents.Builder();

        try {
            // Get result of the JSON
            JSONObject jsonObject = new JSONObject(jsonString);
            // A reply without an array under "result" gives a holder with all five events null.
            JSONArray jsonEvents = jsonObject.optJSONArray("result");
            if (jsonEvents == null) {
                return builder.build();
            }

            // Create the different events
            AvailableApiListEvent availableApiListEvent = AvailableApiListEvent
                    .parse(jsonEvents.optJSONObject(EVENT_IDX_AVAILABLE_API_LIST));
            // Each event parse returns null for a null object, so one missing slot leaves only
            // that event null.
            CameraStatusEvent cameraStatusEvent = CameraStatusEvent
                    .parse(jsonEvents.optJSONObject(EVENT_IDX_CAMERA_STATUS));
            StorageInformationEvent storageInformationEvent = StorageInformationEvent
                    .parse(jsonEvents.optJSONArray(EVENT_IDX_STORAGE_INFORMATION));
            CameraFunctionEvent cameraFunctionEvent = CameraFunctionEvent
                    .parse(jsonEvents.optJSONObject(EVENT_IDX_CAMERA_FUNCTION));
            ShootModeEvent shootModeEvent = ShootModeEvent
                    .parse(jsonEvents.optJSONObject(EVENT_IDX_SHOOT_MODE));

            // Add all the event in the builder
            builder.setAvailableApiList(availableApiListEvent).setCameraStatus(cameraStatusEvent)
                    .setStorageInformation(storageInformationEvent)
                    .setCameraFunction(cameraFunctionEvent).setShootMode(shootModeEvent);
        } catch (JSONException e) {
            // Reaching here skips every setter, so events already parsed from earlier slots are
            // dropped as well; for example, if slot 12 lacks "currentCameraFunction", the api list
            // and status from slots 0 and 1 are lost too.
            LogUtil.e("Failed parse getEvent result");
        }
        return builder.build();
    }

    /**
     * Builder for camera events.
     */
    private static class Builder {

        private AvailableApiListEvent mAvailableApiList;

        private CameraStatusEvent mCameraStatus;

        private StorageInformationEvent mStorageInfo;

        private CameraFunctionEvent mCameraFunction;

        private ShootModeEvent mShootMode;

        public Builder setAvailableApiList(AvailableApiListEvent availableApiList) {
            mAvailableApiList = availableApiList;
            return this;
        }

        public Builder setCameraStatus(CameraStatusEvent cameraStatus) {
            mCameraStatus = cameraStatus;
            return this;
        }

        public Builder setCameraFunction(CameraFunctionEvent cameraFunction) {
            mCameraFunction = cameraFunction;
            return this;
        }

        public Builder setShootMode(ShootModeEvent shootMode) {
            mShootMode = shootMode;
            return this;
        }

        public Builder setStorageInformation(StorageInformationEvent storageInfo) {
            mStorageInfo = storageInfo;
            return this;
        }

        /**
         * Fields that were never set stay null, and they are passed in the constructor's parameter
         * order.
         */
        public SonyCameraEvents build() {
            return new SonyCameraEvents(mAvailableApiList, mCameraStatus, mCameraFunction,
                    mShootMode, mStorageInfo);
        }
    }
}
