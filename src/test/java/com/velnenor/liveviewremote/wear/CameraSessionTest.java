package com.velnenor.liveviewremote.wear;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.wearable.WearableNetwork;
import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.RequestPskDialogActivity;
import com.velnenor.liveviewremote.standin.CameraStandIn;
import com.velnenor.liveviewremote.standin.WatchHost;
import com.velnenor.liveviewremote.wear.view.MainGridFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraSessionTest {

    private CameraStandIn mCamera;

    private ActivityController<MainWearActivity> mMain;

    @Before
    public void setUp() throws Exception {
        mCamera = WatchHost.start("2.0.0", false);
        WearableNetwork.unpairAll();
    }

    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        mCamera.close();
    }

    @Test
    public void pickedCameraIsJoinedAndShowsLiveView() throws Exception {
        mMain = Robolectric.buildActivity(MainWearActivity.class).setup();
        final MainWearActivity main = mMain.get();
        final ListView list = main.findViewById(android.R.id.list);
        assertTrue(WatchHost.waitFor(() -> list.getAdapter().getItem(1) instanceof ScanResult, 5000));
        list.performItemClick(null, 1, 0);
        Intent ask = shadowOf(main).getNextStartedActivity();
        ActivityController<AskConnectionActivity> askController =
                Robolectric.buildActivity(AskConnectionActivity.class, ask).setup();

        WearableNetwork.pair("phone", Robolectric.buildService(
                com.velnenor.liveviewremote.MessageListenerService.class).create().get());
        Fragment askFragment = askController.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
        askFragment.getView().performClick();
        assertTrue(WatchHost.waitFor(() -> askController.get().isFinishing(), 5000));
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WatchHost.CAMERA_SSID, request.getStringExtra(RequestPskDialogActivity.EXTRA_SSID));

        WearableNetwork.unpairAll();
        WearableNetwork.pair("watch", Robolectric.buildService(MessageListenerService.class)
                .create().get());
        RequestPskDialogActivity phone =
                Robolectric.buildActivity(RequestPskDialogActivity.class, request).setup().get();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) phone.getFragmentManager()
                .findFragmentByTag("request psk")).getDialog();
        ((EditText) dialog.findViewById(R.id.setup_wifi_password)).setText(WatchHost.CAMERA_PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(WatchHost.waitFor(() -> main.getFragmentManager()
                .findFragmentById(R.id.content) instanceof MainGridFragment, 30000));
        ImageView liveView = main.findViewById(R.id.imageView);
        assertTrue(WatchHost.waitFor(() -> liveView.getDrawable() instanceof BitmapDrawable, 10000));
        assertTrue(WatchHost.waitFor(() -> main.findViewById(R.id.shoot_button).getVisibility() == View.VISIBLE, 10000));
    }
}
