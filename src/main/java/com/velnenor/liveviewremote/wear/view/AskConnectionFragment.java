/*
 * Shows the SSID of a scanned Wi-Fi network passed in the fragment arguments and, when the user
 * taps anywhere in the view, sends a message naming that SSID to the connected phone over the
 * Wearable message API. onCreateView creates a single-thread executor and starts connecting a
 * GoogleApiClient. A tap builds a JSON payload, encrypts it with CryptoManager, and sends it on
 * the executor to each connected node, blocking there on await. Results and errors go to the
 * hosting activity through AskConnectionCallback. When the client is not connected, the code
 * recorded by onConnectionFailed decides which error is reported, and onDestroyView shuts down the
 * executor and disconnects the client.
 */
package com.velnenor.liveviewremote.wear.view;

import android.app.Fragment;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.security.CryptoManager;
import com.velnenor.liveviewremote.util.Constants;
import com.velnenor.liveviewremote.util.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that displays the communication state between android wear and phone
 */
public class AskConnectionFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * The network read from the arguments in onCreateView; its SSID is both shown and put into the
     * outgoing message.
     */
    private ScanResult mDevice;

    /**
     * A single worker thread keeps the blocking await calls off the UI thread and sends the
     * requests from repeated taps one after another, in tap order.
     */
    private ExecutorService mExecutorService;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Read only when the client is not connected at tap time, to choose between the two error
     * notifications.
     */
    private int mErrorCode;

    /**
     * The device must be supplied this way, because onCreateView reads it back from the
     * "extra_device" argument and fails without it.
     */
    public static AskConnectionFragment createInstance(final ScanResult device) {
        LogUtil.methodEntry();

        LogUtil.d("device:" + device);
        AskConnectionFragment instance = new AskConnectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("extra_device", device);
        instance.setArguments(args);
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mExecutorService = Executors.newSingleThreadExecutor();
        // SUCCESS means no connection failure has been reported yet, so an unconnected click falls
        // to the phone-not-found branch.
        mErrorCode = ConnectionResult.SUCCESS;
        // Without a device there is nothing to request, so view creation fails at once instead of
        // on a later tap.
        mDevice = getArguments().getParcelable("extra_device");
        if (mDevice == null) {
            throw new RuntimeException("device missing");
        }

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        // connect() is asynchronous, so a tap that arrives before the connection completes takes
        // the not-connected branch of requestPsk.
        mGoogleApiClient.connect();

        View view = inflater.inflate(R.layout.fragment_ask_connection, container, false);

        TextView deviceName = (TextView) view.findViewById(R.id.device_name);
        if (deviceName != null) {
            deviceName.setText(mDevice.SSID);
        }

        // The whole fragment view is the tap target.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPsk();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mExecutorService.shutdown();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        LogUtil.w("GoogleApiClient failed:" + connectionResult.getErrorCode() + " "
                + connectionResult.getErrorMessage());
        mErrorCode = connectionResult.getErrorCode();
    }

    /**
     * The payload is built on the UI thread and only the network calls go to the executor, so a
     * JSON or encryption failure is only logged and nothing is sent or reported to the activity.
     */
    private void requestPsk() {
        if (mGoogleApiClient.isConnected()) {
            final byte[] messageData;

            try {
                // The payload is a one-key JSON object mapping the SSID key to the device SSID;
                // its string form is encrypted with the key under ALIAS_HARDKEY and sent as UTF-8
                // bytes.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(Constants.RequestPskMessage.KEY_SSID, mDevice.SSID);

                CryptoManager cryptoManager = new CryptoManager(getActivity(),
                        CryptoManager.ALIAS_HARDKEY);
                String encrypt = cryptoManager.encryptWithHardCodeKey(jsonObject.toString());
                messageData = encrypt.getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                LogUtil.w("Request PSK failed.");
                return;
            } catch (GeneralSecurityException e) {
                LogUtil.w("Encrypt failed.");
                return;
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // await blocks the worker thread until the node list arrives, which is why
                    // this runs on the executor.
                    NodeApi.GetConnectedNodesResult nodesResult =
                            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                    List<Node> nodes = nodesResult.getNodes();

                    // With no connected node the phone is unreachable, so this is reported the
                    // same way as an unconnected client.
                    if (nodes.isEmpty()) {
                        notifyOnPhoneNotFoundError();
                    } else {
                        // Every connected node gets the message and each result is reported
                        // separately, so with two nodes one tap produces two onSendMessage calls.
                        for (Node node : nodes) {
                            MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(
                                    mGoogleApiClient, node.getId(),
                                    Constants.RequestPskMessage.REQUEST_PSK_PATH, messageData)
                                    .await();
                            handleSendMessageResult(result);
                        }
                    }
                }
            };

            mExecutorService.submit(runnable);

        } else {
            // The four service codes point to Google Play services on the watch and report an
            // invalid version; any other recorded code, such as NETWORK_ERROR, reports
            // phone-not-found.
            switch (mErrorCode) {
                case ConnectionResult.SERVICE_MISSING:
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.SERVICE_INVALID:
                case ConnectionResult.SERVICE_UPDATING: {
                    notifyOnInvalidGooglePlayServiceVersion();
                    break;
                }
                default: {
                    notifyOnPhoneNotFoundError();
                }
            }
        }
    }

    /**
     * Called on the executor thread, so onSendMessage reaches the activity off the UI thread.
     */
    private void handleSendMessageResult(final MessageApi.SendMessageResult result) {
        boolean isSuccess = result.getStatus().isSuccess();

        if (isSuccess) {
            LogUtil.d("Send message to phone success");
        } else {
            LogUtil.d("Send message to phone failed");
        }

        // The cast requires the host activity to implement AskConnectionCallback; once the
        // fragment is detached getActivity returns null and the result is dropped.
        AskConnectionCallback callback = (AskConnectionCallback) getActivity();
        if (callback != null) {
            callback.onSendMessage(isSuccess);
        }
    }

    /**
     * Reached both from the UI thread, for an unconnected tap, and from the worker thread, when no
     * node is connected.
     */
    private void notifyOnPhoneNotFoundError() {
        AskConnectionCallback callback = (AskConnectionCallback) getActivity();
        if (callback != null) {
            callback.onPhoneNotFoundError();
        }
    }

    private void notifyOnInvalidGooglePlayServiceVersion() {
        AskConnectionCallback callback = (AskConnectionCallback) getActivity();
        if (callback != null) {
            callback.onInvalidGooglePlayServiceVersion();
        }
    }

    /**
     * The contract the host activity must implement; its methods can be called from the worker
     * thread as well as the UI thread.
     */
    public interface AskConnectionCallback {
        void onPhoneNotFoundError();

        void onInvalidGooglePlayServiceVersion();

        void onSendMessage(boolean isSuccess);
    }
}
