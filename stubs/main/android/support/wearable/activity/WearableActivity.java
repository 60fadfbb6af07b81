/*
 * Stand-in for android.support.wearable.activity.WearableActivity of the wearable UI library,
 * which is not served: a plain Activity.
 */
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
}
