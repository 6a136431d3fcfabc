/*
 * Bridges Google Sign-In and Google Play Billing to the native game layer, returning outcomes as
 * JSON strings with a statusCode through native callbacks posted to the Cocos2d-x GL thread. init
 * builds the sign-in client first, then the billing client, which connects asynchronously. A
 * purchase runs pay, then onSkuDetailsResponse, which launches the billing flow, then
 * onPurchasesUpdated. queryOrder and consumeOrder report through their own listeners. mapOrderID
 * links pay to onSkuDetailsResponse by SKU, and the context is cast to Activity and
 * Cocos2dxActivity, so it must be both.
 */
package org.brisarex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class GoogleSdk extends SdkBase implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, PurchasesResponseListener{

    /**
     * Request code for the sign-in activity; onActivityResult matches on it to pick out the
     * sign-in result.
     */
    private static final int AUTHORIZE_REQUEST_CODE = 1000;
    /**
     * LOGIN_CODE_ERROR is sent only by getUserInfo; a failed sign-in instead carries the
     * ApiException status code.
     */
    private static final int LOGIN_CODE_SUCCESS = 0;
    private static final int LOGIN_CODE_ERROR = 2;
    /**
     * Failures other than a cancel or missing SKU details carry the raw billing response code
     * instead of PAY_CODE_ERROR.
     */
    private static final int PAY_CODE_SUCCESS = 0;
    private static final int PAY_CODE_CANCEL = 1;
    private static final int PAY_CODE_ERROR = 2;
    /**
     * Sent by onQueryPurchasesResponse when the purchase query returns no purchases.
     */
    private static final int PAY_CODE_NO_ORDER = 1234;
    private static final String TAG = "GoogleSdk";

    private BillingClient billingClient = null;
    private GoogleSignInClient mGoogleSignInClient = null;

    /**
     * Order id per SKU, written by pay and read in onSkuDetailsResponse; a second pay for the same
     * SKU before its details arrive replaces the first order id.
     */
    private Map<String, String> mapOrderID = new HashMap<String, String>(); 


    public static native void loginCallBack(String userInfoJson);
    /**
     * The JSON is built when the Runnable runs on the GL thread, so it reflects the signed-in
     * account at that moment, not at the call.
     */
    private void callLoginCallback(int code){
        ((Cocos2dxActivity)context).runOnGLThread(new Runnable(){
            @Override
            public void run() {
                loginCallBack(getUserInfoJson(code));
            }
        });
    }

    public static native void payCallBack(String payResultJson);
    /**
     * Sends {statusCode, data}, where data is the purchase's original JSON and is left out when
     * purchase is null.
     */
    private void callPayCallback(int code, Purchase purchase){
        ((Cocos2dxActivity) context).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                payCallBack(payResultJson(code, purchase));
            }
        });
    }

    public static native void queryOrderCallBack(String payResultJson);
    /**
     * Same JSON shape as the pay callback, delivered to the native query-order receiver.
     */
    private void callQueryOrderCallback(int code, Purchase purchase) {
        ((Cocos2dxActivity) context).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                queryOrderCallBack(payResultJson(code, purchase));
            }
        });
    }

    public static native void consumeOrderCallBack(String resultJson);
    /**
     * Reports the consume response code with the purchase token as data.
     */
    private void callConsumeOrderCallBack(int code, String purchaseToken) {
        ((Cocos2dxActivity) context).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                consumeOrderCallBack(consumeOrderJson(code, purchaseToken));
            }
        });
    }

    public static native void getUserInfoCallBack(String userInfoJson);

    /**
     * The status is fixed now, but the user info JSON is built later on the GL thread: a
     * signed-in, unexpired account gives 0, anything else gives 2.
     */
    public void getUserInfo() {
        int statusCode = hasAuthorized() ? LOGIN_CODE_SUCCESS : LOGIN_CODE_ERROR;
        ((Cocos2dxActivity) context).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                getUserInfoCallBack(getUserInfoJson(statusCode));
            }
        });
    }

    /**
     * Sign-in is set up before billing; both clients must exist before authorize, pay, queryOrder
     * or consumeOrder are called, or those calls hit a null field.
     */
    @Override
    public void init(Context context) {
        super.init(context);
        initAuthorize();
        initPurchase();
    }

    /**
     * True only when a last signed-in account exists and has not expired; an expired account
     * counts as not authorized.
     */
    public boolean hasAuthorized() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null && !account.isExpired();
    }

    public void authorize() {
        Log.e(TAG, "authorize ");
        // An existing session reports success at once; otherwise the sign-in screen opens and the
        // result returns through onActivityResult and handleSignInResult.
        if (hasAuthorized()){
            Log.e(TAG, "authorize1 ");
            callLoginCallback(LOGIN_CODE_SUCCESS);
        }else{
            Log.e(TAG, "authorize2 ");
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            ((Activity)context).startActivityForResult(signInIntent, AUTHORIZE_REQUEST_CODE);
        }
    }

    /**
     * Signs out of Google; completion is only logged, so no native callback follows.
     */
    public void cancelAuthorize() {
        mGoogleSignInClient.signOut()
            .addOnCompleteListener((Activity)context, new OnCompleteListener<Void>(){
                @Override
                public void onComplete(Task<Void> task){
                    Log.i(TAG, "cancelAuthorize onComplete");
                }
            });
    }

    /**
     * Only records the order id and asks for the SKU details; the billing flow starts later in
     * onSkuDetailsResponse.
     */
    public void pay(final String sku, final String orderId) {
        Log.d(TAG, "pay skuId:" + sku + ",orderId:" + orderId);

        mapOrderID.put(sku, orderId);

        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Queried as a one-time in-app product, so a subscription SKU is not found here.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), this);
    }

    /**
     * Success reports LOGIN_CODE_SUCCESS, and the account data comes from the stored last sign-in;
     * a failure forwards the sign-in status code unchanged.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        Log.e(TAG, "handleSignInResult ");
        try{
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            callLoginCallback(LOGIN_CODE_SUCCESS);
        }catch (ApiException e) {
            Log.e(TAG, "google signin result failed code = " + e.getStatusCode() + ",msg:" + e.getStatus().getStatusMessage());
            callLoginCallback(e.getStatusCode());
        }
    }

    private void handlePayPurchase(Purchase purchase) {
        // Only a purchased, not yet acknowledged item produces a success callback; pending and
        // already acknowledged purchases send nothing back to the native side.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {

        } else {
            if (!purchase.isAcknowledged()) {
                // 支付成功
                callPayCallback(PAY_CODE_SUCCESS, purchase);
            }
        }
    }

    /**
     * Each purchase gets its own callback, whose code is 0 for a purchased, unacknowledged item
     * and the raw purchase state otherwise.
     */
    private void handleQueryPurchase(Purchase purchase) {
        int responseCode = purchase.getPurchaseState();

        Log.e(TAG, "purchase.getPurchaseState():" + purchase.getPurchaseState());

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            responseCode = purchase.getPurchaseState();
        } else {
            if (!purchase.isAcknowledged()) {
                responseCode = PAY_CODE_SUCCESS;
            } else {
                // 已经确认订单的处理业务
                responseCode = purchase.getPurchaseState();
            }

        }
        callQueryOrderCallback(responseCode, purchase);
    }

    /**
     * A signed-in account gives
     * {"statusCode":0,"id":..,"email":..,"name":..,"headurl":..,"token":..}, and with no account
     * only statusCode is set; an empty string is returned if building the JSON throws.
     */
    private String getUserInfoJson(int code){
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        printAccountInfo(account);
        try{
            JSONObject jsonStr = new JSONObject();
            jsonStr.put("statusCode", code);
            if(account != null){
                jsonStr.put("id", account.getId());
                jsonStr.put("email", account.getEmail());
                jsonStr.put("name", account.getDisplayName());
                jsonStr.put("headurl", account.getPhotoUrl());
                jsonStr.put("token", account.getIdToken());
            }
            return jsonStr.toString();
        }catch (Exception e){
            Log.e(TAG, "GET getUserInfoJson ERR");
            e.printStackTrace();
        }
        return "";
    }

    private String payResultJson(int code, Purchase purchase){
        try{
            JSONObject jsonStr = new JSONObject();
            jsonStr.put("statusCode", code);
            if(purchase != null) {
                jsonStr.put("data", purchase.getOriginalJson());
            }
            return jsonStr.toString();
        }catch (Exception e){
            Log.e(TAG, "payResultJson error");
            e.printStackTrace();
        }
        return "";
    }

    private String consumeOrderJson(int code, String purchaseToken) {
        try {
            JSONObject jsonStr = new JSONObject();
            jsonStr.put("statusCode", code);
            if (purchaseToken != null) {
                jsonStr.put("data", purchaseToken);
            }

            return jsonStr.toString();
        } catch (Exception e) {
            Log.e(TAG, "consumeOrderJson error");

            e.printStackTrace();
        }
        return "";
    }

    /**
     * Pending purchases must be enabled before build, and this object is the listener, so purchase
     * results arrive in onPurchasesUpdated.
     */
    private void initPurchase() {
        // 初始化内购服务的实例
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // 连接Google Play，这里是异步的
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            // The connection outcome arrives in onBillingSetupFinished, and a later drop arrives
            // in onBillingServiceDisconnected.
            billingClient.startConnection(this);
        }
    }

    private void initAuthorize() {
        // Requesting an ID token with the web client id fills the token field in getUserInfoJson;
        // requesting email fills the email field.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(context.getString(R.string.default_web_client_id))
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(context, signInOptions);
    }

    // 内购事件回调
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A successful update goes purchase by purchase through handlePayPurchase; a cancel sends
        // PAY_CODE_CANCEL, and any other code is sent as is, both without purchase data.
        Log.d(TAG, "onPurchasesUpdated getResponseCode:" + billingResult.getResponseCode());
        // 支付成功
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePayPurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // 用户取消支付
            callPayCallback(PAY_CODE_CANCEL, null);
        } else {
            // 其他支付异常
            callPayCallback(billingResult.getResponseCode(), null);
        }
    }

    // 连接内购服务返回结果
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only logged; pay and consumeOrder do not wait for this, and queryOrder checks isReady
        // itself.
        Log.d(TAG, "onBillingSetupFinished getResponseCode:" + billingResult.getResponseCode());
        // 连接内购服务也是异步的，相关消息，在onBillingSetupFinished接口中返回，以下是连接成功。
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

        }
    }

    // 断开内购服务返回结果
    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected:");
        // Reconnects straight away each time the service drops.
        billingClient.startConnection(this);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        try {
            // pay asks for a single SKU, so only the first entry is used; a null or empty list
            // ends the purchase with PAY_CODE_ERROR.
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                Log.d(TAG, "onSkuDetailsResponse list size:" + skuDetailsList.size());
                // 通过这个skuDetailsList能找到对应的推品，然后继续执行消费逻辑
                SkuDetails skuDetails = skuDetailsList.get(0);
                // 得到pay时记录的订单号
                String orderId = mapOrderID.get(skuDetails.getSku());

                // 执行消费
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails).setObfuscatedAccountId(orderId).build();
                // The order id recorded by pay goes in as the account id of the billing flow; it
                // is null if pay stored none for this SKU.
                BillingResult launchResult = billingClient.launchBillingFlow((Activity) context, billingFlowParams);
                int resultCode = launchResult.getResponseCode();

                Log.d(TAG, "onSkuDetailsResponse responseCode:" + resultCode);
                // OK only means the purchase screen opened; the purchase result comes later in
                // onPurchasesUpdated.
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    // 正常支付中，继续监听。
                    Log.d(TAG, "launchBillingFlow success");
                } else if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // 用户取消支付
                    Log.d(TAG, "launchBillingFlow cancel");
                    callPayCallback(PAY_CODE_CANCEL, null);
                } else {
                    // 其他支付异常
                    Log.e(TAG, "launchBillingFlow failed:" + resultCode);
                    callPayCallback(resultCode, null);
                }

            } else {
                Log.e(TAG, "onSkuDetailsResponse list is null");
                callPayCallback(PAY_CODE_ERROR, null);
            }
        }catch(Exception e) {
            // Any exception while launching also ends the purchase with PAY_CODE_ERROR.
            e.printStackTrace();
            callPayCallback(PAY_CODE_ERROR, null);
        }
    }

    public void queryOrder() {
        Log.e(TAG, "google queryOrder");
        // When the client is not ready nothing is queried and no callback is sent.
        if(billingClient.isReady()){
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
        }
    }

    /**
     * Each purchase gets its own queryOrderCallBack, and an empty list sends one callback with
     * PAY_CODE_NO_ORDER instead: two purchases give two callbacks, while none gives
     * {"statusCode":1234}.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        Log.e(TAG, "onQueryPurchasesResponse getResponseCode:" + billingResult.getResponseCode());
        Log.e(TAG, "onQueryPurchasesResponse purchases:" + list.size());
        // 支付成功
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            for (Purchase purchase : list) {
                handleQueryPurchase(purchase);
            }
        }

        if (list.size() == 0) {
            ((Cocos2dxActivity) context).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    queryOrderCallBack(payResultJson(PAY_CODE_NO_ORDER, null));
                }
            });
        }
    }

    /**
     * Consumes a purchase by token so it can be bought again; the result reaches the native side
     * through consumeOrderCallBack.
     */
    public void consumeOrder(final String purchaseToken) {
        Log.e(TAG, "google consumeOrder purchaseToken:" + purchaseToken);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        ConsumeResponseListener listener = new  ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                int responseCode = billingResult.getResponseCode();
                Log.e(TAG, "onConsumeResponse:" + responseCode);
                // Uses the token that the library reports back, which shadows the method
                // parameter.
                callConsumeOrderCallBack(billingResult.getResponseCode(), purchaseToken);
            }
        };

        // 异步请求消费，消费后会在listener中返回数据
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * The hosting activity must forward its results here; only the sign-in request code is
     * handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == AUTHORIZE_REQUEST_CODE){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Logs the account's profile fields, or a marker line when no account exists.
     */
    private void printAccountInfo(GoogleSignInAccount acct){
        String accountInfo = "";
        if(acct == null){
            accountInfo = "================Account Is Null===================";
        }else{
            accountInfo = "\n\n================Account Info===================" +
            "\nid:" + acct.getId() +
            "\nemail:" + acct.getEmail() +
            "\nname:" + acct.getDisplayName() +
            "\nurl:" + acct.getPhotoUrl() +
            "\nexp:" + acct.isExpired() +
            "\n=====================================================";
        }
        Log.i(TAG, accountInfo);
    }
}
