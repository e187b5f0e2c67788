// Stand-in for Play Billing Library 1.x Purchase (made by the BillingClient stand-in only for a purchase a test recorded).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;

    /**
     * The real Purchase is built from purchase JSON and a signature.
     */
    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
