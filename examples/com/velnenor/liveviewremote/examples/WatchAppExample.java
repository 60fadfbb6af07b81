/*
 * Launches MainWearActivity against a camera started by WatchHost.start, waits until the camera
 * appears in the list, lays the window out at 320 by 320 pixels and prints the text the screen
 * shows. The try-with-resources block closes the CameraStandIn after the activity is finished,
 * even when a step throws. The print walk only reads the view tree once layout has filled it.
 */
package com.velnenor.liveviewremote.examples;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.liveviewremote.standin.CameraStandIn;
import com.velnenor.liveviewremote.standin.WatchHost;
import com.velnenor.liveviewremote.wear.MainWearActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the watch app: plays a Sony SmartWatch 3 with location granted near a camera, launches
 * MainWearActivity and prints what the screen shows once the camera is listed.
 * Run: mvn -q test -Dtest=WatchAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class WatchAppExample {

    @Test
    public void run() throws Exception {
        // The arguments are the camera's API version and whether it has no media, as in
        // CameraJobsTest.connect.
        try (CameraStandIn camera = WatchHost.start("2.0.0", false)) {
            Activity activity = Robolectric.buildActivity(MainWearActivity.class).setup().get();
            final ListView list = activity.findViewById(android.R.id.list);
            // Polls for up to 10000 ms until the adapter has an item at index 1, the second row,
            // which appears once a camera is listed.
            WatchHost.waitFor(() -> list.getAdapter().getItem(1) != null, 10000);
            View root = activity.getWindow().getDecorView();
            // ListView creates its row views only during layout, so without this exact 320 by 320
            // measure and layout the rows would not exist for print to find.
            root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 320, 320);
            System.out.println("The watch shows:");
            print(root);
            activity.finish();
        }
    }

    /**
     * Walks the tree depth first in child order and prints each visible TextView with non-empty
     * text, indented by two spaces; Buttons extend TextView, so their labels print too. A view
     * that is not VISIBLE (INVISIBLE or GONE) is skipped together with all of its children.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
