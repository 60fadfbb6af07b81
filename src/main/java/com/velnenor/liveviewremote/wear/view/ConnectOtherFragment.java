/*
 * Lists the Wi-Fi networks from repeated scans whose SSIDs pass a camera check, pins the
 * remembered previous camera as the first entry, and reports the user's pick to the hosting
 * activity. onStart takes the ConnectionManager from the application and starts a scan. Scan
 * results are passed to onScanned, which rebuilds the adapter and schedules the next scan, so
 * scanning repeats until onStop cancels the timer and stops it. A single null adapter entry stands
 * for "nothing found", and the adapter draws an empty-state row for it. Taps map list positions
 * past the header to adapter items and are forwarded to OrderedDeviceSelectionListener on the
 * activity.
 */
package com.velnenor.liveviewremote.wear.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.wear.LiveViewRemoteApplication;
import com.velnenor.liveviewremote.wear.connectivity.ConnectionManager;
import com.velnenor.liveviewremote.wear.preferences.LiveViewRemotePreferences;
import com.velnenor.liveviewremote.util.LogUtil;
import com.velnenor.liveviewremote.wear.util.SonyCameraUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment that lists the scanned cameras and selects a device to connect.
 */
public class ConnectOtherFragment extends Fragment {

    /**
     * Wait before rescanning after a scan that returned networks: 3 * 1000 = 3000 ms.
     */
    private static final int NEXT_SCAN_WAIT_MSEC = 3 * 1000;

    /**
     * The connection manager.
     */
    private ConnectionManager mConnectionManager;

    /**
     * The device list adapter.
     */
    private DeviceListAdapter mDeviceListAdapter;

    /**
     * The timer to wait for next scan.
     */
    private Timer mStartScanTimer;

    /**
     * Called when an item in the device list is clicked.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        // The bounds check skips both the header (position 0) and the footer (position count + 1).
        // For example, with two items, positions 1 and 2 map to indices 0 and 1, and position 3 is
        // the footer and is ignored.
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Position 0 is the header view and the last one the footer, so adapter index is
            // position - 1.
            if (position != 0 && position <= mDeviceListAdapter.getCount()) {
                final OtherCamera selectedDevice = mDeviceListAdapter.getItem(position - 1);
                // The empty-state placeholder is a null item, so tapping the "no cameras" row ends
                // here and only logs.
                if (selectedDevice == null) {
                    LogUtil.e("selected item is null " + position);
                    return;
                }

                // The previous-camera entry has no ScanResult, so the activity is told to reuse
                // the stored camera instead of being given a device.
                if (selectedDevice.isPreviousCamera()) {
                    notifyOnPreviousCameraSelected();
                } else {
                    notifyOnDeviceSelected(selectedDevice.getScanResult());
                }
            }
        }
    };

    /**
     * Previous camera configuration.
     */
    private LiveViewRemotePreferences.CameraConfig mPreviousCameraConfig;

    /**
     * Camera model.
     */
    private static class OtherCamera {

        /**
         * SSID of the camera.
         */
        private final String mSsid;

        /**
         * ScanResult of the camera.
         */
        private final ScanResult mScanResult;

        /**
         * Pass a null scanResult only for the entry built from the stored previous-camera config;
         * isPreviousCamera relies on that null.
         */
        public OtherCamera(final String ssid, final ScanResult scanResult) {
            mSsid = ssid;
            mScanResult = scanResult;
        }

        /**
         * Returns whether the corresponding camera is previous camera.
         *
         * @return true if the corresponding camera is previous camera
         */
        public boolean isPreviousCamera() {
            return mScanResult == null;
        }

        public String getSsid() {
            return mSsid;
        }

        public ScanResult getScanResult() {
            return mScanResult;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_selection, container, false);
        // The header and footer are added to the ListView below, so adapter positions are offset
        // by one header row.
        View previousCamera = inflater.inflate(R.layout.ordered_device_selector_header, container, false);
        View scanSettings = inflater.inflate(R.layout.device_selector_footer, container, false);

        // Read once per view creation and then used by initAdapter, onScanned and
        // isPreviousDevice, so a changed stored config shows up only when the view is recreated.
        mPreviousCameraConfig = getPreviousCameraConfig();

