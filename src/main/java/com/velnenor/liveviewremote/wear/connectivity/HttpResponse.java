/*
 * Wraps an open HttpURLConnection so callers can read its status and body and then release it with
 * close(), which disconnects.
 */
package com.velnenor.liveviewremote.wear.connectivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * HTTP Response from Liveview camera
 */
public class HttpResponse implements AutoCloseable {

    private final HttpURLConnection mConnection;

    HttpResponse(HttpURLConnection conn) {
        mConnection = conn;
    }

    public int getResponseCode() throws IOException {
        return mConnection.getResponseCode();
    }

    /**
     * HttpURLConnection throws an IOException here for error status codes rather than returning a
     * stream.
     */
    public InputStream getResponseStream() throws IOException {
        return mConnection.getInputStream();
    }

    @Override
    public void close() {
        mConnection.disconnect();
    }
}
