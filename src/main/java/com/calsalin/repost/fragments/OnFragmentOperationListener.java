/*
 * Callback for reporting a tagged operation, with its data in a Bundle.
 */
package com.calsalin.repost.fragments;

import android.os.Bundle;

public interface OnFragmentOperationListener {
    void onFragmentOperation(String tag, Bundle data);
}
