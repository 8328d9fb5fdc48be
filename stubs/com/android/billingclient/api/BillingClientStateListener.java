// Stand-in for Play Billing 1.x's BillingClientStateListener (see BillingClient).
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
