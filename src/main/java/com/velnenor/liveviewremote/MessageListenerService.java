/*
 * Asks the user for the key of a Wi-Fi network that the watch requested. onMessageReceived passes
 * events on the request-PSK path to handleRequestPskMessage. That method decrypts the Base64
 * payload, parses it as JSON and opens RequestPskDialogActivity with the SSID, or with
 * INVALID_SSID if any step fails.
 */
package com.velnenor.liveviewremote;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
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
        // Messages on any other path are ignored.
        if (Constants.RequestPskMessage.REQUEST_PSK_PATH.equals(messageEvent.getPath())) {
            handleRequestPskMessage(messageEvent);
        }
    }

    private void handleRequestPskMessage(MessageEvent messageEvent) {
        // Stays null if any step below throws, so a failed decrypt or parse still opens the
        // activity.
        String ssid = null;
        try {
            // Decrypt the received message first.
            CryptoManager cryptoManager = new CryptoManager(this, CryptoManager.ALIAS_HARDKEY);
            String decrypted =
                    cryptoManager.decryptWithHardCodeKey(new String(messageEvent.getData(),
                            StandardCharsets.UTF_8));
            JSONObject json = new JSONObject(decrypted);
            ssid = json.getString(Constants.RequestPskMessage.KEY_SSID);
        } catch (JSONException e) {
            LogUtil.w("Received illegal request.");
        } catch (IllegalArgumentException e) {
            LogUtil.w("Received incorrect padding.");
        } catch (GeneralSecurityException e) {
            LogUtil.w("Decrypt failed.");
        }
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK. A missing or empty SSID becomes INVALID_SSID, the only value the
        // activity treats as an error.
        startActivity(new Intent(this, RequestPskDialogActivity.class)
                .putExtra(RequestPskDialogActivity.EXTRA_SSID, TextUtils.isEmpty(ssid)
                                ? RequestPskDialogActivity.INVALID_SSID
                                : ssid
                )
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
