// Stand-in for the support library's FragmentActivity on the platform Activity and its FragmentManager.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    /** The platform fragment manager. */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        onResumeFragments();
    }

    /** Called after onResume, once the fragments are resumed. */
    protected void onResumeFragments() {
    }
}
