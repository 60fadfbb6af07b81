/*
 * Shows the SSID of the camera being connected and lets the user switch to another camera. A
 * button tap pauses the ConnectionManager's connection and starts ConnectOtherActivity for a
 * result. onActivityResult shows the returned SSID when the result is OK, and resumes the
 * connection whatever the result. mIsButtonClicked stops repeated taps from launching the activity
 * twice until onResume clears it.
 */
package com.velnenor.liveviewremote.wear.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.wear.ConnectOtherActivity;
import com.velnenor.liveviewremote.wear.LiveViewRemoteApplication;
import com.velnenor.liveviewremote.wear.connectivity.ConnectionManager;

/**
 * A fragment that displays the connecting state to a device.
 */
public class ConnectionProgressFragment extends Fragment {

    private static final String EXTRA_NAME = "connection_progress:name";

    /**
     * Request code used to match the result in onActivityResult.
     */
    private static final int REQUEST_NEW_SSID = 1001;

    /**
     * Public so the launched activity can return the chosen SSID under this key.
     */
    public static final String EXTRA_NEW_SSID = "connection_progress:new_ssid";

    /**
     * The view to display a SSID.
     */
    private TextView mTitleView;

    /**
     * The connection manager.
     */
    private ConnectionManager mConnectionManager;

    /**
     * The view to connect other camera.
     */
    private View mConnectOtherButton;

    /**
     * Set on the first tap and cleared in onResume, which runs again once the launched activity
     * returns, so one tap launches at most one selection screen.
     */
    private volatile boolean mIsButtonClicked;

    /**
     * Creates the instance of ConnectionProgressFragment.
     *
     * @param ssid the SSID of a device
     * @return the instance of ConnectionProgressFragment
     */
    public static ConnectionProgressFragment createInstance(String ssid) {
        ConnectionProgressFragment fragment = new ConnectionProgressFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_NAME, ssid);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LiveViewRemoteApplication application = (LiveViewRemoteApplication) getActivity().getApplication();
        mConnectionManager = application.getConnectionManager();

        View view = inflater.inflate(R.layout.fragment_connection_progress, container, false);

        mTitleView = (TextView) view.findViewById(R.id.ssid);
        mTitleView.setText(getArguments().getString(EXTRA_NAME));

        mConnectOtherButton = view.findViewById(R.id.other_camera_button);
        mConnectOtherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pause runs on every tap, including repeated taps that do not launch the
                // activity again.
                if (mConnectionManager != null) {
                    mConnectionManager.pauseConnection();
                }

                if (!mIsButtonClicked) {
                    mIsButtonClicked = true;
                    Intent intent = new Intent(getActivity(), ConnectOtherActivity.class);
                    startActivityForResult(intent, REQUEST_NEW_SSID);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsButtonClicked = false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result carrying data changes the title; a cancelled selection leaves the old
        // SSID shown.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_NEW_SSID: {
                    if (data != null) {
                        String newSsid = data.getStringExtra(EXTRA_NEW_SSID);
                        mTitleView.setText(newSsid);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // The connection resumes for every result and request code, so a cancelled selection
        // continues the connection paused by the button.
        if (mConnectionManager != null) {
            mConnectionManager.resumeConnection();
        }
    }
}
