/*
 * Robolectric tests that drive the watch app's connection flow from start to finish. They cover
 * scanning for camera networks, asking the paired phone for the password through
 * AskConnectionActivity, taking the phone's encrypted reply in MessageListenerService, joining the
 * camera, and each error screen along the way. setUp starts a camera through WatchHost and leaves
 * no phone paired. tearDown destroys the main activity if a test set mMain, then closes the
 * camera. pickCamera and tap are chained by the asking tests. The timeout tests use advance to
 * move the system clock and run whatever fell due on the ConnectionManager thread.
 */
package com.velnenor.liveviewremote.wear;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.WearableNetwork;
import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.RequestPskDialogActivity;
import com.velnenor.liveviewremote.standin.CameraStandIn;
import com.velnenor.liveviewremote.standin.ShadowRadioWifiManager;
import com.velnenor.liveviewremote.standin.WatchHost;
import com.velnenor.liveviewremote.wear.connectivity.AsyncSearchTask;
import com.velnenor.liveviewremote.wear.preferences.LiveViewRemotePreferences;
import com.velnenor.liveviewremote.wear.view.ConnectOtherFragment;
import com.velnenor.liveviewremote.wear.view.ConnectionProgressFragment;
import com.velnenor.liveviewremote.wear.view.DeviceSelectFragment;
import com.velnenor.liveviewremote.wear.view.MainGridFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import static com.velnenor.liveviewremote.wear.WatchTestSupport.content;
import static com.velnenor.liveviewremote.wear.WatchTestSupport.replyFromPhone;
import static com.velnenor.liveviewremote.wear.WatchTestSupport.waitForError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3, J4, J6, J12, J13: finding the camera, asking the phone, joining and its failures. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    /**
     * Saved as the previous camera in two tests but never added as an access point, so every join
     * to it fails. One test adds only this SSID with "2" appended.
     */
    private static final String OUT_OF_RANGE_SSID = "DIRECT-Zz9Y:DSC-QX100";

    /**
     * Opened in setUp before every test and closed last in tearDown, after the activity that talks
     * to it is gone.
     */
    private CameraStandIn mCamera;

    /**
     * Left null by tests that never start the main activity, which is why tearDown checks it;
     * pickCamera sets it for the asking tests.
     */
    private ActivityController<MainWearActivity> mMain;

    @Before
    public void setUp() throws Exception {
        mCamera = WatchHost.start("2.0.0", false);
        // Resets the static pairing so asking for a password reaches no phone unless the test
        // pairs one itself.
        WearableNetwork.unpairAll();
        // Undoes the SERVICE_VERSION_UPDATE_REQUIRED result that one test sets, because this
        // static state would otherwise carry into later tests.
        WearableNetwork.failConnections(ConnectionResult.SUCCESS);
    }

    @After
    public void tearDown() {
        if (mMain != null) {
            // Runs the rest of the lifecycle so the activity's scanning and connection work stops
            // before the camera closes.
            mMain.pause().stop().destroy();
        }
        mCamera.close();
    }

    /**
     * Returns null rather than throwing while the list is absent or the row holds something other
     * than a ScanResult, such as the searching text, so waitFor can poll it.
     */
    private static ScanResult listedDevice(MainWearActivity main, int position) {
        ListView list = main.findViewById(android.R.id.list);
        Object item = list == null ? null : list.getAdapter().getItem(position);
        return item instanceof ScanResult ? (ScanResult) item : null;
    }

    @Test
    public void scanListsOnlyCamerasAndRescansWhileNoneIsFound() throws Exception {
        // Only a non-camera network is visible, so the scan must filter it out and keep searching.
        ShadowRadioWifiManager.clearAccessPoints();
        ShadowRadioWifiManager.addAccessPoint("HomeNetwork", "home-password");
        mMain = WatchTestSupport.startMain();
        MainWearActivity main = mMain.get();
        ListView list = main.findViewById(android.R.id.list);
        // Row 1 showing the searching text means the home network was not listed as a camera.
        assertTrue(WatchHost.waitFor(() -> main.getString(
                R.string.lvr_sw_strings_searching_camera_txt).equals(((TextView) list.getAdapter()
                .getView(1, null, list)).getText().toString()), 5000));

        // This network appears only after the first scan, so it gets listed only if the activity
        // rescans while nothing is found.
        ShadowRadioWifiManager.addAccessPoint(WatchHost.CAMERA_SSID, WatchHost.CAMERA_PASSWORD);
        assertTrue(WatchHost.waitFor(() -> listedDevice(main, 1) != null, 5000));
        assertEquals(WatchHost.CAMERA_SSID, listedDevice(main, 1).SSID);
        // Three rows with the camera at position 1 and the footer at 2 means exactly one scan
        // result was listed.
        assertEquals(3, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
        // The footer row below the list selects nothing.
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 2, 0);
        // Clicking the footer starts no activity.
        assertNull(WatchTestSupport.nextStartedActivity(main));
    }

    /**
     * Starts the main activity, waits for the camera in row 1 and clicks it. It then builds
     * AskConnectionActivity from the intent the main activity started and checks that it names the
     * camera.
     */
    private ActivityController<AskConnectionActivity> pickCamera() throws Exception {
        mMain = WatchTestSupport.startMain();
        MainWearActivity main = mMain.get();
        assertTrue(WatchHost.waitFor(() -> listedDevice(main, 1) != null, 5000));
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
        // Building from the recorded intent carries its extras, which is where the device name
        // checked below comes from.
        ActivityController<AskConnectionActivity> ask = Robolectric.buildActivity(
                AskConnectionActivity.class, WatchTestSupport.nextStartedActivity(main)).setup();
        assertEquals(WatchHost.CAMERA_SSID,
                ((TextView) ask.get().findViewById(R.id.device_name)).getText().toString());
        return ask;
    }

    /**
     * Clicks the view of the fragment filling android.R.id.content, which sends the request to the
     * phone.
     */
    private static void tap(ActivityController<AskConnectionActivity> ask) {
        ask.get().getFragmentManager().findFragmentById(android.R.id.content).getView()
                .performClick();
    }

    @Test
    public void askingWithoutPhoneShowsPhoneNotFound() throws Exception {
        ActivityController<AskConnectionActivity> ask = pickCamera();
        tap(ask);
        // The error appears on the main activity, not on the asking screen, because setUp paired
        // no phone.
        waitForError(mMain.get(), R.string.lvr_sw_strings_error_msg_connection_failed1_txt, 5000);
        assertTrue(ask.get().isFinishing());
    }

    @Test
    public void askingWithBrokenPlayServicesAsksForUpdate() throws Exception {
        // Set before asking so the connection attempt to Play services reports that an update is
        // needed.
        WearableNetwork.failConnections(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        tap(pickCamera());
        waitForError(mMain.get(), R.string.lvr_sw_strings_error_update_play_services_txt, 5000);
    }

    @Test
    public void passwordFromPhoneJoinsCameraAndShowsLiveView() throws Exception {
        ActivityController<AskConnectionActivity> ask = pickCamera();
        // Pairs the phone app's MessageListenerService, not the watch's, so the request lands
        // where the phone would receive it.
        WearableNetwork.pair("phone", Robolectric.buildService(
                com.velnenor.liveviewremote.MessageListenerService.class).create().get());
        tap(ask);
        assertTrue(WatchHost.waitFor(() -> ask.get().isFinishing(), 5000));
        // The phone's service starts the password dialog from a service, so the intent is read
        // from the application rather than from an activity.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WatchHost.CAMERA_SSID,
                request.getStringExtra(RequestPskDialogActivity.EXTRA_SSID));

        // Swaps the pairing so the dialog's answer goes back to the watch's
        // MessageListenerService.
        WearableNetwork.unpairAll();
        WearableNetwork.pair("watch",
                Robolectric.buildService(MessageListenerService.class).create().get());
        RequestPskDialogActivity phone =
                Robolectric.buildActivity(RequestPskDialogActivity.class, request).setup().get();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) phone.getFragmentManager()
                .findFragmentByTag("request psk")).getDialog();
        ((EditText) dialog.findViewById(R.id.setup_wifi_password))
                .setText(WatchHost.CAMERA_PASSWORD);
        // Sends the typed password back to the watch, which then joins the camera network.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        MainWearActivity main = mMain.get();
        // Up to 20 s allows for joining the network and reaching the camera before the grid
        // replaces the progress screen.
        assertTrue(WatchHost.waitFor(() -> content(main) instanceof MainGridFragment, 20000));
        ImageView liveView = main.findViewById(R.id.imageView);
        // A BitmapDrawable in the image view shows that at least one live view frame arrived and
        // was decoded.
        assertTrue(WatchHost.waitFor(() -> liveView.getDrawable() instanceof BitmapDrawable, 10000));
        // A successful join saves the camera, which later starts make use of.
        assertEquals(WatchHost.CAMERA_SSID, new LiveViewRemotePreferences(main)
                .getPreviousCameraConfig().ssid);
    }

    @Test
    public void wrongPasswordFailsAuthenticationAndOkForgetsCamera() throws Exception {
        mMain = WatchTestSupport.startMain();
        MainWearActivity main = mMain.get();
        // Replies as the phone without any request first; the watch still tries to join with this
        // password.
        replyFromPhone(WatchHost.CAMERA_SSID, "wrong-password");
        waitForError(main, R.string.lvr_sw_strings_error_msg_authentication_failed1_txt, 5000);

        // Confirming the authentication error returns to device selection and removes the saved
        // camera.
        main.findViewById(R.id.error_ok).performClick();
        assertTrue(WatchHost.waitFor(() -> content(main) instanceof DeviceSelectFragment
                && WatchTestSupport.errorMessage(main) == null, 5000));
        assertNull(new LiveViewRemotePreferences(main).getPreviousCameraConfig());
    }

    @Test
    public void undecryptableReplyShowsDecryptError() throws Exception {
        mMain = WatchTestSupport.startMain();
        // Raw bytes that CryptoManager did not encrypt cannot be decrypted, which gives the
        // password and SSID error.
        replyFromPhone("not encrypted".getBytes());
        waitForError(mMain.get(), R.string.lvr_sw_strings_error_msg_password_ssid_txt, 5000);
    }

    @Test
    public void savedCameraConnectsAtOnceAndOtherCameraListsItFirst() throws Exception {
        // Only a variant of the saved SSID is in range. The saved one is stored before start, so
        // the main activity goes straight to the connection progress screen.
        ShadowRadioWifiManager.addAccessPoint(OUT_OF_RANGE_SSID + "2", "other");
        new LiveViewRemotePreferences(RuntimeEnvironment.getApplication())
                .setCameraConfig(OUT_OF_RANGE_SSID, "psk");
        mMain = WatchTestSupport.startMain();
        MainWearActivity main = mMain.get();
        assertTrue(content(main) instanceof ConnectionProgressFragment);
        assertEquals(OUT_OF_RANGE_SSID,
                ((TextView) main.findViewById(R.id.ssid)).getText().toString());

        main.findViewById(R.id.other_camera_button).performClick();
        Intent other = WatchTestSupport.nextStartedActivity(main);
        ActivityController<ConnectOtherActivity> connectOther =
                Robolectric.buildActivity(ConnectOtherActivity.class, other).setup();
        ListView list = connectOther.get().findViewById(android.R.id.list);
        // Waits for five rows: the saved camera first, then scanned entries and the footer.
        assertTrue(WatchHost.waitFor(() -> list.getAdapter().getCount() == 5, 5000));
        // The saved camera is listed first even though no scan found it.
        assertEquals(OUT_OF_RANGE_SSID, text(list, 1));
        // Row 4, the last one, starts nothing.
        list.performItemClick(null, 4, 0);
        assertNull(WatchTestSupport.nextStartedActivity(connectOther.get()));

        // A scanned entry opens AskConnectionActivity to ask the phone for its password.
        list.performItemClick(null, 2, 0);
        Intent ask = WatchTestSupport.nextStartedActivity(connectOther.get());
        assertEquals(AskConnectionActivity.class.getName(), ask.getComponent().getClassName());
        // Choosing the saved camera only closes this screen, because the main activity is already
        // connecting to it.
        list.performItemClick(null, 1, 0);
        assertTrue(connectOther.get().isFinishing());
        // This controller is not mMain, so the test destroys it itself.
        connectOther.pause().stop().destroy();
    }

    private static String text(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.device_name)).getText().toString();
    }

    @Test
    public void joinTimesOutAndFailedRetryRecommendsForgetting() throws Exception {
        // The saved camera is out of range, so every 20 s join attempt times out.
        new LiveViewRemotePreferences(RuntimeEnvironment.getApplication())
                .setCameraConfig(OUT_OF_RANGE_SSID, "psk");
        mMain = WatchTestSupport.startMain();
        MainWearActivity main = mMain.get();
        // One attempt and one retry of 20 s each.
        advance(20);
        // After the first timeout no error is shown yet, because the retry is still pending.
        assertNull(WatchTestSupport.errorMessage(main));
        advance(20);
        // Once the first attempt and its retry have both failed, the second connection-failed
        // message appears.
        waitForError(main, R.string.lvr_sw_strings_error_msg_connection_failed2_txt, 5000);

        // Bluetooth came back on meanwhile, so the retry first turns it off again.
        BluetoothAdapter.getDefaultAdapter().enable();
        // Confirming the error starts a new round of attempts.
        main.findViewById(R.id.error_ok).performClick();
        // Runs the click's posted work on the main looper before the clock moves, so the new
        // attempts are scheduled from the present time.
        shadowOf(Looper.getMainLooper()).idle();
        // The retry makes three attempts.
        advance(20);
        advance(20);
        // Between attempts of this round the error screen is gone.
        assertTrue(WatchHost.waitFor(() -> WatchTestSupport.errorMessage(main) == null, 2000));
        advance(20);
        // After the third failed attempt the message advises forgetting the camera instead of
        // trying again.
        waitForError(main, R.string.lvr_sw_strings_settings_forget_camera_txt, 5000);
    }

    /** Moves the clock on and lets the connection manager's thread run what fell due. */
    private static void advance(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        // The test holds no reference to the ConnectionManager handler thread, so it finds it by
        // name among all live threads. Idling its looper runs the messages whose time has come
        // under the advanced clock.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.isAlive()
                    && "ConnectionManager".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        // Idles the main looper last, so the UI updates that the ConnectionManager thread posted
        // are also applied.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lostCameraWifiShowsConnectionLost() throws Exception {
        // startConnected returns only once the live view grid and shoot button are shown, so
        // dropping Wi-Fi here breaks a working connection.
        mMain = WatchTestSupport.startConnected();
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .disconnect();
        waitForError(mMain.get(), R.string.lvr_sw_strings_error_msg_connection_lost1_txt, 5000);
    }

    @Test
    public void unansweredSearchShowsMSearchError() throws Exception {
        // A socket bound to a free loopback port receives the M-SEARCH but never answers it.
        try (DatagramSocket silent = new DatagramSocket(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            // Points the SSDP search at that socket through a system property, so no real
            // multicast is sent.
            System.setProperty(AsyncSearchTask.SSDP_ADDRESS_PROPERTY,
                    "127.0.0.1:" + silent.getLocalPort());
            mMain = WatchTestSupport.startWithSavedCamera();
            // The search starts only after the camera network is joined, so this waits for that
            // first.
            assertTrue(WatchHost.waitFor(() -> ((LiveViewRemoteApplication) mMain.get()
                    .getApplication()).getConnectionManager().isCameraConnected(), 5000));
            // The search has begun once its first M-SEARCH arrives; then its 20 s run out.
            silent.setSoTimeout(5000);
            // Blocks up to 5 s for the first M-SEARCH; a SocketTimeoutException here fails the
            // test.
            silent.receive(new DatagramPacket(new byte[1024], 1024));
            assertTrue(WatchHost.waitFor(() -> {
                // Each check moves the clock on 7 s, so three checks (21 s) pass the 20 s search
                // time.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
                return WatchTestSupport.showsError(mMain.get(),
                        R.string.lvr_sw_strings_error_msg_connection_failed2_txt);
            }, 15000));
        }
    }

    @Test
    public void unreadableDescriptionShowsUnsupportedCamera() throws Exception {
        mMain = WatchTestSupport.startMain();
        ((LiveViewRemoteApplication) mMain.get().getApplication()).getConnectionManager()
                .getEndPoint(mCamera.getBaseUrl() + "/postview/pict1.jpg");
        // This URL serves a picture instead of a device description, so reading the description
        // fails and the camera is reported as unsupported.
        waitForError(mMain.get(), R.string.lvr_sw_strings_error_msg_device_unsupported_txt, 5000);
    }
}
