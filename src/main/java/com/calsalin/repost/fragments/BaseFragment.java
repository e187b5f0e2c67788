/*
 * A Fragment base class that requires its host Activity to implement OnFragmentOperationListener
 * and keeps that Activity as callBack. It also caches the fragment's tag and provides empty or
 * default hooks for subclasses to override.
 */
package com.calsalin.repost.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    OnFragmentOperationListener callBack;
    String tag;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here with an explanatory
        // ClassCastException.
        try {
            callBack = (OnFragmentOperationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Interface");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = getTag();
    }

    /**
     * Returns null until onCreate has run.
     */
    public String gettag() {
        return tag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void setUserIsPro() {
    }

}
