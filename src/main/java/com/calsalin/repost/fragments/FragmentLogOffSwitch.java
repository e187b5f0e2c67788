/*
 * Shows a dialog with three buttons: log out, unlock and cancel. Each button closes the dialog and
 * sends an action code to the hosting activity. Log out sends the negative-button code, unlock
 * sends the positive-button code, and cancel sends the cancelled code. Pressing back or tapping
 * outside also sends the cancelled code, through onCancel. Every path casts the activity to
 * OnFragmentOperationListener, so the host activity must implement it.
 */
package com.calsalin.repost.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.calsalin.repost.R;
import com.calsalin.repost.helpers.C;

public class FragmentLogOffSwitch extends DialogFragment {
	
	public static FragmentLogOffSwitch newInstance()
	{
	    FragmentLogOffSwitch frag = new FragmentLogOffSwitch();
	    frag.setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
	    return frag;
	};
	
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		Bundle bundle = new Bundle();
		bundle.putInt("operationAction", C.BUNDLE_OPERATION_CANCELLED);
		((OnFragmentOperationListener)getActivity()).onFragmentOperation(getTag(), bundle);
		
	    super.onCancel(dialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Leaves the dialog cancelable, which is what lets onCancel run.
		getDialog().setCancelable(true);
		
		View layout = inflater.inflate(R.layout.fragment_logoff_switch_layout, null);
		
		Button btnLogOut = (Button)layout.findViewById(R.id.btnLogOut);
		btnLogOut.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				// Each handler closes the dialog before calling the listener, so the host acts
				// once the dialog has been removed.
				dismiss();
				
				Bundle bundle = new Bundle();
				bundle.putInt("operationAction", C.BUNDLE_OPERATION_NEGATIVE_BUTTON);
				((OnFragmentOperationListener)getActivity()).onFragmentOperation(getTag(), bundle);
			}
		});
		
		Button btnUnlock = (Button)layout.findViewById(R.id.btnUnlock);
		btnUnlock.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				dismiss();
				
				Bundle bundle = new Bundle();
				bundle.putInt("operationAction", C.BUNDLE_OPERATION_POSITIVE_BUTTON);
				((OnFragmentOperationListener)getActivity()).onFragmentOperation(getTag(), bundle);
			}
		});
		
		Button btnCancel = (Button)layout.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				dismiss();
				
				Bundle bundle = new Bundle();
				bundle.putInt("operationAction", C.BUNDLE_OPERATION_CANCELLED);
				((OnFragmentOperationListener)getActivity()).onFragmentOperation(getTag(), bundle);
			}
		});	
		
		return layout;
	}
}
