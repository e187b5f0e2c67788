/*
 * Tutorial screen as a plain fragment. It inflates the shared tutorial layout, puts a single
 * character in its txt view, and makes the open link launch an external app by package name. When
 * launching throws, it shows a CustomFragmentDialog that offers Utils.goToGooglePlay for the same
 * package, or cancel.
 */
package com.calsalin.repost.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsalin.repost.HomeActivity;
import com.calsalin.repost.R;
import com.calsalin.repost.helpers.Utils;

public class FragmentTutorial extends BaseFragment {

    public static FragmentTutorial newInstance() {
        return new FragmentTutorial();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false, as fragments require. The text below
        // uses Character.toChars because its code point lies above 0xFFFF and so needs two chars.
        View v = inflater.inflate(R.layout.fragment_tutorial, container, false);
        ((TextView) v.findViewById(R.id.txt)).setText(new String(Character.toChars(0x1F389)));
        ((TextView) v.findViewById(R.id.txtOpenInstagram)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performInstagramLaunch();
            }
        });

        return v;
    }

    private void performInstagramLaunch() {
        // Any exception from fetching the launch intent or starting it sends control to the
        // fallback dialog.
        try {
            startActivity(getActivity().getPackageManager().getLaunchIntentForPackage(
                    "com.instagram.android"));
        } catch (Exception e) {
            CustomFragmentDialog cfd = CustomFragmentDialog.newInstance(getString(R.string.get_insta),
                    getString(R.string.download_insta), getString(R.string.open_playstore),
                    getString(R.string.cancel));
            cfd.setOnPositiveButtonCallback(new CustomFragmentDialog.OnPositiveButton() {
                @Override
                public void onPositiveButton(Bundle result) {
                    Utils.goToGooglePlay(getActivity(), "com.instagram.android");
                }
            });
            // The empty negative callback matters: once a callback is set, CustomFragmentDialog
            // does not forward the negative result to the host activity.
            cfd.setOnNegativeButtonCallback(new CustomFragmentDialog.OnNegativeButton() {
                @Override
                public void onNegativeButton(Bundle result) {

                }
            });
            // Shown through the child fragment manager so the dialog belongs to this fragment, and
            // tagged with FRAGMENT_TAGS.NONE.
            cfd.show(getChildFragmentManager(), HomeActivity.FRAGMENT_TAGS.NONE.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
