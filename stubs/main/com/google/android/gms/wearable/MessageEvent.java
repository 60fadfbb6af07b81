/*
 * Stand-in for com.google.android.gms.wearable.MessageEvent of the Wearable message layer.
 */
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();
}
