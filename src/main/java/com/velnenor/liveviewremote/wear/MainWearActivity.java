/*
 * Drives the watch remote: on start it checks the device and the location permission, then takes
 * the shared connection manager from the application and either reconnects to a saved camera or
 * shows a device picker. Connection callbacks can arrive off the UI thread, so each one is posted
 * with runOnUiThread. When the connection reports ready, a camera controller is created, sized to
 * the display and its viewfinder started. Camera callbacks forward live frames, pictures and
 * capture availability to the live view fragment inside the main grid. Errors go through
 * handleError, whose dialog buttons return through onErrorCancel and onErrorAction, and onStop
 * releases the camera and connection so that onStart builds them again.
 */
package com.velnenor.liveviewremote.wear;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.Display;
import android.view.WindowManager;

import com.velnenor.liveviewremote.wear.camera.CameraController;
import com.velnenor.liveviewremote.wear.camera.CameraControllerFactory;
import com.velnenor.liveviewremote.wear.connectivity.ConnectionManager;
import com.velnenor.liveviewremote.wear.connectivity.DeviceDescriptionInfo;
import com.velnenor.liveviewremote.wear.preferences.LiveViewRemotePreferences;
import com.velnenor.liveviewremote.util.Constants;
import com.velnenor.liveviewremote.util.LogUtil;
import com.velnenor.liveviewremote.wear.util.PermissionUtil;
import com.velnenor.liveviewremote.wear.view.BitmapPool;
import com.velnenor.liveviewremote.wear.view.ConnectionProgressFragment;
import com.velnenor.liveviewremote.wear.view.ContentViewManager;
import com.velnenor.liveviewremote.wear.view.DeviceSelectFragment;
import com.velnenor.liveviewremote.wear.view.ErrorFragment;
import com.velnenor.liveviewremote.wear.view.LiveViewFragment;
import com.velnenor.liveviewremote.wear.view.MainGridFragment;
import com.velnenor.liveviewremote.wear.view.SettingsFragment;
import com.velnenor.liveviewremote.wear.view.WhyNeedPermissionsFragment;
import com.velnenor.liveviewremote.wear.view.receiver.BatteryStatusReceiver;

import java.util.List;

