/*
 * Shows a translucent, titleless dialog whose panel slides up from the bottom and offers the pro
 * unlock purchase. On creation it treats the host activity as the in-app billing provider, asks
 * its billing manager for in-app SKU details and, when they arrive, fills in the price text. The
 * unlock button dismisses the dialog and starts the purchase flow for the pro SKU. The close
 * button slides the panel down, and only when that animation ends does it report a cancel
 * operation to the callback and dismiss.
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

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calsalin.repost.R;
import com.calsalin.repost.helpers.C;
import com.calsalin.repost.helpers.Utils;
import com.utils.inappbilling.InAppBillingManager;

import java.util.List;

public class FragmentUnlockPro extends BaseDialogFragment {
    private TextView txtPrice;
    private LinearLayout layMain;
    /**
     * Host activity, cast in onCreateView; its manager both supplies the SKU list for the price
     * query and runs the purchase.
     */
    private InAppBillingManager.InAppBillingProvider inAppBillingProvider;

    public static FragmentUnlockPro newInstance() {
        FragmentUnlockPro f = new FragmentUnlockPro();
        // A translucent full-screen theme without a title, so only the layout's own animated panel
        // is visible.
        f.setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unlockpro, container, false);
        // This works here because onCreateView runs before the dialog's content is set, and
        // Window.requestFeature must come before that.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        txtPrice = (TextView) view.findViewById(R.id.txtPrice);
        layMain = (LinearLayout) view.findViewById(R.id.layMain);
        layMain.setVisibility(View.VISIBLE);

        // Animate main view
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_from_bottom);
        layMain.startAnimation(anim);

        LinearLayout btnUnlock = (LinearLayout) view.findViewById(R.id.btnUnlock);
        btnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close dialog
                dismiss();

                // The dialog is dismissed first, and no cancel operation is reported on this path,
                // unlike the close button.
                inAppBillingProvider.getInAppBillingManager().startPurchaseFlow(InAppBillingManager.IAB_UNLOCK_PRO_SKU, BillingClient.SkuType.INAPP);
            }
        });

        LinearLayout btnClose = (LinearLayout) view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Animate on close
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_to_bottom);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Notify listener that the dialog was cancelled
                        Bundle data = new Bundle();
                        data.putInt(C.BUNDLE_OPERATION_ACTION, C.OPERATION_CANCEL);
                        // Sent only from onAnimationEnd, so the listener hears of the cancel after
                        // the panel has slid out of view.
                        callBack.onFragmentOperation(getTag(), data);

                        // Close dialog
                        dismiss();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                layMain.startAnimation(anim);
            }
        });

        // The host activity must implement the provider interface; the null check handles a
        // fragment that has no activity.
        inAppBillingProvider = (InAppBillingManager.InAppBillingProvider) getActivity();
        if (inAppBillingProvider != null) {
            // Get product price
            final List<String> ids = inAppBillingProvider.getInAppBillingManager().getInAppSkus();
            // The answer comes back later through the listener, not during onCreateView.
            inAppBillingProvider.getInAppBillingManager().querySkuDetailsAsync(BillingClient.SkuType.INAPP, ids, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    // The response is asynchronous and may arrive after the dialog was dismissed
                    // or detached; getString and the toast need an attached activity, so nothing
                    // is done in that case.
                    if (isAdded() && getActivity() != null) {
                        // A non-OK code, a null list or an empty list all count as failure and
                        // show a toast instead of a price.
                        if (responseCode != BillingClient.BillingResponse.OK || skuDetailsList == null || skuDetailsList.size() <= 0) {
                            // Handle failure to query inventory
                            Utils.makeToast(getActivity(), getString(R.string.failed_query_inventory)).show();
                            return;
                        }

                        // Set price
                        SkuDetails details = skuDetailsList.get(0);
                        // Only the first returned entry's price is shown, even when several in-app
                        // SKUs were queried.
                        if (details != null) {
                            try {
                                txtPrice.setVisibility(View.VISIBLE);
                                // The localized price fills the placeholder in unlock_pro_price;
                                // any exception from formatting or the view is swallowed.
                                txtPrice.setText(String.format(getString(R.string.unlock_pro_price), details.getPrice()));
                            } catch (Exception e) {
                                // Error getting price, do nothing
                            }
                        }
                    }
                }
            });

        } else {
            if (isAdded() && getActivity() != null) {
                // Unexpected error
                Utils.makeToast(getActivity(), getString(R.string.failed_iap2)).show();
            }
        }

        return view;
    }


}
