/*
 * Adapts the Google Play Billing client to the shared purchase wrapper. init splits the
 * comma-separated product list and connects; a successful first connection reports initComplete
 * and queries product details, first for one-time products and then for subscriptions, before
 * handing all cached details to the listener as a JSON array. purchase launches the billing flow
 * for a cached product, and results arrive through the purchases-updated listener, which reports
 * to payComplete and remembers the purchase by order id. finish consumes by order id or token, and
 * restore replays owned purchases. Any call that sees a disconnected service reconnects without
 * repeating the init callbacks.
 */
package com.branozo.onesdk.purchase;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.branozo.onesdk.PlatformEnum;
import com.branozo.onesdk.bi.BIManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPGoogleWrapper extends IAPWrapper {
    private final String TAG = "IAPGoogleWrapper";
    private BillingClient billingClient;

    /**
     * Product ids parsed from the second init parameter; used as the query list for both detail
     * lookups.
     */
    private List<String> _skus = new ArrayList<>();
    /**
     * Details keyed by product id, filled by both the INAPP and SUBS queries; purchase only
     * proceeds for ids present here, and sendPurchaseLog reads currency and price from it.
     */
    private Map<String, SkuDetails> _skuDetails = new HashMap<>();
    /**
     * Purchases keyed by Google order id, added on purchase updates and restores and removed after
     * a successful consume, so finish can turn an order id into its purchase token.
     */
    private Map<String, Purchase> _skuPurchases = new HashMap<>();

    public IAPGoogleWrapper(Activity activity, PurchaseListener listener) {
        super(activity, listener);

        _platform = PlatformEnum.Google;
    }

    @Override
    protected void init(String... params) {

        // Only the second of exactly two parameters is read, and with any other count the list is
        // left unchanged; for example "a,b" becomes the list a, b.
        if (params.length == 2) {
            String productId = params[1];
            if (!TextUtils.isEmpty(productId)) {
                _skus.clear();
                String[] arr = productId.split(",");
                for (int i = 0; i < arr.length; i++) {
                    _skus.add(arr[i]);
                }
            }
        }

        // Set before building the client so callers see Initing until the connection callback
        // reports success or failure.
        _initState = PurchaseInitState.Initing;
        //1.create and connect
        billingClient = BillingClient.newBuilder(_activity)
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // If building gives no client, init fails at once and no connection is attempted.
        if (billingClient == null) {
            _initState = PurchaseInitState.InitedFail;
            _listener.initComplete(_platform, _initState);
            return;
        }

        // Passing true makes the setup callback report initComplete and start the product detail
        // queries; reconnects elsewhere pass false.
        connectBillingService(true);
    }


    /**
     * 发起支付
     * 前提条件
     * 1. SkuDetails 已经查到
     * 2. BillingClient 已经连接好
     */
    @Override
    protected void purchase(final String productId, String productName, final String price, final String orderId,
                            final String payload, final String userId) {

        // Checks the _productId field stored by setPurchase, not the productId argument, so
        // setPurchase must run first; an unknown id reports Fail at once with a reason.
        if (!_skuDetails.containsKey(_productId)) {
            PurchaseResult result = getPurchaseResult(PurchaseState.Fail, productId, orderId, "productId is invalid");
            _listener.payComplete(result);
            return;
        }

        // The flow is launched on the UI thread, and only a launch that fails to start is reported
        // here, since the outcome of a started flow comes through mPurchasesUpdatedListener.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(_skuDetails.get(_productId))
                        .build();

                BillingResult billingResult = billingClient.launchBillingFlow(_activity, billingFlowParams);

                int code = billingResult.getResponseCode();
                if (code != BillingResponseCode.OK) {
                    PurchaseResult result = getPurchaseResult(PurchaseState.Fail, _productId, _orderId);
                    result.setReason("launch responed code:" + code);
                    _listener.payComplete(result);
                }
            }
        });
    }

    /**
     * 支付结果回调
     * @see com.android.billingclient.api.BillingClient.BillingResponseCode
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            printBillingResult("onPurchasesUpdated", billingResult);

            // Starts as Fail with the stored product and order ids; building a Fail result also
            // clears the purchasing flag and pending timeout in the base class.
            PurchaseResult result = getPurchaseResult(PurchaseState.Fail, _productId, _orderId);
            if (billingResult == null) {
                result.setReason("billingResult is null");
                _listener.payComplete(result);
                return;
            }

            // Default for when no purchase is delivered; it is not PURCHASED, so the result cannot
            // become Success without a purchase.
            int purchaseState = 0;
            // Only the first purchase in the list is reported and cached.
            if (purchases != null && purchases.size() >= 1) {
                result.setProductId(purchases.get(0).getSku());
                result.setOriginalData(purchases.get(0).getOriginalJson());
                purchaseState = purchases.get(0).getPurchaseState();
                result.setSignature(purchases.get(0).getSignature());
                // The game's own order id is kept if set; otherwise the result takes Google's
                // order id.
                if (TextUtils.isEmpty(_orderId)) {
                    result.setOrderId(purchases.get(0).getOrderId());
                }
                _skuPurchases.put(purchases.get(0).getOrderId(), purchases.get(0));
            }
            result.setReason(billingResult.getDebugMessage());
            // Success needs both an OK response and a PURCHASED state, so an OK response for a
            // pending purchase is still reported as Fail; purchases.get(0) is reached only when a
            // purchase was delivered, since purchaseState keeps its default otherwise.
            if (billingResult.getResponseCode() == BillingResponseCode.OK && purchaseState == Purchase.PurchaseState.PURCHASED) {
                result.setState(PurchaseState.Success);

                sendPurchaseLog(purchases.get(0), false);
            } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                result.setState(PurchaseState.Cancel);
            } else if (billingResult.getResponseCode() == BillingResponseCode.SERVICE_DISCONNECTED) {
                // Reconnects without init callbacks; the result is still reported as Fail below.
                connectBillingService(false);
            }

            // Each update with a non-null result is reported here once, whatever the response
            // code.
            _listener.payComplete(result);
        }
    };

    /**
     * 请求完成 SKU 详情 Callback
     */
    private boolean mBToGetSUBSSkuDetails = false;
    /**
     * Runs twice per successful init: the first OK response (one-time products) sets
     * mBToGetSUBSSkuDetails and queries subscriptions, and the second (subscriptions) sends every
     * cached detail to updateProducts. The flag is never reset, so any later OK response goes
     * straight to updateProducts.
     */
    private SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult,
                                         List<SkuDetails> skuDetailsList) {
            printBillingResult("onSkuDetailsResponse", billingResult);

            if (billingResult == null) {
                return;
            }
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {

                // Entries are merged by product id, so a subscription sharing an id with a
                // one-time product replaces it.
                for (SkuDetails skuDetails : skuDetailsList) {
                    _skuDetails.put(skuDetails.getSku(), skuDetails);
                }
                if (!mBToGetSUBSSkuDetails)
                {
                    mBToGetSUBSSkuDetails = true;
                    querySkuDetails(BillingClient.SkuType.SUBS);
                }
                else
                {
                    // Each element is a detail's original JSON as a string, not a nested object.
                    JSONArray jsonArray = new JSONArray();
                    for (String key: _skuDetails.keySet()) {
                        jsonArray.put(_skuDetails.get(key).getOriginalJson());
                    }
                    _listener.updateProducts(jsonArray.toString());
                }

            } else if (billingResult.getResponseCode() == BillingResponseCode.SERVICE_DISCONNECTED) {
                // Only reconnects; the query is not retried, and other error codes are ignored.
                connectBillingService(false);
            }
        }
    };

    /**
     * 完成交易
     */
    @Override
    protected void finish(final String finishParameter) {

        // A null client or an empty parameter does nothing and sends no callback.
        if (billingClient == null || TextUtils.isEmpty(finishParameter))
            return;

        // The parameter may be an order id cached in _skuPurchases, in which case its purchase
        // token is used; otherwise it is taken to be the purchase token itself.
        String receipt = finishParameter;
        if (_skuPurchases.containsKey(finishParameter)) {
            receipt = _skuPurchases.get(finishParameter).getPurchaseToken();
        }

        //1.create ConsumeParams
        final ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(receipt)
                        .build();

        //3.exe consume
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                printBillingResult("onConsumeResponse", billingResult);
                if (billingResult == null) {
                    return;
                }

                // Only a successful consume drops the cached purchase; on failure it stays, so
                // finish can be called again with the same order id.
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    if (_skuPurchases.containsKey(finishParameter)) {
                        _skuPurchases.remove(finishParameter);
                    }
                } else if (billingResult.getResponseCode() == BillingResponseCode.SERVICE_DISCONNECTED) {
                    connectBillingService(false);
                }
            }
        };
        // The consume result is only logged and used for cache cleanup; nothing is sent to the
        // listener.
        billingClient.consumeAsync(consumeParams, listener);
    }


    @Override
    protected void restore() {

        if (billingClient == null) {
            return;
        }
        // 1. query inapp
        Purchase.PurchasesResult purchasesResult;
        // Synchronous query of the client's cached one-time purchases.
        purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // 2. get subs if inapp is null
        if (purchasesResult == null || purchasesResult.getPurchasesList() == null || purchasesResult.getPurchasesList().size() == 0) {
            // Subscriptions are read only when no one-time purchases came back, so when both exist
            // only the one-time ones are replayed.
            purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        }
        // 3. do
        restoreProcess(purchasesResult);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient == null) {
            return;
        }
        billingClient.endConnection();
    }

    /**
     * Reports each PURCHASED purchase as Success through payComplete, skipping other states
     * without a report, and caches it by order id so finish can consume it later. Its original
     * JSON gains rePurchaseStatus "repurchase", marking it as a replay; if parsing fails the
     * unmodified JSON is sent. No purchase log is recorded here.
     */
    private void restoreProcess(Purchase.PurchasesResult purchases) {

        if (purchases != null && purchases.getPurchasesList() != null) {
            for (Purchase purchase : purchases.getPurchasesList()) {
                PurchaseResult result = getPurchaseResult(PurchaseState.Fail, purchase.getSku(), purchase.getOrderId());
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    result.setState(PurchaseState.Success);
                    result.setSignature(purchase.getSignature());
                    String originalJson = purchase.getOriginalJson();
                    try {
                        JSONObject json = new JSONObject(originalJson);
                        json.put("rePurchaseStatus", "repurchase");
                        originalJson = json.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    result.setOriginalData(originalJson);

                    _skuPurchases.put(purchase.getOrderId(), purchase);
                    _listener.payComplete(result);
                }
            }
        }
    }

    /**
     * Queries details of the given type for the whole _skus list; the answer goes to
     * mSkuDetailsResponseListener.
     */
    private void querySkuDetails(String type) {
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(_skus).setType(type);
        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), mSkuDetailsResponseListener);
    }

    /**
     * Starts the connection on the UI thread. With needCallback true, as init passes, a finished
     * setup marks init successful, reports it and begins the INAPP detail query, while a
     * disconnect marks it failed; with false, as reconnects pass, both callbacks do nothing.
     */
    private void connectBillingService(final boolean needCallback) {
        if (billingClient == null){
            return;
        }
        _activity.runOnUiThread(() -> billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Setup counts as success whatever response code billingResult carries.
                if (needCallback) {
                    _initState = PurchaseInitState.InitedSuccess;
                    _listener.initComplete(_platform, _initState);
                    querySkuDetails(BillingClient.SkuType.INAPP);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (needCallback) {
                    _initState = PurchaseInitState.InitedFail;
                    _listener.initComplete(_platform, _initState);
                }
            }
        }));
    }

    /**
     * Records the purchase for BIManager with price data from the cached details: revenue is the
     * price in micros as a string, so a price of 0.99 gives "990000", and currency and revenue
     * stay empty strings when the product has no cached details.
     */
    private void sendPurchaseLog(Purchase purchase, boolean bRestore) {
        String currency = "";
        String revenue = "";
        if (_skuDetails.containsKey(purchase.getSku())) {
            SkuDetails skuDetail = _skuDetails.get(purchase.getSku());
            currency = skuDetail.getPriceCurrencyCode();
            revenue = String.valueOf(skuDetail.getPriceAmountMicros());
        }

        //1b. send purchase success log
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", _userId);
            jsonObject.put("level", _level);
            jsonObject.put("branch", _branch);
            jsonObject.put("currency", currency);
            jsonObject.put("revenue", revenue);
            jsonObject.put("amount", 1);
            jsonObject.put("platform_order_id", purchase.getOrderId());
            jsonObject.put("purchase_channel", _platform.getChannel());
            jsonObject.put("itemid", purchase.getSku());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BIManager.getInstance().recordPurchaseLog(jsonObject);

        // A second error event is logged when the signature or original JSON is empty, carrying
        // whatever values were present.
        if (TextUtils.isEmpty(purchase.getSignature())
                || TextUtils.isEmpty(purchase.getOriginalJson())) {
            //2b. send key error log
            JSONObject orderErrLog = new JSONObject();
            try {
                orderErrLog.put("event", "err_iap");
                orderErrLog.put("userid", _userId);
                orderErrLog.put("level", _level);
                orderErrLog.put("restore", bRestore);
                orderErrLog.put("receipt", purchase.getOriginalJson());
                orderErrLog.put("signature", purchase.getSignature());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BIManager.getInstance().recordLog(orderErrLog);
        }
    }

    /**
     * Logs at info level; a null result is logged by method name only.
     */
    private void printBillingResult(String method, BillingResult billingResult) {
        if (billingResult == null) {
            String msg = method + ": billingResult is null";
            Log.i(TAG, msg);
        } else {
            String msg = method + ":" + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage();
            Log.i(TAG, msg);
        }
    }
}
