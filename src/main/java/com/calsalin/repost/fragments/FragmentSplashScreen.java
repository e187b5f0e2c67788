/*
 * Shows the splash layout in a dialog with no title. One second later it closes itself and reports
 * through the callBack inherited from BaseDialogFragment, passing its tag and a null result
 * bundle.
 */
package com.calsalin.repost.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.calsalin.repost.R;

@SuppressLint("NewApi")
public class FragmentSplashScreen extends BaseDialogFragment {

    public static FragmentSplashScreen newInstance() {
        FragmentSplashScreen frag = new FragmentSplashScreen();
        frag.setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);

        return frag;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.fragment_splashscreen, null);

        // The Handler posts to the looper of the thread running onCreateView, and a new delayed
        // runnable is scheduled each time the view is created.
        Handler handle = new Handler();
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dismissal is skipped once no fragment manager is attached, but the callback
                // below still runs in either case.
                if (getFragmentManager() != null) {
                    dismissAllowingStateLoss();
                }
                callBack.onFragmentOperation(getTag(), null);
            }
        }, 1000);
        return v;
    }


}
