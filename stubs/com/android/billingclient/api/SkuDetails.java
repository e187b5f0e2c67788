// Stand-in for Play Billing Library 1.x SkuDetails (made by the BillingClient stand-in).
package com.android.billingclient.api;

public class SkuDetails {
    private final String price;

    /**
     * This takes the price directly; the real one reads it from JSON.
     */
    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
