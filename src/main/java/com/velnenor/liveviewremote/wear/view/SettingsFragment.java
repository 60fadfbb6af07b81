/*
 * Inflates the settings page, binds the preview check box to LiveViewRemotePreferences and starts
 * ForgetDeviceActivity when the user asks to forget the camera. A flag set on that click makes the
 * next onResume read back whether the saved camera is gone. Only then is the host activity told,
 * through SettingsFragmentCallback. The host must implement the callback for the forget to change
 * the screen.
 */
package com.velnenor.liveviewremote.wear.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.wear.ForgetDeviceActivity;
import com.velnenor.liveviewremote.wear.preferences.LiveViewRemotePreferences;

/**
 * The settings page of the pager: preview on or off, and forgetting the camera.
 */
public class SettingsFragment extends Fragment {

    /**
     * The host activity implements this. If it does not, a confirmed forget still clears the
     * preferences, but the page stays as it is.
     */
    public interface SettingsFragmentCallback {
        /**
         * Called once the saved camera has been forgotten.
         */
        void onCameraForgot();
    }

    private LiveViewRemotePreferences mLiveViewRemotePreferences;

    /**
     * Set while ForgetDeviceActivity is open, so the return to this page checks the camera.
     */
    private boolean mIsForgetRequested;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Created here, and the flag is only set from a click on this view, so onResume never
        // reads the field before it is assigned.
        mLiveViewRemotePreferences =
                new LiveViewRemotePreferences(getActivity().getApplicationContext());
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        CheckBox preview = (CheckBox) root.findViewById(R.id.settings_preview);
        // The saved value is applied before the listener is attached, so restoring it does not
        // write the same value back.
        preview.setChecked(mLiveViewRemotePreferences.isPreviewEnabled());
        preview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mLiveViewRemotePreferences.setPreviewEnabled(isChecked);
            }
        });

        // The result is not passed back. Instead onResume compares the preferences afterwards,
        // which tells a confirmed forget apart from a cancel.
        root.findViewById(R.id.settings_forget_camera).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIsForgetRequested = true;
                        startActivity(new Intent(getActivity(), ForgetDeviceActivity.class));
                    }
                });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag first makes one click trigger at most one check, and later resumes
        // from other causes check nothing.
        if (mIsForgetRequested) {
            mIsForgetRequested = false;
            Activity activity = getActivity();
            // After cancel, the saved config is still there and nothing happens. After OK, it is
            // null and the host is told, which the forget test sees as the switch to
            // DeviceSelectFragment.
            if (mLiveViewRemotePreferences.getPreviousCameraConfig() == null
                    && activity instanceof SettingsFragmentCallback) {
                ((SettingsFragmentCallback) activity).onCameraForgot();
            }
        }
    }
}
