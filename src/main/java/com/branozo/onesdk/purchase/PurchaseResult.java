/*
 * Collects one purchase's platform, stage, ids, raw data, reason and signature through setters,
 * then turns them into a JSON string with getJsonData. Platform and stage are set at construction,
 * and the stage can be changed later; every other field stays null until its setter runs.
 */
package com.branozo.onesdk.purchase;

import com.branozo.onesdk.PlatformEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of one purchase, handed to native code as JSON by getJsonData.
 */
public class PurchaseResult {
    private PlatformEnum _platform;
    private PurchaseState _state;
    private String _productId;
    private String _orderId;
    private String _originalData;
    private String _packageName;
    private String _reason;
    private String _signature;

    public PurchaseResult(PlatformEnum platform, PurchaseState state) {
        _platform = platform;
        _state = state;
    }

    public void setState(PurchaseState state) {
        _state = state;
    }

    public void setProductId(String productId) {
        _productId = productId;
    }

    public void setOrderId(String orderId) {
        _orderId = orderId;
    }

    public void setOriginalData(String originalData) {
        _originalData = originalData;
    }

    public void setPackageName(String packageName) {
        _packageName = packageName;
    }

    public void setReason(String reason) {
        _reason = reason;
    }

    public void setSignature(String signature) {
        _signature = signature;
    }

    /**
     * platform is the channel number and state the PurchaseState ordinal (Start 0 ... Cancel 4).
     * Fields that are null are left out.
     */
    public String getJsonData() {
        JSONObject json = new JSONObject();
        try {
            // A null platform or state throws NullPointerException here, and the JSONException
            // catch does not take it.
            json.put("platform", _platform.getChannel());
            // The number follows declaration order in PurchaseState, so reordering that enum
            // changes what native code receives.
            json.put("state", _state.ordinal());
            json.put("productId", _productId);
            json.put("orderId", _orderId);
            json.put("originalData", _originalData);
            json.put("packageName", _packageName);
            json.put("reason", _reason);
            json.put("signature", _signature);
        } catch (JSONException e) {
            // On failure, the fields put so far are still serialized below.
            e.printStackTrace();
        }
        return json.toString();
    }
}
