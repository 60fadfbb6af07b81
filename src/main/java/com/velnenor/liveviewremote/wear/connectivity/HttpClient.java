package com.velnenor.liveviewremote.wear.connectivity;

import android.net.Uri;

import com.velnenor.liveviewremote.util.Constants;
import com.velnenor.liveviewremote.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class for requesting HTTP GET or POST to Liveview camera.
 */
public class HttpClient {

    /**
     * Sends HTTP GET to the specified URI.
     * 
     * @param uri destination URI.
     * @return HTTP Response Information.
     * @throws IOException if the URI is malformed or the connection cannot be opened.
     */
    public HttpResponse get(Uri uri) throws IOException {
        LogUtil.methodEntry();
        // openConnection does not send anything; the request goes out when the response is first
        // read.
        final URL url = new URL(uri.toString());
        final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        return new HttpResponse(conn);
    }

    /**
     * Sends HTTP POST to the specified URI.<br>
     * A String parameter is given as the request body.
     * 
     * @param uri the destination URI
     * @param json the POST body parameter
     * @return HTTP Response Information. Return null if an error occurred.
     */
    public HttpResponse post(Uri uri, String json) throws IOException {
        // A malformed URL or a failure to open gives null, while a failure writing the body still
        // throws.
        final URL url;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            LogUtil.e("error");
            return null;
        }
        LogUtil.i("post " + url.toString());
        final HttpURLConnection conn;
        try {
            conn = (HttpURLConnection)url.openConnection();
        } catch (IOException e) {
            LogUtil.e("error");
            return null;
        }

        // Enabling output makes HttpURLConnection send POST instead of GET.
        conn.setDoOutput(true);

        final byte[] data = json.getBytes(Constants.CHARSET_UTF_8);
        // This sets Content-Length and streams without buffering; exactly data.length bytes must
        // be written, and it must happen before connecting.
        conn.setFixedLengthStreamingMode(data.length);
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(conn.getOutputStream());
            out.write(data);
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtil.w("Failed to close OutputStream.", e);
                }
            }
        }
        return new HttpResponse(conn);
    }
}
