package com.calsalin.repost;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calsalin.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The README's start command: HomeActivity with the server stand-in; prints what the screen shows. Also the tests' start. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        System.out.print(screen(start()));
    }

    /** Starts the server stand-in and HomeActivity, and lets the splash finish. */
    static HomeActivity start() {
        // The server goes up first, because setup() runs onCreate through onResume at once.
        StubServer.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Advances the paused main looper's clock by 2 s, so posts delayed by up to 2 s run;
        // anything delayed longer is still pending on return.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return home;
    }

    /** Idles the main looper until the condition holds (background threads are real), at most 10 s. */
    static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s. The sleep lets the real background threads
        // work, and idle() runs what they posted to the main thread.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a timeout fails with the message "what".
        assertTrue(what, condition.getAsBoolean());
    }

    /** The shown fragment of this tag, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(Activity a, HomeActivity.FRAGMENT_TAGS tag) {
        Fragment f = a.getFragmentManager().findFragmentByTag(tag.toString());
        // A dialog fragment's view sits in its dialog, so whether it is shown depends on the
        // dialog. One without a dialog falls back to isVisible.
        boolean shown = f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                ? ((DialogFragment) f).getDialog().isShowing() : f != null && f.isVisible();
        return shown ? (T) f : null;
    }

    /** The shown fragments' tags, each with the visible texts (and web page) of its view. */
    static String screen(Activity a) {
        StringBuilder out = new StringBuilder();
        for (Fragment f : a.getFragmentManager().getFragments()) {
            // Every fragment must carry a FRAGMENT_TAGS tag: valueOf throws on any other tag, and
            // a null tag throws too.
            if (shown(a, HomeActivity.FRAGMENT_TAGS.valueOf(f.getTag())) != null) {
                out.append(f.getTag()).append(":\n");
                texts(f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        ? ((DialogFragment) f).getDialog().getWindow().getDecorView() : f.getView(), out);
            }
        }
        out.append("tabs:\n");
        // The tab bar is tabYou's parent. It is printed every time, even under a dialog.
        texts((View) a.findViewById(R.id.tabYou).getParent(), out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        // Invisible and gone views are skipped along with all their children.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped. TextView subclasses such as Button are printed here.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof WebView) {
            out.append("  web page: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
