/*
 * Full-screen error page that turns a Constants.ErrorCode into a title, a message and one or two
 * buttons, and reports the user's choice to the hosting activity through ErrorFragmentCallback.
 * createInstance stores the code in the fragment arguments. onCreateView reads it back and waits
 * for the WatchViewStub to inflate its round or square layout, because the text and button views
 * exist only after that. setErrorLayout then picks the strings and one of three button setups: a
 * finishing OK, an OK that reports the code, or cancel plus OK.
 */
package com.velnenor.liveviewremote.wear.view;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.view.WatchViewStub;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.liveviewremote.R;
import com.velnenor.liveviewremote.util.Constants;

/**
 * Fragment that displays error message and cancel or OK.
 */
public class ErrorFragment extends Fragment {

    /**
     * Sentinel passed as titleId to hide the title instead of setting its text.
     */
    private static final int EMPTY_TEXT = -1;

    /**
     * Callback interface for Error Fragment.
     */
    public interface ErrorFragmentCallback {

        /**
         * Notify error action.
         *
         * @param errorCode the error constants
         */
        void onErrorAction(final Constants.ErrorCode errorCode);

        /**
         * Notify cancel user action.
         *
         * @param errorCode the error constants
         */
        void onErrorCancel(final Constants.ErrorCode errorCode);

        /**
         * Notify finish action.
         */
        void onFinishAction();
    }

