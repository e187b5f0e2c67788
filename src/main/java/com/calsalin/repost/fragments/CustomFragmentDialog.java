/*
 * Builds a dialog that runs in one of two modes, chosen by the "isProgressBar" argument. Progress
 * mode shows a message, an optional submessage and a progress bar. Button mode shows a title, a
 * message and one or two buttons. The static factories only fill the arguments bundle and set the
 * style, and onCreateView reads those arguments back to build the view. A button click dismisses
 * the dialog, then sends a bundle with an operationAction either to that button's callback or, if
 * none is set, to the host activity cast to OnFragmentOperationListener.
 */
package com.calsalin.repost.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calsalin.repost.R;
import com.calsalin.repost.helpers.C;

public class CustomFragmentDialog extends DialogFragment {

    /**
     * These handlers are optional. A positive or negative callback, when set, replaces the
     * activity notification for its button, while the cancel callback runs in addition to it.
     */
    private OnPositiveButton onPositiveButtonCallback;
    private OnNegativeButton onNegativeButtonCallback;
    private OnCancelCallback onCancelCallback;

    /**
     * Assigned in onCreateView only when a message argument exists, and read later by
     * updateMessage.
     */
    private TextView txtMessage;
    /**
     * Assigned only in progress mode, so it stays null in button mode, which updateProgress checks
     * for.
     */
    private ProgressBar progressBar;

    /**
     * Two-button form: a label is stored only when it is non-null. A null negative text gives the
     * one-button layout, and null for both texts matches neither button branch in onCreateView.
     */
    public static CustomFragmentDialog newInstance(String title, String message,
                                                   String positiveButtonText,
                                                   String negativeButtonText) {
        CustomFragmentDialog frag = new CustomFragmentDialog();
        // The style is set in the factory because the dialog window is built from it when the
        // fragment is shown.
        frag.setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        if (positiveButtonText != null) {
            args.putString("positiveButtonText", positiveButtonText);
        }
        if (negativeButtonText != null) {
            args.putString("negativeButtonText", negativeButtonText);
        }
        frag.setArguments(args);
        return frag;
    }

    /**
     * One-button form: no negative label is stored, so onCreateView hides the negative button.
     */
    public static CustomFragmentDialog newInstance(String title, String message,
                                                   String positiveButtonText) {
        CustomFragmentDialog frag = new CustomFragmentDialog();
        frag.setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        if (positiveButtonText != null) {
            args.putString("positiveButtonText", positiveButtonText);
        }
        frag.setArguments(args);
        return frag;
    }


    /**
     * Progress form with no submessage and no "isCancellable" entry. getBoolean then returns
     * false, so the dialog cannot be cancelled and the submessage row is hidden.
     */
    public static CustomFragmentDialog newInstance(String message) {
        CustomFragmentDialog frag = new CustomFragmentDialog();
        frag.setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("isProgressBar", true);
        frag.setArguments(args);
        return frag;
    }

    /**
     * With isProgressBar false these arguments fall into button mode. That mode finds no title or
     * button labels there, so neither button branch runs.
     */
    public static CustomFragmentDialog newInstance(boolean isProgressBar, String message, String submessage, boolean isCancellable) {
        CustomFragmentDialog frag = new CustomFragmentDialog();
        frag.setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("submessage", submessage);
        args.putBoolean("isProgressBar", isProgressBar);
        args.putBoolean("isCancellable", isCancellable);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Reached only in progress mode with isCancellable true, since button mode calls
     * setCancelable(false). The host activity must implement OnFragmentOperationListener. It is
     * told first, with a cancelled operationAction, and the optional cancel callback runs after
     * it.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Bundle resultArg = new Bundle();
        resultArg.putInt("operationAction", C.BUNDLE_OPERATION_CANCELLED);
        ((OnFragmentOperationListener) getActivity())
                .onFragmentOperation(getTag(), resultArg);
        if (onCancelCallback != null) onCancelCallback.OnCancel();
        super.onCancel(dialog);

    }

    /**
     * The view must already exist and must have been created with a non-null message, because
     * txtMessage is assigned only in that case.
     */
    public void updateMessage(String message) {
        txtMessage.setText(message);
    }

