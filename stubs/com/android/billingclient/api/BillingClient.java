// Stand-in for Play Billing 1.x's BillingClient: billing is a service that no registry serves and that is not
// rebuilt here. The store is two lists, products and owned purchases, empty until a test or the example adds to
// them. It answers unpaid: a purchase goes through only for a product that a test's own call put in paidPurchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static final List<SkuDetails> products = new ArrayList<>();
    public static final List<Purchase> ownedPurchases = new ArrayList<>();
    public static final List<Purchase> paidPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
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

    /**
     * Connects and answers OK synchronously, unlike Play Billing, which binds to the store's
     * service and calls back later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(BillingResponse.OK, found);
    }

    /**
     * Settles at once with no purchase screen, and an unpaid product returns USER_CANCELED without
     * calling the listener; in Play Billing a user's cancel arrives through onPurchasesUpdated.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean listed = false;
        for (SkuDetails details : products) {
            listed |= details.getSku().equals(params.getSku());
        }
        if (!listed) {
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        for (Purchase owned : ownedPurchases) {
            if (owned.getSku().equals(params.getSku())) {
                return BillingResponse.ITEM_ALREADY_OWNED;
            }
        }
        for (Purchase paid : paidPurchases) {
            if (paid.getSku().equals(params.getSku())) {
                paidPurchases.remove(paid);
                ownedPurchases.add(paid);
                listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(paid));
                return BillingResponse.OK;
            }
        }
        return BillingResponse.USER_CANCELED;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(ownedPurchases));
    }
}
