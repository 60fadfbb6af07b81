package com.velnenor.liveviewremote.examples;

import android.app.AlertDialog;
import android.os.Looper;

import com.velnenor.liveviewremote.MessageListenerService;
import com.velnenor.liveviewremote.RequestPskDialogActivity;
import com.velnenor.liveviewremote.security.CryptoManager;
import com.velnenor.liveviewremote.standin.WatchHost;
import com.velnenor.liveviewremote.util.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the phone companion: binds its MessageListenerService through the message stand-in,
 * delivers an encrypted request for an SSID, as the watch sends it, and prints the title of the
 * dialog that opens.
 * Run: mvn -q test -Dtest=PhoneAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppExample {

    @Test
    public void run() throws Exception {
        String request = new CryptoManager(RuntimeEnvironment.getApplication(),
                CryptoManager.ALIAS_HARDKEY).encryptWithHardCodeKey(
                new JSONObject().put(Constants.RequestPskMessage.KEY_SSID, "DIRECT-Ab1C:DSC-QX10")
                        .toString());
        WatchHost.deliver(Robolectric.buildService(MessageListenerService.class).create().get(),
                Constants.RequestPskMessage.REQUEST_PSK_PATH,
                request.getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();

        Robolectric.buildActivity(RequestPskDialogActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("The phone shows a dialog titled: " + shadowOf(dialog).getTitle());
    }
}
