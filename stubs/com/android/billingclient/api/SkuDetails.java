// Stand-in for Play Billing 1.x's SkuDetails (see BillingClient): a product of the store, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject parsedJson;

    public SkuDetails(String originalJson) throws JSONException {
        parsedJson = new JSONObject(originalJson);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getPrice() {
        return parsedJson.optString("price");
    }
}
