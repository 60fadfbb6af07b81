/*
 * Holds the single process-wide ConnectionManager that every activity fetches. It exists only
 * between initConnectionManager and releaseConnectionManager; outside that window
 * getConnectionManager returns null, which is why callers check for null.
 */
package com.velnenor.liveviewremote.wear;

import android.app.Application;

import com.velnenor.liveviewremote.wear.connectivity.ConnectionManager;

/**
 * Application instance of the application.
 */
public class LiveViewRemoteApplication extends Application {

    private ConnectionManager mConnectionManager;

    public void initConnectionManager() {
        // Calling this while a manager exists does nothing, so initialize runs once for each
        // manager created.
        if (mConnectionManager == null) {
            mConnectionManager = new ConnectionManager(this);
            mConnectionManager.initialize();
        }
    }

    public ConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    public void releaseConnectionManager() {
        if (mConnectionManager != null) {
            mConnectionManager.release();
            mConnectionManager = null;
        }
    }
}
