package com.velnenor.liveviewremote.wear.camera.api.events;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.velnenor.liveviewremote.wear.camera.api.GetEvent;
import com.velnenor.liveviewremote.wear.connectivity.ConnectUtil;
import com.velnenor.liveviewremote.wear.connectivity.HttpClient;
import com.velnenor.liveviewremote.wear.connectivity.HttpResponse;
import com.velnenor.liveviewremote.util.Constants;
import com.velnenor.liveviewremote.util.LogUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Observes events from camera and notifies registered receivers.
 */
public class SonyCameraEventsObserver {

    /**
     * Wait between attempts after a failed or non-OK request. SystemClock.sleep ignores
     * interrupts, so a stop() during this wait can take up to 5000 ms to end the polling thread.
     */
    private static final long RETRY_INTERVAL_MSEC = 5000L;

    private ExecutorService mPollingExecutor;

    private final List<SonyCameraEventReceiver> mReceivers = new ArrayList<SonyCameraEventReceiver>();

    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);

    private final HttpClient mHttpClient;

    private final Uri mEndpointUri;

    /**
     * Written by start and by the polling thread, and read from any thread through the getters.
     * volatile makes each new reference visible to readers.
     */
    private volatile AvailableApiListEvent mLastAvailableApiList;

    private volatile CameraStatusEvent mLastCameraStatus;

    private volatile CameraFunctionEvent mLastCameraFunction;

    private volatile ShootModeEvent mLastShootMode;

    private volatile StorageInformationEvent mLastStorageInfo;

    /**
     * Constructor.
     *
     * @param endPointUri the uri for the server to poll events from.
     */
    public SonyCameraEventsObserver(Uri endPointUri) {
        LogUtil.methodEntry();
        mHttpClient = new HttpClient();
        mEndpointUri = endPointUri;
    }

    /**
     * Start observing events from Camera. Events will be polled indefinitely until method
     * {@link #stop()} is called.
     * Will start with synchronizing with the current status, and notify any receiver registered
     * at start of polling if the event are different.
     * @see #registerEventReceiver(SonyCameraEventReceiver)
     */
    public void start() {
        LogUtil.methodEntry();
        if (mIsStarted.get()) {
            LogUtil.w("Event observer already started");
            return;
        }
        mIsStarted.set(true);
        // A fresh single-thread executor is created on each start, because stop() shuts the
        // previous one down and it cannot be reused.
        mPollingExecutor = Executors.newSingleThreadExecutor(
                new ObserverThreadFactory());

        // create empty object to discard comparisons when first event is arrived
        mLastAvailableApiList = AvailableApiListEvent.createEmptyEvent();
        // Only the API list is reset. The other last-known events keep their values from a
        // previous run, so after a restart an unchanged status, function, mode or storage info is
        // not dispatched again.
        startPolling();
    }

    /**
     * Stops polling of events.
     */
    public void stop() {
        LogUtil.methodEntry();
        if (!mIsStarted.get()) {
            LogUtil.w("Event observer not started");
            return;
        }
        // Receivers are removed before the flag clears, so a poll already in flight notifies no
        // one after stop.
        unregisterAllEventReceiver();
        mIsStarted.set(false);
        // shutdownNow interrupts the polling thread. The loop also ends by checking isShutdown on
        // its next pass.
        mPollingExecutor.shutdownNow();
    }

    /**
     * Register a new receiver that will receive updates about events from the Camera.
     *
     * @param receiver subscriber of camera events.
     */
    public void registerEventReceiver(SonyCameraEventReceiver receiver) {
        synchronized (mReceivers) {
            // Duplicates, judged by equals, are ignored, so each receiver gets every notification
            // once.
            if (!mReceivers.contains(receiver)) {
                mReceivers.add(receiver);
            }
        }
    }

    /**
     * Unregister a receiver registered to receive event updates from camera.
     * {@link #unregisterAllEventReceiver()} to unregister all receiver.
     *
     * @param receiver subscriber of camera events.
     * @see #unregisterAllEventReceiver()
     */
    public void unregisterEventReceiver(SonyCameraEventReceiver receiver) {
        synchronized (mReceivers) {
            if (mReceivers.contains(receiver)) {
                mReceivers.remove(receiver);
            }
        }
    }

    /**
     * Unregisters all event receivers.
     */
    public void unregisterAllEventReceiver() {
        synchronized (mReceivers) {
            mReceivers.clear();
        }
    }

    public AvailableApiListEvent getLastAvailableApiList() {
        return mLastAvailableApiList;
    }

    public CameraStatusEvent getLastCameraStatus() {
        return mLastCameraStatus;
    }

    public CameraFunctionEvent getLastCameraFunction() {
        return mLastCameraFunction;
    }

    public ShootModeEvent getLastShootMode() {
        return mLastShootMode;
    }

    public StorageInformationEvent getLastStorageInfo() {
        return mLastStorageInfo;
    }

    private void startPolling() {
        // The loop checks its own executor, so after stop() and a new start() the old loop ends
        // even though the flag is set again.
        final ExecutorService pollingExecutor = mPollingExecutor;
        pollingExecutor.submit(new Runnable() {
            @Override
            public void run() {
                LogUtil.methodEntry();

                SonyCameraEvents events = null;
                // The first request is a status sync with long polling off. After any parsed
                // response the next request long-polls, and after a failure events is null again,
                // so the following request syncs.
                while (mIsStarted.get() && !pollingExecutor.isShutdown()) {
                    events = executeGetEvent(events != null);
                    // A parsed response always gives non-null events, even when every field is
                    // null. Only transport failures and non-OK status codes reach the retry wait.
                    if (events != null) {
                        handleEvent(events);
                    } else {
                        //failed to get event, wait before retry
                        SystemClock.sleep(RETRY_INTERVAL_MSEC);
                    }
                }

                LogUtil.methodExit();
            }
        });
    }

    private SonyCameraEvents executeGetEvent(boolean longPollingFlag) {
        LogUtil.d(longPollingFlag ? "Poll events..." : "Sync status...");
        SonyCameraEvents events = null;

        GetEvent getEvent = new GetEvent(longPollingFlag);
        HttpResponse httpResponse = null;
        try {
            httpResponse = mHttpClient.post(mEndpointUri, getEvent.mJsonObject.toString());
            // Any status other than 200 leaves events null, which the loop treats as a failure.
            if (httpResponse != null && httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String jsonEvents = ConnectUtil.getResult(httpResponse);
                events = SonyCameraEvents.parse(jsonEvents);
            }
        } catch (IOException e) {
            LogUtil.w("Failed get event: " + e);
            // Errors reach receivers only once the observer has been stopped. While it runs,
            // failures are only logged and retried.
            if (!mIsStarted.get()) {
                // notify receivers of the failure if the observer is no longer started
                dispatchError(Constants.ErrorCode.ERROR_CAMERA_STATE);
            }
        } finally {
            // The response is closed on every path, including after parsing and after exceptions.
            if (httpResponse != null) {
                httpResponse.close();
            }
        }
        return events;
    }

    private void handleEvent(SonyCameraEvents events) {
        // All last-known values are updated before any dispatch, so a receiver calling a getter
        // sees the whole new response. A null event in the response leaves the previous value
        // untouched and is not dispatched.
        boolean isAvailableApiListChanged = false;
        boolean isCameraStatusChanged = false;
        boolean isCameraFunctionChanged = false;
        boolean isShootModeChanged = false;
        boolean isStorageInfoChanged = false;

        // check if available api list is same as previous
        if (events.mAvailableApiList != null
                && !events.mAvailableApiList.equals(mLastAvailableApiList)) {

            isAvailableApiListChanged = true;
            // update available api list
            LogUtil.d("Available API list changed:" + events.mAvailableApiList);

            mLastAvailableApiList = events.mAvailableApiList;
        }

        // check if camera status changed
        if (events.mCameraStatus != null && !events.mCameraStatus.equals(mLastCameraStatus)) {
            isCameraStatusChanged = true;

            LogUtil.d("Camera status changed:" + events.mCameraStatus);
            mLastCameraStatus = events.mCameraStatus;
        }

        // check if camera function changed
        if (events.mCameraFunction != null && !events.mCameraFunction.equals(mLastCameraFunction)) {
            isCameraFunctionChanged = true;
            LogUtil.d("Camera function changed:" + events.mCameraFunction);
            mLastCameraFunction = events.mCameraFunction;
        }

        // check if shoot mode changed
        if (events.mShootMode != null && !events.mShootMode.equals(mLastShootMode)) {
            isShootModeChanged = true;
            LogUtil.d("Shoot mode changed:" + events.mShootMode);
            mLastShootMode = events.mShootMode;
        }

        // check if storage info changed
        if (events.mStorageInfo != null && !events.mStorageInfo.equals(mLastStorageInfo)) {
            isStorageInfoChanged = true;
            LogUtil.d("Storage Info changed:" + events.mStorageInfo);
            mLastStorageInfo = events.mStorageInfo;
        }

        // Dispatch order is fixed: API list, camera status, function, shoot mode, then storage
        // info.
        if (isAvailableApiListChanged) {
            dispatchAvailableApiListChange(mLastAvailableApiList);
        }

        if (isCameraStatusChanged) {
            dispatchCameraStatusChange(mLastCameraStatus);
        }

        if (isCameraFunctionChanged) {
            dispatchCameraFunctionChange(mLastCameraFunction);
        }

        if (isShootModeChanged) {
            dispatchShootModeChange(mLastShootMode);
        }

        if (isStorageInfoChanged) {
            dispatchStorageInfoChange(mLastStorageInfo);
        }
    }

    /**
     * The receiver lock is held only while posting. Each callback runs later on that receiver's
     * Handler thread, so slow callbacks do not block polling.
     */
    private void dispatchAvailableApiListChange(AvailableApiListEvent availableApiList) {
        synchronized (mReceivers) {
            for (SonyCameraEventReceiver receiver : mReceivers) {
                receiver.notifyAvailableApiListChanged(availableApiList);
            }
        }
    }

    private void dispatchCameraStatusChange(CameraStatusEvent cameraStatus) {
        synchronized (mReceivers) {
            for (SonyCameraEventReceiver receiver : mReceivers) {
                receiver.notifyCameraStatusChanged(cameraStatus);
            }
        }
    }

    private void dispatchCameraFunctionChange(CameraFunctionEvent cameraFunction) {
        synchronized (mReceivers) {
            for (SonyCameraEventReceiver receiver : mReceivers) {
                receiver.notifyCameraFunctionChanged(cameraFunction);
            }
        }
    }

    private void dispatchShootModeChange(ShootModeEvent shootMode) {
        synchronized (mReceivers) {
            for (SonyCameraEventReceiver receiver : mReceivers) {
                receiver.notifyShootModeChanged(shootMode);
            }
        }
    }

    private void dispatchStorageInfoChange(StorageInformationEvent storageInfo) {
        synchronized (mReceivers) {
            for (SonyCameraEventReceiver receiver : mReceivers) {
                receiver.notifyStorageInfoChanged(storageInfo);
            }
        }
    }

    private void dispatchError(Constants.ErrorCode errorCode) {
        synchronized (mReceivers) {
            for (SonyCameraEventReceiver receiver : mReceivers) {
                receiver.notifyError(errorCode);
            }
        }
    }

    /**
     * The thread is named so the polling loop can be spotted in thread dumps.
     */
    private static class ObserverThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "SonyCameraEventsObserverThread");
        }
    }

    /**
     * Abstract receiver of events.
     */
    public static abstract class SonyCameraEventReceiver {

        /**
         * Every callback is posted here, so the on methods run on this Handler's Looper thread,
         * never on the polling thread.
         */
        private final Handler mHandler;

        /**
         * Constructor.
         *
         * @param handler used for dispatching event changes.
         */
        public SonyCameraEventReceiver(Handler handler) {
            mHandler = handler;
        }

        /**
         * Invoked when availableApiList changes.
         *
         * @param availableApiList info of currently available api list.
         */
        public void onAvailableApiListChanged(AvailableApiListEvent availableApiList) {
        }

        /**
         * Invoked when cameraStatus changes.
         *
         * @param cameraStatus info of camera status.
         */
        public void onCameraStatusChanged(CameraStatusEvent cameraStatus) {
        }

        /**
         * Invoked when camera function status changes.
         *
         * @param cameraFunction info of camera function.
         */
        public void onCameraFunctionChanged(CameraFunctionEvent cameraFunction) {
        }

        /**
         * Invoked when shoot mode changed.
         *
         * @param shootMode info of the shoot mode.
         */
        public void onShootModeChanged(ShootModeEvent shootMode) {
        }

        /**
         * Invoked when storage info changed.
         *
         * @param storageInfo the storage info reported by Camera.
         */
        public void onStorageInfoChanged(StorageInformationEvent storageInfo) {
        }

        /**
         * Invoked if there is an error with observing camera events.
         *
         * @param errorCode code that can be used to identify type of error.
         */
        public void onError(Constants.ErrorCode errorCode) {
        }

        /**
         * The event is captured at dispatch, so the callback gets that instance even if newer
         * events arrive before it runs.
         */
        private void notifyAvailableApiListChanged(final AvailableApiListEvent availableApiList) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAvailableApiListChanged(availableApiList);
                }
            });
        }

        private void notifyCameraStatusChanged(final CameraStatusEvent cameraStatus) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCameraStatusChanged(cameraStatus);
                }
            });
        }

        private void notifyCameraFunctionChanged(final CameraFunctionEvent cameraFunction) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCameraFunctionChanged(cameraFunction);
                }
            });
        }

        private void notifyShootModeChanged(final ShootModeEvent shootMode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onShootModeChanged(shootMode);
                }
            });
        }

        private void notifyStorageInfoChanged(final StorageInformationEvent storageInfo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStorageInfoChanged(storageInfo);
                }
            });
        }

        private void notifyError(final Constants.ErrorCode errorCode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onError(errorCode);
                }
            });
        }
    }
}
