/*
 * Shows an explanation page; a tap anywhere on it asks the system for coarse location. The
 * system's answer comes back to onRequestPermissionsResult. That method reports the outcome to the
 * host activity through PermissionsGrantedListener. Hosts that do not implement the listener get
 * no report.
 */
package com.velnenor.liveviewremote.wear.view;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.util.Constants;
import com.velnenor.liveviewremote.wear.util.PermissionUtil;

/**
 * Explains why the location permission is needed to scan for cameras, and asks for it.
 */
public class WhyNeedPermissionsFragment extends Fragment {

    /**
     * Exactly one of the two methods is called per answered request.
     */
    public interface PermissionsGrantedListener {
        void onAllPermissionsGranted();

        /**
         * Receives ERROR_PERMISSION_DENIED when the permission is still missing after the request.
         */
        void onLocationNotGranted(Constants.ErrorCode errorCode);
    }

    private static final String[] LOCATION_PERMISSIONS =
            {Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Any other request code arriving in onRequestPermissionsResult is ignored.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 1;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_why_need_permissions, container, false);
        // The listener sits on the root, so taps on child views that handle clicks themselves do
        // not start the request.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSIONS);
            }
        });
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        Activity activity = getActivity();
        if (requestCode != REQUEST_LOCATION_PERMISSIONS
                || !(activity instanceof PermissionsGrantedListener)) {
            return;
        }
        PermissionsGrantedListener listener = (PermissionsGrantedListener) activity;
        // The decision reads the current grant state through PermissionUtil instead of
        // grantResults, so even an empty result array, as from an interrupted request, yields a
        // report based on what is actually granted.
        if (PermissionUtil.isAllGranted(activity, LOCATION_PERMISSIONS)) {
            listener.onAllPermissionsGranted();
        } else {
            listener.onLocationNotGranted(Constants.ErrorCode.ERROR_PERMISSION_DENIED);
        }
    }
}
