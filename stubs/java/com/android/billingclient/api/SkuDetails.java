// Stand-in for the Google Play Billing Library's SkuDetails: a product's JSON and the fields read
// from it. Not the real library.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String _originalJson;
    private final JSONObject _json;

    SkuDetails(String originalJson) throws JSONException {
        _originalJson = originalJson;
        _json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return _originalJson;
    }

    public String getSku() {
        return _json.optString("productId");
    }

    public String getPriceCurrencyCode() {
        return _json.optString("price_currency_code");
    }

    public long getPriceAmountMicros() {
        return _json.optLong("price_amount_micros");
    }
}
