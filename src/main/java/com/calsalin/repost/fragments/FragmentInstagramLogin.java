package com.calsalin.repost.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsalin.repost.R;
import com.calsalin.repost.customviews.MyProgressBar;
import com.calsalin.repost.helpers.C;

@SuppressLint("NewApi")
public class FragmentInstagramLogin extends BaseDialogFragment{
	
	/**
	 * setCancelable(false) stops the back key and outside taps from closing the dialog, so it only
	 * closes through the cancel button, a redirect or an error.
	 */
	public static FragmentInstagramLogin newInstance(String url, boolean forceRedirect)
	{
		FragmentInstagramLogin frag = new FragmentInstagramLogin();
		frag.setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
		frag.setCancelable(false);
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putBoolean("forceLoginScreenOnBack", forceRedirect);
		frag.setArguments(args);
		return frag;
	};
	
	/**
	 * Stays null when no arguments were supplied, so the web client checks it before each use.
	 */
	private MyProgressBar progress;
	private LinearLayout layMain;
	/**
	 * Read only when a token redirect arrives, to tell the host whether to follow.
	 */
	private CheckBox chkFollow;
	
	@Override
	public void dismiss() 
	{
		super.dismiss();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		View layout = inflater.inflate(R.layout.fragment_instagram_login, null);
		
		// get the url
		if(getArguments() != null)
		{
			String url = getArguments().getString("url");
			
			chkFollow = (CheckBox)layout.findViewById(R.id.chkFollow);
			
			WebView webView = (WebView)layout.findViewById(R.id.webView);
			// The client must be set before loadUrl, or the redirect to the custom scheme would
			// not be caught.
			webView.setWebViewClient(new AuthWebViewClient());
			webView.getSettings().setJavaScriptEnabled(true);
			// The web view keeps neither the password nor the form entries typed on the login
			// page.
			webView.getSettings().setSavePassword(false);
			webView.getSettings().setSaveFormData(false);
			
			// Only exceptions thrown by loadUrl itself land here; network failures after loading
			// starts arrive in onReceivedError instead.
			try
			{
				webView.loadUrl(url);
			}
			catch(Exception e)
			{
				Bundle bundle = new Bundle();
				bundle.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
				bundle.putString("item", getString(R.string.error_web));
				callBack.onFragmentOperation(getTag(), bundle);
			}
			
			layMain = (LinearLayout)layout.findViewById(R.id.layMain);
			
			progress = (MyProgressBar)layout.findViewById(R.id.progress);
			
			TextView btnCancel = (TextView)layout.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					dismiss();
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", C.BUNDLE_OPERATION_CANCELLED);
					// Passes the forceLoginScreenOnBack flag back unchanged so the host can decide
					// where to go after a cancel.
					bundle.putBoolean("item", getArguments().getBoolean("forceLoginScreenOnBack"));
					callBack.onFragmentOperation(getTag(), bundle);
				}
			});
			
			TextView txtRepostFollow = (TextView)layout.findViewById(R.id.txtRepostFollow);
			// The follow_repost string holds HTML markup, so it is parsed rather than set as plain
			// text.
			txtRepostFollow.setText(Html.fromHtml(getString(R.string.follow_repost)));
		}
		return layout;
	}
	
	public class AuthWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			boolean authComplete = false;
			// Any URL without this prefix falls through to return false, and the web view loads it
			// normally.
			if(url.startsWith("repostapp://oauth"))
				authComplete = true;

			try
			{	
				if(authComplete == true && url != null)
				{
					String[] urls = url.split("=");
					if(urls != null && urls.length > 0)
					{
						dismiss();
						// The token check runs first, so a URL holding both words is treated as a
						// success.
						if(url.contains("access_token"))
						{
							if(urls[1] != null)
							{
								dismiss();
								Bundle bundle = new Bundle();
								bundle.putInt("operationAction", 70);
								bundle.putString("item", urls[1]);
								// send down if we need to follow them based on the check box
								bundle.putBoolean("item2", chkFollow.isChecked());
								callBack.onFragmentOperation(getTag(), bundle);
							}
						}
						else if(url.contains("error"))
						{
							try
							{
								dismiss();
								Bundle bundle = new Bundle();
								bundle.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
								// Takes the text after the last "=" and turns "+" into spaces,
								// e.g. "...&reason=access+denied" gives "access denied".
								bundle.putString("item", urls[urls.length - 1].replace("+", " "));
								callBack.onFragmentOperation(getTag(), bundle);
							}
						   	catch(Exception e)
							{
								// do nothing
							}
						}
						// Returned for every URL with the app prefix, even one with neither key,
						// so the web view never tries to load the custom scheme.
						return true;
					}
				}
			}
			catch(Exception e)
			{
				
			}
			
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			
			if(progress != null)
				progress.animateToMaxAndGone();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
			
			if(progress != null)
				progress.animateSmooth();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			if(progress != null)
				progress.animateToMaxAndGone();
			
			// check if we have an error string
			String error = description;
			
			// With a null description and errorCode -2, the message reads "...error code: -2,
			// please try again."
			if(description == null)
			{	
				error = "Instagram server returned an error, error code: " + errorCode + ", please try again.";
			}
			
			try
			{
				// The dialog closes before the host is told, so the host can show its own error
				// screen.
				dismiss();
				Bundle bundle = new Bundle();
				bundle.putInt("operationAction", C.BUNDLE_OPERATION_ERROR);
				bundle.putString("item", error);
				callBack.onFragmentOperation(getTag(), bundle);
			}
			catch(Exception e)
			{
				// do nothing
			}
		}
	}
}
