/*
 * Stand-in for in-app billing (the Google Play billing client behind the premium avatars): no
 * billing service can be had here, so it answers unpaid. Only the members AvatarActivity calls.
 */
package com.britetia.marhaba.utilities.util;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
