/*
 * Tests the phone side of the password exchange. Each test delivers bytes on "/request-psk" to
 * MessageListenerService, which starts RequestPskDialogActivity, and then drives the dialog it
 * shows. The tests check the title and the passphrase rule, the masking toggle, the encrypted
 * reply to a paired Watch, and the crypto error for undecryptable input. setUp clears all pairings
 * so each test starts with no paired node.
 */
package com.velnenor.liveviewremote;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.android.gms.wearable.WearableNetwork;
import com.velnenor.liveviewremote.security.CryptoManager;
import com.velnenor.liveviewremote.standin.WatchHost;
import com.velnenor.liveviewremote.view.CryptoErrorDialogFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5: the phone asks for the password and sends it back. */
@RunWith(RobolectricTestRunner.class)
public class RequestPskDialogActivityTest {

    /**
     * Has the DIRECT-, four characters, ":" and model form of a camera's name.
     */
    private static final String SSID = "DIRECT-Ab1C:DSC-QX10";

    /** The watch's side of the link, keeping what it receives. */
    public static class Watch extends WearableListenerService {
        /**
         * Keeps every message in arrival order; the reply test reads the first one.
         */
        final List<MessageEvent> mReceived = new ArrayList<>();

        @Override
        public void onMessageReceived(MessageEvent messageEvent) {
            mReceived.add(messageEvent);
        }
    }

    @Before
    public void setUp() {
        WearableNetwork.unpairAll();
    }

    /**
     * Idling the main looper lets the service's work finish, so the activity start it requested
     * has been recorded. That intent is then used to build the activity, and setup() runs create,
     * start and resume so the dialog exists on return.
     */
    private static RequestPskDialogActivity deliverRequest(byte[] data) {
        WatchHost.deliver(Robolectric.buildService(MessageListenerService.class).create().get(),
                "/request-psk", data);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(RequestPskDialogActivity.class, started).setup().get();
    }

    /**
     * Produces what the watch sends: the JSON text encrypted with the ALIAS_HARDKEY CryptoManager,
     * then encoded as UTF-8.
     */
    private static byte[] encrypt(JSONObject json) throws Exception {
        return new CryptoManager(RuntimeEnvironment.getApplication(), CryptoManager.ALIAS_HARDKEY)
                .encryptWithHardCodeKey(json.toString()).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Both the password dialog and CryptoErrorDialogFragment use the tag "request psk", so the
     * cast to DialogFragment fits either.
     */
    private static AlertDialog dialog(RequestPskDialogActivity activity) {
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("request psk")).getDialog();
    }

    /**
     * A fresh char array holds only '\0', so replacing it gives count copies of c: repeat('x', 3)
     * is "xxx".
     */
    private static String repeat(char c, int count) {
        return new String(new char[count]).replace('\0', c);
    }

    /**
     * Checks the WPA passphrase rule: 8 to 63 characters of any kind, or exactly 64 hexadecimal
     * digits. Sixty-four 'x' fail because x is not hex, sixty-four 'a' pass, and seven or
     * sixty-five fail. Connect starts disabled with the field empty.
     */
    @Test
    public void connectIsEnabledOnlyForAValidPassphrase() throws Exception {
        RequestPskDialogActivity activity = deliverRequest(encrypt(new JSONObject().put("ssid", SSID)));
        AlertDialog dialog = dialog(activity);
        assertEquals(SSID, shadowOf(dialog).getTitle().toString());
        EditText password = dialog.findViewById(R.id.setup_wifi_password);
        Button connect = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(connect.isEnabled());
        String[] valid = {repeat('x', 8), repeat('x', 63), repeat('a', 64)};
        String[] invalid = {repeat('x', 7), repeat('x', 64), repeat('a', 65)};
        for (String text : valid) {
            password.setText(text);
            assertTrue(text.length() + " characters", connect.isEnabled());
        }
        for (String text : invalid) {
            password.setText(text);
            assertFalse(text.length() + " characters", connect.isEnabled());
        }
    }

    @Test
    public void showPasswordTogglesTheMasking() throws Exception {
        AlertDialog dialog = dialog(deliverRequest(encrypt(new JSONObject().put("ssid", SSID))));
        EditText password = dialog.findViewById(R.id.setup_wifi_password);
        CheckBox show = dialog.findViewById(R.id.setup_wifi_show_password);
        // The first click removes the masking (a null transformation shows plain text), and the
        // second restores PasswordTransformationMethod.
        show.performClick();
        assertNull(password.getTransformationMethod());
        show.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void connectSendsSsidAndPasswordEncryptedToTheWatch() throws Exception {
        RequestPskDialogActivity activity = deliverRequest(encrypt(new JSONObject().put("ssid", SSID)));
        Watch watch = Robolectric.buildService(Watch.class).create().get();
        // Pairing happens after the request is delivered and the pairings are cleared again, so
        // the Watch is the only node that can receive the reply.
        WearableNetwork.unpairAll();
        WearableNetwork.pair("watch", watch);
        AlertDialog dialog = dialog(activity);
        ((EditText) dialog.findViewById(R.id.setup_wifi_password)).setText("camera-password");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reply may be sent off the main thread, so the loop idles the main looper every 20 ms
        // for up to 5000 ms. If nothing arrives, get(0) throws and the test fails.
        long deadline = System.currentTimeMillis() + 5000;
        while (watch.mReceived.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        MessageEvent reply = watch.mReceived.get(0);
        assertEquals("/request-psk", reply.getPath());
        // Decrypting with the same alias must give back the SSID from the request and the typed
        // password as "psk".
        JSONObject json = new JSONObject(new CryptoManager(activity, CryptoManager.ALIAS_HARDKEY)
                .decryptWithHardCodeKey(new String(reply.getData(), StandardCharsets.UTF_8)));
        assertEquals(SSID, json.getString("ssid"));
        assertEquals("camera-password", json.getString("psk"));
        assertEquals(activity.getString(R.string.lvr_host_strings_successfully_connected_txt),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void undecryptableRequestShowsCryptoErrorThatFinishes() throws Exception {
        // "garbage" cannot be decrypted, so the activity shows CryptoErrorDialogFragment instead
        // of the password dialog.
        RequestPskDialogActivity activity = deliverRequest("garbage".getBytes(StandardCharsets.UTF_8));
        CryptoErrorDialogFragment error = (CryptoErrorDialogFragment) activity.getFragmentManager()
                .findFragmentByTag("request psk");
        ((AlertDialog) error.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dismissal queued by the click; CryptoErrorDialogFragment.onDismiss then
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
