// Stand-in for Google's IAB v3 helper Inventory: the stand-in IabHelper's inventory owns nothing.
package com.utils.iab;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<String> ownedSkus = new ArrayList<>();

    public List<String> getAllOwnedSkus() {
        return ownedSkus;
    }
}
