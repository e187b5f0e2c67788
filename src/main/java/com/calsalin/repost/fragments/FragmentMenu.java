/*
 * Shows a popup menu for one media item, with an optional user that switches it between two modes.
 * A tap on the background area closes the menu without telling the host. Without a user, the
 * repost row sends OPERATION_REPOST with the media under "mediaid", and the view row sends action
 * 13 with the media. With a user, the repost row is hidden and the view row sends action 14 with
 * the user. Results go to the host through callBack.
 */
package com.calsalin.repost.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.calsalin.repost.R;
import com.calsalin.repost.helpers.C;
import com.calsalin.repost.objects.Media;
import com.calsalin.repost.objects.User;

@SuppressLint("NewApi")
public class FragmentMenu extends BaseDialogFragment{

	/**
	 * user may be null; whether it is null decides which actions the menu offers.
	 */
	public static FragmentMenu newInstance(Media item, User user)
	{
		FragmentMenu frag = new FragmentMenu();
		Bundle args = new Bundle();
		args.putParcelable("item", item);
		args.putParcelable("user", user);
		frag.setArguments(args);
		frag.setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Passing false leaves attaching to the dialog, which adds the returned view itself.
		View view = inflater.inflate(R.layout.fragment_menu, container,false);
		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout layMain = (LinearLayout)view.findViewById(R.id.layMain);
		// layMain fills the screen behind the rows, so a tap outside them closes the menu.
		layMain.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				dismiss();			
			}
		});
		
		LinearLayout layRepost = (LinearLayout)view.findViewById(R.id.layRepost);
		
		// The repost row only gets a click handler when there is no user; otherwise it is removed
		// from the layout.
		if(getArguments().getParcelable("user") == null)
		{
			layRepost.setOnClickListener(new View.OnClickListener() 
			{		
				@Override
				public void onClick(View arg0) 
				{	
					dismiss();
					
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", C.OPERATION_REPOST);
					// pass in the media item
					bundle.putParcelable("mediaid", getArguments().getParcelable("item"));
					callBack.onFragmentOperation(getTag(), bundle);
				}
			});
		}
		else
		{
			layRepost.setVisibility(View.GONE);
		}
		
		LinearLayout layViewInInstagram = (LinearLayout)view.findViewById(R.id.layViewInInstagram);
		layViewInInstagram.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View arg0) 
			{	
				dismiss();
				
				Bundle bundle = new Bundle();
				
				// check if theres a user object, that determines if we view in Instagram,
				// or a profile page..
				if(getArguments().getParcelable("user") != null)
				{
					bundle.putInt("operationAction", 14);
					bundle.putParcelable("item", getArguments().getParcelable("user"));
				}
				else
				{
					bundle.putInt("operationAction", 13);
					bundle.putParcelable("item", getArguments().getParcelable("item"));
				}	
				callBack.onFragmentOperation(getTag(), bundle);
			}
		});		
		
		return view;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
}
