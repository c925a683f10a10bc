// Stand-in for the Google Play Billing Library's BillingClient: it connects at once, answers product
// queries from billing_catalogue.json on the class path and ends every billing flow unpaid
// (USER_CANCELED). Callbacks are posted on the main looper. Not the real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Handler _main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener _listener;
    /**
     * Purchases owned and not yet consumed. No flow here is ever paid, so only a test adds to it.
     */
    private final List<Purchase> _purchases = new ArrayList<>();

    private BillingClient(PurchasesUpdatedListener listener) {
        _listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener _listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            _listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(_listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        _main.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        // Nothing to release: the stand-in holds no service connection.
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        try {
            for (JSONObject product : products(params._type, params._skus)) {
                found.add(new SkuDetails(product.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        _main.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * The flow opens and the player leaves it without paying.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String message = "purchase of " + params._skuDetails.getSku() + " canceled";
        _main.post(() -> _listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, message), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        try {
            for (Purchase purchase : _purchases) {
                if (!products(skuType, Collections.singletonList(purchase.getSku())).isEmpty()) {
                    owned.add(purchase);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Purchase.PurchasesResult(owned);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        boolean owned = _purchases.removeIf(p -> p.getPurchaseToken().equals(params._purchaseToken));
        final BillingResult result = new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "");
        _main.post(() -> listener.onConsumeResponse(result, params._purchaseToken));
    }

    /**
     * The catalogue's products of that type whose productId is among skus.
     */
    private static List<JSONObject> products(String type, List<String> skus) throws JSONException {
        Scanner scanner = new Scanner(BillingClient.class.getClassLoader().getResourceAsStream("billing_catalogue.json"), "UTF-8");
        JSONArray catalogue = new JSONArray(scanner.useDelimiter("\\A").next());
        scanner.close();
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject product = catalogue.getJSONObject(i);
            if (type.equals(product.getString("type")) && skus.contains(product.getString("productId"))) {
                found.add(product);
            }
        }
        return found;
    }
}
