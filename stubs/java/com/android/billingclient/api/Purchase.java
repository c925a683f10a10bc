// Stand-in for the Google Play Billing Library's Purchase: a purchase's JSON, its signature and the
// fields read from the JSON. Not the real library.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String _originalJson;
    private final JSONObject _json;
    private final String _signature;

    public Purchase(String originalJson, String signature) throws JSONException {
        _originalJson = originalJson;
        _json = new JSONObject(originalJson);
        _signature = signature;
    }

    public String getOriginalJson() {
        return _originalJson;
    }

    public String getSignature() {
        return _signature;
    }

    public String getSku() {
        return _json.optString("productId");
    }

    public String getOrderId() {
        return _json.optString("orderId");
    }

    public String getPurchaseToken() {
        return _json.optString("purchaseToken");
    }

    /**
     * The JSON's purchaseState, one of PurchaseState.
     */
    public int getPurchaseState() {
        return _json.optInt("purchaseState");
    }

    public static class PurchasesResult {
        private final List<Purchase> _purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            _purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return _purchasesList;
        }
    }
}
