/*
 * Reads a camera's device description XML with a pull parser and builds a DeviceDescriptionInfo
 * holding the friendly name and a map from service type to endpoint URI. parse walks the document
 * and hands off to readFriendlyName or readEndPoints when it reaches their start tags;
 * readEndPoints in turn calls readEndPoint for each service element. All these methods share one
 * parser and its cursor, so each helper requires the cursor to sit on its own start tag and leaves
 * it further on for the caller to continue from.
 */
package com.velnenor.liveviewremote.wear.connectivity;

import android.net.Uri;
import android.util.Pair;
import android.util.Xml;

import com.velnenor.liveviewremote.util.LogUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for a device description XML sent from Liveview camera. This class parse a device
 * description XML and returns an instance of {@link DeviceDescriptionInfo}.
 */
public class DeviceDescriptionParser {

    private static final String FRIENDLY_NAME_TAG = "friendlyName";

    private static final String X_SCALAR_WEB_API_ACTION_LIST_URL_TAG =
            "av:X_ScalarWebAPI_ActionList_URL";

    private static final String X_SCALAR_WEB_API_SERVICE_TYPE_TAG = "av:X_ScalarWebAPI_ServiceType";

    private static final String X_SCALAR_WEB_API_SERVICE_TAG = "av:X_ScalarWebAPI_Service";

    private static final String X_SCALAR_WEB_API_DEVICE_INFO_TAG = "av:X_ScalarWebAPI_DeviceInfo";

    /**
     * One parser per instance, reset by each parse call; concurrent parse calls on one instance
     * would share the cursor.
     */
    private final XmlPullParser mParser = Xml.newPullParser();

    /**
     * Parse the xml description described in the {@code reader} and returns a
     * {@link DeviceDescriptionInfo} instance.
     * 
     * @param reader The reader to read the device description.
     * @return The parsed result of device description XML.
     * @throws XmlPullParserException if a parse error occurred in {@code reader}.
     * @throws IOException if an error occurred when read {@code reader}.
     */
    public DeviceDescriptionInfo parse(Reader reader) throws XmlPullParserException, IOException {
        LogUtil.methodEntry();
        String name = null;
        Map<String, Uri> endPointMap = null;
        mParser.setInput(reader);
        // With namespace processing off, getName returns the prefixed name, which is why the tag
        // constants include "av:".
        mParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // Stops as soon as both values are found or the document ends, so either value can be null
        // in the result.
        while (name == null || endPointMap == null) {
            int eventType = mParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = mParser.getName();
                if (FRIENDLY_NAME_TAG.equals(tagName)) {
                    name = readFriendlyName();
                } else if (X_SCALAR_WEB_API_DEVICE_INFO_TAG.equals(tagName)) {
                    endPointMap = readEndPoints();
                }
            }
        }
        return new DeviceDescriptionInfo(name, endPointMap);
    }

    private String readFriendlyName() throws IOException, XmlPullParserException {
        // require throws XmlPullParserException if the cursor is not on this start tag.
        mParser.require(XmlPullParser.START_TAG, null, FRIENDLY_NAME_TAG);
        return mParser.nextText();
    }

    private Map<String, Uri> readEndPoints() throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, null, X_SCALAR_WEB_API_DEVICE_INFO_TAG);
        HashMap<String, Uri> endPointMap = new HashMap<String, Uri>();
        // Runs until the closing DeviceInfo tag; elements other than Service are skipped, and a
        // repeated service type overwrites the earlier entry.
        while (true) {
            int eventType = mParser.next();
            if (eventType == XmlPullParser.END_TAG) {
                if (X_SCALAR_WEB_API_DEVICE_INFO_TAG.equals(mParser.getName())) {
                    break;
                }
            } else if (eventType == XmlPullParser.START_TAG) {
                if (X_SCALAR_WEB_API_SERVICE_TAG.equals(mParser.getName())) {
                    Pair<String, Uri> entry = readEndPoint();
                    if (entry != null) {
                        endPointMap.put(entry.first, entry.second);
                    }
                }
            }
        }
        return endPointMap;
    }

    private Pair<String, Uri> readEndPoint() throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, null, X_SCALAR_WEB_API_SERVICE_TAG);
        String type = null;
        String baseUrl = null;
        while (true) {
            // Checked before reading on, so the rest of the Service element stays unread; the loop
            // in readEndPoints skips it because it only acts on Service start tags and the
            // DeviceInfo end tag.
            if (type != null && baseUrl != null) {
                break;
            }
            int eventType = mParser.next();
            if (eventType == XmlPullParser.END_TAG) {
                if (X_SCALAR_WEB_API_SERVICE_TAG.equals(mParser.getName())) {
                    // Service ended before both type and URL were found
                    return null;
                }
            }
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = mParser.getName();
                if (X_SCALAR_WEB_API_SERVICE_TYPE_TAG.equals(tagName)) {
                    type = mParser.nextText();
                } else if (X_SCALAR_WEB_API_ACTION_LIST_URL_TAG.equals(tagName)) {
                    baseUrl = mParser.nextText();
                }
            }
        }
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath(type);
        return new Pair<String, Uri>(type, builder.build());
    }
}
