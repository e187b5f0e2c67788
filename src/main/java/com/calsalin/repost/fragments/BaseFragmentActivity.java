/*
 * Tracks whether the activity is in a state where commits are allowed, exposed through
 * allowCommit(). onSaveInstanceState clears the flag. onCreate with a PersistableBundle, onResume
 * and onResumeFragments set it.
 */
package com.calsalin.repost.fragments;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;

public class BaseFragmentActivity extends AppCompatActivity {

    /**
     * Starts false and stays false until one of those lifecycle methods sets it.
     */
    private boolean allowCommit;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before the superclass saves state.
        allowCommit = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        allowCommit = true;
        super.onCreate(savedInstanceState, persistentState);
    }

    public boolean allowCommit() {
        return allowCommit;
    }

    @Override
    protected void onResume() {
        allowCommit = true;
        super.onResume();
    }

    @Override
    protected void onResumeFragments() {
        allowCommit = true;
        super.onResumeFragments();
    }

    @Override
    protected void onPause() {
        // Leaves allowCommit unchanged.
        super.onPause();
    }

}
