/*
 * Stand-in for Play Billing 4's BillingClient. The store is absent: its catalog is what
 * setProducts gives it, and a billing flow answers unpaid (USER_CANCELED) unless
 * setNextPurchasePaid(true) was called for it. Bought items stay owned (shared by all clients, as
 * the Play Store keeps them) until consumed. Listeners are called on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final String TAG = "BillingClient";
    private static final Map<String, String> sCatalog = new HashMap<>(); // sku -> type
    private static final List<Purchase> sOwned = new ArrayList<>();
    private static boolean sNextPurchasePaid;
    private static int sOrderCount;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // Tests and the start example only: the store's products of this type (replaces earlier ones).
    public static synchronized void setProducts(String skuType, String... skus) {
        sCatalog.values().removeIf(skuType::equals);
        for (String sku : skus) sCatalog.put(sku, skuType);
    }

    // Tests and the start example only: the next billing flow is paid (applies to one flow).
    public static synchronized void setNextPurchasePaid(boolean paid) {
        sNextPurchasePaid = paid;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) { this.context = context; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null || !pendingPurchases) {
                throw new IllegalArgumentException("A listener and pending purchases support are required");
            }
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.SERVICE_DISCONNECTED ? "Billing service is not connected" : "");
    }

    public boolean isReady() { return ready; }

    /**
     * Connecting here always succeeds with OK on the main looper. Play Billing instead binds to
     * the Play Store service and can report an error or call onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        if (!ready) {
            main.post(() -> l.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                if (params.type != null && params.type.equals(sCatalog.get(sku))) found.add(new SkuDetails(sku, params.type));
            }
        }
        main.post(() -> l.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /**
     * The activity is ignored and no purchase screen is shown, whereas Play Billing opens the Play
     * Store purchase dialog over it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        String sku = params.skuDetails.getSku();
        int code;
        List<Purchase> bought = null;
        synchronized (BillingClient.class) {
            boolean paid = sNextPurchasePaid;
            sNextPurchasePaid = false;
            if (findOwned(null, sku) != null) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (!paid) {
                code = BillingResponseCode.USER_CANCELED;
            } else {
                code = BillingResponseCode.OK;
                Purchase p = newPurchase(sku, params.skuDetails.type, params.obfuscatedAccountId);
                sOwned.add(p);
                bought = Collections.singletonList(p);
            }
        }
        Log.i(TAG, "launchBillingFlow sku=" + sku + " accountId=" + params.obfuscatedAccountId + " responseCode=" + code
                + (bought != null ? " purchaseToken=" + bought.get(0).getPurchaseToken() : ""));
        List<Purchase> purchases = bought;
        main.post(() -> listener.onPurchasesUpdated(result(code), purchases));
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        if (ready) {
            synchronized (BillingClient.class) {
                for (Purchase p : sOwned) if (p.type.equals(skuType)) list.add(p);
            }
        }
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        main.post(() -> l.onQueryPurchasesResponse(result(code), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        String token = params.purchaseToken;
        int code;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (BillingClient.class) {
                Purchase p = findOwned(token, null);
                code = p != null && sOwned.remove(p) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            }
        }
        Log.i(TAG, "consumeAsync purchaseToken=" + token + " responseCode=" + code);
        main.post(() -> l.onConsumeResponse(result(code), token));
    }

    private static Purchase findOwned(String token, String sku) {
        for (Purchase p : sOwned) {
            if (token != null ? token.equals(p.getPurchaseToken()) : sku.equals(p.sku)) return p;
        }
        return null;
    }

    private Purchase newPurchase(String sku, String type, String accountId) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.3300-0000-0000-" + (10000 + ++sOrderCount))
                    .put("packageName", context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", accountId)
                    .put("acknowledged", false);
            return new Purchase(json, sku, type);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
