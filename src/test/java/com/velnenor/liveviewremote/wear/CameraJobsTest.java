/*
 * Tests the watch driving a connected camera. Each test starts a CameraStandIn through
 * WatchHost.start with an API version and a no-media flag, then opens MainWearActivity through
 * WatchTestSupport. It clicks controls and polls camera and view state with WatchHost.waitFor,
 * asserting on its boolean result. tearDown destroys the activity before closing the camera, so
 * the app stops before its camera goes away.
 */
package com.velnenor.liveviewremote.wear;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.standin.CameraStandIn;
import com.velnenor.liveviewremote.standin.WatchHost;
import com.velnenor.liveviewremote.wear.preferences.LiveViewRemotePreferences;
import com.velnenor.liveviewremote.wear.view.DeviceSelectFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static com.velnenor.liveviewremote.wear.WatchTestSupport.isShown;
import static com.velnenor.liveviewremote.wear.WatchTestSupport.waitForError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 to J11, J14, J16: driving the connected camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    /**
     * Every test assigns this, directly or through connect, because tearDown closes it without a
     * null check.
     */
    private CameraStandIn mCamera;

    private ActivityController<MainWearActivity> mMain;

    /**
     * Preview is left at its default of on, and the activity is started already connected.
     */
    private MainWearActivity connect(String apiVersion, boolean noMedia) throws Exception {
        mCamera = WatchHost.start(apiVersion, noMedia);
        mMain = WatchTestSupport.startConnected();
        return mMain.get();
    }

    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        mCamera.close();
    }

    /**
     * A BitmapDrawable in the image view means at least one live view frame was shown. Once
     * recording, the record button stays while the shoot and timer buttons hide.
     */
    @Test
    public void liveViewShowsFramesAndControlsFollowTheCamera() throws Exception {
        MainWearActivity main = connect("2.0.0", false);
        ImageView liveView = main.findViewById(R.id.imageView);
        assertTrue(WatchHost.waitFor(() -> liveView.getDrawable() instanceof BitmapDrawable, 10000));
        assertTrue(isShown(main, R.id.timer_button));
        assertTrue(isShown(main, R.id.record_button));

        main.findViewById(R.id.record_button).performClick();
        assertTrue(WatchHost.waitFor(() -> "MovieRecording".equals(mCamera.getStatus())
                && isShown(main, R.id.record_button) && !isShown(main, R.id.shoot_button)
                && !isShown(main, R.id.timer_button), 10000));
    }

    @Test
    public void shotIsPreviewedUntilTapped() throws Exception {
        MainWearActivity main = connect("2.0.0", false);
        main.findViewById(R.id.shoot_button).performClick();
        ImageView preview = main.findViewById(R.id.preview_view);
        // The asserts right after performClick below check the preview is hidden and the shoot
        // button shown again without any wait.
        assertTrue(WatchHost.waitFor(() -> preview.isShown(), 10000));
        assertEquals(1, mCamera.getPicturesTaken());
        assertNotNull(preview.getDrawable());
        assertFalse(isShown(main, R.id.shoot_button));

        preview.performClick();
        assertFalse(preview.isShown());
        assertTrue(isShown(main, R.id.shoot_button));
    }

    /**
     * The progress bar shows at once. The picture comes at least 2000 ms after the click, and then
     * the preview appears and the camera's self-timer is back at 0.
     */
    @Test
    public void selfTimerShotWaitsTwoSecondsAndResetsTheTimer() throws Exception {
        MainWearActivity main = connect("2.0.0", false);
        long start = System.currentTimeMillis();
        main.findViewById(R.id.timer_button).performClick();
        assertTrue(isShown(main, R.id.timer_progress_bar));
        assertTrue(WatchHost.waitFor(() -> mCamera.getPicturesTaken() == 1, 10000));
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertTrue(WatchHost.waitFor(() -> isShown(main, R.id.preview_view)
                && mCamera.getSelfTimer() == 0, 10000));
    }

    @Test
    public void recordButtonStartsAndStopsTheMovie() throws Exception {
        MainWearActivity main = connect("2.0.0", false);
        ImageView record = main.findViewById(R.id.record_button);
        record.performClick();
        assertTrue(WatchHost.waitFor(() -> "MovieRecording".equals(mCamera.getStatus())
                && icon(record) == R.drawable.lvr_sw_movie_rec_stop_selector, 10000));

        record.performClick();
        assertTrue(WatchHost.waitFor(() -> "IDLE".equals(mCamera.getStatus())
                && icon(record) == R.drawable.lvr_sw_movie_rec_start_selector, 10000));
    }

    /**
     * Reads the resource id the current drawable was loaded from, which tells the start and stop
     * icons apart.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * A down at x=300 and an up at x=20 on the same row form a leftward swipe of 280 pixels. The
     * pager moves to the settings column, as the next test asserts.
     */
    private static void swipeToSettings(MainWearActivity main) {
        View pager = main.findViewById(R.id.pager);
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 100, 0));
    }

    /**
     * Preview starts on, so one click turns it off in the preferences. Forgetting is tried twice,
     * each time pausing the main activity while ForgetDeviceActivity runs and resuming it
     * afterwards. Cancel keeps the saved camera and the settings page, while OK removes it, and
     * SettingsFragment's onResume then brings back DeviceSelectFragment.
     */
    @Test
    public void settingsTurnPreviewOffAndForgetTheCamera() throws Exception {
        MainWearActivity main = connect("2.0.0", false);
        swipeToSettings(main);
        assertTrue(isShown(main, R.id.settings_preview));
        assertFalse(isShown(main, R.id.imageView));
        ((CheckBox) main.findViewById(R.id.settings_preview)).performClick();
        assertFalse(new LiveViewRemotePreferences(main).isPreviewEnabled());

        main.findViewById(R.id.settings_forget_camera).performClick();
        Intent forget = WatchTestSupport.nextStartedActivity(main);
        mMain.pause();
        ForgetDeviceActivity forgetActivity =
                Robolectric.buildActivity(ForgetDeviceActivity.class, forget).setup().get();
        assertEquals(main.getString(R.string.lvr_sw_strings_settings_forget_camera_des_txt,
                WatchHost.CAMERA_SSID),
                ((TextView) forgetActivity.findViewById(R.id.forget_message)).getText().toString());
        forgetActivity.findViewById(R.id.forget_cancel).performClick();
        assertTrue(forgetActivity.isFinishing());
        mMain.resume();
        assertNotNull(new LiveViewRemotePreferences(main).getPreviousCameraConfig());
        assertTrue(isShown(main, R.id.settings_preview));

        main.findViewById(R.id.settings_forget_camera).performClick();
        mMain.pause();
        forgetActivity = Robolectric.buildActivity(ForgetDeviceActivity.class,
                WatchTestSupport.nextStartedActivity(main)).setup().get();
        forgetActivity.findViewById(R.id.forget_ok).performClick();
        mMain.resume();
        assertNull(new LiveViewRemotePreferences(main).getPreviousCameraConfig());
        assertTrue(WatchHost.waitFor(
                () -> WatchTestSupport.content(main) instanceof DeviceSelectFragment, 5000));
    }

    @Test
    public void shotWithPreviewOffIsNotFetched() throws Exception {
        // Preview is turned off before the activity starts, so the app reads the off value from
        // the start.
        mCamera = WatchHost.start("2.0.0", false);
        new LiveViewRemotePreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .setPreviewEnabled(false);
        mMain = WatchTestSupport.startConnected();
        MainWearActivity main = mMain.get();
        main.findViewById(R.id.shoot_button).performClick();
        // With preview off, the shoot button comes back after the shot, and neither the preview
        // nor its progress bar ever shows.
        assertTrue(WatchHost.waitFor(() -> mCamera.getPicturesTaken() == 1
                && isShown(main, R.id.shoot_button), 10000));
        assertFalse(isShown(main, R.id.preview_view));
        assertFalse(isShown(main, R.id.preview_progress_bar));
    }

    @Test
    public void storageWithoutMediaShowsMemoryError() throws Exception {
        // A camera with no media makes the saved-camera start end in the device error message
        // within 20000 ms.
        mCamera = WatchHost.start("2.0.0", true);
        mMain = WatchTestSupport.startWithSavedCamera();
        waitForError(mMain.get(), R.string.lvr_sw_strings_error_msg_device_error1_txt, 20000);
    }

    @Test
    public void oldApiVersionIsUnsupportedAndForgotten() throws Exception {
        // "1.9.0" is lower than the "2.0.0" the other tests use. It leads to the unsupported
        // message, and the saved camera is removed.
        mCamera = WatchHost.start("1.9.0", false);
        mMain = WatchTestSupport.startWithSavedCamera();
        waitForError(mMain.get(), R.string.lvr_sw_strings_error_msg_device_unsupported_txt, 20000);
        assertNull(new LiveViewRemotePreferences(mMain.get()).getPreviousCameraConfig());
    }

    /**
     * idleFor advances the main looper's clock. The touch at 2 minutes restarts the idle count. At
     * 4 minutes, 2 minutes after the touch, the app is still open; at 5 minutes 1 second, 3
     * minutes 1 second after the touch, it is finishing.
     */
    @Test
    public void threeMinutesWithoutTouchCloseTheApp() throws Exception {
        MainWearActivity main = connect("2.0.0", false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        main.findViewById(R.id.imageView).getRootView().dispatchTouchEvent(MotionEvent.obtain(
                0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(main.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(main.isFinishing());
    }
}
