/*
 * Live-view screen: shows streamed frames, shoot, timer and record buttons, and a short picture
 * preview after each capture. Button clicks go to the hosting activity through LiveViewAction, and
 * the activity pushes camera state back through the public on… methods. mIsPreviewing ties the two
 * together. enablePreviewMode hides the live image and all buttons. After 2 seconds, a tap, or
 * onResume, disablePreviewMode brings them back by asking the activity which actions are
 * available. The TouchHandlerView root finishes the activity when its 3-minute touch timeout
 * fires.
 */
package com.velnenor.liveviewremote.wear.view;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.wear.camera.CameraController;
import com.velnenor.liveviewremote.util.LogUtil;

/**
 * Fragment for LiveView.
 */
public class LiveViewFragment extends Fragment {

    /**
     * Handed to the TouchHandlerView root; when it fires, the activity is finished.
     */
    private static final int LIVE_VIEW_TIME_LIMIT_MSEC = 180000; // 3 minutes
    /**
     * How long a captured picture stays on screen before live view returns.
     */
    private static final int CLOSE_PREVIEW_MSEC = 2000;
    private TouchHandlerView mTouchHandlerView;
    private ImageView mShootButton;
    private ImageView mRecordButton;
    private ImageView mTimerButton;
    private ProgressBar mTimerProgressBar;
    private ProgressBar mPreviewProgressBar;
    private ImageView mLiveView;
    private ImageView mPreviewView;
    /**
     * True from enablePreviewMode until disablePreviewMode; while it is set, the availability
     * callbacks keep the buttons hidden.
     */
    private boolean mIsPreviewing;
    /**
     * Container currently shown; kept so it can be recycled once the next frame replaces it.
     */
    private BitmapPool.BitmapContainer mBitmapContainer;
    /**
     * Created with the fragment and bound to that thread's looper; it only posts the preview
     * timeout.
     */
    private final Handler mHandler = new Handler();

    /**
     * Implemented by the hosting activity. Only disablePreviewMode uses the is…Available queries,
     * to decide which buttons to restore.
     */
    public interface LiveViewAction {
        void toggleMovieRec();
        void takePicture();
        void startTimerShoot();
        boolean isStillCaptureAvailable();
        boolean isTimerStillCaptureAvailable();
        boolean isRecordMovieAvailable();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The layout's root element must be a TouchHandlerView for this cast.
        mTouchHandlerView = (TouchHandlerView)inflater
                .inflate(R.layout.fragment_live_view, container, false);

        initViews(mTouchHandlerView);

        return mTouchHandlerView;
    }

