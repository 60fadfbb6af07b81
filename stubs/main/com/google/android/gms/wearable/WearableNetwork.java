/*
 * Stand-in for the link between a watch and a phone that Google Play services keeps: an
 * in-process layer of paired nodes, each with the listener service the host bound for it. The
 * host (a test or an example) pairs the other device's listener before a side sends, and can make
 * GoogleApiClient.connect() fail with a ConnectionResult code.
 */
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WearableNetwork {

    /** The status code of a message sent to a node that is not connected. */
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private static final Map<String, WearableListenerService> sNodes = new ConcurrentHashMap<>();

    private static volatile int sConnectionErrorCode;

    static final NodeApi NODE_API = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            final List<Node> nodes = new ArrayList<>();
            for (final String id : sNodes.keySet()) {
                nodes.add(new Node() {
                    @Override
                    public String getId() {
                        return id;
                    }
                });
            }
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return nodes;
                }

                @Override
                public Status getStatus() {
                    return Status.SUCCESS;
                }
            });
        }
    };

    static final MessageApi MESSAGE_API = new MessageApi() {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                final String path, final byte[] data) {
            final WearableListenerService listener = sNodes.get(nodeId);
            final Status status = listener == null
                    ? new Status(TARGET_NODE_NOT_CONNECTED) : Status.SUCCESS;
            if (listener != null) {
                // Like the real layer, the node receives the message on its own thread, not the
                // sender's: here the main thread of the process.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessageReceived(new MessageEvent() {
                            @Override
                            public String getPath() {
                                return path;
                            }

                            @Override
                            public byte[] getData() {
                                return data;
                            }
                        });
                    }
                });
            }
            return new PendingResult<SendMessageResult>(new SendMessageResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    private WearableNetwork() {
    }

    /** Pairs a node whose messages go to the given listener service. */
    public static void pair(String nodeId, WearableListenerService listener) {
        sNodes.put(nodeId, listener);
    }

    /** Forgets every paired node. */
    public static void unpairAll() {
        sNodes.clear();
    }

    /** Makes each later connect() fail with this ConnectionResult code; 0 lets it succeed. */
    public static void failConnections(int connectionResultCode) {
        sConnectionErrorCode = connectionResultCode;
    }

    public static int getConnectionErrorCode() {
        return sConnectionErrorCode;
    }
}
