/*
 * Asks the user to confirm forgetting the camera last connected to, and names its SSID in the
 * message. The SSID comes from the stored previous camera config. The OK button clears that record
 * through LiveViewRemotePreferences and closes the screen, while cancel only closes it.
 */
package com.velnenor.liveviewremote.wear;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.wear.preferences.LiveViewRemotePreferences;

/**
 * The {@link Activity} for show and execute the forget operation for the paired camera.
 */
public class ForgetDeviceActivity extends Activity {
    LiveViewRemotePreferences mLiveViewRemotePreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);

        mLiveViewRemotePreferences = new LiveViewRemotePreferences(getApplicationContext());

        String ssid = getSsid();
        setViews(ssid);
    }

    private String getSsid() {
        // Stays null when no previous camera is stored, and null is then passed as the format
        // argument of the message.
        String ssid = null;
        LiveViewRemotePreferences.CameraConfig cameraConfig = mLiveViewRemotePreferences.getPreviousCameraConfig();
        if (cameraConfig != null) {
            ssid = cameraConfig.ssid;
        }
        return ssid;
    }

    private void setViews(String ssid) {
        TextView title = (TextView)findViewById(R.id.forget_title);
        TextView message = (TextView)findViewById(R.id.forget_message);
        ImageView cancel = (ImageView)findViewById(R.id.forget_cancel);
        ImageView ok = (ImageView)findViewById(R.id.forget_ok);

        // If the layout lacks any of the four views, no listeners or texts are set and the screen
        // does nothing.
        if (title == null || message == null || cancel == null || ok == null) {
            return;
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLiveViewRemotePreferences.forgetPreviouslyConnectedCamera();
                finish();
            }
        });
        title.setText(R.string.lvr_sw_strings_settings_forget_camera_txt);
        // The SSID fills the format argument of the description string.
        String messageString = getResources().getString(R.string.lvr_sw_strings_settings_forget_camera_des_txt, ssid);
        message.setText(messageString);
    }
}
