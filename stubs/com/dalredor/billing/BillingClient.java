package com.dalredor.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the in-app billing helper (com.dalredor.billing), written from this project's
 * callers. There is no store behind it: setup succeeds, every purchase flow fails at once with
 * nothing bought, and no activity result is ever its own.
 */
public class BillingClient {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseListener {
        void onPurchase(BillingResult result, Purchase purchase);
    }

    public BillingClient(Context context, String publicKey) {
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new BillingResult(0, "Setup successful."));
    }

    /**
     * Reports a failed purchase of sku with no Purchase: the stand-in has no store to buy from.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseListener listener, String developerPayload) {
        listener.onPurchase(new BillingResult(6, "Item not purchased: " + sku
                + " (no billing service in this build)"), null);
    }

    /**
     * No purchase flow starts an activity, so no result belongs to this client.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
