/*
 * Runs one Google Play in-app billing operation and then closes itself: the launching Intent's
 * "iabOperation" extra selects a purchase (1, with an "itemSku" extra) or a restore (4). onCreate
 * reads the extras, then initInAppPurchase builds an IabHelper and starts asynchronous setup,
 * whose callback shows a progress dialog and either launches the purchase flow or queries the
 * inventory. Both result listeners store the owned SKUs as one comma-separated string through
 * IAPPreferenceHelper before calling finish(). When a purchase fails because the item is already
 * owned, a dialog offers to relaunch this activity in restore mode.
 */
package com.calsalin.repost;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.calsalin.repost.fragments.CustomFragmentDialog;
import com.calsalin.repost.fragments.OnFragmentOperationListener;
import com.calsalin.repost.helpers.Utils;
import com.utils.iab.IAPPreferenceHelper;
import com.utils.iab.IabHelper;
import com.utils.iab.IabResult;
import com.utils.iab.Inventory;
import com.utils.iab.Purchase;
import com.utils.iab.SecurityUtils;

import java.util.List;

public class InAppBillingActivity extends FragmentActivity implements OnFragmentOperationListener
{

	@Override
	protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Tags for the dialogs this activity shows; onFragmentOperation converts the tag it receives
     * back into a constant with valueOf.
     */
    private enum FRAGMENT_TAGS
    {
    	FRAGMENT_RESTORE, 
    	DIALOG_PROGRESS,
    }
    
    // Google Play IAB
 	IabHelper mHelper;
 	private final Context context = this;
 	private CustomFragmentDialog progressDialog;
 	 
 	/**
 	 * Operation code read from the launching Intent in onCreate and read again by the setup and
 	 * purchase callbacks to decide what to do.
 	 */
 	private int iabOperation;
 	private String iabItemSku;
 	
 	// Google Play In-App Billing
 	static final int RC_REQUEST = 10001;

 	// Inventory downloaded from Google Play
 	private Inventory inventory;
 	
 	// Listener that's called when we finish querying the items and subscriptions we own
 	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
 	{
 	    // Runs only for restores (operation 4), after setup succeeded; the inventory is stored
 	    // before the failure check, so it is set even when the query failed.
 	    @Override
 	    public void onQueryInventoryFinished(IabResult result, Inventory queryInventory) 
 	    {
 	    	// Save the inventory globally
 	    	inventory = queryInventory;
 	    	Utils.log("Query inventory finished.");
 	        // A failed query closes the activity and leaves the saved SKU list unchanged.
 	        if (result.isFailure()) 
 	        {
 	            Utils.log("Failed to query inventory: " + result);
 	            finish();
 	            Utils.makeToast(context, getString(R.string.failed_query_inventory)).show();
 	            return;
 	        }            
 	        else
 	        {
 	        	Utils.log("Query inventory was successful.");
 	        	// Joins the owned SKUs with commas, e.g. owned "pro" and "themes" give
 	        	// "pro,themes".
 	        	String finalSKUs = "";
 	        	List<String> purchasedSKUs = inventory.getAllOwnedSkus();
 	        	for(String sku:purchasedSKUs)
 	        	{
 	        		if(finalSKUs.length() > 1)
 	        			finalSKUs += "," + sku;
 	        		else
 	        			finalSKUs += sku;
 	        	}
 	        	// With no owned SKUs the string stays empty, so null is saved in place of any list
 	        	// stored earlier.
 	        	if(finalSKUs != null && finalSKUs.length() > 1)
 	        		IAPPreferenceHelper.saveSKUS(context, finalSKUs);
 	        	else
 	        		IAPPreferenceHelper.saveSKUS(context, null);
 	        }
 	        Utils.log("Initial inventory query finished. Go back to prev activity.");
 	        // Every path through this listener ends the activity, returning the user to the screen
 	        // that launched it.
 	        finish();
 	    }
 	};

