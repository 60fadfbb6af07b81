/*
 * Stand-in for the watch's Bluetooth radio: a Robolectric shadow of BluetoothAdapter whose state
 * changes broadcast ACTION_STATE_CHANGED, as the radio does. Registered for every test and example
 * in robolectric.properties.
 */
package com.velnenor.liveviewremote.standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowRadioBluetoothAdapter extends ShadowBluetoothAdapter {

    /** The device this radio is part of. */
    private final Application mApplication = RuntimeEnvironment.getApplication();

    @Implementation
    @Override
    protected boolean enable() {
        changeState(BluetoothAdapter.STATE_ON);
        return true;
    }

    @Implementation
    @Override
    protected boolean disable() {
        changeState(BluetoothAdapter.STATE_OFF);
        return true;
    }

    private void changeState(int state) {
        int previous = getState();
        if (previous == state) {
            return;
        }
        setState(state);
        mApplication.sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
    }
}
