/*
 * Builds the key-entry dialog with a password field, a show-password checkbox and Connect and
 * Cancel buttons, titled with the SSID from the arguments. Connect stays disabled until the text
 * passes isValidPskPassphrase, which a watcher checks on each edit once the dialog is shown.
 * Button clicks reach the host activity through InputPskCallback. A back press or outside touch
 * goes to onCancel instead, which finishes the activity directly.
 */
package com.velnenor.liveviewremote.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.RequestPskDialogActivity;

import java.util.regex.Pattern;

/**
 * Dialog which lets the user enter the pre-shared key of a Wi-Fi network.
 * The hosting activity is called back through {@link InputPskCallback}.
 */
public class RequestPskDialogFragment extends DialogFragment {

    public interface InputPskCallback {

        /**
         * Receives the text from the password field as typed, with no trimming.
         */
        void onInput(String ssidKey);

        /**
         * Only the Cancel button calls this; cancelling with a back press goes through onCancel.
         */
        void onCanceled();
    }

    private static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("^[0-9a-fA-F]+$");

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String ssid = args == null ? null : args.getString(RequestPskDialogActivity.EXTRA_SSID);
        // With no arguments or an empty SSID, the title is the generic enter-password text.
        String title = TextUtils.isEmpty(ssid)
                ? getString(R.string.lvr_host_strings_wifi_setup_enter_password_txt)
                : ssid;

        View view = ((LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_input_psk, null);

        final EditText editText = (EditText) view.findViewById(R.id.setup_wifi_password);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.setup_wifi_show_password);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null transformation shows the text as typed, so a checked box shows the key
                // and an unchecked one masks it.
                TransformationMethod method = checkBox.isChecked()
                        ? null
                        : new PasswordTransformationMethod();

                editText.setTransformationMethod(method);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setIcon(R.drawable.ic_watch_black_36dp)
                .setView(view)
                .setPositiveButton(
                        R.string.lvr_host_strings_wifi_setup_enter_password_connect_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String ssidKey = editText.getText().toString();
                                Activity activity = getActivity();
                                // If the host doesn't implement the callback, nothing is reported,
                                // though the click still closes the dialog.
                                if (activity instanceof InputPskCallback) {
                                    ((InputPskCallback) activity).onInput(ssidKey);
                                }
                            }
                        })
                .setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Activity activity = getActivity();
                                if (activity instanceof InputPskCallback) {
                                    ((InputPskCallback) activity).onCanceled();
                                }
                            }
                        });

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The buttons exist only once the dialog is shown, so disabling Connect and
                // attaching the watcher happen here rather than after create().
                final Button positiveButton = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setEnabled(false);

                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Example: typing the eighth character of a non-hex passphrase enables
                        // Connect, and typing a sixty-fourth turns it off again.
                        positiveButton.setEnabled(isValidPskPassphrase(s));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // getActivity() returns null once the fragment is detached from its activity.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Hex-only text may be 8 to 64 characters and any other text 8 to 63, counted in UTF-16 chars.
     * Examples: 64 hex digits pass, but the same 64 with one 'g' fail. "abcdefgh" passes. An empty
     * string fails, since it doesn't match the pattern and is shorter than 8.
     */
    private boolean isValidPskPassphrase(CharSequence text) {
        boolean ret = true;
        if (HEXADECIMAL_PATTERN.matcher(text.toString()).matches()) {
            if (8 > text.length() || text.length() > 64) {
                ret = false;
            }
        } else {
            if (8 > text.length() || text.length() > 63) {
                ret = false;
            }
        }
        return ret;
    }
}
