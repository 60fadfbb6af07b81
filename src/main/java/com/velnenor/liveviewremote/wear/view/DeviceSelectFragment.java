/*
 * Shows a list of Wi-Fi access points whose SSID passes SonyCameraUtil.isTargetCamera, and reports
 * the tapped one to the hosting activity. onStart gets the ConnectionManager from the application
 * and starts a scan. Results come in through onScanned, which rebuilds the list and starts the
 * next scan: at once when no camera matched, or after a 3-second timer when some did. onStop
 * cancels any pending timer and stops scanning. A single null entry in the adapter is the "no
 * cameras yet" placeholder and is drawn as an empty-state row.
 */
package com.velnenor.liveviewremote.wear.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.wear.LiveViewRemoteApplication;
import com.velnenor.liveviewremote.wear.connectivity.ConnectionManager;
import com.velnenor.liveviewremote.wear.util.SonyCameraUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment with Camera device selection UI.
 */
public class DeviceSelectFragment extends Fragment {

    /**
     * Implemented by the hosting activity; notifyOnDeviceSelected calls it only when the activity
     * implements it.
     */
    public interface DeviceSelectionListener {
        void onDeviceSelected(ScanResult device);
    }

    /**
     * Wait before rescanning after a scan that found at least one camera; a scan with no matches
     * rescans immediately instead.
     */
    private static final int NEXT_SCAN_WAIT_MSEC = 3000;

    /**
     * Assigned in onStart, so onScanned and the timer task, which use it without a null check,
     * rely on onStart having run first.
     */
    private ConnectionManager mConnectionManager;
    /**
     * Non-null only while a delayed rescan is pending; it is cancelled and cleared before each new
     * schedule and in onStop, so only one rescan is kept pending.
     */
    private Timer mStartScanTimer;
    /**
     * Holds matching ScanResults, or a lone null as the empty placeholder.
     */
    private DeviceAdapter mDeviceAdapter;

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_device_selection, container, false);

        View header = inflater.inflate(R.layout.device_selector_header, container, false);
        View footer = inflater.inflate(R.layout.device_selector_footer, container, false);

        Activity activity = getActivity();
        if (activity != null) {
            ListView listView = (ListView)root.findViewById(android.R.id.list);
            if (listView != null) {
                mDeviceAdapter = new DeviceAdapter(activity);
                listView.setAdapter(mDeviceAdapter);
                listView.setOnItemClickListener(mOnItemClickListener);
                // The header takes list position 0, so every adapter row is shifted down by one;
                // the click listener undoes this shift.
                listView.addHeaderView(header);
                listView.addFooterView(footer);
                // Seeds the placeholder so the empty row shows before the first scan result
                // arrives.
                mDeviceAdapter.add(null);
            }
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity's Application is cast to the app's own class to reach the shared
        // ConnectionManager.
        mConnectionManager = ((LiveViewRemoteApplication)getActivity().getApplication())
                .getConnectionManager();
        if (mConnectionManager != null) {
            mConnectionManager.startScan();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mStartScanTimer != null) {
            mStartScanTimer.cancel();
            mStartScanTimer = null;
        }
        if (mConnectionManager != null) {
            mConnectionManager.stopScan();
        }
    }

    /**
     * Notify that wireless scan completed.
     *
     * @param scanResults Detected access points are listed in this section. If no APs are detected,
     *                    empty list is specified.
     */
    public void onScanned(List<ScanResult> scanResults) {
        // Clearing first makes each scan replace the list instead of appending to it, which also
        // drops the placeholder.
        mDeviceAdapter.clear();
        if (scanResults != null) {
            for (ScanResult device : scanResults) {
                if (SonyCameraUtil.isTargetCamera(device.SSID)) {
                    // addAll with one varargs element adds just this device.
                    mDeviceAdapter.addAll(device);
                }
            }
        }
        // Drops a rescan still pending from an earlier result so two timers never stack.
        if (null != mStartScanTimer) {
            mStartScanTimer.cancel();
            mStartScanTimer = null;
        }
        // Example: no matching SSID leaves count 0, so the placeholder comes back and startScan
        // runs now. With two cameras the list shows two rows and startScan runs 3000 ms later on
        // the Timer's thread.
        if (mDeviceAdapter.getCount() == 0) {
            mDeviceAdapter.add(null);
            mConnectionManager.startScan();
        } else {
            mStartScanTimer = new Timer();
            mStartScanTimer.schedule(new StartScanTimerTask(), NEXT_SCAN_WAIT_MSEC);
        }
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
                final long id) {
            // Position 0 is the header view and the last one the footer, so adapter index is
            // position - 1.
            if (position == 0 || position > mDeviceAdapter.getCount()) {
                return;
            }
            // Example: tapping list position 1 reads adapter index 0; a null placeholder row is
            // ignored.
            ScanResult device = mDeviceAdapter.getItem(position - 1);
            if (device != null) {
                notifyOnDeviceSelected(device);
            }
        }
    };

    /**
     * Does nothing when the fragment is detached or the activity does not implement
     * DeviceSelectionListener.
     */
    private void notifyOnDeviceSelected(final ScanResult device) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof DeviceSelectionListener) {
            ((DeviceSelectionListener)activity).onDeviceSelected(device);
        }
    }

    /**
     * Class for scanning timer.
     */
    private class StartScanTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread, not the UI thread.
            mConnectionManager.startScan();
        }
    }

    /**
     * Adapter for Camera device list.
     */
    private static class DeviceAdapter extends ArrayAdapter<ScanResult> {

        public DeviceAdapter(final Context context) {
            // The layout given here is not what draws rows, because getView inflates its own
            // views.
            super(context, R.layout.list_item_device);
        }

        private boolean hasNoItem() {
            // True only when the sole item is the null placeholder.
            return (getCount() == 1 && (getItem(0) == null));
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // convertView is not reused; a fresh row is inflated on every call.
            if (hasNoItem()) {
                return LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_empty, parent, false);
            }

            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_device, parent, false);
            // Non-null here: onScanned clears the list before adding, so null only ever appears as
            // the sole item, which hasNoItem already handled.
            ScanResult device = getItem(position);
            TextView textView = (TextView)root.findViewById(R.id.device_name);
            if (textView != null) {
                textView.setText(device.SSID);
            }
            return root;
        }
    }
}
