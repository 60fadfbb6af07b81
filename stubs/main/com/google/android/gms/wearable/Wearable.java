/*
 * Stand-in for com.google.android.gms.wearable.Wearable of the Wearable message layer, whose real
 * library needs Google Play services on the device. Its NodeApi and MessageApi work on the nodes
 * that the host paired in WearableNetwork.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {

    public static final Api API = new Api("Wearable.API");

    public static final NodeApi NodeApi = WearableNetwork.NODE_API;

    public static final MessageApi MessageApi = WearableNetwork.MESSAGE_API;
}
