/*
 * Stand-in for in-app billing (the Google Play billing client behind the premium avatars): no
 * billing service can be had here, so it answers unpaid. Only the members AvatarActivity calls.
 */
package com.britetia.marhaba.utilities.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /** Only a test's own call gives the user a purchase. */
    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
