/*
 * Registers itself for ACTION_BATTERY_CHANGED between bind and unbind. It reports
 * ERROR_TEMPERATURE_CRITICAL to its listener whenever a broadcast says the battery is overheating.
 * The listener may be set before or after bind; broadcasts received while it is null are dropped.
 */
package com.velnenor.liveviewremote.wear.view.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.velnenor.liveviewremote.util.Constants;

/**
 * Watches the battery while bound and reports an overheating battery to its listener.
 */
public class BatteryStatusReceiver extends BroadcastReceiver {

    public interface Listener {
        void onError(Constants.ErrorCode errorCode);
    }

    private Listener mListener;

    /**
     * Kept so unbind unregisters from the same context that registered; it also marks whether the
     * receiver is bound.
     */
    private Context mContext;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Starts receiving battery changes; the current state arrives at once.
     */
    public void bind(Context context) {
        mContext = context;
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * The null check makes unbind harmless before bind or when called twice, since unregistering
     * an unknown receiver would throw.
     */
    public void unbind() {
        if (mContext != null) {
            mContext.unregisterReceiver(this);
            mContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra counts as BATTERY_HEALTH_UNKNOWN, which never reports.
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                BatteryManager.BATTERY_HEALTH_UNKNOWN);
        // Each overheating broadcast calls the listener again, so a hot battery can report the
        // error many times.
        if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT && mListener != null) {
            mListener.onError(Constants.ErrorCode.ERROR_TEMPERATURE_CRITICAL);
        }
    }
}
