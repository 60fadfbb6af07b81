package com.velnenor.liveviewremote.wear.camera;

import android.graphics.Bitmap;

import com.velnenor.liveviewremote.util.Constants;
import com.velnenor.liveviewremote.wear.view.BitmapPool;

/**
 * This class provides application interface for any camera device.
 */
public abstract class CameraController {

    /**
     * Currently the state of movie recording.
     */
    public enum RecordMovieState {
        /**
         * NOT_AVAILABLE means movie recording cannot be started. NOT_RECORDING and RECORDING tell
         * which way toggleMovieRec will switch. The state reaches listeners through
         * onFunctionAvailabilityChanged, together with the two still capture flags. A controller's
         * life runs initialize, then any other calls, then release. After release only initialize
         * may be called again. A null container in onUpdateLiveView means viewfinding has ended.
         * StartLiveView sends that null once its drawing loop stops, whether the stream failed or
         * the thread was interrupted.
         */
        NOT_AVAILABLE, NOT_RECORDING, RECORDING
    }

    /**
     * Events relative to camera controller callback.
     */
    public interface CameraControllerCallback {
        /**
         * Update live view for view finder display.
         *
         * @param bitmapContainer updated view for view finder. When this value is null viewfinding
         * should be stopped.
         */
        void onUpdateLiveView(BitmapPool.BitmapContainer bitmapContainer);

        /**
         * Handle get picture response. Picture will be null when takePicture failed.
         *
         * @param picture the picture of take picture.
         */
        void onGetPictureResponse(Bitmap picture);

        /**
         * It is called when photo and still capturing request is done.
         *
         * @param url of the picture phone taken.
         */
        void onPhotoResponse(String url);

        /**
         * Availability for taking photo and recording.
         *
         * @param stillCaptureAvailable immediately photo shoot availability
         * @param timerStillCaptureAvailable timer shoot availability
         * @param state the state for recording movie. It is one of state in {@link RecordMovieState}
         */
        void onFunctionAvailabilityChanged(boolean stillCaptureAvailable,
                boolean timerStillCaptureAvailable, RecordMovieState state);

        /**
         * Error handling for camera controller.
         *
         * @param error error code.
         */
        void onError(Constants.ErrorCode error);
    }

    /**
     * Initialize camera devices from remote camera.
     *
     * @param width of surface.
     * @param height of surface.
     */
    public abstract void initialize(int width, int height);

    /**
     * This method starts view finder for camera devices.
     */
    public abstract void startViewfinder();

    /**
     * This method stops view finder for camera devices. After calling this method onUpdateLiveView
     * will not be handled.
     */
    public abstract void stopViewfinder();

    /**
     * This method starts the operation for immediate take picture.
     */
    public abstract void takePicture();

    /**
     * This method starts the operation for timer take picture.
     */
    public abstract void startTimerShooting();

    /**
     * This method gets the taken picture.
     *
     * @param url picture uri to get.
     */
    public abstract void getPicture(String url);

    /**
     * This method starts movie recording when not recording, otherwise stops it.
     */
    public abstract void toggleMovieRec();

    /**
     * This method provides the state of still capture availability.
     *
     * @return true if immediately take picture is available.
     */
    public abstract boolean isStillCaptureAvailable();

    /**
     * This method provides the state of timer still capture availability.
     *
     * @return true if timer take picture is available.
     */
    public abstract boolean isTimerStillCaptureAvailable();

    /**
     * This method provides the state of recording movie.
     *
     * @return true if recording movie is possible.
     */
    public abstract boolean isRecordMovieAvailable();

    /**
     * This method releases resources related to camera controller. When controller
     * is released should not call any of methods than initialize method. After calling
     * this method initialize method has to be called before calling another methods.
     */
    public abstract void release();

}