        final Activity activity = getActivity();
        if (activity != null) {
            ListView deviceList = (ListView) view.findViewById(android.R.id.list);
            if (deviceList != null) {
                mDeviceListAdapter = new DeviceListAdapter(activity);
                // Fills the adapter before the first scan result arrives, so the previous camera,
                // or the empty-state row, shows at once.
                initAdapter();

                deviceList.setAdapter(mDeviceListAdapter);
                deviceList.setOnItemClickListener(mOnItemClickListener);
                deviceList.addHeaderView(previousCamera);
                deviceList.addFooterView(scanSettings);
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // If the application returns no manager, no scan is started here.
        mConnectionManager = ((LiveViewRemoteApplication) getActivity().getApplication()).getConnectionManager();
        if (mConnectionManager != null) {
            mConnectionManager.startScan();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling the pending rescan keeps a scan from starting after the fragment stops.
        if (mStartScanTimer != null) {
            mStartScanTimer.cancel();
            mStartScanTimer = null;
        }

        if (mConnectionManager != null) {
            mConnectionManager.stopScan();
        }
    }

    /**
     * Callback method of ScanResult when calling {@link ConnectionManager#startScan()}. A camera is
     * listed only if it is a target camera and is not the previous camera.
     *
     * @param scanResults the list of ScanResult.
     */
    public void onScanned(@Nullable final List<ScanResult> scanResults) {
        // The list is rebuilt from scratch on every result: clear it, add the previous camera
        // first, then add each matching network in scan order.
        mDeviceListAdapter.clear();
        if (mPreviousCameraConfig != null) {
            mDeviceListAdapter.add(new OtherCamera(mPreviousCameraConfig.ssid, null));
        }

        if (scanResults != null) {
            final int length = scanResults.size();
            // For example, results holding two target cameras, one of them the previous camera,
            // give the pinned entry plus one other entry.
            for (int i = 0; i < length; i++) {
                final ScanResult result = scanResults.get(i);
                if (isTargetDevice(result)) {
                    mDeviceListAdapter.add(new OtherCamera(result.SSID, result));
                }
            }
        }

        // Any earlier timer is cancelled before a new one may be scheduled, so at most one rescan
        // is pending.
        if (mStartScanTimer != null) {
            mStartScanTimer.cancel();
            mStartScanTimer = null;
        }

        // The placeholder is added only when there is neither a previous camera nor any matching
        // network.
        if (mDeviceListAdapter.getCount() == 0) {
            mDeviceListAdapter.add(null);
        }

        // The choice uses the raw result count, not the filtered list. Five networks that are not
        // cameras still wait 3000 ms, while a null or empty result rescans at once.
        if (scanResults == null || scanResults.size() == 0) {
            mConnectionManager.startScan();
        } else {
            mStartScanTimer = new Timer();
            mStartScanTimer.schedule(new StartScanTimerTask(), NEXT_SCAN_WAIT_MSEC);
        }

    }

    /**
     * Runs on the Timer's background thread, so this startScan call is made off the UI thread.
     */
    private class StartScanTimerTask extends TimerTask {

        @Override
        public void run() {
            mConnectionManager.startScan();

        }
    }

    /**
     * Callback of DeviceSelection.
     */
    public interface OrderedDeviceSelectionListener {

        /**
         * Called when a device is selected
         *
         * @param device the selected device
         */
        void onDeviceSelected(ScanResult device);

        /**
         * Called when previous camera is selected
         */
        void onPreviousCameraSelected();
    }

    /**
     * Notifies the change of the selected item to listener.
     *
     * @param device selected device
     */
    private void notifyOnDeviceSelected(final ScanResult device) {
        // Nothing is sent if the fragment is detached or the activity does not implement the
        // listener.
        final Activity activity = getActivity();
        if (activity != null && activity instanceof OrderedDeviceSelectionListener) {
            ((OrderedDeviceSelectionListener) activity).onDeviceSelected(device);
        }
    }

    private void notifyOnPreviousCameraSelected() {
        final Activity activity = getActivity();
        if (activity != null && activity instanceof OrderedDeviceSelectionListener) {
            ((OrderedDeviceSelectionListener) activity).onPreviousCameraSelected();
        }
    }

    /**
     * Called once from onCreateView; callers treat a null result as "no previous camera".
     */
    private LiveViewRemotePreferences.CameraConfig getPreviousCameraConfig() {
        LiveViewRemotePreferences preferences
                = new LiveViewRemotePreferences(getActivity().getApplicationContext());
        return preferences.getPreviousCameraConfig();
    }

    /**
     * Seeds the list with exactly one entry: the previous camera, or the null empty-state marker.
     */
    private void initAdapter() {
        if (mPreviousCameraConfig != null) {
            mDeviceListAdapter.add(new OtherCamera(mPreviousCameraConfig.ssid, null));
        } else {
            mDeviceListAdapter.add(null);
        }
    }

    private static class DeviceListAdapter extends ArrayAdapter<OtherCamera> {

        public DeviceListAdapter(final Context context) {
            super(context, R.layout.list_item_device);
        }

        /**
         * The empty state is exactly one null item, which initAdapter and onScanned add only when
         * nothing else is listed.
         */
        private boolean hasNoItem() {
            return getCount() == 1 && getItem(0) == null;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View target;
            // A fresh row view is inflated for every position, and convertView is not reused.
            if (hasNoItem()) {
                target = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_empty, parent, false);
            } else {
                target = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_device, parent, false);

                final OtherCamera item = getItem(position);
                final TextView textView = (TextView) target.findViewById(R.id.device_name);
                if (textView != null && item != null) {
                    textView.setText(item.getSsid());
                    // Only the previous-camera row gets the selector icon; the other rows keep the
                    // layout's default icon.
                    if (item.isPreviousCamera()) {
                        ImageView imageView = (ImageView) target.findViewById(R.id.device_icon);
                        imageView.setImageResource(R.drawable.lvr_sw_select_camera_selector);
                    }
                }

            }
            return target;
        }
    }

    /**
     * The previous camera is excluded because onScanned already pins it first, so it would
     * otherwise appear twice.
     */
    private boolean isTargetDevice(ScanResult result) {
        return SonyCameraUtil.isTargetCamera(result.SSID) && !isPreviousDevice(result.SSID);
    }

    private boolean isPreviousDevice(String ssid) {
        // TextUtils.equals treats two null SSIDs as equal and a single null as unequal, so a null
        // SSID does not throw.
        return mPreviousCameraConfig != null && TextUtils.equals(ssid, mPreviousCameraConfig.ssid);
    }
}
