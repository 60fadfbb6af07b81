/*
 * Hosts the Wi-Fi key dialog and sends the SSID and key back to every connected wearable node.
 * onCreate starts connecting a GoogleApiClient and shows either the key prompt or, for
 * INVALID_SSID, an error dialog. The prompt calls onInput or onCanceled. onInput encrypts the SSID
 * and key as JSON, queues the send on a single-thread executor and finishes. onDestroy queues the
 * disconnect on that same executor, so the disconnect runs after the send.
 */
package com.velnenor.liveviewremote;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.velnenor.liveviewremote.security.CryptoManager;
import com.velnenor.liveviewremote.util.Constants;
import com.velnenor.liveviewremote.util.LogUtil;
import com.velnenor.liveviewremote.view.CryptoErrorDialogFragment;
import com.velnenor.liveviewremote.view.RequestPskDialogFragment;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestPskDialogActivity extends Activity implements
        RequestPskDialogFragment.InputPskCallback {

    /**
     * Both dialog kinds share this tag, so the fragment manager restores whichever one was
     * showing.
     */
    private static final String FRAGMENT_TAG = "request psk";

    /**
     * MessageListenerService passes this when it could not read the request, and onCreate then
     * shows the error dialog instead of the key prompt.
     */
    public static final String INVALID_SSID = "invalid_ssid";

    public static final String EXTRA_SSID = "ssid";

    private GoogleApiClient mGoogleApiClient;

    /**
     * With one worker thread, tasks run in submit order, so a send queued by onInput always runs
     * before the disconnect queued by onDestroy.
     */
    private ExecutorService mExecutorService;

    private String mSsid;

    @Override
    public void onInput(String psk) {
        sendSsidAndPsk(psk);
        // finish() leads to onDestroy, whose disconnect task is queued behind the send just
        // submitted.
        finish();
    }

    @Override
    public void onCanceled() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mExecutorService = Executors.newSingleThreadExecutor();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        // connect() returns before the connection exists; sendSsidAndPsk checks isConnected before
        // sending.
        mGoogleApiClient.connect();

        Intent intent = getIntent();
        // This is read before the early return so that a recreated activity still has the SSID
        // that sendSsidAndPsk puts in the reply.
        mSsid = intent.getStringExtra(EXTRA_SSID);
        // A recreated activity gets its dialog back from the fragment manager.
        if (savedInstanceState != null) {
            // The restored fragment is already showing, and a new one here would stack a second
            // dialog on top.
            return;
        }

        DialogFragment dialog;
        if (INVALID_SSID.equals(mSsid)) {
            dialog = new CryptoErrorDialogFragment();
            dialog.show(getFragmentManager(), FRAGMENT_TAG);
        } else {
            dialog = new RequestPskDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_SSID, mSsid);
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), FRAGMENT_TAG);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects after the messages already queued have been sent.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                mGoogleApiClient.disconnect();
            }
        });
        // shutdown lets the tasks already queued run, including the disconnect above, but accepts
        // no new ones.
        mExecutorService.shutdown();
    }

    public void sendSsidAndPsk(final String psk) {
        // If the client isn't connected yet, the key is dropped and the user sees no message.
        if (mGoogleApiClient.isConnected()) {
            String encrypted;
            try {
                // Encrypt ssid and psk.
                JSONObject json = new JSONObject();
                json.put(Constants.RequestPskMessage.KEY_SSID, mSsid);
                json.put(Constants.RequestPskMessage.KEY_PSK, psk);
                CryptoManager cryptoManager =
                        new CryptoManager(this, CryptoManager.ALIAS_HARDKEY);
                encrypted = cryptoManager.encryptWithHardCodeKey(json.toString());
            } catch (JSONException e) {
                LogUtil.w("Send SSID and PSK failed.");
                return;
            } catch (GeneralSecurityException e) {
                LogUtil.w("Encrypt failed.");
                return;
            }

            // The bytes of the Base64 text are the whole message payload, the same form
            // MessageListenerService decodes.
            final byte[] messageData = encrypted.getBytes(StandardCharsets.UTF_8);

            // Send message to all connected nodes.
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    // await() blocks until the result arrives, which is why this runs on the
                    // executor thread and not on the UI thread.
                    NodeApi.GetConnectedNodesResult nodes =
                            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                    for (Node node : nodes.getNodes()) {
                        MessageApi.SendMessageResult result =
                                Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                                        Constants.RequestPskMessage.REQUEST_PSK_PATH,
                                        messageData).await();
                        // Each node gets its own send, so two successful nodes show two toasts,
                        // and with no connected nodes nothing is sent or shown.
                        handleSendMessageResult(result);
                    }
                }
            });
        }
    }

    /**
     * Runs on the executor thread, so the toast is posted to the UI thread. It uses the
     * application context because finish() has usually already run by then.
     */
    private void handleSendMessageResult(MessageApi.SendMessageResult result) {
        if (result.getStatus().isSuccess()) {
            LogUtil.d("Send message to wear success");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.lvr_host_strings_successfully_connected_txt),
                            Toast.LENGTH_LONG).show();
                }
            });
        } else {
            LogUtil.d("Send message to wear failed");
        }
    }
}