    /**
     * Does nothing before the progress view exists, or in button mode.
     */
    public void updateProgress(int progress) {
        if (progressBar != null) progressBar.setProgress(progress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The feature request has to come before any content is added to the window, so it runs
        // first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (getArguments() != null) {
            // A missing key reads as false, which selects button mode.
            if (getArguments().getBoolean("isProgressBar")) {
                // For example, newInstance(true, "Saving", null, false) gives a dialog that cannot
                // be cancelled, with the submessage row gone.
                setCancelable(getArguments().getBoolean("isCancellable"));
                View v = inflater.inflate(R.layout.custom_fragmentdialog_progress_layout, null);
                String message = getArguments().getString("message");
                if (message != null) {
                    txtMessage = (TextView) v.findViewById(R.id.txtMessage);
                    txtMessage.setText(message);
                }
                String subMessage = getArguments().getString("submessage");
                if (subMessage != null) {
                    ((TextView) v.findViewById(R.id.txtSubMessage)).setText(subMessage);
                } else {
                    ((TextView) v.findViewById(R.id.txtSubMessage)).setVisibility(View.GONE);
                }

                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                return v;
            } else {
                // Button mode blocks back-press and outside-touch cancellation, so a button is the
                // only way out and onCancel is not reached.
                setCancelable(false);
                String title = getArguments().getString("title", null);
                String message = getArguments().getString("message", null);
                final String positiveButtonText = getArguments()
                        .getString("positiveButtonText", null);
                final String negativeButtonText = getArguments()
                        .getString("negativeButtonText", null);

                View v = inflater.inflate(R.layout.custom_fragmentdialog_layout, null);
                ((TextView) v.findViewById(R.id.txtTitle)).setText(title);
                if (message != null) {
                    txtMessage = (TextView) v.findViewById(R.id.txtMessage);
                    txtMessage.setText(message);
                }

                // With both labels set, each button dismisses first. It then delivers a bundle
                // naming which button was pressed, to its callback if one is set, otherwise to the
                // host activity under this fragment's tag.
                if (positiveButtonText != null && negativeButtonText != null) {
                    ((Button) v.findViewById(R.id.positiveButton)).setText(positiveButtonText);
                    ((Button) v.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dismiss();
                            Bundle resultArg = new Bundle();
                            resultArg.putInt("operationAction", C.BUNDLE_OPERATION_POSITIVE_BUTTON);
                            if (onPositiveButtonCallback != null) {
                                onPositiveButtonCallback.onPositiveButton(resultArg);
                            } else {
                                ((OnFragmentOperationListener) getActivity())
                                        .onFragmentOperation(getTag(), resultArg);
                            }
                        }
                    });

                    ((Button) v.findViewById(R.id.negativeButton)).setText(negativeButtonText);
                    ((Button) v.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            Bundle resultArg = new Bundle();
                            resultArg.putInt("operationAction", C.BUNDLE_OPERATION_NEGATIVE_BUTTON);
                            if (onNegativeButtonCallback != null) {
                                onNegativeButtonCallback.onNegativeButton(resultArg);
                            } else {
                                ((OnFragmentOperationListener) getActivity())
                                        .onFragmentOperation(getTag(), resultArg);
                            }
                        }
                    });

                } else if (positiveButtonText != null) {
                    ((Button) v.findViewById(R.id.positiveButton)).setText(positiveButtonText);
                    ((Button) v.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // One-button case: it keeps the same dismiss-then-deliver order as the
                            // two-button case, and the negative button is hidden below.
                            dismiss();
                            Bundle resultArg = new Bundle();
                            resultArg.putInt("operationAction", C.BUNDLE_OPERATION_POSITIVE_BUTTON);
                            if (onPositiveButtonCallback != null) {
                                onPositiveButtonCallback.onPositiveButton(resultArg);
                            } else {
                                ((OnFragmentOperationListener) getActivity())
                                        .onFragmentOperation(getTag(), resultArg);
                            }

                        }
                    });
                    ((Button) v.findViewById(R.id.negativeButton)).setVisibility(View.GONE);
                }
                return v;
            }
        } else {
            // Without arguments no content view is supplied.
            return null;
        }


    }

    public OnPositiveButton getOnPositiveButtonCallback() {
        return onPositiveButtonCallback;
    }

    /**
     * The click listeners read this field at click time, so a callback set after show still takes
     * effect for later clicks.
     */
    public void setOnPositiveButtonCallback(OnPositiveButton onPositiveButtonCallback) {
        this.onPositiveButtonCallback = onPositiveButtonCallback;
    }

    public OnNegativeButton getOnNegativeButtonCallback() {
        return onNegativeButtonCallback;
    }

    public void setOnNegativeButtonCallback(OnNegativeButton onNegativeButtonCallback) {
        this.onNegativeButtonCallback = onNegativeButtonCallback;
    }

    public OnCancelCallback getOnCancelCallback() {
        return onCancelCallback;
    }

    public void setOnCancelCallback(OnCancelCallback onCancelCallback) {
        this.onCancelCallback = onCancelCallback;
    }

    /**
     * Receives the same bundle the activity would otherwise get, with operationAction set to the
     * positive value.
     */
    public interface OnPositiveButton {
        void onPositiveButton(Bundle result);
    }

    public interface OnNegativeButton {
        void onNegativeButton(Bundle result);
    }

    /**
     * Takes no arguments. The cancelled result bundle goes only to the activity.
     */
    public interface OnCancelCallback {
        void OnCancel();
    }

}
