/*
 * Checks, for each ErrorCode, the screen ErrorFragment shows inside a Robolectric activity. For
 * one code, screen() starts a fresh Host and adds the fragment to R.id.dialog. It then clicks
 * cancel if it is visible and OK in every case. Finally it joins the title, the message and Host's
 * recorded callbacks into one string, which the test compares per code.
 */
package com.velnenor.liveviewremote.wear.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.util.Constants.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each error code's screen: title, message, buttons and the action each button reports. */
@RunWith(RobolectricTestRunner.class)
public class ErrorFragmentTest {

    /**
     * Records each callback the fragment makes as a short string, such as "cancel
     * ERROR_PERMISSION_DENIED" or "finish", in arrival order. One assertion can then check both
     * which callbacks fired and their order.
     */
    public static class Host extends Activity implements ErrorFragment.ErrorFragmentCallback {
        final List<String> mCalls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This layout must hold the R.id.dialog container that screen() adds the fragment to.
            setContentView(R.layout.activity_main_wear);
        }

        @Override
        public void onErrorAction(ErrorCode errorCode) {
            mCalls.add("action " + errorCode);
        }

        @Override
        public void onErrorCancel(ErrorCode errorCode) {
            mCalls.add("cancel " + errorCode);
        }

        @Override
        public void onFinishAction() {
            mCalls.add("finish");
        }
    }

    /**
     * A new Host per call keeps mCalls empty at the start of each code's check. For example,
     * ERROR_MEDIA_STATE yields "Camera error | Check the camera's memory card. | [action
     * ERROR_MEDIA_STATE]".
     */
    private static String screen(ErrorCode code) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getFragmentManager().beginTransaction()
                .add(R.id.dialog, ErrorFragment.createInstance(code)).commit();
        // commit() only queues the transaction; idling the main looper runs it, so the fragment's
        // views exist before the lookups below.
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = host.findViewById(R.id.error_title);
        TextView message = host.findViewById(R.id.error_message);
        View cancel = host.findViewById(R.id.error_cancel);
        // Cancel is clicked only when shown, because performClick still runs a hidden view's
        // listener. Clicking it before OK puts "cancel" ahead of "action" in mCalls.
        if (cancel.isShown()) {
            cancel.performClick();
        }
        host.findViewById(R.id.error_ok).performClick();
        // A hidden title prints as "-", as for ERROR_TEMPERATURE_CRITICAL; mCalls prints through
        // List.toString as "[a, b]".
        return (title.isShown() ? title.getText() : "-") + " | " + message.getText() + " | "
                + host.mCalls;
    }

    @Test
    public void eachCodeShowsItsScreenAndReportsItsAction() {
        assertEquals("Connection failed | Could not connect to the camera. Try again? | "
                + "[cancel ERROR_CONNECTION_FAILED, action ERROR_CONNECTION_FAILED]",
                screen(ErrorCode.ERROR_CONNECTION_FAILED));
        assertEquals("Connection failed | Forget camera | [cancel "
                + "ERROR_CONNECTION_FAILED_RECOMMEND_FORGET, action "
                + "ERROR_CONNECTION_FAILED_RECOMMEND_FORGET]",
                screen(ErrorCode.ERROR_CONNECTION_FAILED_RECOMMEND_FORGET));
        assertEquals("Camera error | Check the camera's memory card. | [action ERROR_MEDIA_STATE]",
                screen(ErrorCode.ERROR_MEDIA_STATE));
        assertEquals("Connection lost | The connection to the camera was lost. | [finish]",
                screen(ErrorCode.ERROR_CONNECTIVITY));
        assertEquals("Camera error | The camera cannot be used now. | [finish]",
                screen(ErrorCode.ERROR_CAMERA_STATE));
        assertEquals("Unsupported camera | This camera is not supported. | [finish]",
                screen(ErrorCode.ERROR_DEVICE_DESCRIPTION));
        assertEquals("- | The watch is too hot. The app closes. | [finish]",
                screen(ErrorCode.ERROR_TEMPERATURE_CRITICAL));
        assertEquals("- | Without the location permission no camera can be found. Allow it in "
                + "the settings. | [cancel ERROR_PERMISSION_DENIED, action "
                + "ERROR_PERMISSION_DENIED]", screen(ErrorCode.ERROR_PERMISSION_DENIED));
    }
}
