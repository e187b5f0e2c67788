/*
 * Wraps the Play billing client for a single in-app product and reports results to one
 * BillingUpdatesListener as localized messages or callbacks. Every billing operation goes through
 * startConnectionIfNeededAndRun, which runs it at once when the client is ready or defers it until
 * connection setup succeeds. Construction connects and queries owned purchases, and purchases
 * started with startPurchaseFlow report back through onPurchasesUpdated. The static save and get
 * methods keep a separate boolean flag in shared preferences.
 */
package com.utils.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calsalin.repost.R;

import java.util.Arrays;
import java.util.List;

public class InAppBillingManager implements PurchasesUpdatedListener {
    public static String IAB_UNLOCK_PRO_SKU = "unlockpro";
    /**
     * Used both as the preferences file name and as the key of the stored boolean.
     */
    private static String PREFERENCE_FIELD = "settings";
    private final Activity activity;
    private final BillingClient billingClient;
    private BillingUpdatesListener billingUpdatesListenerListener;

    public List<String> getInAppSkus() {
        return Arrays.asList(IAB_UNLOCK_PRO_SKU);
    }

    /**
     * The client is built with this object as its purchases listener, so the listener passed here
     * gets a query result or an error soon after construction.
     */
    public InAppBillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.billingUpdatesListenerListener = listener;
        this.billingClient = BillingClient.newBuilder(this.activity).setListener(this).build();
        startConnectionIfNeededAndRun(new Runnable() {
            @Override
            public void run() {
                InAppBillingManager.this.queryPurchases();
            }
        });
    }

    /**
     * Codes 0, 7 and 1 are the billing library's OK, item-already-owned and user-canceled
     * responses. The purchases list is not read, and with a null listener the callback does
     * nothing.
     */
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if (this.billingUpdatesListenerListener != null) {
            if (responseCode == 0) {
                this.billingUpdatesListenerListener.onPurchaseFinished();
            } else if (responseCode == 7) {
                this.billingUpdatesListenerListener.onError(this.activity.getString(R.string.item_owned));
            } else if (responseCode == 1) {
                this.billingUpdatesListenerListener.onError(this.activity.getString(R.string.user_cancelled));
            } else {
                this.billingUpdatesListenerListener.onError(this.activity.getString(R.string.failed_iap2));
            }
        }
    }

    /**
     * The type is a billing item type such as "inapp". The inner listener only forwards the code
     * and list to the caller's listener.
     */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        startConnectionIfNeededAndRun(new Runnable() {
            public void run() {
                SkuDetailsParams skuDetailsParamsBuilder = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                InAppBillingManager.this.billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder, new SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                    }
                });
            }
        });
    }

    /**
     * Only launches the flow; its outcome arrives later in onPurchasesUpdated.
     */
    public void startPurchaseFlow(final String skuId, final String billingType) {
        startConnectionIfNeededAndRun(new Runnable() {
            public void run() {
                InAppBillingManager.this.billingClient.launchBillingFlow(InAppBillingManager.this.activity, BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build());
            }
        });
    }

    public void queryPurchases() {
        startConnectionIfNeededAndRun(new Runnable() {
            public void run() {
                // Only "inapp" purchases are queried. A null result and a non-zero response code
                // both lead to the same inventory error message.
                Purchase.PurchasesResult result = InAppBillingManager.this.billingClient.queryPurchases("inapp");
                if (result == null) {
                    InAppBillingManager.this.billingUpdatesListenerListener.onError(InAppBillingManager.this.activity.getString(R.string.failed_query_inventory));
                } else if (result.getResponseCode() == 0) {
                    InAppBillingManager.this.billingUpdatesListenerListener.onPurchasesQueryFinished(result);
                } else {
                    InAppBillingManager.this.billingUpdatesListenerListener.onError(InAppBillingManager.this.activity.getString(R.string.failed_query_inventory));
                }
            }
        });
    }

    /**
     * When the client is ready, the runnable runs synchronously on the calling thread. Otherwise a
     * connection is started and the runnable runs in the setup callback only if the response is 0.
     * On failure it is dropped and the listener gets an error instead.
     */
    private void startConnectionIfNeededAndRun(final Runnable executeOnSuccess) {
        if (this.billingClient.isReady()) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
            return;
        }
        this.billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(int billingResponse) {
                if (billingResponse == 0) {
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    InAppBillingManager.this.billingUpdatesListenerListener.onError(InAppBillingManager.this.activity.getString(R.string.failed_to_init_billing));
                }
            }

            // A disconnect is only reported. The next operation sees the client not ready and
            // starts a new connection.
            public void onBillingServiceDisconnected() {
                InAppBillingManager.this.billingUpdatesListenerListener.onError(InAppBillingManager.this.activity.getString(R.string.disconneced_billing));
            }
        });
    }

    public void destroy() {
        this.billingClient.endConnection();
    }

    public interface InAppBillingProvider {
        InAppBillingManager getInAppBillingManager();
    }

    /**
     * Callbacks may arrive on the calling thread or from a billing client callback, depending on
     * whether a connection was already open.
     */
    public interface BillingUpdatesListener {
        void onError(String str);

        void onPurchaseFinished();

        void onPurchasesQueryFinished(Purchase.PurchasesResult purchasesResult);
    }

    /**
     * Mode 0 is a private preferences file. commit writes synchronously, and any exception is
     * swallowed, so a failed write goes unreported.
     */
    public static void save(Context ctx, boolean b) {
        try {
            SharedPreferences.Editor mPrefs = ctx.getSharedPreferences(PREFERENCE_FIELD, 0).edit();
            mPrefs.putBoolean(PREFERENCE_FIELD, b);
            mPrefs.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns false when nothing was saved or when reading throws.
     */
    public static boolean get(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREFERENCE_FIELD, 0).getBoolean(PREFERENCE_FIELD, false);
        } catch (Exception ex) {
            return false;
        }
    }
}