 	// Callback for when a purchase is finished
 	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
 	{
 	    // Receives the outcome of the flow started in purchaseItem, once onActivityResult has
 	    // passed the result to the helper.
 	    @Override
 	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
 	    {
 	        Utils.log("Purchase finished: " + result + ", purchase: " + purchase);

 	        if (result.isFailure()) 
 	        {
 	            Utils.log("Error purchasing: " + result);
 	            // 7: item already owned
 	            if(result.getResponse() == 7)
 	            {
 	            	// The "preparing purchase" progress dialog is dismissed first so the restore
 	            	// offer is not shown over it.
 	            	if(progressDialog != null)
 	            		progressDialog.dismiss();
 	            	CustomFragmentDialog customDialog = CustomFragmentDialog.newInstance(getString(R.string.info), getString(R.string.item_owned), getString(R.string.restore));
 	 			    customDialog.show(getSupportFragmentManager(), FRAGMENT_TAGS.FRAGMENT_RESTORE.toString());
 	            }
 	            else
 	            	finish();
 	            return;
 	        }
 	        Utils.log("Purchase successful.");
 	        // Appends the new SKU to the stored list, e.g. stored "pro" plus purchased "themes"
 	        // saves "pro,themes"; with nothing stored, only the new SKU is saved.
 	        String skus = IAPPreferenceHelper.getSKUs(context);
 	        if(skus != null)
 	        	skus += "," + purchase.getSku();
 	        else
 	        	skus = purchase.getSku();
 			IAPPreferenceHelper.saveSKUS(context, skus);
 			// The switch has only a default branch, so the activity finishes after every
 			// successful purchase.
 			switch(iabOperation)
 			{
 				default:
 				finish();
 				break;
 			}
 	    }
 	};
 	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_billing);
        // Without extras there is no operation to run, so the activity closes without touching
        // billing.
        Bundle iabType = getIntent().getExtras();
        if(iabType != null)
        {
        	iabOperation = iabType.getInt("iabOperation");
        	// The SKU is read only for purchases; a restore needs no item.
        	if(iabOperation == 1)
        		iabItemSku = iabType.getString("itemSku");
        	initInAppPurchase();
        }
        else
        	finish();
    }
    
    private void initInAppPurchase()
	{
    	// Google Play In-App Billing
        
        // decrypt the public key into base64EncodedPublicKey
    	String base64EncodedPublicKey;
    	try
    	{
    		// Decrypts the string with the package name as the second argument; any exception
    		// shows a toast and closes the activity before a helper is created.
    		base64EncodedPublicKey = SecurityUtils.decryptString("4A148AD0C6D0CBBE55C3609EF17606F2AFDC30471028839FC4FE7C5AE682F4B6FE4C9DF05A7E9F27990115523B323D82574895C1A88D314CE1528A050722C5D1E5635DDE5161FC8B3B2D662CE6A4EC5BE4A7BDA3A724075BBF8A59A04EA4080F9000FECBBC068F60C0D0F0D3BF3F789BBC6F5D29B3FF82560C6440D090C89B4F345BE73FDCC22D0ABE4B8510A4F07A8F494EC748B21275B4A693A41919A8B870A01E9B6842AAB81F6A166E38673C8DC0B46523E900C743D42CB240A98CA6997D95E528A0DB7E5E8B7B23117DAA80820F0129EF5EBBD1AFAE98B0C8FA49A81E1A17439EF88BDC4A3163BA67CBD56DD7FBF03606077DF7284140B980EADBBA9400C37CCFE9D4358D6D0D364E4648554A3FCFE41C734A5F477A981E7F33DBF6A9D9071EDCFCDF2E98BD585545AC5BB957FD4BEB31FF7261CCAD24B1AE0CCC1D9D92B37D7C442142E7F2A428A51F7D095BB1A2C6DFC17EDB53F3173E1979AB84B1863F65D968C128D517AE418E2BE7707D14DDE54337B038DA05A6FFFD1BCB8DF2BB057EBC9D278F3DEE6850A3E2773A3C13", context.getPackageName());
    	}
    	catch(Exception e)
    	{
    		Utils.makeToast(context, getString(R.string.failed_iap1)).show();
 	        finish();
 	        return;
    	}
        mHelper = new IabHelper(this, base64EncodedPublicKey);
         
        if(mHelper != null)
        {
        	try
         	{
	        	mHelper.enableDebugLogging(false);
	
	        	// Start setup. This is asynchronous and the specified listener
	        	// will be called once setup completes.
	        	Utils.log("Starting setup.");
	        	// Setup completes later on a callback, so the work for the chosen operation is
	        	// started from inside it and not after this call returns.
	        	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
	        	{
	        		@Override
	        		public void onIabSetupFinished(IabResult result) 
	        		{
	        			Utils.log("Setup finished.");
	        
	        			if (!result.isSuccess()) 
	        			{
	        				// Oh noes, there was a problem.
	        				Utils.log("Problem setting up in-app billing: " + result);
	        				finish();
	        				Utils.makeToast(context, getString(R.string.failed_iap2)).show();
	        				return;
	        			}
	        			else
	        			{
	        				Utils.log("Setup successful.");
	        				// Operation codes other than 1 and 4 match no case, so the activity
	        				// stays open without starting a purchase or a query.
	        				switch(iabOperation)
	        				{
	        					case 1: // purchase operation
	        					progressDialog = CustomFragmentDialog.newInstance(getString(R.string.preparing_purchase));
	        					progressDialog.show(getSupportFragmentManager(), FRAGMENT_TAGS.DIALOG_PROGRESS.toString());
	        					purchaseItem(iabItemSku);
	        					break;
	        					case 4: // restore operation
	        					progressDialog = CustomFragmentDialog.newInstance(getString(R.string.restoring_purchases));
	        					progressDialog.show(getSupportFragmentManager(), FRAGMENT_TAGS.DIALOG_PROGRESS.toString());
	        					// The result arrives in mGotInventoryListener, which saves the
	        					// SKUs and finishes.
	        					mHelper.queryInventoryAsync(mGotInventoryListener);
	        					break;
	        				}
	        			}
	        		}
	        	});
         	}
        	catch(Exception e)
        	{
        		Utils.makeToast(context, getString(R.string.failed_iap2)).show();
        	}
        }
        else
        {Utils.makeToast(context, getString(R.string.failed_iap2)).show();}
	}
    
    /**
     * Starts the Google Play purchase screen for the given SKU with an empty developer payload;
     * the result comes back through onActivityResult under RC_REQUEST.
     */
    private void purchaseItem(String itemSku)
    {
    	String payload = "";
    	// flagEndAsync is called before launching the flow, clearing the helper's in-progress
    	// marker.
    	if(mHelper != null) mHelper.flagEndAsync();
    	mHelper.launchPurchaseFlow(this, itemSku, RC_REQUEST, mPurchaseFinishedListener, payload);
    }

	/**
	 * Disposes the helper and dismisses the progress dialog; any exception here is ignored so
	 * super.onDestroy() always runs.
	 */
	@Override
	public void onDestroy() 
	 {
		try
		{
		 // Destroy the IAP helper object
		     Utils.log("Destroying helper.");
		     if(mHelper != null)
		     {
		         mHelper.dispose();
		     }
		     mHelper = null;
		     if(progressDialog != null)
		     	progressDialog.dismiss();
		}
		catch(Exception ex)
		{
			
		}
		super.onDestroy();
	}
	
    /**
     * Forwards every activity result to the helper, which handles results for RC_REQUEST and
     * passes them on to mPurchaseFinishedListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	/**
	 * Called by CustomFragmentDialog with its tag and a bundle; only the restore-offer dialog is
	 * acted on.
	 */
	@Override
	public void onFragmentOperation(String fragmentTag, Bundle bundle) {
		switch(FRAGMENT_TAGS.valueOf(fragmentTag))
		 {
		 case FRAGMENT_RESTORE:
			 int action = bundle.getInt("operationAction");
			 // Action 11 closes this activity and opens a new instance in restore mode (operation
			 // 4); any other action just closes it.
			 if(action == 11)
			 {
				 finish();
				 Intent intent = new Intent(context, InAppBillingActivity.class);
				 Bundle b = new Bundle();
				 b.putInt("iabOperation", 4);
				 intent.putExtras(b);
				 startActivity(intent);
			 }
			 else
				 finish();
			 break;
		 default:
			 break;
		 }
		 
	}
	 
	 
}
