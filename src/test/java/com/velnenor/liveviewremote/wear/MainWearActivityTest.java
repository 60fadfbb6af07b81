/*
 * Robolectric tests of the gates MainWearActivity passes before scanning: the watch model check,
 * the coarse location permission and battery overheating. The permission tests show
 * WhyNeedPermissionsFragment, request the permission and feed the result back to it, then check
 * the follow-on screens. The overheating test sends a sticky battery broadcast and checks that the
 * connection manager is released and ConnectOtherActivity closes. Every activity is created
 * through start, which records its controller so tearDown can destroy them all before closing the
 * camera.
 */
package com.velnenor.liveviewremote.wear;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;

import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.standin.CameraStandIn;
import com.velnenor.liveviewremote.standin.WatchHost;
import com.velnenor.liveviewremote.wear.view.DeviceSelectFragment;
import com.velnenor.liveviewremote.wear.view.WhyNeedPermissionsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

import static com.velnenor.liveviewremote.wear.WatchTestSupport.content;
import static com.velnenor.liveviewremote.wear.WatchTestSupport.errorMessage;
import static com.velnenor.liveviewremote.wear.WatchTestSupport.waitForError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1, J2, J15: the device gate, the location permission and overheating. */
@RunWith(RobolectricTestRunner.class)
public class MainWearActivityTest {

    /**
     * Opened in setUp for every test and closed in tearDown after all started activities are
     * destroyed.
     */
    private CameraStandIn mCamera;

    /** Every activity a test starts, stopped after it so that none scans on into the next. */
    private final List<ActivityController<?>> mStarted = new ArrayList<>();

    /**
     * Records the controller before returning, so tearDown destroys the activity even when a later
     * assertion fails.
     */
    private <T extends android.app.Activity> T start(ActivityController<T> controller) {
        mStarted.add(controller);
        return controller.get();
    }

    @Before
    public void setUp() throws Exception {
        mCamera = WatchHost.start("2.0.0", false);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : mStarted) {
            // Destroys activities in the order they were started; tests that start two activities
            // depend on this cleanup.
            controller.pause().stop().destroy();
        }
        mCamera.close();
    }

    @Test
    public void onlyTheSmartWatch3IsSupported() throws Exception {
        // With a different model string, the unsupported-watch error is shown with its title
        // hidden, and OK finishes the activity.
        ShadowBuild.setModel("SmartWatch 2");
        MainWearActivity other = start(WatchTestSupport.startMain());
        waitForError(other, R.string.lvr_sw_strings_error_title_wear_unsupported_txt, 2000);
        assertEquals(View.GONE, other.findViewById(R.id.error_title).getVisibility());
        other.findViewById(R.id.error_ok).performClick();
        assertTrue(other.isFinishing());

        // A second activity, started after the model is changed, passes the gate and goes straight
        // to device selection.
        ShadowBuild.setModel("SmartWatch 3");
        MainWearActivity watch = start(WatchTestSupport.startMain());
        assertNull(errorMessage(watch));
        assertTrue(content(watch) instanceof DeviceSelectFragment);
    }

    /**
     * Denies coarse location so the main activity opens on WhyNeedPermissionsFragment. Clicking it
     * issues the request, and the result is handed to the fragment directly. On a grant the shadow
     * permission is granted first, so any check made after the callback sees it.
     */
    private MainWearActivity askForLocation(int result) {
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainWearActivity main = start(WatchTestSupport.startMain());
        WhyNeedPermissionsFragment why = (WhyNeedPermissionsFragment) content(main);
        why.getView().performClick();
        // Robolectric records a permission request as an activity started for result with
        // ACTION_REQUEST_PERMISSIONS.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        why.onRequestPermissionsResult(1,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{result});
        // Runs work the callback posted to the main looper before the caller inspects the screen.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void grantedLocationStartsTheScan() throws Exception {
        MainWearActivity main = askForLocation(PackageManager.PERMISSION_GRANTED);
        assertTrue(content(main) instanceof DeviceSelectFragment);
    }

    @Test
    public void deniedLocationOffersTheSettingsAndCancelKeepsTheApp() throws Exception {
        MainWearActivity main = askForLocation(PackageManager.PERMISSION_DENIED);
        waitForError(main, R.string.lvr_sw_strings_permission_denied_msg_txt, 2000);
        // OK opens this app's details page in system settings.
        main.findViewById(R.id.error_ok).performClick();
        Intent settings = WatchTestSupport.nextStartedActivity(main);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        // A second, fresh activity checks the cancel path; the first stays in mStarted for
        // tearDown.
        main = askForLocation(PackageManager.PERMISSION_DENIED);
        waitForError(main, R.string.lvr_sw_strings_permission_denied_msg_txt, 2000);
        // Cancel closes the error and keeps the app open on its current screen.
        main.findViewById(R.id.error_cancel).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        assertNull(errorMessage(main));
    }

    @Test
    public void overheatingReleasesTheConnectionAndClosesConnectOther() throws Exception {
        MainWearActivity main = start(WatchTestSupport.startMain());
        ConnectOtherActivity connectOther =
                start(Robolectric.buildActivity(ConnectOtherActivity.class).setup());
        // Sent as sticky so the health extra is also delivered to a receiver registered after the
        // send.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        waitForError(main, R.string.lvr_sw_strings_error_msg_high_temperature_txt, 2000);
        // Overheating releases the connection manager, leaving the application with none.
        assertNull(((LiveViewRemoteApplication) main.getApplication()).getConnectionManager());
        assertTrue(connectOther.isFinishing());
    }
}
