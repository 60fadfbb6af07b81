/*
 * Builds the alert shown for an undecryptable watch request, with one OK button and no click
 * listener. The AlertDialog dismisses itself on that button, and the dismissal reaches onDismiss,
 * which finishes the hosting activity. Closing the error therefore always ends the request screen,
 * as the test that sends "garbage" checks.
 */
package com.velnenor.liveviewremote.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.liveviewremote.R;

/**
 * Dialog shown when a request from the watch could not be decrypted. Closing it finishes the
 * hosting activity.
 */
public class CryptoErrorDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_watch_black_36dp)
                .setMessage(R.string.lvr_host_strings_crypto_error_txt)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Also runs on back or outside taps. The null check covers a fragment that is already
     * detached, where there is no activity to finish.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
