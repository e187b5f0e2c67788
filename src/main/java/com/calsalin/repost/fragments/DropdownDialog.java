/*
 * A drop-down banner fragment styled by an int type passed through newInstance's argument bundle.
 * onCreateView reads the bundle and shows only the views whose value is present: message, title
 * and button. The type picks the icon or spinner, the background and the text colours. The button
 * reports to the inherited callBack with this fragment's tag. animateRemove slides layMain out and
 * collapses it, so it relies on onCreateView having set layMain, which happens only when arguments
 * exist.
 */
package com.calsalin.repost.fragments;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calsalin.repost.R;

public class DropdownDialog extends BaseFragment {

	/**
	 * Codes stored under "type". An unlisted value matches no case, so the message and button are
	 * shown in the layout's default colours with no icon or title.
	 */
	public static final int TYPE_ERROR = 0;
	public static final int TYPE_INFO = 1;
	public static final int TYPE_WARNING = 2;
	public static final int TYPE_LOADING = 3;
	public static final int TYPE_SUCCESS = 4;

	/**
	 * Any of title, text or btnText may be null, and its view then keeps the layout's default
	 * visibility. For example, newInstance(TYPE_LOADING, null, "Saving", null) shows only the
	 * spinner and the message.
	 */
	public static DropdownDialog newInstance(int type, String title, String text,
			String btnText) {
		DropdownDialog f = new DropdownDialog();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("title", title);
		args.putString("message", text);
		args.putString("buttonText", btnText);
		f.setArguments(args);
		return f;
	}

	/**
	 * Root of the banner; it is coloured per type and is the view animateRemove slides away.
	 */
	private LinearLayout layMain;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dropdown_dialog_layout, null);
		if (getArguments() != null) {

			// Looked up before the switch because every case recolours it, even when there is no
			// message.
			TextView txtMessage = (TextView) v.findViewById(R.id.txtMessage);
			if (getArguments().getString("message") != null) {
				txtMessage.setVisibility(View.VISIBLE);
				txtMessage.setText(getArguments().getString("message"));
			}
			layMain = (LinearLayout) v.findViewById(R.id.layMain);
			switch (getArguments().getInt("type")) {
			case TYPE_ERROR:
				ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.dropdown_error);
				// Alpha 242 of 255 leaves each background slightly translucent. INFO and LOADING
				// use the same light grey with dark grey text.
				layMain.setBackgroundColor(Color.argb(242, 218, 60, 60));
				txtMessage.setTextColor(Color.rgb(255, 255, 255));
				if (getArguments().getString("title") != null) {
					TextView txtTitle = (TextView) v
							.findViewById(R.id.txtTitle);
					txtTitle.setVisibility(View.VISIBLE);
					txtTitle.setText(getArguments().getString("title"));
					txtTitle.setTextColor(Color.rgb(255, 255, 255));
				}
				break;
			case TYPE_INFO:
				layMain.setBackgroundColor(Color.argb(242, 230, 237, 241));
				txtMessage.setTextColor(Color.rgb(107, 116, 124));
				if (getArguments().getString("title") != null) {
					TextView txtTitle = (TextView) v
							.findViewById(R.id.txtTitle);
					txtTitle.setVisibility(View.VISIBLE);
					txtTitle.setText(getArguments().getString("title"));
					txtTitle.setTextColor(Color.rgb(107, 116, 124));
				}
				break;
			case TYPE_WARNING:
				imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.dropdown_warning);
				layMain.setBackgroundColor(Color.argb(242, 221, 200, 57));
				txtMessage.setTextColor(Color.rgb(67, 65, 49));
				if (getArguments().getString("title") != null) {
					TextView txtTitle = (TextView) v
							.findViewById(R.id.txtTitle);
					txtTitle.setVisibility(View.VISIBLE);
					txtTitle.setText(getArguments().getString("title"));
					txtTitle.setTextColor(Color.rgb(67, 65, 49));
				}
				break;
			case TYPE_LOADING:
				// Loading shows a spinner in place of an icon.
				ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
				progress.setVisibility(View.VISIBLE);
				layMain.setBackgroundColor(Color.argb(242, 230, 237, 241));
				txtMessage.setTextColor(Color.rgb(107, 116, 124));
				if (getArguments().getString("title") != null) {
					TextView txtTitle = (TextView) v
							.findViewById(R.id.txtTitle);
					txtTitle.setVisibility(View.VISIBLE);
					txtTitle.setText(getArguments().getString("title"));
					txtTitle.setTextColor(Color.rgb(107, 116, 124));
				}
				break;
			case TYPE_SUCCESS:
				imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.dropdown_success);
				layMain.setBackgroundColor(Color.argb(242, 115, 200, 102));
				txtMessage.setTextColor(Color.rgb(255, 255, 255));
				if (getArguments().getString("title") != null) {
					TextView txtTitle = (TextView) v
							.findViewById(R.id.txtTitle);
					txtTitle.setVisibility(View.VISIBLE);
					txtTitle.setText(getArguments().getString("title"));
					txtTitle.setTextColor(Color.rgb(255, 255, 255));
				}
				break;
			}
			if (getArguments().getString("buttonText") != null) {
				Button btnAction = (Button) v.findViewById(R.id.btnAction);
				btnAction.setVisibility(View.VISIBLE);
				btnAction.setText(getArguments().getString("buttonText"));
				btnAction.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With no callBack set, a click does nothing. Only the tag is passed, with
						// null data.
						if (callBack != null) {
							callBack.onFragmentOperation(tag, null);
						}
					}
				});
			}
		}
		return v;
	}

	public void animateRemove() {
		// Skipped when the fragment is not attached, since getActivity is needed to load the
		// animation.
		if (isAdded()) {
			try {
				Animation anim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.slide_out_to_top);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// After the slide ends the banner is set to GONE so it frees its space,
						// while the fragment itself stays added.
						layMain.setVisibility(View.GONE);
					}
				});
				// A missing animation resource lands in the catch below, leaving the banner as it
				// is.
				layMain.startAnimation(anim);
			} catch (Resources.NotFoundException ex) {
			}
		}
	}
}
