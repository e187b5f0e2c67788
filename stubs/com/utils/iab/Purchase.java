// Stand-in for Google's IAB v3 helper Purchase: the stand-in IabHelper never makes one (no purchase succeeds).
package com.utils.iab;

public class Purchase {
    private String sku;

    public String getSku() {
        return sku;
    }
}
