/*
 * Stand-in for in-app billing (the Google Play billing client behind the premium avatars): no
 * billing service can be had here, so it answers unpaid. Only the members AvatarActivity calls.
 */
package com.britetia.marhaba.utilities.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

    /** What the store says the user owns: nothing, unless a test's own call adds a purchase. */
    public final Inventory inventory = new Inventory();

    private int purchaseRequestCode = -1;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
            listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory));
    }

    /** Nothing can be paid here: the flow ends unpaid, with no purchase. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        purchaseRequestCode = requestCode;
        new Handler(Looper.getMainLooper()).post(() ->
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, "Billing unavailable: " + sku), null));
    }

    /** True when the result belongs to a purchase flow this helper started. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == purchaseRequestCode;
    }

    public void disposeWhenFinished() {
        purchaseRequestCode = -1;
    }
}
