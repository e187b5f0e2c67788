/*
 * Dialog fragment base that keeps its host activity as an OnFragmentOperationListener in callBack
 * when attached, for subclasses to call.
 */
package com.calsalin.repost.fragments;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
    OnFragmentOperationListener callBack;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here at attach time, with a clearer message.
            callBack = (OnFragmentOperationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Interface");
        }
    }
}
