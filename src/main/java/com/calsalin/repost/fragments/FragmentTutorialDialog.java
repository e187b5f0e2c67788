/*
 * Presents the tutorial content as a dialog. The main panel slides in from the bottom, a close
 * control is made visible, and closing plays a slide-out animation before dismissing when it ends.
 * The open link launches an external app by package name. If that throws, it offers a
 * CustomFragmentDialog whose positive button calls Utils.goToGooglePlay for the same package, and
 * whose negative button does nothing. The launch and fallback steps match FragmentTutorial.
 */
package com.calsalin.repost.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsalin.repost.HomeActivity;
import com.calsalin.repost.R;
import com.calsalin.repost.helpers.Utils;

public class FragmentTutorialDialog extends BaseDialogFragment {

    public static FragmentTutorialDialog newInstance() {
        FragmentTutorialDialog frag = new FragmentTutorialDialog();
        frag.setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated first. The window feature request follows, still before the view is
        // returned and added to the window.
        View v = inflater.inflate(R.layout.fragment_tutorial, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout layMain = (LinearLayout) v.findViewById(R.id.layMain);
        // The enter animation is started on layMain as soon as the view is built.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_from_bottom);
        layMain.startAnimation(anim);
        ((TextView) v.findViewById(R.id.txt)).setText(new String(Character.toChars(0x1F389)));
        ((TextView) v.findViewById(R.id.txtOpenInstagram)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performInstagramLaunch();
            }
        });
        LinearLayout btnClose = (LinearLayout) v.findViewById(R.id.btnClose);
        // The close control is switched on here. FragmentTutorial shares this layout and leaves
        // the control untouched.
        btnClose.setVisibility(View.VISIBLE);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh exit animation is loaded on each click, so every tap restarts the
                // slide-out on layMain.
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_to_bottom);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Dismissal waits for the animation to end so the panel is seen leaving.
                        // dismissAllowingStateLoss tolerates this firing after the state has been
                        // saved.
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                });
                layMain.startAnimation(anim);
            }
        });

        return v;
    }

    private void performInstagramLaunch() {
        // Exceptions from getting or starting the launch intent fall through to the fallback
        // dialog.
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
            // An empty negative callback keeps CustomFragmentDialog from forwarding the cancel
            // button's result to the host activity.
            cfd.setOnNegativeButtonCallback(new CustomFragmentDialog.OnNegativeButton() {
                @Override
                public void onNegativeButton(Bundle result) {

                }
            });
            // Using the child fragment manager makes this dialog a child of the tutorial dialog.
            cfd.show(getChildFragmentManager(), HomeActivity.FRAGMENT_TAGS.NONE.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