public class MainWearActivity extends WearableActivity implements LiveViewFragment.LiveViewAction,
        DeviceSelectFragment.DeviceSelectionListener, ErrorFragment.ErrorFragmentCallback,
        SettingsFragment.SettingsFragmentCallback, WhyNeedPermissionsFragment.PermissionsGrantedListener{

    /**
     * Checked in onStart before any access point scan; if it is not granted, a rationale fragment
     * is shown instead of connecting.
     */
    private static final String[] AP_SCAN_PERMISSIONS =
            {Manifest.permission.ACCESS_COARSE_LOCATION};

    private ContentViewManager mContentViewManager;

    /**
     * Null until onReady creates it, and set back to null by releaseCamera, so every use checks
     * for null first.
     */
    private CameraController mCameraController;

    /**
     * Borrowed from the application in prepareAndStartConnection and cleared in
     * releaseConnectionManager; it is null whenever no connection attempt is active.
     */
    private ConnectionManager mConnectionManager;

    private LiveViewRemotePreferences mLiveViewRemotePreferences;

    private BatteryStatusReceiver mBatteryStatusReceiver;

    /**
     * Registered with the connection manager in prepareAndStartConnection and removed in
     * releaseConnectionManager, so no callbacks reach the activity after onStop.
     */
    private final ConnectionManager.ConnectManagerListener mConnectManagerListener =
            new ConnectionManager.ConnectManagerListener() {

                @Override
                public void onConnecting(final String ssid) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Fragment f = mContentViewManager.getContentFragment();
                            // A progress fragment may already be showing, for example the one
                            // prepareAndStartConnection sets for a saved camera, so repeated
                            // onConnecting calls do not recreate it.
                            if (!(f instanceof ConnectionProgressFragment)) {
                                mContentViewManager.setContentFragment(
                                        ConnectionProgressFragment.createInstance(ssid));
                            }
                        }
                    });
                }

                @Override
                public void onConnected(String ssid, String psk) {
                    // Saving these credentials lets the next prepareAndStartConnection reconnect
                    // straight away through getPreviousCameraConfig instead of showing the picker.
                    mLiveViewRemotePreferences.setCameraConfig(ssid, psk);
                }

                @Override
                public void onReady(DeviceDescriptionInfo info) {
                    LogUtil.i("ready to connect camera" + info.getDeviceName());
                    // create camera instance
                    if (mCameraController == null) {
                        mCameraController = CameraControllerFactory.createCamera(info,
                                mSonyCameraManagerCallback);
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mContentViewManager.dismissDialog();
                            mContentViewManager.setContentFragment(new MainGridFragment());
                        }
                    });
                    // Runs on the calling thread rather than being posted. The controller gets the
                    // full display size in pixels, so a 320x320 screen passes 320 and 320.
                    Point displaySize = getDisplaySize();
                    mCameraController.initialize(displaySize.x, displaySize.y);
                    mCameraController.startViewfinder();
                }

                @Override
                public void onScanned(final List<ScanResult> scanResults) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Fragment fragment = mContentViewManager.getContentFragment();
                            // Scan results are dropped when the picker is not the current content.
                            if (fragment instanceof DeviceSelectFragment) {
                                ((DeviceSelectFragment)fragment).onScanned(scanResults);
                            }
                        }
                    });
                }

                @Override
                public void onError(final Constants.ErrorCode errorCode) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            handleError(errorCode);
                        }
                    });
                }
            };

    /**
     * Passed to the factory in onReady. Each UI update is posted to the UI thread and does nothing
     * when no live view fragment is on screen.
     */
    private final CameraController.CameraControllerCallback mSonyCameraManagerCallback =
            new CameraController.CameraControllerCallback() {

                @Override
                public void onFunctionAvailabilityChanged(final boolean stillCaptureAvailable,
                        final boolean timerStillCaptureAvailable,
                        final CameraController.RecordMovieState recordMovieState) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LiveViewFragment f = getLiveViewFragment();
                            if (f != null) {
                                f.onStillCaptureAvailabilityChanged(stillCaptureAvailable);
                                f.onTimerStillCaptureAvailabilityChanged(
                                        timerStillCaptureAvailable);
                                f.onRecordMovieStateChanged(recordMovieState);
                            }
                        }
                    });
                }

                @Override
                public void onPhotoResponse(String msg) {
                    LogUtil.i(msg);
                    // With preview on, the capture response is passed to getPicture and the
                    // fragment is told to wait; the bitmap later arrives through
                    // onGetPictureResponse. With preview off, the response is only logged.
                    if (mLiveViewRemotePreferences.isPreviewEnabled()) {
                        if (mCameraController != null) {
                            mCameraController.getPicture(msg);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    LiveViewFragment f = getLiveViewFragment();
                                    if (f != null) {
                                        f.onWaitPreview();
                                    }
                                }
                            });
                        } else {
                            // The controller can be released, for example by handleError or
                            // onStop, between the capture and its response.
                            LogUtil.e("ERROR: no camera");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    handleError(Constants.ErrorCode.ERROR_CONNECTIVITY);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onGetPictureResponse(final Bitmap bitmap) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LiveViewFragment f = getLiveViewFragment();
                            if (f != null) {
                                f.onGetPictureResponse(bitmap);
                            }
                        }
                    });
                }

                @Override
                public void onUpdateLiveView(final BitmapPool.BitmapContainer bitmapContainer) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LiveViewFragment f = getLiveViewFragment();
                            if (f != null) {
                                f.onUpdateLiveView(bitmapContainer);
                            }

                        }
                    });
                }

                @Override
                public void onError(final Constants.ErrorCode errorCode) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            handleError(errorCode);
                        }
                    });

                }
            };

    /**
     * Bound with the receiver in onStart and cleared in onStop, so battery errors only reach
     * handleError while the activity is started.
     */
    private final BatteryStatusReceiver.Listener mBatteryStatusListener =
            new BatteryStatusReceiver.Listener() {
                @Override
                public void onError(final Constants.ErrorCode errorCode) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            handleError(errorCode);
                        }
                    });
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContentViewManager = new ContentViewManager(this);

        mLiveViewRemotePreferences = new LiveViewRemotePreferences(getApplicationContext());
        mBatteryStatusReceiver = new BatteryStatusReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears any fragment or dialog left from before the stop, so the choice below always
        // picks the screen from scratch.
        mContentViewManager.removeContentFragment();
        mContentViewManager.dismissDialog();

        // An unsupported watch gets only the error dialog. No connection is started.
        if (!isSupportedWearDevice()) {
            handleError(Constants.ErrorCode.ERROR_UNSUPPORTED_WEAR_DEVICE);
        } else if (PermissionUtil.isAllGranted(getApplicationContext(), AP_SCAN_PERMISSIONS)) {
            prepareAndStartConnection();
        } else {
            mContentViewManager.setContentFragment(new WhyNeedPermissionsFragment());
        }

        mBatteryStatusReceiver.setListener(mBatteryStatusListener);
        mBatteryStatusReceiver.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mContentViewManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mContentViewManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes the keep-screen-on flag that prepareAndStartConnection adds.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both objects are dropped here, so each start builds a new camera controller and
        // connection manager.
        releaseCamera();
        releaseConnectionManager();

        mBatteryStatusReceiver.unbind();
        mBatteryStatusReceiver.setListener(null);
    }

    @Override
    public boolean isStillCaptureAvailable() {
        // Returns false until a controller exists, so the live view can ask before the camera is
        // ready.
        return mCameraController != null && mCameraController.isStillCaptureAvailable();
    }

    @Override
    public boolean isTimerStillCaptureAvailable() {
        return mCameraController != null && mCameraController.isTimerStillCaptureAvailable();
    }

    @Override
    public boolean isRecordMovieAvailable() {
        return mCameraController != null && mCameraController.isRecordMovieAvailable();
    }

    @Override
    public void takePicture() {
        // With no controller, the action is reported as a connectivity error dialog instead of
        // being ignored.
        if (mCameraController != null) {
            mCameraController.takePicture();
        } else {
            LogUtil.e("ERROR: no camera");
            handleError(Constants.ErrorCode.ERROR_CONNECTIVITY);
        }

    }

    @Override
    public void toggleMovieRec() {
        if (mCameraController != null) {
            mCameraController.toggleMovieRec();
        } else {
            LogUtil.e("ERROR: no camera");
            handleError(Constants.ErrorCode.ERROR_CONNECTIVITY);
        }
    }

    @Override
    public void startTimerShoot() {
        if (mCameraController != null) {
            mCameraController.startTimerShooting();
        } else {
            LogUtil.e("ERROR: no camera");
            handleError(Constants.ErrorCode.ERROR_CONNECTIVITY);
        }
    }

    @Override
    public void onDeviceSelected(ScanResult device) {
        // Connecting to the chosen access point is handed to AskConnectionActivity, which receives
        // the ScanResult under "extra_device".
        Intent intent = new Intent(this, AskConnectionActivity.class);
        intent.putExtra("extra_device", device);
        startActivity(intent);
    }

    @Override
    public void onAllPermissionsGranted() {
        // Removes the rationale fragment before starting the same connection flow that onStart
        // uses when permission is already granted.
        mContentViewManager.removeContentFragment();
        mContentViewManager.dismissDialog();

        prepareAndStartConnection();
    }

    @Override
    public void onLocationNotGranted(Constants.ErrorCode errorCode) {
        handleError(errorCode);
    }

    @Override
    public void onFinishAction() {
        finish();
    }

    @Override
    public void onErrorCancel(Constants.ErrorCode ecode) {
        mContentViewManager.dismissDialog();
        // Cancelling a permission-denied dialog keeps the activity open. Cancelling any other
        // error closes it.
        switch (ecode) {
        case ERROR_PERMISSION_DENIED:
            break;
        default:
            finish();
        }
    }

    @Override
    public void onErrorAction(Constants.ErrorCode errorCode) {
        mContentViewManager.dismissDialog();
        switch (errorCode) {
            case ERROR_PERMISSION_DENIED:
                PermissionUtil.startSettingsActivity(this);
                break;
            case ERROR_CONNECTION_FAILED:
                if (mConnectionManager != null) {
                    // Retries the failed connection through the existing manager. If the manager
                    // has already been released, nothing happens.
                    mConnectionManager.reConnectCamera();
                }
                break;
            case ERROR_AUTHENTICATION_FAILED:
                // Bad credentials: the saved camera is forgotten, the manager is reset and the
                // picker is shown, so the user chooses a camera again.
                mLiveViewRemotePreferences.forgetPreviouslyConnectedCamera();
                if (mConnectionManager != null) {
                    mConnectionManager.initialize();
                }
                mContentViewManager.setContentFragment(new DeviceSelectFragment());
                break;
            case ERROR_CONNECTION_FAILED_RECOMMEND_FORGET:
                // Handled the same way as an authentication failure: the saved camera is forgotten
                // and the picker is shown.
                mLiveViewRemotePreferences.forgetPreviouslyConnectedCamera();
                if (mConnectionManager != null) {
                    mConnectionManager.initialize();
                }
                mContentViewManager.setContentFragment(new DeviceSelectFragment());
                break;
            default:
                break;
        }
    }


    private void prepareAndStartConnection() {
        // Keeps the screen on while connecting and shooting; onStop clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // create connection manager
        LiveViewRemoteApplication app = (LiveViewRemoteApplication)getApplication();
        // The application owns the manager, so initConnectionManager must run before
        // getConnectionManager; releaseConnectionManager later hands it back.
        app.initConnectionManager();
        mConnectionManager = app.getConnectionManager();
        mConnectionManager.addConnectionManagerListener(mConnectManagerListener);

        // reconnect to the previously used camera, if any
        LiveViewRemotePreferences.CameraConfig config =
                mLiveViewRemotePreferences.getPreviousCameraConfig();
        if (config != null) {
            // The third argument is true for a saved configuration, while MessageListenerService
            // passes false for credentials received from the phone.
            mConnectionManager.connectCamera(config.ssid, config.psk, true);
            mContentViewManager.setContentFragment(
                    ConnectionProgressFragment.createInstance(config.ssid));
        } else {
            mContentViewManager.setContentFragment(new DeviceSelectFragment());
        }
    }

    private void releaseCamera() {
        if (mCameraController != null) {
            mCameraController.release();
            mCameraController = null;
        }
    }

    private void releaseConnectionManager() {
        if (mConnectionManager != null) {
            // The listener is removed before the application releases the manager, so late
            // callbacks cannot reach a stopped activity.
            mConnectionManager.removeConnectionManagerListener(mConnectManagerListener);
            mConnectionManager = null;
            LiveViewRemoteApplication app =
                    (LiveViewRemoteApplication)getApplication();
            app.releaseConnectionManager();
        }
    }

    /**
     * Returns null unless the main grid is the current content, so callers must handle a missing
     * live view.
     */
    private LiveViewFragment getLiveViewFragment() {
        // the LiveViewFragment is only available while the MainGridFragment is displayed
        Fragment fragment = mContentViewManager.getContentFragment();

        if (fragment instanceof MainGridFragment) {
            MainGridFragment mainGridFragment = (MainGridFragment) fragment;
            return mainGridFragment.getLiveViewFragment();
        } else {
            return null;
        }
    }

    private void handleError(Constants.ErrorCode errorCode) {
        LogUtil.i("error code: " + errorCode);
        // Error-specific cleanup runs before the dialog is shown. A camera-state error is ignored
        // only when a manager exists and reports no camera connection. Overheating releases both
        // the camera and the connection. A connectivity error releases only the camera. A
        // description or unsupported-camera error forgets the saved camera, so the next start
        // shows the picker.
        switch (errorCode) {
            case ERROR_CAMERA_STATE:
                if (mConnectionManager != null && !mConnectionManager.isCameraConnected()) {
                    LogUtil.w("no connection with camera");
                    return;
                }
                break;
            case ERROR_TEMPERATURE_CRITICAL:
                releaseCamera();
                releaseConnectionManager();
                break;
            case ERROR_CONNECTIVITY:
                releaseCamera();
                break;
            case ERROR_DEVICE_DESCRIPTION:
            case ERROR_UNSUPPORTED_CAMERA:
                mLiveViewRemotePreferences.forgetPreviouslyConnectedCamera();
                break;
            default:
                break;
        }
        // Every case that does not return shows the error dialog, whose buttons come back through
        // onErrorCancel and onErrorAction.
        mContentViewManager.showDialog(ErrorFragment.createInstance(errorCode));
    }

    private boolean isSupportedWearDevice() {
        // Exactly one manufacturer and model pair is accepted; any other watch gets the
        // unsupported-device error in onStart.
        return "Sony".equals(Build.MANUFACTURER)
                && "SmartWatch 3".equals(Build.MODEL);
    }

    private Point getDisplaySize() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        // Fills the point with the display's width and height in pixels for the controller's
        // viewfinder.
        display.getSize(point);
        return point;
    }

    @Override
    public void onCameraForgot() {
        // Drops the controller for the forgotten camera and resets the manager, so the picker
        // starts a fresh connection.
        releaseCamera();
        if (mConnectionManager != null) {
            mConnectionManager.initialize();
        }
        mContentViewManager.dismissDialog();
        mContentViewManager.setContentFragment(new DeviceSelectFragment());
    }
}
