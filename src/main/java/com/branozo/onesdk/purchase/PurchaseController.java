package com.branozo.onesdk.purchase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.branozo.onesdk.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;

/**
 * Chooses the build's IAP wrapper at construction by probing the classpath, then forwards calls to
 * it. When no wrapper was created, each forward does nothing, and exitGame returns false.
 */
public class PurchaseController {
    /**
     * The most recently constructed controller.
     */
    private static PurchaseController _instance;

    private IAPWrapper _wrapper;

    public PurchaseController(Activity activity, PurchaseListener listener) {
        _instance = this;
        // Google Play: the wrapper is packaged together with the billing library.
        if (Utils.hasClass("com.android.billingclient.api.BillingClient")) {
            createWrapper("com.branozo.onesdk.purchase.IAPGoogleWrapper", activity, listener);
        }
    }

    /**
     * The wrapper needs a public (Activity, PurchaseListener) constructor. Any reflection failure
     * is only printed, leaving _wrapper null.
     */
    private void createWrapper(String wrapperStr, Activity activity, PurchaseListener listener) {
        try {
            Class<?> c = Class.forName(wrapperStr);
            Constructor<?> cons = c.getConstructor(Activity.class, PurchaseListener.class);
            _wrapper = (IAPWrapper) cons.newInstance(activity, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static PurchaseController getInstance() {
        return _instance;
    }

    /**
     * ids is a JSON array of strings, handed to the wrapper's init in order (for Google: the key,
     * then the comma-separated product ids). Malformed JSON is only printed.
     */
    public void initIAPs(String ids) {
        if (_wrapper == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(ids);
            String[] params = new String[array.length()];
            for (int i = 0; i < params.length; i++) {
                params[i] = array.getString(i);
            }
            _wrapper.init(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * data is a JSON object with the fields of IAPWrapper.setPurchase; a missing field is "".
     * setPurchase runs first, as the wrapper's purchase reads what it stored. Malformed JSON is
     * only printed.
     */
    public void purchase(String data) {
        if (_wrapper == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            String productId = json.optString("productId");
            String productName = json.optString("productName");
            String price = json.optString("price");
            String orderId = json.optString("orderId");
            String playerId = json.optString("playerId");
            String uid = json.optString("uid");
            _wrapper.setPurchase(productId, productName, price, orderId, playerId, uid, json.optString("level"),
                    json.optString("branch"), json.optString("payType"));
            _wrapper.purchase(productId, productName, price, orderId, playerId, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finish(String parameter) {
        if (_wrapper != null) {
            _wrapper.finish(parameter);
        }
    }

    public void restore() {
        if (_wrapper != null) {
            _wrapper.restore();
        }
    }

    public boolean exitGame() {
        if (_wrapper != null) {
            return _wrapper.exitGame();
        }
        return false;
    }

    public void getCertificationInfo(String jsonData) {
        if (_wrapper != null) {
            _wrapper.getCertificationInfo(jsonData);
        }
    }

    public void checkCertification(String jsonData) {
        if (_wrapper != null) {
            _wrapper.checkCertification(jsonData);
        }
    }

    public void submitPlayerEvent(String jsonData) {
        if (_wrapper != null) {
            _wrapper.submitPlayerEvent(jsonData);
        }
    }

    public void onCreate() {
        if (_wrapper != null) {
            _wrapper.onCreate();
        }
    }

    public void onStart() {
        if (_wrapper != null) {
            _wrapper.onStart();
        }
    }

    public void onRestart() {
        if (_wrapper != null) {
            _wrapper.onRestart();
        }
    }

    public void onResume() {
        if (_wrapper != null) {
            _wrapper.onResume();
        }
    }

    public void onPause() {
        if (_wrapper != null) {
            _wrapper.onPause();
        }
    }

    public void onStop() {
        if (_wrapper != null) {
            _wrapper.onStop();
        }
    }

    public void onDestroy() {
        if (_wrapper != null) {
            _wrapper.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_wrapper != null) {
            _wrapper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        if (_wrapper != null) {
            _wrapper.onNewIntent(intent);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (_wrapper != null) {
            _wrapper.onConfigurationChanged(newConfig);
        }
    }
}