    /**
     * Creates a new instance of this class.
     *
     * @param errorCode error code.
     * @return Constructed fragment.
     */
    public static ErrorFragment createInstance(final Constants.ErrorCode errorCode) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle arguments = new Bundle();
        // The enum is stored as its ordinal under "extra_error". onCreateView decodes it with
        // constantOf using the same key, so both sides depend on the enum's constant order.
        arguments.putInt("extra_error", errorCode.ordinal());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_error_screen, container, false);

        int intErrorCode = getArguments().getInt("extra_error");
        // Final so the layout-inflated callback below can capture it.
        final Constants.ErrorCode errorCode = Constants.ErrorCode.constantOf(intErrorCode);

        WatchViewStub stub = (WatchViewStub)root.findViewById(R.id.watch_view_stub);
        // Views are filled only in this callback because the stub inflates its real layout later
        // than this method returns.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(final WatchViewStub stub) {
                // The inflated stub serves as root, so the view lookups in the helpers search its
                // children.
                setErrorLayout(stub, errorCode);
            }
        });

        return root;
    }

    /**
     * Sets screen details for error.
     *
     * @param root root view
     * @param errorCode error code
     */
    private void setErrorLayout(final View root, final Constants.ErrorCode errorCode) {
        // Example: ERROR_CONNECTION_FAILED and ERROR_MSEARCH show the same title and message, but
        // the first gets cancel plus OK that report the code, while the second gets only an OK
        // that finishes. Codes not listed hit default and keep the layout's own text, with no
        // button listeners attached.
        switch (errorCode) {
            case ERROR_UNKNOWN:
            case ERROR_CAMERA_STATE:
                // device error
                setErrorMessage(root, R.string.lvr_sw_strings_error_title_device_error_txt,
                        R.string.lvr_sw_strings_error_msg_device_error2_txt);
                setFinishAction(root);
                break;
            case ERROR_CONNECTIVITY:
                // connection lost error
                setErrorMessage(root, R.string.lvr_sw_strings_error_title_connection_lost_txt,
                        R.string.lvr_sw_strings_error_msg_connection_lost1_txt);
                setFinishAction(root);
                break;
            case ERROR_PHONE_NOT_FOUND:
                // phone not found
                setErrorMessage(root, R.string.lvr_sw_strings_error_title_connection_failed_txt,
                        R.string.lvr_sw_strings_error_msg_connection_failed1_txt);
                setFinishAction(root);
                break;
            case ERROR_CONNECTION_FAILED:
                // connection failed
                setErrorMessage(root, R.string.lvr_sw_strings_error_title_connection_failed_txt,
                        R.string.lvr_sw_strings_error_msg_connection_failed2_txt);
                setActionByErrorCode(root, errorCode);
                break;
            case ERROR_CONNECTION_FAILED_RECOMMEND_FORGET:
                // recommend camera forget.
                setErrorMessage(root, R.string.lvr_sw_strings_error_title_connection_failed_txt,
                        R.string.lvr_sw_strings_settings_forget_camera_txt);
                setActionByErrorCode(root, errorCode);
                break;
            case ERROR_AUTHENTICATION_FAILED:
                // authentication failed
                setErrorMessage(root, R.string.lvr_sw_strings_error_title_authentication_failed_txt,
                        R.string.lvr_sw_strings_error_msg_authentication_failed1_txt);
                setActionByErrorCode(root, errorCode);
                break;
            case ERROR_MSEARCH:
                // connection failed
                setErrorMessage(root, R.string.lvr_sw_strings_error_title_connection_failed_txt,
                        R.string.lvr_sw_strings_error_msg_connection_failed2_txt);
                setFinishAction(root);
                break;
            case ERROR_UNSUPPORTED_WEAR_DEVICE:
                // wear device not supported
                setErrorMessage(root, EMPTY_TEXT,
                        R.string.lvr_sw_strings_error_title_wear_unsupported_txt);
                setFinishAction(root);
                break;
            case ERROR_DEVICE_DESCRIPTION:
            case ERROR_UNSUPPORTED_CAMERA:
                // This camera is not supported.
                setErrorMessage(root, R.string.lvr_sw_strings_error_title_device_unsupported_txt,
                        R.string.lvr_sw_strings_error_msg_device_unsupported_txt);
                setFinishAction(root);
                break;
            case ERROR_MEDIA_STATE:
                // camera memory error
                setErrorMessage(root, R.string.lvr_sw_strings_error_title_device_error_txt,
                        R.string.lvr_sw_strings_error_msg_device_error1_txt);
                // A single OK that reports the code through onErrorAction rather than finishing.
                setOneButtonActionByErrorCode(root, errorCode);
                break;
            case ERROR_INVALID_GOOGLE_PLAY_SERVICE_VERSION:
                // connection failed
                setErrorMessage(root, R.string.lvr_sw_strings_error_title_connection_failed_txt,
                        R.string.lvr_sw_strings_error_update_play_services_txt);
                setFinishAction(root);
                break;
            case ERROR_MESSAGE_DECRYPT:
                setErrorMessage(root, R.string.lvr_sw_strings_error_title_connection_failed_txt,
                        R.string.lvr_sw_strings_error_msg_password_ssid_txt);
                setFinishAction(root);
                break;
            case ERROR_TEMPERATURE_CRITICAL:
                // Shows only a message line; the title is hidden.
                setErrorMessage(root, EMPTY_TEXT,
                        R.string.lvr_sw_strings_error_msg_high_temperature_txt);
                setFinishAction(root);
                break;
            case ERROR_PERMISSION_DENIED:
                setErrorMessage(root, EMPTY_TEXT,
                        R.string.lvr_sw_strings_permission_denied_msg_txt);
                // The only EMPTY_TEXT case that offers both cancel and OK.
                setActionByErrorCode(root, errorCode);
                break;
            default:
                break;
        }
    }

    /**
     * Sets title and error message.
     *
     * @param root root view
     * @param titleId resource id for title message
     * @param messageId resource id for error message
     */
    private void setErrorMessage(final View root, final int titleId, final int messageId) {
        TextView title = (TextView)root.findViewById(R.id.error_title);
        TextView message = (TextView)root.findViewById(R.id.error_message);
        // If either view is missing, nothing is set, including the title hiding.
        if (title != null && message != null) {
            if (titleId == EMPTY_TEXT) {
                // GONE takes the title out of the layout instead of leaving a blank line.
                title.setVisibility(View.GONE);
            } else {
                title.setText(titleId);
            }
            message.setText(messageId);
        }
    }

    /**
     * Sets OK action only.
     *
     * @param root root view
     */
    private void setFinishAction(final View root) {
        ImageView cancelButton = (ImageView)root.findViewById(R.id.error_cancel);
        ImageView okButton = (ImageView)root.findViewById(R.id.error_ok);
        // Both buttons must be found; otherwise no listener is attached and the OK button does
        // nothing.
        if (cancelButton == null || okButton == null) {
            return;
        }
        cancelButton.setVisibility(View.GONE);

        // New params replace the XML ones, so OK is centred in the space the hidden cancel button
        // leaves.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        okButton.setLayoutParams(param);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The hosting activity must implement ErrorFragmentCallback for this cast; the
                // null check covers a fragment that is no longer attached.
                ErrorFragmentCallback callback = (ErrorFragmentCallback)getActivity();
                if (callback != null) {
                    callback.onFinishAction();
                }
            }
        });
    }

    /**
     * Sets OK action only.
     *
     * @param root root view
     * @param errorCode error code to finish
     */
    private void setOneButtonActionByErrorCode(final View root, final Constants.ErrorCode errorCode) {
        ImageView cancelButton = (ImageView)root.findViewById(R.id.error_cancel);
        ImageView okButton = (ImageView)root.findViewById(R.id.error_ok);
        if (cancelButton == null || okButton == null) {
            return;
        }
        cancelButton.setVisibility(View.GONE);

        // Same centring as setFinishAction; only the reported callback differs.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        okButton.setLayoutParams(param);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ErrorFragmentCallback callback = (ErrorFragmentCallback)getActivity();
                if (callback != null) {
                    // Passes the code so the activity can choose what to do for it.
                    callback.onErrorAction(errorCode);
                }
            }
        });
    }

    /**
     * Sets action according to error code.
     *
     * @param root root view
     * @param errorCode error code
     */
    private void setActionByErrorCode(final View root, final Constants.ErrorCode errorCode) {
        ImageView cancelButton = (ImageView)root.findViewById(R.id.error_cancel);
        ImageView okButton = (ImageView)root.findViewById(R.id.error_ok);
        if (cancelButton == null || okButton == null) {
            return;
        }

        // Both buttons keep their XML layout. Cancel maps to onErrorCancel and OK to
        // onErrorAction, each with the same code, so the activity handles both outcomes per code.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ErrorFragmentCallback callback = (ErrorFragmentCallback)getActivity();
                if (callback != null) {
                    callback.onErrorCancel(errorCode);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ErrorFragmentCallback callback = (ErrorFragmentCallback)getActivity();
                if (callback != null) {
                    callback.onErrorAction(errorCode);
                }
            }
        });
    }
}