    private void initViews(final TouchHandlerView rootView) {
        mShootButton = (ImageView)rootView.findViewById(R.id.shoot_button);
        mShootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Activity activity = getActivity();
                if (activity instanceof LiveViewAction) {
                    ((LiveViewAction)activity).takePicture();
                } else {
                    LogUtil.e("ERROR: no camera");
                }
            }
        });
        // Every button starts hidden and appears only through the availability callbacks or
        // disablePreviewMode, which onResume calls.
        mShootButton.setVisibility(View.GONE);
        mRecordButton = (ImageView)rootView.findViewById(R.id.record_button);

        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Activity activity = getActivity();
                if (activity instanceof LiveViewAction) {
                    ((LiveViewAction)activity).toggleMovieRec();
                } else {
                    LogUtil.e("ERROR: no camera");
                }
            }
        });
        mRecordButton.setVisibility(View.GONE);

        mTimerButton = (ImageView)rootView.findViewById(R.id.timer_button);
        mTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Activity activity = getActivity();
                if (activity instanceof LiveViewAction) {
                    ((LiveViewAction)activity).startTimerShoot();
                    // During a timer shot the spinner replaces all buttons until onWaitPreview or
                    // onStillCaptureAvailabilityChanged(true) removes it.
                    mTimerProgressBar.setVisibility(View.VISIBLE);
                    mShootButton.setVisibility(View.GONE);
                    mRecordButton.setVisibility(View.GONE);
                    mTimerButton.setVisibility(View.GONE);
                } else {
                    LogUtil.e("ERROR: no camera");
                }
            }
        });
        mTimerButton.setVisibility(View.GONE);

        // The timer listener above reads this field only at click time, so assigning it after the
        // listener is set works.
        mTimerProgressBar = (ProgressBar)rootView.findViewById(R.id.timer_progress_bar);
        mTimerProgressBar.setVisibility(View.GONE);

        mPreviewProgressBar = (ProgressBar)rootView.findViewById(R.id.preview_progress_bar);
        mPreviewProgressBar.setVisibility(View.GONE);

        mLiveView = (ImageView)rootView.findViewById(R.id.imageView);
        mPreviewView = (ImageView)rootView.findViewById(R.id.preview_view);
        // Tapping the preview ends it early; the posted timeout still runs later and repeats the
        // same restore steps.
        mPreviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                disablePreviewMode();
            }
        });

        rootView.setTouchTimeoutMsec(LIVE_VIEW_TIME_LIMIT_MSEC);
        rootView.setTouchHandleListener(new TouchHandlerView.TouchHandleListener() {
            @Override
            public void onTouchTimeout() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming always returns to live view, so a preview cut off by a pause is dropped and the
        // buttons are re-queried from the activity.
        disablePreviewMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the pending preview timeout so it does not run while the fragment is paused.
        mHandler.removeCallbacks(mPreviewModeDisabler);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel TouchTimeout
        mTouchHandlerView.setTouchTimeoutMsec(0);
    }

    /**
     * Notifies still capture available state. If available,
     * enables shoot button.
     * @param available available flag
     */
    public void onStillCaptureAvailabilityChanged(final boolean available) {
        // Guards calls that arrive before onCreateView has found the views.
        if (null == mShootButton || null == mTimerProgressBar) {
            return;
        }
        if (available) {
            // Capture becoming available ends a timer shot, so its spinner is removed even during
            // a preview.
            mTimerProgressBar.setVisibility(View.GONE);
        }
        if (available && !mIsPreviewing) {
            mShootButton.setVisibility(View.VISIBLE);
        } else {
            mShootButton.setVisibility(View.GONE);
        }
    }

    /**
     * Notifies timer still capture available state. If available,
     * enables timer button.
     * @param available available flag
     */
    public void onTimerStillCaptureAvailabilityChanged(final boolean available) {
        if (null == mTimerButton) {
            return;
        }
        // Shown only when available and not previewing; otherwise hidden.
        if (available && !mIsPreviewing) {
            mTimerButton.setVisibility(View.VISIBLE);
        } else {
            mTimerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Notifies movie recording state.
     * @param state movie recording state
     */
    public void onRecordMovieStateChanged(final CameraController.RecordMovieState state) {
        if (null == mRecordButton) {
            return;
        }
        // NOT_AVAILABLE hides the button. NOT_RECORDING shows the start icon, and any other state
        // shows the stop icon. During a preview the icon is still set, and the button stays
        // hidden until disablePreviewMode shows it.
        if (!(CameraController.RecordMovieState.NOT_AVAILABLE == state)) {
            if (CameraController.RecordMovieState.NOT_RECORDING == state) {
                mRecordButton.setImageResource(R.drawable.lvr_sw_movie_rec_start_selector);
            } else {
                mRecordButton.setImageResource(R.drawable.lvr_sw_movie_rec_stop_selector);
            }
            mRecordButton.setVisibility(mIsPreviewing ? View.GONE : View.VISIBLE);
        } else {
            mRecordButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called by timer shoot finished and wait preview.
     */
    public void onWaitPreview() {
        // Not null-guarded, so it needs onCreateView to have run. Swaps the timer spinner for the
        // preview spinner until onGetPictureResponse arrives.
        mTimerProgressBar.setVisibility(View.GONE);
        mPreviewProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Notifies getPicture response.
     * if the bitmap is not valid, do nothing.
     * @param bitmap the picture bitmap
     */
    public void onGetPictureResponse(final Bitmap bitmap) {
        // With a null bitmap nothing changes, so a preview spinner shown by onWaitPreview stays
        // up.
        if (bitmap != null) {
            mPreviewView.setImageBitmap(bitmap);
            enablePreviewMode(CLOSE_PREVIEW_MSEC);
        }
    }

    /**
     * Notifies liveview bitmap image and sets received ones to ImageView.
     * @param container liveview image container
     */
    public void onUpdateLiveView(final BitmapPool.BitmapContainer container) {
        // The old container is recycled only after the ImageView points at the new bitmap, so the
        // view is never left drawing a recycled bitmap.
        BitmapPool.BitmapContainer previousContainer = mBitmapContainer;
        if (container != null) {
            mLiveView.setImageBitmap(container.bitmap);
        } else {
            mLiveView.setImageBitmap(null);
        }
        mLiveView.invalidate();
        mBitmapContainer = container;
        if (previousContainer != null) {
            previousContainer.recycle();
        }
    }

    /**
     * Removing the callback first restarts the countdown: a picture at 0 ms and another at 1500 ms
     * closes the preview at 3500 ms, not 2000 ms.
     */
    private void enablePreviewMode(final long expiredMilliseconds) {
        mIsPreviewing = true;
        mHandler.removeCallbacks(mPreviewModeDisabler);
        mLiveView.setVisibility(View.GONE);
        mShootButton.setVisibility(View.GONE);
        mRecordButton.setVisibility(View.GONE);
        mTimerButton.setVisibility(View.GONE);
        mPreviewProgressBar.setVisibility(View.GONE);
        mPreviewView.setVisibility(View.VISIBLE);
        // A zero or negative time leaves the preview up until it is tapped or the fragment
        // resumes.
        if (expiredMilliseconds > 0) {
            mHandler.postDelayed(mPreviewModeDisabler, expiredMilliseconds);
        }
    }

    /**
     * Buttons are shown only when the activity reports them available. Unavailable ones keep their
     * current visibility, which after enablePreviewMode or startup is hidden.
     */
    private void disablePreviewMode() {
        mIsPreviewing = false;
        mPreviewView.setVisibility(View.GONE);
        // Releases the view's reference to the captured picture.
        mPreviewView.setImageBitmap(null);
        mLiveView.setVisibility(View.VISIBLE);
        final Activity activity = getActivity();
        if (activity instanceof LiveViewAction) {
            if (((LiveViewAction)activity).isStillCaptureAvailable()) {
                mShootButton.setVisibility(View.VISIBLE);
            }
            if (((LiveViewAction)activity).isTimerStillCaptureAvailable()) {
                mTimerButton.setVisibility(View.VISIBLE);
            }
            if (((LiveViewAction)activity).isRecordMovieAvailable()) {
                mRecordButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A single instance, so removeCallbacks can cancel exactly the runnable that was posted.
     */
    private final Runnable mPreviewModeDisabler = new Runnable() {
        @Override
        public void run() {
            disablePreviewMode();
        }
    };
}
