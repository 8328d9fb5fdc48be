/*
 * Wraps the Android billing client so the game's purchase handler can initialise billing, look up
 * product prices, buy products and restore owned ones, with each outcome reported through
 * IIAPHandler callbacks. Every request goes through executeServiceRequest, which builds and
 * connects the client if it is missing, reconnects once after a disconnect, or runs the request at
 * once. Each request then re-checks readiness before calling the client. purchase stores the
 * product id that onPurchasesUpdated later matches against verified purchases. queryPurchases
 * refills the shared verified-purchase list used for restore.
 */
package com.rennoto.plugin.iap.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.rennoto.plugin.iap.IAP;
import com.rennoto.plugin.iap.IIAP;
import com.rennoto.plugin.iap.IIAPHandler;
import com.rennoto.plugin.iap.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndroidIAPImpl implements IIAP, PurchasesUpdatedListener {

    public static final String TAG = "AndroidIAPImpl";
    /**
     * Receives every success, failure and cancel callback; it is never replaced after
     * construction.
     */
    private IIAPHandler _iapHandler;
    private final Context _context;

    private BillingClient _billingClient;
    /**
     * Holds only purchases that passed signature checks. queryPurchases clears and refills it,
     * while onPurchasesUpdated only appends to it.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Set true only by an OK setup result and false on disconnect. The request runnables also
     * clear it when they find the client not ready.
     */
    private boolean mIsServiceConnected;
    /**
     * Id of the purchase in flight. onPurchasesUpdated reads it to pick success, failure or
     * cancel, then resets it to null.
     */
    private String purchaseProductId;

    /**
     * Static, so every new instance overwrites the key used by all instances.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY;

    /**
     * Does not connect; the client is built on init or lazily by the first request.
     */
    public AndroidIAPImpl(Context context, String key, IIAPHandler iapHandler){
        _iapHandler = iapHandler;
        _context = context;
        BASE_64_ENCODED_PUBLIC_KEY = key;

        Log.d(TAG, "Instance created");
    }

    private void createBillingClient() {
        // Registering this object as listener routes final purchase results to onPurchasesUpdated.
        _billingClient = BillingClient.newBuilder(_context).setListener(this).build();
    }

    @Override
    public void init(){
        Log.d(TAG, "Starting setup.");
        // onInitialized(true) fires only when setup returns OK; any other setup code makes no
        // handler call.
        localInit(new Runnable() {
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                _iapHandler.onInitialized(true);
            }
        });
    }

    private void localInit(final Runnable onSuccess) {
        // Each call builds a fresh client, replacing any previous one.
        createBillingClient();
        startServiceConnection(onSuccess);
    }

    private void startServiceConnection(final Runnable onSuccess) {
        _billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int billingResponseCode) {
                    Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);

                    // On a non-OK code onSuccess is not run, so a request waiting on this
                    // connection gets no callback.
                    if (billingResponseCode == BillingResponse.OK) {
                        mIsServiceConnected = true;
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // Clearing the flag makes the next executeServiceRequest call
                    // startServiceConnection again.
                    mIsServiceConnected = false;
                }
        });
    }


    private void executeServiceRequest(final Runnable runnable) {
        // With no client, setup is posted through IAP.runOnMainThread and the request runs as that
        // setup's success callback.
        if (_billingClient == null) {
            IAP.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    localInit(runnable);
                }
            });
        } else if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }


    @Override
    public void requestProducts(final String[] productIdArray){

        // Arrays do not override toString, so this logs the array's identity rather than its ids.
        String productIds = productIdArray.toString();
        Log.d(TAG, "requestProducts("+productIds+")");

        for (String productId : productIdArray) {
            Log.d(TAG, "requestProduct: "+productId);
        }

        querySkuDetailsAsync(productIdArray, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // A null or empty list with an OK code falls through to no handler call.
                if (responseCode != BillingResponse.OK) {
                    Log.w(TAG, "Unsuccessful query for type: " + BillingClient.SkuType.INAPP +
                            ". Error code: " + responseCode);
                    _iapHandler.onRequestProductsFailure("AndroidIAPImpl request products fails, error code: "+responseCode);
                } else if (skuDetailsList != null
                        && skuDetailsList.size() > 0) {

                    // Maps each detail to a Product of sku and formatted price, keeping the
                    // library's order.
                    Product[] products = new Product[skuDetailsList.size()];

                    int i = 0;
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.i(TAG, "Adding sku: " + skuDetails);
                        products[i] = new Product(skuDetails.getSku(), skuDetails.getPrice());
                        i++;
                    }

                    _iapHandler.onRequestProductsSuccess(products);
                }
                // else skus list is null or empty
            }
        });

    }




    @Override
    public void purchase(final String productId){
        Log.d(TAG, "purchase("+productId+")");

        // Stored before the request so the asynchronous result callback can match it.
        this.purchaseProductId = productId;

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow.");

                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSku(productId)
                        .setType(BillingClient.SkuType.INAPP) // SkuType.SUB for subscription
                        .build();

                // Placeholder only; it is overwritten whenever the flow is launched.
                int responseCode = BillingResponse.USER_CANCELED;
                // Re-checked here because the runnable may run after a reconnect attempt that did
                // not make the client ready.
                if (!mIsServiceConnected
                        || _billingClient == null
                        || !_billingClient.isReady()){
                    mIsServiceConnected = false;
                    _iapHandler.onPurchaseFailure(
                            AndroidIAPImpl.this.purchaseProductId,
                            "AndroidIAPImpl restore fails, native api not ready"
                    );
                } else {
                    // Requires the constructor's Context to be an Activity, or the cast throws
                    // ClassCastException.
                    responseCode = _billingClient.launchBillingFlow( (Activity)_context, purchaseParams);
                    // responseCode: (USER_CANCELED || OK || SERVICE_UNAVAILABLE || BILLING_UNAVAILABLE ...)
                    if (responseCode == BillingResponse.USER_CANCELED){
                        _iapHandler.onPurchaseCanceled(AndroidIAPImpl.this.purchaseProductId);

                    } else if (responseCode==BillingResponse.ITEM_ALREADY_OWNED){
                        // An already-owned item is reported as success with an empty price.
                        _iapHandler.onPurchaseSuccess(new Product(AndroidIAPImpl.this.purchaseProductId, ""));

                    } else if(responseCode!=BillingResponse.OK){
                        _iapHandler.onPurchaseFailure(
                                AndroidIAPImpl.this.purchaseProductId,
                                "AndroidIAPImpl restore failure, responseCode: "+responseCode
                        );
                    }
                }
            }
        });

    }




    @Override
    public void restore(){
        Log.d(TAG, "restore()");
        queryPurchases();

    }




    @Override
    public void destroy(){
        Log.d(TAG, "Destroying the manager.");

        // The client is only ended and dropped when ready; onDestroyed is called in every case.
        if (_billingClient != null && _billingClient.isReady()) {
            _billingClient.endConnection();
            _billingClient = null;
        }
        _iapHandler.onDestroyed();
    }






    private void querySkuDetailsAsync(final String[] productIdArray, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // Copies the ids into a mutable list of INAPP skus for the query.
                params.setSkusList(new ArrayList<>(Arrays.asList(productIdArray)));
                params.setType(BillingClient.SkuType.INAPP);

                if (!mIsServiceConnected
                        || _billingClient == null
                        || !_billingClient.isReady()){

                    mIsServiceConnected = false;
                    _iapHandler.onRequestProductsFailure("AndroidIAPImpl request products fails, native api not ready");

                } else {
                    // The inner listener only forwards to the caller's listener, which
                    // requestProducts supplies.
                    _billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                    listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                                }
                            });
                }

            }
        });
    }




    private void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                if (!mIsServiceConnected
                        || _billingClient == null
                        || !_billingClient.isReady()){

                    mIsServiceConnected = false;
                    _iapHandler.onRestoreFailure("AndroidIAPImpl restore fails, native api not ready");

                } else {
                    // Returns its result directly rather than through a callback, so the restore
                    // completes inside this runnable.
                    Purchase.PurchasesResult result =
                            _billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (result.getResponseCode() != BillingResponse.OK) {
                        String errMsg = "Billing client was null or result code ("
                                + result.getResponseCode()
                                + ") was bad - quitting";
                        Log.w(TAG, errMsg);
                        _iapHandler.onRestoreFailure(errMsg);
                        return;
                    }

                    Log.d(TAG, "Query inventory was successful.");

                    // Update the UI and purchases inventory with new list of purchases
                    mPurchases.clear();
                    for (Purchase purchase : result.getPurchasesList()) {
                        handlePurchase(purchase);
                    }
                    if (mPurchases!=null){
                        // Each verified sku gets one onRestoreProduct call, then onRestoreSuccess
                        // fires once, even when nothing was owned.
                        for (Purchase purchase: mPurchases) {
                            _iapHandler.onRestoreProduct(purchase.getSku());
                        }
                    }

                    _iapHandler.onRestoreSuccess();
                }

            }
        });


    }




    /**
     * Handle a new purchase or an existing one
     * @param purchase Purchase to be handled
     */
    private void handlePurchase(Purchase purchase) {
        // Unverified purchases are dropped silently. The same purchase delivered twice is added
        // twice, since nothing checks for duplicates.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);
        mPurchases.add(purchase);
    }


    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // Throws a RuntimeException if the key contains that marker text; a null key throws
        // NullPointerException here.
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY");
        }
        try {
            // Any IOException from verification counts as an invalid signature.
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }


    /**
     * Listener to purchase updates
     */
    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated(" + resultCode + purchases + ")");

        // Already-owned results go through the same matching as fresh purchases.
        if (resultCode == BillingResponse.OK
                || resultCode == BillingResponse.ITEM_ALREADY_OWNED) {

            if ((purchases != null)) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);

                }

            }

            boolean purchaseSuccess = false;

            // Scans every stored purchase, including ones from earlier restores. onPurchaseSuccess
            // fires once per stored entry whose sku equals the pending id.
            for (Purchase purchase : mPurchases) {

                if (purchase.getSku().equals(purchaseProductId)) {
                    purchaseSuccess = true;
                    // 购买成功
                    Log.d(TAG, "Purchase success: " + purchaseProductId);
                    AndroidIAPImpl.this._iapHandler.onPurchaseSuccess(new Product(purchaseProductId, ""));

                }
            }
            // fail after purchase
            if (!purchaseSuccess){
                // 购买失败
                Log.d(TAG, "Purchase fail: " + purchaseProductId);
                AndroidIAPImpl.this._iapHandler.onPurchaseFailure(purchaseProductId, "");
            }

            // Cleared in every branch so a later update without a pending purchase reports no
            // product.
            purchaseProductId = null;

        } else if (resultCode == BillingResponse.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            // A cancel is reported only while a purchase is pending; otherwise it is just logged.
            if (purchaseProductId != null) {
                Log.d(TAG, "Purchase canceled: " + purchaseProductId);
                // 用户取消购买
                AndroidIAPImpl.this._iapHandler.onPurchaseCanceled(purchaseProductId);
            }
            purchaseProductId = null;

        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
            // Any other code becomes a failure carrying that code, again only while a purchase id
            // is pending.
            if (purchaseProductId!=null){
                // 购买失败
                _iapHandler.onPurchaseFailure(
                        purchaseProductId,
                        "AndroidIAPImpl restore failure, responseCode: "+resultCode
                );
            }
            purchaseProductId = null;
        }
    }



}
