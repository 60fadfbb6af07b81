package com.velnenor.liveviewremote.wear.camera.api.events;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage information event parsed from a JSON array.
 */
public class StorageInformationEvent {

    private static final String KEY_RECORDABLE_TIME = "recordableTime";

    private static final String KEY_NUMBER_OF_RECORDABLE_IMAGES = "numberOfRecordableImages";

    private static final String KEY_TYPE = "type";

    private static final String KEY_STORAGE_ID = "storageID";

    public static final String STORAGE_NO_MEDIA = "No Media";

    public final String mType;

    public final String mStorageId;

    public final int mNumOfRecordableImages;

    public final int mRecordableTimeInMinute;

    /**
     * Construct a StorageElement with according parameters.
     * 
     * @param type the storage type.
     * @param id the storage id.
     * @param numOfRecordableImages the amount of recordable images left.
     * @param recordableTimeinMinute the recordable time in minute left.
     */
    private StorageInformationEvent(String type, String id, int numOfRecordableImages,
            int recordableTimeinMinute) {
        mType = type;
        mStorageId = id;
        mNumOfRecordableImages = numOfRecordableImages;
        mRecordableTimeInMinute = recordableTimeinMinute;
    }

    /**
     * Parse a StorageElement from a jsonArray.
     * If the jsonArray is null or empty, it will return null.
     * 
     * @param jsonArray the json array which contains a storage json object.
     * @return a storage element or null if json object have missing keys.
     * @throws JSONException it will be thrown if the json object cannot be parsed.
     */
    public static StorageInformationEvent parse(JSONArray jsonArray) throws JSONException {
        StorageInformationEvent storageEvent = null;
        if (jsonArray != null && jsonArray.length() != 0) {
            // Only the first element is read; any further storage entries in the array are
            // ignored.
            final JSONObject jsonObj = jsonArray.getJSONObject(0);
            int numOfRecordableImages;
            int recordableTimeInMinute;
            // Missing counts give null, but a missing type or storageID still throws JSONException
            // out of parse.
            try {
                numOfRecordableImages = jsonObj.getInt(KEY_NUMBER_OF_RECORDABLE_IMAGES);
                recordableTimeInMinute = jsonObj.getInt(KEY_RECORDABLE_TIME);
            } catch (JSONException e) {
                // No event when the recordable counts are missing
                return null;
            }
            storageEvent = new StorageInformationEvent(
                    jsonObj.getString(KEY_TYPE),
                    jsonObj.getString(KEY_STORAGE_ID),
                    numOfRecordableImages,
                    recordableTimeInMinute);
        }
        return storageEvent;
    }

    /**
     * Unavailable when the storage ID equals STORAGE_NO_MEDIA or both counts are zero. For
     * example, 0 images with 5 minutes left still counts as available.
     */
    public boolean isStorageAvailable() {
        return !STORAGE_NO_MEDIA.equals(mStorageId)
                && (mNumOfRecordableImages != 0 || mRecordableTimeInMinute != 0);
    }

    /**
     * Equality uses only type and storage ID, so two events that differ only in their remaining
     * counts are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StorageInformationEvent)) {
            return false;
        }

        StorageInformationEvent sElem = (StorageInformationEvent) o;

        if (mType != null ? !mType.equals(sElem.mType) : sElem.mType != null) {
            return false;
        }
        if (mStorageId != null ? !mStorageId.equals(sElem.mStorageId) : sElem.mStorageId != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Must use the same fields as equals; a null field contributes 0.
        result = (mType != null ? mType.hashCode() : 0);
        result = SonyCameraEvents.HASH_PRIME * result
                + (mStorageId != null ? mStorageId.hashCode() : 0);
        return result;
    }
}
