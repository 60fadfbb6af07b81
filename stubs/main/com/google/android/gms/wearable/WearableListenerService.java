/*
 * Stand-in for com.google.android.gms.wearable.WearableListenerService of the Wearable message
 * layer: the service that WearableNetwork hands each message for its node to.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
