// Stand-in for Play Billing Library 1.x BillingClient: no Play Store here, so it answers unpaid.
// Connecting and queries succeed; a purchase flow never ends in a purchase. Only a test's own
// recordPurchaseForTest makes queryPurchases return a purchase. Callbacks come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BillingClient {
    private static final Set<String> OWNED_SKUS = new CopyOnWriteArraySet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test only: records that this sku was bought, so queryPurchases returns it. */
    public static void recordPurchaseForTest(String sku) {
        OWNED_SKUS.add(sku);
    }

    /** Test only: forgets every recorded purchase. */
    public static void clearPurchasesForTest() {
        OWNED_SKUS.clear();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        handler.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : OWNED_SKUS) {
            purchases.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails("$1.99"));
        }
        handler.post(new Runnable() {
            public void run() {
                detailsListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /** Never buys: answers ITEM_ALREADY_OWNED for a recorded sku, else BILLING_UNAVAILABLE (also to the listener). */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int code = OWNED_SKUS.contains(params.sku) ? BillingResponse.ITEM_ALREADY_OWNED : BillingResponse.BILLING_UNAVAILABLE;
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onPurchasesUpdated(code, null);
                }
            }
        });
        return code;
    }
}
