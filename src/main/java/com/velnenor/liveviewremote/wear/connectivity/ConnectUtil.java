package com.velnenor.liveviewremote.wear.connectivity;

import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.liveviewremote.util.Constants;
import com.velnenor.liveviewremote.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility methods for the Liveview module
 */
public class ConnectUtil {

    /**
     * Returns group 1 of the first match, or null when nothing matches; the pattern must define a
     * capture group.
     */
    static String parseField(String message, Pattern field) {
        LogUtil.methodEntry();
        Matcher matcher = field.matcher(message);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Passes for any non-empty text containing "200" anywhere, not only in the status line.
     */
    static boolean isReplyOk(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        String code = String.valueOf(HttpURLConnection.HTTP_OK);
        return str.contains(code);
    }

    /**
     * Read string data of the {@code response}.
     * 
     * @param response A HTTP response.
     * @return String data in response body.
     * @throws IOException if an error occurred while reading HTTP response.
     */
    public static String getResult(HttpResponse response) throws IOException {
        LogUtil.methodEntry();
        String ret = null;
        if (response != null) {
            InputStream in = null;
            InputStreamReader reader = null;
            try {
                in = response.getResponseStream();
                reader = new InputStreamReader(in, Constants.CHARSET_UTF_8);
                final StringBuilder buffer = new StringBuilder();
                final char[] buf = new char[1024];
                int len = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = reader.read(buf)) > 0) {
                    buffer.append(buf, 0, len);
                }
                LogUtil.methodExit();
                ret = buffer.toString();
            } catch (UnsupportedEncodingException e) {
                LogUtil.e("Failed to read InputStream.", e);
            } catch (IOException e) {
                LogUtil.w("Failed to read InputStream.", e);
            } finally {
                // Closing the reader also closes the stream, so the stream is closed directly only
                // when the reader was never created.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        LogUtil.w("Failed to close InputStreamReader.", e);
                    }
                } else if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LogUtil.w("Failed to close InputStream.", e);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Get the InputStream of the {@code url} and returns the response data.
     * 
     * @param client The HttpClient to get
     * @param url The URL to get
     * @return String data of HTTP response body.
     */
    public static String getResult(HttpClient client, String url) {
        LogUtil.methodEntry();
        String ret = null;
        HttpResponse response = null;
        try {
            // The request is sent lazily, when getResult first reads the response stream.
            response = client.get(Uri.parse(url));
            ret = getResult(response);
        } catch (IOException e) {
            LogUtil.e("get method failed", e);
        } finally {
            // Disconnects after reading whether or not it succeeded.
            if (response != null) {
                response.close();
            }
        }
        return ret;
    }

    /**
     * Parse the {@code xml} as a Device Description XML
     * 
     * @param xml The xml string to parse
     * @return All in one object
     */
    public static DeviceDescriptionInfo parseDeviceDescriptionXml(String xml) {
        LogUtil.methodEntry();
        DeviceDescriptionInfo deviceInfo = null;
        DeviceDescriptionParser parser = new DeviceDescriptionParser();
        // Returns null when reading or parsing fails.
        try {
            Reader reader = new StringReader(xml);
            deviceInfo = parser.parse(reader);
        } catch (IOException e) {
            LogUtil.e("DeviceDescription failed", e);

        } catch (XmlPullParserException e) {
            LogUtil.e("parse DeviceDescription failed", e);
        }
        return deviceInfo;
    }
}
