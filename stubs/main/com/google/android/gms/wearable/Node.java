/*
 * Stand-in for com.google.android.gms.wearable.Node of the Wearable message layer.
 */
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
