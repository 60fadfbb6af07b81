/*
 * Handles Wear messages from the paired phone. For the PSK response path, it decrypts the payload,
 * reads the SSID and PSK from JSON and asks the application's connection manager to join that
 * network. Messages on other paths are only passed to the superclass. JSON, argument and security
 * failures are reported to the connection manager as a decrypt error instead of being thrown.
 */
package com.velnenor.liveviewremote.wear;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.velnenor.liveviewremote.wear.connectivity.ConnectionManager;
import com.velnenor.liveviewremote.security.CryptoManager;
import com.velnenor.liveviewremote.util.Constants;
import com.velnenor.liveviewremote.util.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        if (Constants.RequestPskMessage.REQUEST_PSK_PATH.equals(messageEvent.getPath())) {
            handleResponseSsidAndPskMessage(messageEvent);
        }
    }

    private void handleResponseSsidAndPskMessage(MessageEvent messageEvent) {
        LiveViewRemoteApplication app =
                (LiveViewRemoteApplication) getApplication();
        // This can be null when no activity holds a manager; the message is then still decoded but
        // no connection is made.
        ConnectionManager connectionManager = app.getConnectionManager();
        try {
            CryptoManager cryptoManager = new CryptoManager(
                    this, CryptoManager.ALIAS_HARDKEY);

            // The payload bytes are read as UTF-8 text and decrypted with the key chosen by
            // ALIAS_HARDKEY. The plain text must be a JSON object holding both keys, or a
            // JSONException follows.
            String jsonString = cryptoManager.decryptWithHardCodeKey(
                    new String(messageEvent.getData(), StandardCharsets.UTF_8));

            JSONObject ssidAndPsk = new JSONObject(jsonString);
            String ssid = ssidAndPsk.getString(Constants.RequestPskMessage.KEY_SSID);
            String psk = ssidAndPsk.getString(Constants.RequestPskMessage.KEY_PSK);
            LogUtil.d("Response SSID:" + ssid);
            if (connectionManager != null) {
                // False marks credentials that came from the phone, unlike the saved-configuration
                // reconnect in the activity, which passes true.
                connectionManager.connectCamera(ssid, psk, false);
            }
        } catch (JSONException e) {
            LogUtil.w("Received illegal response.");
            // Every failure branch gives the same notification, so listeners cannot tell a bad
            // format from a failed decryption.
            if (connectionManager != null) {
                connectionManager.notifyOnMessageDecryptError();
            }
        } catch (IllegalArgumentException e) {
            LogUtil.w("Received incorrect padding.");
            if (connectionManager != null) {
                connectionManager.notifyOnMessageDecryptError();
            }
        } catch (GeneralSecurityException e) {
            LogUtil.w("Decrypt failed.");
            if (connectionManager != null) {
                connectionManager.notifyOnMessageDecryptError();
            }
        }
    }

}
