/*
 * Drives a networked camera by posting JSON-RPC requests over HTTP to the endpoint stored under
 * the "camera" key, while a SonyCameraEventsObserver supplies the latest camera status, shoot
 * mode, camera function and available-API list that every decision reads. initialize must run
 * first, because it creates that observer and learns which optional methods the camera lists. Each
 * user action claims the shared busy flag mIsCameraApiAvailable and then runs its HTTP calls on
 * its own single-thread executor. A second task queued behind the first recomputes function
 * availability in updateShootModeStatus once the flag is restored. Results, availability and
 * errors go to one callback guarded by mSonyCameraManagerCallbackLock, which release clears so
 * that late results are dropped.
 */
package com.velnenor.liveviewremote.wear.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.liveviewremote.wear.camera.api.ActTakePicture;
import com.velnenor.liveviewremote.wear.camera.api.ApiRequest;
import com.velnenor.liveviewremote.wear.camera.api.GetApplicationInfo;
import com.velnenor.liveviewremote.wear.camera.api.GetMethodTypes;
import com.velnenor.liveviewremote.wear.camera.api.SetCameraFunction;
import com.velnenor.liveviewremote.wear.camera.api.SetSelfTimer;
import com.velnenor.liveviewremote.wear.camera.api.SetShootMode;
import com.velnenor.liveviewremote.wear.camera.api.StartLiveView;
import com.velnenor.liveviewremote.wear.camera.api.StartMovieRec;
import com.velnenor.liveviewremote.wear.camera.api.StartRecMode;
import com.velnenor.liveviewremote.wear.camera.api.StopLiveView;
import com.velnenor.liveviewremote.wear.camera.api.StopMovieRec;
import com.velnenor.liveviewremote.wear.camera.api.events.AvailableApiListEvent;
import com.velnenor.liveviewremote.wear.camera.api.events.CameraFunctionEvent;
import com.velnenor.liveviewremote.wear.camera.api.events.CameraStatusEvent;
import com.velnenor.liveviewremote.wear.camera.api.events.ShootModeEvent;
import com.velnenor.liveviewremote.wear.camera.api.events.SonyCameraEventsObserver;
import com.velnenor.liveviewremote.wear.camera.api.events.SonyCameraEventsObserver.SonyCameraEventReceiver;
import com.velnenor.liveviewremote.wear.camera.api.events.StorageInformationEvent;
import com.velnenor.liveviewremote.wear.connectivity.ConnectUtil;
import com.velnenor.liveviewremote.wear.connectivity.DeviceDescriptionInfo;
import com.velnenor.liveviewremote.wear.connectivity.HttpClient;
import com.velnenor.liveviewremote.wear.connectivity.HttpResponse;
import com.velnenor.liveviewremote.util.Constants.ErrorCode;
import com.velnenor.liveviewremote.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SonyCameraController extends CameraController {

    /**
     * Seconds passed to SetSelfTimer by startTimerShooting, so a timer shot fires two seconds
     * after the request.
     */
    private static final int SELF_TIMER_DEFAULT_SEC = 2;
    /**
     * Longest wait, in milliseconds, for the first observer update in startObserver and for the
     * event confirming a camera function or shoot mode change.
     */
    private static final int API_AWAIT_DURATION_MSEC = 2000;
    /**
     * Longest wait, in milliseconds, in waitForIdle and awaitApiAvailable, which may cover a
     * self-timer countdown or a mode switch.
     */
    private static final int IDLE_AWAIT_DURATION_MSEC = 4000;
    /**
     * Lowest major version accepted by checkCameraRemoteApiVersion: a version string "2.0.0"
     * yields 2 and is accepted, while "1.5" yields 1 and is reported as ERROR_UNSUPPORTED_CAMERA.
     */
    private static final int SUPPORTED_API_VERSION_MAJOR_NUMBER = 2;

    /**
     * JSON-RPC field names and version value; getResult and getResultArray read the "result"
     * member, which holds a JSON array indexed by position.
     */
    public static final String JSON_RPC_KEY_VERSION = "version";
    public static final String JSON_RPC_KEY_METHOD = "method";
    public static final String JSON_RPC_KEY_RESULT = "result";
    public static final String JSON_RPC_KEY_PARAMS = "params";
    public static final String JSON_RPC_KEY_ID = "id";
    public static final String JSON_RPC_VAL_VERSION_1 = "1.0";
    /**
     * Key into mEndpointMap for the endpoint that both postToCamera and the event observer talk
     * to.
     */
    private static final String JSON_END_CAMERA = "camera";

    /**
     * Null until initialize creates it, and replaced on each later initialize; every helper except
     * release dereferences it without a null check, so actions need a prior initialize.
     */
    private SonyCameraEventsObserver mEventObserver;

    private final HttpClient mHttpClient;

    /**
     * Named service endpoints taken from the device description; only the camera entry is looked
     * up here.
     */
    private Map<String, Uri> mEndpointMap;

    /**
     * Height and width given to StartLiveView.parseImage when frames are decoded; both are set in
     * initialize.
     */
    private int mDisplayHeight;

    private int mDisplayWidth;

    /**
     * Live-view stream shared between the viewfinder worker and the stopViewfinder worker;
     * whichever closes it also sets the field back to null.
     */
    private BufferedInputStream mViewfinderStream;

    /**
     * Set by startViewfinder before its worker starts, and cleared when that worker ends or when
     * stopViewfinder closes the stream; it keeps a second viewfinder worker from starting.
     */
    private AtomicBoolean mIsViewfinderStarted = new AtomicBoolean(false);

    /**
     * Read and written only while holding mSonyCameraManagerCallbackLock; null after release,
     * which turns every later notification into a no-op.
     */
    private CameraControllerCallback mSonyCameraManagerCallback;

    /**
     * Derived value written only by updateShootModeStatus; NOT_AVAILABLE is what
     * isRecordMovieAvailable tests against.
     */
    private RecordMovieState mRecordMovieState = RecordMovieState.NOT_AVAILABLE;

    /**
     * True when the getMethodTypes reply mentions setSelfTimer; it allows timer capture to be
     * offered and makes takePicture reset the timer to zero before shooting.
     */
    private boolean mIsTimerStillCaptureSupported;

    /**
     * True when the getMethodTypes reply mentions startRecMode; startViewfinder then sends
     * StartRecMode before starting live view.
     */
    private boolean mIsStartRecSupported;

    /**
     * Availability flags computed by updateShootModeStatus and read through the synchronized
     * getters, which share the same monitor so a read never sees a half-finished recompute.
     */
    private boolean mIsStillCaptureAvailable;

    private boolean mIsTimerStillCaptureAvailable;

    private String mDeviceName;

    /**
     * Busy flag, true while no action runs. Each action claims it with compareAndSet(true, false),
     * so a second request while busy is silently ignored, and its worker sets it back to true on
     * every exit path. While it is false, updateShootModeStatus reports every function as
     * unavailable.
     */
    private AtomicBoolean mIsCameraApiAvailable = new AtomicBoolean(true);

    /**
     * Guards every read and write of mSonyCameraManagerCallback, so release cannot clear the
     * callback in the middle of a notification.
     */
    private final Object mSonyCameraManagerCallbackLock = new Object();

    /**
     * Long-lived receiver, registered in initialize, whose events arrive through a Handler on the
     * main looper; status and shoot mode changes trigger a recompute of function availability.
     */
    private SonyCameraEventReceiver mCameraEventListener = new SonyCameraEventReceiver(new Handler(
            Looper.getMainLooper())) {
        @Override
        public void onCameraStatusChanged(CameraStatusEvent cameraStatus) {
            super.onCameraStatusChanged(cameraStatus);
            // The busy flag is passed as canNotify, so while an action runs the availability is
            // recomputed but not pushed; the action's own follow-up task pushes it once the flag
            // is restored.
            updateShootModeStatus(mIsCameraApiAvailable.get());
        }

        @Override
        public void onShootModeChanged(ShootModeEvent shootMode) {
            super.onShootModeChanged(shootMode);
            updateShootModeStatus(mIsCameraApiAvailable.get());
        }

        @Override
        public void onStorageInfoChanged(StorageInformationEvent storageInfo) {
            super.onStorageInfoChanged(storageInfo);
            // Only losing storage is reported; an event showing available storage produces no
            // callback.
            if (!storageInfo.isStorageAvailable()) {
                notifyOnError(ErrorCode.ERROR_MEDIA_STATE);
            }
        }

        @Override
        public void onError(ErrorCode id) {
            super.onError(id);
            // Observer errors are forwarded unchanged to the controller callback.
            notifyOnError(id);
        }
    };

    //camera constructor
    public SonyCameraController(DeviceDescriptionInfo deviceDescriptionInfo,
            CameraControllerCallback callback) {
        // The constructor only copies the device name and endpoints; no network traffic happens
        // until initialize.
        mDeviceName = deviceDescriptionInfo.getDeviceName();
        mEndpointMap = deviceDescriptionInfo.getEndPoints();
        synchronized (mSonyCameraManagerCallbackLock) {
            mSonyCameraManagerCallback = callback;
        }
        mHttpClient = new HttpClient();
    }

    @Override
    public void initialize(int displayWidth, int displayHeight) {
        LogUtil.methodEntry();
        // The version check runs on its own executor and does not block, while getSupportedApi
        // below is a blocking HTTP call on the calling thread, so the support flags are set before
        // the observer starts.
        checkCameraRemoteApiVersion();
        // Stopping any previous observer lets initialize be called again without two observers
        // running at once.
        if (mEventObserver != null) {
            mEventObserver.stop();
        }
        getSupportedApi();
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;

        // The main receiver is registered before startObserver starts the observer, so it also
        // sees the first status and shoot mode events.
        mEventObserver = new SonyCameraEventsObserver(mEndpointMap.get(JSON_END_CAMERA));
        mEventObserver.registerEventReceiver(mCameraEventListener);

        // startObserver blocks the calling thread for up to API_AWAIT_DURATION_MSEC, waiting for
        // the first shoot mode event.
        startObserver();
        LogUtil.i("initialize end" + mDeviceName);
    }

    @Override
    public void release() {
        LogUtil.methodEntry();
        // The callback is cleared first, so a worker that finishes after this point reports
        // nothing.
        synchronized (mSonyCameraManagerCallbackLock) {
            mSonyCameraManagerCallback = null;
        }
        if (mEventObserver != null) {
            mEventObserver.unregisterEventReceiver(mCameraEventListener);
            mEventObserver.stop();
        }
        // This does nothing unless a viewfinder is running; otherwise it stops live view on a
        // background thread.
        stopViewfinder();

        LogUtil.i("release end " + mDeviceName);
    }

    @Override
    public synchronized boolean isStillCaptureAvailable() {
        return mIsStillCaptureAvailable;
    }

    @Override
    public synchronized boolean isTimerStillCaptureAvailable() {
        return mIsTimerStillCaptureAvailable;
    }

    @Override
    public synchronized boolean isRecordMovieAvailable() {
        // Both NOT_RECORDING and RECORDING count as available, so the movie control stays usable
        // while recording and can stop it.
        return mRecordMovieState != RecordMovieState.NOT_AVAILABLE;
    }

    @Override
    public void takePicture() {
        LogUtil.i("take picture");
        // Only the caller that flips the flag from true to false proceeds; the immediate update
        // then tells the callback that all functions are unavailable.
        if (mIsCameraApiAvailable.compareAndSet(true, false)) {
            updateShootModeStatus(true);
            // A fresh single-thread executor runs its tasks in submission order, so the second
            // task below runs only after the shot has finished and the busy flag is back to true.
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // This early return happens before the try block, so the busy flag has to be
                    // restored here as well.
                    if (!prepareShoot(ShootModeEvent.SHOOT_MODE_STILL)) {
                        notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                        mIsCameraApiAvailable.set(true);
                        return;
                    }
                    String result = null;
                    HttpResponse response = null;
                    try {
                        // With timer support, the self-timer is set to zero before shooting;
                        // failures in this step are only logged, and the shot is attempted anyway.
                        if (mIsTimerStillCaptureSupported) {
                            if (!awaitApiAvailable("setSelfTimer")) {
                                LogUtil.i("awaitApiAvailable failed");
                            }
                            response = postToCamera(new SetSelfTimer(0));
                            if (response == null) {
                                LogUtil.w("setTimer failed");
                            }
                            if (!waitForIdle()) {
                                LogUtil.i("waitForIdle failed");
                            }
                            // The timer response is closed here because the variable is reused for
                            // the shot response, which the finally block closes.
                            if (response != null) {
                                response.close();
                            }
                        }
                        response = postToCamera(new ActTakePicture());
                        // result[0] of the reply, serialized as a JSON array of image URLs;
                        // getPicture later parses this same text.
                        result = getResultArray(response, 0);
                        if (result == null) {
                            LogUtil.e("no response");
                            notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                            return;
                        }
                    } catch (IOException e) {
                        LogUtil.e("IOException");
                        notifyOnError(ErrorCode.ERROR_CONNECTIVITY);
                        return;
                    } catch (JSONException e) {
                        LogUtil.e("JSONException");
                        notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                        return;
                    } finally {
                        if (response != null) {
                            response.close();
                        }
                        // This runs on every exit from the try block, including the early returns,
                        // so the busy flag never stays claimed.
                        mIsCameraApiAvailable.set(true);
                    }
                    synchronized (mSonyCameraManagerCallbackLock) {
                        // The photo is reported only on success, after the busy flag is released
                        // and outside the try block.
                        if (mSonyCameraManagerCallback != null && result != null) {
                            mSonyCameraManagerCallback.onPhotoResponse(result);
                        }
                    }
                }
            });
            // This runs after the shot task and pushes the final availability with the busy flag
            // restored, then shuts the executor down so its thread can end.
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    updateShootModeStatus(true);
                    executorService.shutdown();
                }
            });
        }
    }

    @Override
    public void getPicture(final String resultArray) {
        LogUtil.i("get picture");
        // Fetching the picture uses the same busy flag as shooting, so it cannot overlap any other
        // action.
        if (mIsCameraApiAvailable.compareAndSet(true, false)) {
            updateShootModeStatus(true);
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(new Runnable() {

                @Override
                public void run() {
                    HttpResponse response = null;
                    BufferedInputStream input = null;
                    Bitmap bmp = null;
                    try {
                        JSONArray array = new JSONArray(resultArray);
                        Uri endPoint = Uri.parse(array.getString(0));
                        response = mHttpClient.get(endPoint);
                        LogUtil.i("response " + response.getResponseCode());
                        input = new BufferedInputStream(response.getResponseStream());
                        // BitmapFactory.decodeStream returns null when the bytes cannot be
                        // decoded; bmp then stays null and the callback below is skipped.
                        bmp = BitmapFactory.decodeStream(input);
                    } catch (IOException e) {
                        LogUtil.e("IOException");
                        notifyOnError(ErrorCode.ERROR_CONNECTIVITY);
                    } catch (JSONException e) {
                        LogUtil.e("JSONException");
                        notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                    } finally {
                        // The buffered stream is closed before the response that owns the
                        // underlying stream.
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                //Close quietly
                            }
                        }
                        if (response != null) {
                            response.close();
                        }
                        // Restored on every path, including the exception branches.
                        mIsCameraApiAvailable.set(true);
                    }

                    // Notify successfully acquired picture.
                    synchronized (mSonyCameraManagerCallbackLock) {
                        if (mSonyCameraManagerCallback != null && bmp != null) {
                            mSonyCameraManagerCallback.onGetPictureResponse(bmp);
                        }
                    }
                }
            });
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    updateShootModeStatus(true);
                    executorService.shutdown();
                }
            });
        }
    }

    @Override
    public void startViewfinder() {
        LogUtil.i("start viewfinder");
        // Returns early while a viewfinder worker is still running.
        if (mIsViewfinderStarted.get()) {
            LogUtil.w("viewfinder already started");
            return;
        }
        mIsViewfinderStarted.set(true);
        // This executor is shut down on every exit path: the early returns do it explicitly, and
        // the finally block does it for the rest.
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                HttpResponse getResponse = null;
                HttpResponse prepareResponse = null;
                final StartLiveView liveView = new StartLiveView();
                try {
                    // When the camera lists startRecMode, record mode is entered first, and a
                    // missing result[0] aborts live view with a camera-state error.
                    if (mIsStartRecSupported) {
                        prepareResponse = postToCamera(new StartRecMode());
                        String result = getResult(prepareResponse, 0);
                        if (result == null) {
                            LogUtil.e("recMode response null");
                            notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                            executorService.shutdown();
                            return;
                        }
                    }

                    // The StartLiveView reply carries the live-view URL in result[0]; a GET
                    // request on that URL yields the stream of frames.
                    response = postToCamera(liveView);
                    if (response == null) {
                        LogUtil.e("response null");
                        notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                        executorService.shutdown();
                        return;
                    }
                    LogUtil.i("response " + response.getResponseCode());
                    String result = ConnectUtil.getResult(response);
                    JSONObject strJson = new JSONObject(result);
                    JSONArray resultArray = strJson.getJSONArray(JSON_RPC_KEY_RESULT);
                    //getLiveviewUrl
                    Uri liveViewUrl = Uri.parse(resultArray.get(0).toString());
                    getResponse = mHttpClient.get(liveViewUrl);
                    LogUtil.i("parse " + liveViewUrl.toString());
                    // The stream is stored in a field rather than a local variable so that
                    // stopViewfinder can close it from its own thread.
                    mViewfinderStream = new BufferedInputStream(
                            getResponse.getResponseStream());
                    // The callback is copied under the lock and then used without it, so the lock
                    // is not held while parseImage reads the stream.
                    CameraControllerCallback managerCallback;
                    synchronized (mSonyCameraManagerCallbackLock) {
                        managerCallback = mSonyCameraManagerCallback;
                    }
                    if (managerCallback != null) {
                        liveView.parseImage(mViewfinderStream, managerCallback,
                                mDisplayWidth, mDisplayHeight);
                    }
                } catch (IOException e) {
                    LogUtil.e("Viewfinder thread got " + e);
                    notifyOnError(ErrorCode.ERROR_CONNECTIVITY);
                } catch (JSONException e) {
                    LogUtil.e("Viewfinder thread got " + e);
                    notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                } finally {
                    //close stream and responses
                    if (mViewfinderStream != null) {
                        try {
                            mViewfinderStream.close();
                        } catch (IOException e) {
                            //Close quietly
                        }
                        // Nulling the field keeps stopViewfinder from closing this stream again if
                        // it runs afterwards.
                        mViewfinderStream = null;
                    }
                    if (prepareResponse != null) {
                        prepareResponse.close();
                    }
                    if (response != null) {
                        response.close();
                    }
                    if (getResponse != null) {
                        getResponse.close();
                    }
                    // Clearing the flag last, once everything is closed, lets startViewfinder run
                    // again.
                    mIsViewfinderStarted.set(false);
                    executorService.shutdown();
                }
            }
        });
    }

    @Override
    public void stopViewfinder() {
        LogUtil.i("stop viewfinder");
        // Without a running viewfinder there is nothing to stop, and no request is sent.
        if (!mIsViewfinderStarted.get()) {
            LogUtil.w("viewfinder not started");
            return;
        }
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                try {
                    // The stopLiveview request is sent first; whatever its outcome, the stream is
                    // still closed below.
                    response = postToCamera(new StopLiveView());
                    String result = getResult(response, 0);
                    if (result == null) {
                        // The stream below is closed all the same.
                        notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                    } else {
                        LogUtil.i("response " + result);
                    }
                } catch (IOException e) {
                    LogUtil.e("IOException");
                    notifyOnError(ErrorCode.ERROR_CONNECTIVITY);
                } catch (JSONException e) {
                    LogUtil.e("JSONException");
                    notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
                // Ensure that the stream is closed.
                if (mViewfinderStream != null) {
                    // The field is copied and nulled before the close, so the viewfinder worker's
                    // finally block, if it runs later, finds null and does not close it again.
                    BufferedInputStream inputStream = mViewfinderStream;
                    mViewfinderStream = null;
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        //Close quietly
                    }
                    // The flag is cleared here only when this thread closed the stream; otherwise
                    // the viewfinder worker's finally block clears it.
                    mIsViewfinderStarted.set(false);
                }
                executorService.shutdown();
            }
        });
    }

    @Override
    public void toggleMovieRec() {
        // Idle status starts recording and movie-recording status stops it; any other status
        // leaves the request unanswered.
        if (CameraStatusEvent.STATUS_IDLE
                .equals(mEventObserver.getLastCameraStatus().mCameraStatus)) {
            startMovieRec();
        } else if (CameraStatusEvent.STATUS_MOVIE_RECORDING
                .equals(mEventObserver.getLastCameraStatus().mCameraStatus)) {
            stopMovieRec();
        }
    }

    @Override
    public void startTimerShooting() {
        // Always uses the fixed SELF_TIMER_DEFAULT_SEC delay.
        setSelfTimerAndShooting(SELF_TIMER_DEFAULT_SEC);
    }

    /**
     * Runs asynchronously from initialize, so an unsupported-version error can arrive after
     * initialize has returned, and it does not stop initialization.
     */
    private void checkCameraRemoteApiVersion() {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                try {
                    response = postToCamera(new GetApplicationInfo());
                    // The version string is taken from result[1] of the getApplicationInfo reply.
                    String json = getResult(response, 1);
                    if (json == null) {
                        LogUtil.e("no response");
                        notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                        return;
                    }

                    //getVersion
                    String version = json.substring(0, json.indexOf("."));
                    // Only the digits before the first dot are parsed, so "2.4.1" gives the major
                    // number 2.
                    int major = Integer.parseInt(version);

                    if (major < SUPPORTED_API_VERSION_MAJOR_NUMBER) {
                        LogUtil.e("unsupported API version");
                        notifyOnError(ErrorCode.ERROR_UNSUPPORTED_CAMERA);
                    }
                } catch (IOException e) {
                    LogUtil.e("IOException");
                    notifyOnError(ErrorCode.ERROR_CONNECTIVITY);
                } catch (JSONException e) {
                    LogUtil.e("JSONException");
                    notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                } finally {
                    if (response != null) {
                        response.close();
                    }
                    executorService.shutdown();
                }
            }
        });
    }

    /**
     * Blocks the caller until the first shoot mode event arrives or API_AWAIT_DURATION_MSEC runs
     * out; a timeout is not treated as an error, and initialization simply goes on.
     */
    private void startObserver() {
        final CountDownLatch latch = new CountDownLatch(1);
        SonyCameraEventReceiver observerListener = new SonyCameraEventReceiver(new Handler(
                Looper.getMainLooper())) {
            @Override
            public void onShootModeChanged(ShootModeEvent shootMode) {
                super.onShootModeChanged(shootMode);
                latch.countDown();
            }
        };

        // The temporary receiver is registered before the observer starts, so the first event
        // cannot be missed; the finally block removes it again.
        mEventObserver.registerEventReceiver(observerListener);
        mEventObserver.start();

        try {
            // Wait for observer first update.
            latch.await(API_AWAIT_DURATION_MSEC, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LogUtil.e("Failed to get availability of some API", e);
        } finally {
            mEventObserver.unregisterEventReceiver(observerListener);
        }
    }

    /**
     * Runs synchronously on the caller's thread; on a null body or IOException the two support
     * flags keep their previous values, which are false on the first call.
     */
    private void getSupportedApi() {
        LogUtil.methodEntry();
        HttpResponse response = null;
        try {
            response = postToCamera(new GetMethodTypes());
            String result = ConnectUtil.getResult(response);
            if (result == null) {
                return;
            }
            // This is a substring test on the whole reply text, not a parse, so any occurrence of
            // the method name anywhere in the body counts as support.
            mIsTimerStillCaptureSupported = result.contains("setSelfTimer");
            mIsStartRecSupported = result.contains("startRecMode");
            LogUtil.d("mIsTimerStillCaptureSupported: " + mIsTimerStillCaptureSupported);
            LogUtil.d("mIsStartRecSupported: " + mIsStartRecSupported);
        } catch (IOException e) {
            LogUtil.w("Failed to getSupportedApi cause: " + e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Synchronized with the availability getters, it rebuilds all three values from the observer's
     * latest status and shoot mode and then optionally pushes them to the callback.
     */
    private synchronized void updateShootModeStatus(boolean canNotify) {
        CameraStatusEvent cameraStatus = mEventObserver.getLastCameraStatus();
        ShootModeEvent availableShootMode = mEventObserver.getLastShootMode();
        // Every function starts unavailable, and only the IDLE and MovieRecording branches turn
        // some on.
        mIsStillCaptureAvailable = false;
        mIsTimerStillCaptureAvailable = false;
        mRecordMovieState = RecordMovieState.NOT_AVAILABLE;
        if (cameraStatus == null || availableShootMode == null || !mIsCameraApiAvailable.get()) {
            // Everything stays unavailable until both events have arrived, and also while an
            // operation holds the busy flag.
        } else if (CameraStatusEvent.STATUS_IDLE.equals(cameraStatus.mCameraStatus)) {
            // When idle, the camera offers whichever modes it lists: candidates holding the still
            // and movie constants enable still capture (and timer capture if it is supported) and
            // set the movie state to NOT_RECORDING.
            for (String mode : availableShootMode.mShootModeCandidates) {
                if (ShootModeEvent.SHOOT_MODE_STILL.equals(mode)) {
                    mIsStillCaptureAvailable = true;
                    if (mIsTimerStillCaptureSupported) {
                        mIsTimerStillCaptureAvailable = true;
                    }
                } else if (ShootModeEvent.SHOOT_MODE_MOVIE.equals(mode)) {
                    mRecordMovieState = RecordMovieState.NOT_RECORDING;
                }
            }
        } else if (CameraStatusEvent.STATUS_MOVIE_RECORDING.equals(cameraStatus.mCameraStatus)) {
            // While recording, only the movie state can become available, as RECORDING, and only
            // if the movie mode is still among the candidates.
            for (String mode : availableShootMode.mShootModeCandidates) {
                if (ShootModeEvent.SHOOT_MODE_MOVIE.equals(mode)) {
                    mRecordMovieState = RecordMovieState.RECORDING;
                }
            }
        }

        // Event-driven calls pass false while an action runs, so the callback hears nothing until
        // the action's follow-up task calls this with true.
        if (canNotify) {
            synchronized (mSonyCameraManagerCallbackLock) {
                if (mSonyCameraManagerCallback != null) {
                    mSonyCameraManagerCallback.onFunctionAvailabilityChanged(
                            mIsStillCaptureAvailable,
                            mIsTimerStillCaptureAvailable,
                            mRecordMovieState);
                }
            }
        }
    }

    private void startMovieRec() {
        LogUtil.i("start movie rec");
        // Starting a recording claims the same busy flag as still capture; a request made while
        // busy is ignored.
        if (mIsCameraApiAvailable.compareAndSet(true, false)) {
            updateShootModeStatus(true);
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // This returns before the try block, so the busy flag is restored here.
                    if (!prepareShoot(ShootModeEvent.SHOOT_MODE_MOVIE)) {
                        notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                        mIsCameraApiAvailable.set(true);
                        return;
                    }
                    HttpResponse response = null;
                    try {
                        response = postToCamera(new StartMovieRec());
                        String result = getResult(response, 0);
                        if (result == null) {
                            LogUtil.e("no response");
                            notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                            return;
                        }
                        LogUtil.i("response " + result);
                    } catch (IOException e) {
                        LogUtil.e("IOException");
                        notifyOnError(ErrorCode.ERROR_CONNECTIVITY);
                    } catch (JSONException e) {
                        LogUtil.e("JSONException");
                        notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                    } finally {
                        if (response != null) {
                            response.close();
                        }
                        mIsCameraApiAvailable.set(true);
                    }
                }
            });
            // This runs after the start task and publishes the availability, which now reflects
            // the recording status if the observer has already reported it.
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    updateShootModeStatus(true);
                    executorService.shutdown();
                }
            });
        }
    }

    private void stopMovieRec() {
        LogUtil.i("stop movie rec");
        // Stopping also requires the busy flag; toggleMovieRec reaches here only while the camera
        // reports movie recording.
        if (mIsCameraApiAvailable.compareAndSet(true, false)) {
            updateShootModeStatus(true);
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    HttpResponse response = null;
                    try {
                        response = postToCamera(new StopMovieRec());
                        String result = getResult(response, 0);
                        if (result == null) {
                            notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                            return;
                        }
                        LogUtil.i("response " + result);
                    } catch (IOException e) {
                        LogUtil.e("IOException");
                        notifyOnError(ErrorCode.ERROR_CONNECTIVITY);
                    } catch (JSONException e) {
                        LogUtil.e("JSONException");
                        notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                    } finally {
                        if (response != null) {
                            response.close();
                        }
                        // This runs in the finally block, so even after a failed stop the worker
                        // waits for idle and switches back to still mode before releasing the busy
                        // flag.
                        if (!waitForIdle()
                                || !setShootModeIfNeed(ShootModeEvent.SHOOT_MODE_STILL)) {
                            LogUtil.e("Set shoot mode failed");
                        }
                        mIsCameraApiAvailable.set(true);
                    }
                }
            });
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    updateShootModeStatus(true);
                    executorService.shutdown();
                }
            });
        }
    }

    private void setSelfTimerAndShooting(final int selfTimerTime) {
        // The same busy-flag pattern applies as for takePicture; every return inside the try block
        // still passes through the finally block, which restores the flag.
        if (mIsCameraApiAvailable.compareAndSet(true, false)) {
            updateShootModeStatus(true);
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    HttpResponse setResponse = null;
                    HttpResponse shootResponse = null;
                    HttpResponse zeroResponse = null;
                    String imageUrlResult = null;
                    try {
                        if (!prepareShoot(ShootModeEvent.SHOOT_MODE_STILL)) {
                            notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                            return;
                        }
                        // The timer is set to the requested seconds, the shot is taken, and then
                        // the timer is reset to zero once the camera allows it again.
                        setResponse = postToCamera(new SetSelfTimer(selfTimerTime));
                        String result = getResult(setResponse, 0);
                        if (result == null) {
                            LogUtil.e("setTimer failed");
                            notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                            return;
                        }
                        shootResponse = postToCamera(new ActTakePicture());
                        imageUrlResult = getResultArray(shootResponse, 0);
                        if (imageUrlResult == null) {
                            LogUtil.e("shooting failed");
                            notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                            return;
                        }
                        LogUtil.i("response " + imageUrlResult);

                        // After the countdown, setSelfTimer may be unavailable and the camera busy
                        // for a while; both waits are bounded, and a failure is only logged before
                        // the reset is attempted.
                        if (!awaitApiAvailable("setSelfTimer")) {
                            LogUtil.i("awaitApiAvailable failed");
                        }
                        if (!waitForIdle()) {
                            LogUtil.i("waitForIdle failed");
                        }
                        zeroResponse = postToCamera(new SetSelfTimer(0));
                        String zeroTimerResult = getResult(zeroResponse, 0);
                        // A failed reset returns before the callback below, so onPhotoResponse is
                        // not called for this shot even though imageUrlResult was set.
                        if (zeroTimerResult == null) {
                            notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                            return;
                        }
                    } catch (IOException e) {
                        LogUtil.e("IOException");
                        notifyOnError(ErrorCode.ERROR_CONNECTIVITY);
                    } catch (JSONException e) {
                        LogUtil.e("JSONException");
                        notifyOnError(ErrorCode.ERROR_CAMERA_STATE);
                    } finally {
                        if (setResponse != null) {
                            setResponse.close();
                        }
                        if (shootResponse != null) {
                            shootResponse.close();
                        }
                        if (zeroResponse != null) {
                            zeroResponse.close();
                        }
                        mIsCameraApiAvailable.set(true);
                    }
                    // Notify successful acquired picture.
                    synchronized (mSonyCameraManagerCallbackLock) {
                        if (mSonyCameraManagerCallback != null && imageUrlResult != null) {
                            mSonyCameraManagerCallback.onPhotoResponse(imageUrlResult);
                        }
                    }
                }
            });
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    updateShootModeStatus(true);
                    executorService.shutdown();
                }
            });
        }
    }

    /**
     * Runs the three steps in order and stops at the first failure: remote-shooting function, the
     * target shoot mode, then idle status. In the worst case it blocks for about 2000 + 2000 +
     * 4000 ms.
     */
    private boolean prepareShoot(String shootMode) {
        boolean result = true;
        if (!setCameraFunctionIfNeed(CameraFunctionEvent.CAMERA_FUNCTION_REMOTE_SHOOTING)) {
            result = false;
            LogUtil.e("Set camera function failed");
        } else if (!setShootModeIfNeed(shootMode)) {
            result = false;
            LogUtil.e("Set shoot mode failed");
        } else if (!waitForIdle()) {
            result = false;
            LogUtil.e("Wait for idle failed");
        }
        return result;
    }

    private boolean setCameraFunctionIfNeed(final String target) {
        // When the camera does not list setCameraFunction, the function is treated as already
        // correct.
        if (!mEventObserver.getLastAvailableApiList().isAvailable("setCameraFunction")) {
            return true;
        }

        final CameraFunctionEvent currentCameraFunction = mEventObserver.getLastCameraFunction();
        if (currentCameraFunction != null && currentCameraFunction.mCurrentCameraFunction.equals(target)) {
            LogUtil.d("Set camera function not need");
            return true;
        }
        // The receiver counts down only when the reported function equals the target; it is
        // registered before the request is posted, so a fast confirmation is not lost.
        final CountDownLatch latch = new CountDownLatch(1);
        SonyCameraEventReceiver observerListener = new SonyCameraEventReceiver(new Handler(
                Looper.getMainLooper())) {
            @Override
            public void onCameraFunctionChanged(CameraFunctionEvent cameraFunction) {
                super.onCameraFunctionChanged(cameraFunction);
                if (cameraFunction.mCurrentCameraFunction.equals(target)) {
                    latch.countDown();
                }
            }
        };
        boolean ret = false;
        HttpResponse response = null;
        try {
            mEventObserver.registerEventReceiver(observerListener);
            response = postToCamera(new SetCameraFunction(target));
            if (response == null) {
                LogUtil.e("Failed set camera function");
                return false;
            }
            // Success needs both HTTP 200 and a confirming event within API_AWAIT_DURATION_MSEC;
            // the && skips the wait on any other status code.
            ret = response.getResponseCode() == HttpURLConnection.HTTP_OK
                    && latch.await(API_AWAIT_DURATION_MSEC, TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            LogUtil.e("Failed set camera function", e);
        } catch (InterruptedException e) {
            LogUtil.e("Failed set camera function", e);
        } finally {
            mEventObserver.unregisterEventReceiver(observerListener);
            if (response != null) {
                response.close();
            }
        }
        return ret;
    }

    /**
     * Unlike setCameraFunctionIfNeed, this does not check the API list; it returns true at once
     * only when the last known shoot mode already equals the target.
     */
    private boolean setShootModeIfNeed(final String target) {
        ShootModeEvent currentShootMode = mEventObserver.getLastShootMode();
        if (currentShootMode != null && currentShootMode.mCurrentShootMode.equals(target)) {
            LogUtil.d("Set shoot mode not need");
            return true;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        SonyCameraEventReceiver observerListener = new SonyCameraEventReceiver(new Handler(
                Looper.getMainLooper())) {
            @Override
            public void onShootModeChanged(ShootModeEvent shootMode) {
                super.onShootModeChanged(shootMode);
                if (shootMode.mCurrentShootMode.equals(target)) {
                    latch.countDown();
                }
            }
        };
        boolean ret = false;
        HttpResponse response = null;
        try {
            mEventObserver.registerEventReceiver(observerListener);
            response = postToCamera(new SetShootMode(target));
            if (response == null) {
                LogUtil.e("Failed set shoot mode");
                return false;
            }
            // HTTP 200 alone is not enough: the observer must also report the target mode before
            // the timeout, or the result is false.
            ret = response.getResponseCode() == HttpURLConnection.HTTP_OK
                    && latch.await(API_AWAIT_DURATION_MSEC, TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            LogUtil.e("Failed set shoot mode", e);
        } catch (InterruptedException e) {
            LogUtil.e("Failed set shoot mode", e);
        } finally {
            mEventObserver.unregisterEventReceiver(observerListener);
            if (response != null) {
                response.close();
            }
        }
        return ret;
    }

    private boolean waitForIdle() {
        CameraStatusEvent cameraStatus = mEventObserver.getLastCameraStatus();
        // Returns at once when the last known status is already idle.
        if (CameraStatusEvent.STATUS_IDLE.equals(cameraStatus.mCameraStatus)) {
            return true;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        SonyCameraEventReceiver observerListener = new SonyCameraEventReceiver(new Handler(
                Looper.getMainLooper())) {
            @Override
            public void onCameraStatusChanged(CameraStatusEvent cameraStatus) {
                super.onCameraStatusChanged(cameraStatus);
                if (CameraStatusEvent.STATUS_IDLE.equals(cameraStatus.mCameraStatus)) {
                    latch.countDown();
                }
            }
        };
        try {
            mEventObserver.registerEventReceiver(observerListener);
            // The status is read again after registering the receiver, which covers an idle event
            // that arrived between the first check and the registration.
            cameraStatus = mEventObserver.getLastCameraStatus();
            return CameraStatusEvent.STATUS_IDLE.equals(cameraStatus.mCameraStatus)
                    || latch.await(IDLE_AWAIT_DURATION_MSEC, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LogUtil.e("Failed wait for Idle");
        } finally {
            mEventObserver.unregisterEventReceiver(observerListener);
        }
        // Reached only after an interrupt; a timeout returns false through the await result above.
        return false;
    }

    private boolean awaitApiAvailable(final String apiName) {
        AvailableApiListEvent lastApiList = mEventObserver.getLastAvailableApiList();
        // Returns at once when the latest API list already includes apiName.
        if (lastApiList.isAvailable(apiName)) {
            return true;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        SonyCameraEventReceiver observerListener = new SonyCameraEventReceiver(new Handler(
                Looper.getMainLooper())) {
            @Override
            public void onAvailableApiListChanged(AvailableApiListEvent availableApiList) {
                super.onAvailableApiListChanged(availableApiList);
                if (availableApiList.isAvailable(apiName)) {
                    latch.countDown();
                }
            }
        };
        try {
            mEventObserver.registerEventReceiver(observerListener);
            // This re-check after registering covers a list update that arrived before the
            // receiver was registered, as in waitForIdle.
            lastApiList = mEventObserver.getLastAvailableApiList();
            return lastApiList.isAvailable(apiName)
                    || latch.await(IDLE_AWAIT_DURATION_MSEC, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LogUtil.e("Failed wait for api available");
        } finally {
            mEventObserver.unregisterEventReceiver(observerListener);
        }
        return false;
    }

    /**
     * Returns the JSON text of the array stored at result[id], null when the body is null, and
     * throws JSONException when "result" is missing or that element is not an array.
     */
    private String getResultArray(HttpResponse response, int id)
            throws JSONException, IOException {
        LogUtil.methodEntry();
        String result = ConnectUtil.getResult(response);
        if (result == null) {
            return null;
        }
        JSONObject object = new JSONObject(result);
        JSONArray resultArray = object.getJSONArray(JSON_RPC_KEY_RESULT);
        return resultArray.getJSONArray(id).toString();
    }

    /**
     * Returns result[id] as text through toString, so a reply with result [0] yields "0"; a null
     * body gives null, and an index past the end throws JSONException.
     */
    private String getResult(HttpResponse response, int id) throws JSONException, IOException {
        LogUtil.methodEntry();
        String result = ConnectUtil.getResult(response);
        if (result == null) {
            return null;
        }
        JSONObject object = new JSONObject(result);
        JSONArray resultArray = object.getJSONArray(JSON_RPC_KEY_RESULT);
        return resultArray.get(id).toString();
    }

    /**
     * Every API call goes to the same camera endpoint with the request's JSON body, and each
     * caller closes the returned response, most of them in a finally block.
     */
    private HttpResponse postToCamera(ApiRequest request) throws IOException {
        LogUtil.i(request.mJsonObject.toString());
        Uri endpoint = mEndpointMap.get(JSON_END_CAMERA);
        return mHttpClient.post(endpoint, request.mJsonObject.toString());
    }

    private void notifyOnError(ErrorCode errorCode) {
        // Errors are sent under the callback lock and dropped after release has cleared the
        // callback.
        synchronized (mSonyCameraManagerCallbackLock) {
            if (mSonyCameraManagerCallback != null) {
                mSonyCameraManagerCallback.onError(errorCode);
            }
        }
    }
}
