/*
 * Shows a dialog where the user types feedback and sends it by email along with the device name,
 * Android release and app version. newInstance applies a translucent, title-less theme, and
 * onCreateView wires the buttons, fills the environment labels and enables Send only once the text
 * is long enough. On Send, the typed text and the label values are joined into one message body
 * and passed to Utils.sendEmail with a subject carrying the app name and version, then the dialog
 * closes. getDeviceName builds the device label from manufacturer and model, using capitalize for
 * the first letter.
 */
package com.calsalin.repost.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.calsalin.repost.R;
import com.calsalin.repost.helpers.Utils;

public class FragmentSendFeedback extends BaseDialogFragment {
	
	private EditText edtFeedback;
	private TextView btnSend;
	private TextView txtDevice;
	private TextView txtAndroid;
	private TextView txtVersion;
	
	public static FragmentSendFeedback newInstance() {
		FragmentSendFeedback frag = new FragmentSendFeedback();
		
		int style = STYLE_NORMAL, theme = android.R.style.Theme_Translucent_NoTitleBar;
		frag.setStyle(style, theme);
		
		return frag;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_feedback, container, false);
        // The title feature is dropped on the dialog's window here, while the view is still being
        // built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        btnSend = (TextView) view.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The body is assembled from the label texts rather than from Build directly, so
				// the message holds whatever onCreateView put into those labels; only the typed
				// feedback is trimmed.
				StringBuilder buildMessage = new StringBuilder(edtFeedback.getText().toString().trim()).append("\n\n").append(getString(R.string.your_environment)).append(":\n");
				buildMessage.append("Device: ").append(txtDevice.getText().toString()).append("\n");
				buildMessage.append("Android: ").append(txtAndroid.getText().toString()).append("\n");
				buildMessage.append("Application: ").append(getString(R.string.app_name)).append("\n");
				buildMessage.append("App Version: ").append(txtVersion.getText().toString());
				
				// send feedback email
				Utils.sendEmail(getActivity(), getString(R.string.support_email), String.format(getString(R.string.email_subject), new StringBuilder(getString(R.string.app_name)).append(" (v.").append(Utils.getAppVersionName(getActivity())).append(")").toString()), buildMessage.toString(), null);
				FragmentSendFeedback.this.dismiss();
				
			}
		});
        
        TextView btnCancel = (TextView) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentSendFeedback.this.dismiss();
			}
		});
        
        edtFeedback = (EditText) view.findViewById(R.id.edtFeedback);
        // A failure while filling the labels is only logged, so the dialog still opens.
        try {
        	txtDevice = (TextView) view.findViewById(R.id.txtDevice);
            txtDevice.setText(getDeviceName());
            txtAndroid = (TextView) view.findViewById(R.id.txtAndroid);
            txtAndroid.setText(Build.VERSION.RELEASE);
            txtVersion = (TextView) view.findViewById(R.id.txtVersion);
            txtVersion.setText(Utils.getAppVersionName(getActivity()));
        } catch (Exception ex) {
        	Utils.log(Utils.getErrorMessage(ex));
        }
        
        // enable sending only once the feedback is longer than 3 characters
        edtFeedback.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The length is checked on the untrimmed text, so "abc" (3) keeps Send disabled
				// and "abcd" (4) enables it.
				if (edtFeedback.getText().toString().length() > 3)
					btnSend.setEnabled(true);
				else
					btnSend.setEnabled(false);
			}
		});
        
        return view;
    }
    
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-sensitive prefix check keeps the maker from being repeated: "Google" with
        // "Google Pixel" gives "Google Pixel", while "samsung" with "SM-G900" gives "Samsung
        // SM-G900".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    
    private String capitalize(String s) {
        // Null or empty input yields an empty string; otherwise only the first character is
        // uppercased and the rest is left unchanged.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    } 
}
