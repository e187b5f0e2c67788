// Stand-in for the support library's DialogFragment: the platform android.app.DialogFragment does all the app uses.
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}
