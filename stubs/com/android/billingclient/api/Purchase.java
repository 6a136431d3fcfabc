/*
 * Stand-in for Play Billing 4's Purchase: an order the store made, kept as its original JSON (in
 * Play's order format, where "purchaseState" 0 means purchased).
 */
package com.android.billingclient.api;

import org.json.JSONObject;

public final class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final JSONObject json;
    final String sku, type;

    Purchase(JSONObject json, String sku, String type) {
        this.json = json;
        this.originalJson = json.toString();
        this.sku = sku;
        this.type = type;
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", -1) == 0 ? PurchaseState.PURCHASED : PurchaseState.UNSPECIFIED_STATE;
    }

    public boolean isAcknowledged() { return json.optBoolean("acknowledged"); }
    public String getOriginalJson() { return originalJson; }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
}
