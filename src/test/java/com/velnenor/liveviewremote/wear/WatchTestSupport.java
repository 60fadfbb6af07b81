package com.velnenor.liveviewremote.wear;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.security.CryptoManager;
import com.velnenor.liveviewremote.standin.WatchHost;
import com.velnenor.liveviewremote.wear.preferences.LiveViewRemotePreferences;
import com.velnenor.liveviewremote.wear.view.MainGridFragment;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

/** Helpers for the watch tests: starting the app, reading its screens, replying as the phone. */
final class WatchTestSupport {

    private WatchTestSupport() {
    }

    static ActivityController<MainWearActivity> startMain() {
        return Robolectric.buildActivity(MainWearActivity.class).setup();
    }

    /** Starts the app with the camera saved, so it connects to it at once. */
    static ActivityController<MainWearActivity> startWithSavedCamera() {
        new LiveViewRemotePreferences(RuntimeEnvironment.getApplication())
                .setCameraConfig(WatchHost.CAMERA_SSID, WatchHost.CAMERA_PASSWORD);
        return startMain();
    }

    /** Starts the app with the camera saved and waits for the live view and its controls. */
    static ActivityController<MainWearActivity> startConnected() throws Exception {
        ActivityController<MainWearActivity> main = startWithSavedCamera();
        assertTrue(WatchHost.waitFor(() -> content(main.get()) instanceof MainGridFragment
                && isShown(main.get(), R.id.shoot_button), 20000));
        return main;
    }

    static Fragment content(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    static boolean isShown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The message of the error screen, or null while none is shown. */
    static String errorMessage(Activity activity) {
        TextView message = activity.findViewById(R.id.error_message);
        return message == null ? null : message.getText().toString();
    }

    static boolean showsError(Activity activity, int messageId) {
        return activity.getString(messageId).equals(errorMessage(activity));
    }

    static void waitForError(Activity activity, int messageId, long timeoutMsec)
            throws InterruptedException {
        assertTrue(activity.getString(messageId) + " not shown, got " + errorMessage(activity),
                WatchHost.waitFor(() -> showsError(activity, messageId), timeoutMsec));
    }

    /** Sends what the phone sends back: the encrypted SSID and password, to the watch's service. */
    static void replyFromPhone(String ssid, String psk) throws Exception {
        String json = new JSONObject().put("ssid", ssid).put("psk", psk).toString();
        replyFromPhone(new CryptoManager(RuntimeEnvironment.getApplication(),
                CryptoManager.ALIAS_HARDKEY).encryptWithHardCodeKey(json)
                .getBytes(StandardCharsets.UTF_8));
    }

    static void replyFromPhone(byte[] data) {
        WatchHost.deliver(Robolectric.buildService(MessageListenerService.class).create().get(),
                "/request-psk", data);
    }

    static Intent nextStartedActivity(Activity activity) {
        return org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
    }
}
