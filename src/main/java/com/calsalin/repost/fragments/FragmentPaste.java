/*
 * Shows a confirmation dialog built from four arguments: a title, header and message in text
 * views, plus an image fetched from a URL through ImageLoader. The factory stores these in the
 * arguments bundle, and onCreateView reads them back. Only the positive button reports back,
 * sending a positive operationAction under this fragment's tag to the host activity cast to
 * OnFragmentOperationListener. The negative button just closes the dialog.
 */
package com.calsalin.repost.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsalin.repost.R;
import com.calsalin.repost.helpers.C;
import com.calsalin.repost.helpers.ImageLoader;

public class FragmentPaste extends DialogFragment {


    public static FragmentPaste newInstance(String title, String header,
                                            String message, String imageurl) {
        FragmentPaste frag = new FragmentPaste();
        frag.setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("header", header);
        args.putString("message", message);
        args.putString("imageUrl", imageurl);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (getArguments() != null) {
            // Cancellation is turned off on the Dialog itself, so back press and outside touch
            // leave it open and the two buttons are the only exits.
            getDialog().setCancelable(false);
            View v = inflater.inflate(R.layout.fragment_paste_layout, null);
            ((TextView) v.findViewById(R.id.txtTitle)).setText(getArguments().getString("title"));
            ((TextView) v.findViewById(R.id.txtHeader)).setText(getArguments().getString("header"));
            ((TextView) v.findViewById(R.id.txtPasteMessage)).setText(getArguments().getString("message"));

            ((Button) v.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // dismissAllowingStateLoss lets the click close the dialog even after the
                    // activity state has been saved. The result is sent only after dismissal.
                    dismissAllowingStateLoss();
                    Bundle resultArg = new Bundle();
                    resultArg.putInt("operationAction", C.BUNDLE_OPERATION_POSITIVE_BUTTON);
                    ((OnFragmentOperationListener) getActivity())
                            .onFragmentOperation(getTag(), resultArg);


                }
            });

            ((Button) v.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }

            });

            // A new ImageLoader is built on each view creation, and the image is requested last,
            // after both listeners are wired.
            ImageView imgRepost = (ImageView) v.findViewById(R.id.imgRepost);
            ImageLoader imageLoader = new ImageLoader(getActivity());
            imageLoader.DisplayImage(getArguments().getString("imageUrl"), imgRepost, 50, false);

            return v;
        } else {
            return null;
        }


    }


}
