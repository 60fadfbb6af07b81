package com.velnenor.liveviewremote.wear.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A layout that tells its listener when no touch has reached it for the set time. Each touch
 * starts the count again.
 */
public class TouchHandlerView extends FrameLayout {

    public interface TouchHandleListener {
        void onTouchTimeout();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private TouchHandleListener mTouchHandleListener;

    private int mTouchTimeoutMsec;

    private final Runnable mTouchTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (mTouchHandleListener != null) {
                mTouchHandleListener.onTouchTimeout();
            }
        }
    };

    public TouchHandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchHandleListener(TouchHandleListener listener) {
        mTouchHandleListener = listener;
    }

    /**
     * @param msec the time without a touch after which the listener is told; 0 cancels the count
     */
    public void setTouchTimeoutMsec(int msec) {
        mTouchTimeoutMsec = msec;
        restartTouchTimeout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        restartTouchTimeout();
        return super.dispatchTouchEvent(event);
    }

    private void restartTouchTimeout() {
        mHandler.removeCallbacks(mTouchTimeoutTask);
        if (mTouchTimeoutMsec > 0) {
            mHandler.postDelayed(mTouchTimeoutTask, mTouchTimeoutMsec);
        }
    }
}
