/*
 * Holds the state and default behaviour shared by platform purchase wrappers; subclasses implement
 * init and purchase and override the optional hooks. setPurchase stores the current order and sets
 * the purchasing flag, after which onResume schedules a timeout check that reports a failed result
 * after a delay. onPause, or any final result built by getPurchaseResult, clears the pending
 * check, and final results also clear the flag. The class also builds purchase log records for
 * BIManager and JSON strings for certification callbacks.
 */
package com.branozo.onesdk.purchase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;

import com.branozo.onesdk.PlatformEnum;
import com.branozo.onesdk.R;
import com.branozo.onesdk.bi.BIManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IAPWrapper {

    /**
     * 支付中回到前台后，判定支付超时前的等待时间
     */
    protected static int PURCHASING_DELAY_MILLISECONDS = 3000;

    protected static String UNHANDLE_CALLBACK_CODE = "-33333";

    protected static final String TYPE_CERTIFICATION_CHECK = "check";
    protected static final String TYPE_CERTIFICATION_INFO = "info";
    protected static final String TYPE_CERTIFICATION_DURATION = "duration";

    protected static final int CERTIFICATION_FAIL_AND_RESUME_GAME = -1012;

    //区分角色id用的参数
    protected String _userId;
    protected String _level;
    protected String _branch;
    protected String _payload;
    //区分道具id
    protected String _productId;
    protected String _productName;
    /**
     * Default price used by the no-argument sendPurchaseLog until setPurchase replaces it.
     */
    protected String _price = "30.0";
    protected String _payType;
    protected String _orderId;
    protected String _notifyUrl = null;

    protected Activity _activity = null;
    protected PurchaseListener _listener = null;
    protected PurchaseInitState _initState = PurchaseInitState.UnInited;
    protected PlatformEnum _platform;

    /**
     * Created in the constructor, so it posts to the looper of the thread that built the wrapper.
     */
    protected Handler _handler = null;
    protected boolean _purchasing = false;    //是否正在支付中

    IAPWrapper(Activity activity, PurchaseListener l) {
        _activity = activity;
        _listener = l;
        _handler = new Handler();
    }

    /**
     * 初始化
     */
    protected abstract void init(String... params);

    /**
     * 是否已经完成初始化
     */
    protected boolean isInited() {
        return (_initState == PurchaseInitState.InitedSuccess);
    }

    protected void submitPlayerEvent(String content) {
        //do nothing
    }

    /**
     * 支付
     */
    protected abstract void purchase(String productId, String productName, String price, String orderId, String playerId, String userId);

    protected void restore() {
        //do nothing
    }

    protected void finish(String receipt) {
        //do nothing
    }

    protected boolean exitGame() {
        return false;
    }

    /**
     * Default reply for platforms without certification: result -1 with a message naming the
     * platform.
     */
    protected void checkCertification(String type) {
        String msg = "{\"type\":\"check\",\"result\":-1,\"msg\":\"" + _platform.getPlatform() + " is not support checkCertification\"}";
        _listener.certificationCallback(msg);
    }

    protected void getCertificationInfo(String type) {
        String msg = "{\"type\":\"info\",\"isAdult\":-1,\"msg\":\"" + _platform.getPlatform() + " is not support getCertificationInfo\"}";
        _listener.certificationCallback(msg);
    }


    protected void jumpGameCentter() {
        //do nothing
    }

    /**
     * purchasing callback
     */
    protected void checkOrderAndReturnResult() {
        // Runs when the timeout scheduled in onResume fires: reports Fail with the localized
        // time-out text, and building the Fail result also clears _purchasing.
        PurchaseResult result = getPurchaseResult(PurchaseState.Fail, _productId, _orderId);
        result.setReason(_activity.getString(R.string.onesdk_error_time_out_error));
        _listener.payComplete(result);
    }

    protected void checkOrderAndReturnResult(PurchaseResult result) {
        _listener.payComplete(result);
    }

    /**
     * Activity lifecycle
     */
    protected void onCreate() {
    }

    protected void onPause() {
        // Cancels any pending timeout check so it cannot fire while the activity is in the
        // background.
        _handler.removeCallbacksAndMessages(null);
    }

    protected void onResume() {
        // Schedules a check after PURCHASING_DELAY_MILLISECONDS (3000 ms) while a purchase is
        // under way; the flag is tested again when it runs because a real result arriving in the
        // meantime clears it.
        if (_purchasing) {
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (_purchasing) {
                        checkOrderAndReturnResult();
                    }
                }
            }, PURCHASING_DELAY_MILLISECONDS);
        }
    }

    protected void onDestroy() {
    }

    protected void onRestart() {
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    protected void onWindowFocusChanged(boolean hasFocus) {
    }

    protected void onNewIntent(Intent intent) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    protected void onConfigurationChanged(boolean bIsLandscape) {
    }

    protected void onConfigurationChanged(Configuration newConfig) {
    }

    protected void onDelegate(Intent intent, Activity activity) {
        //do nothing
    }

    /**
     * 构造支付结果
     */
    protected PurchaseResult getPurchaseResult(PurchaseState state, String productId) {
        return getPurchaseResult(state, productId, "");
    }

    protected PurchaseResult getPurchaseResult(PurchaseState state, String productId, String orderId) {
        return getPurchaseResult(state, productId, orderId, "");
    }

    /**
     * Every overload ends here; the shorter ones pass empty strings for the missing order id and
     * original data.
     */
    protected PurchaseResult getPurchaseResult(PurchaseState state, String productId, String orderId, String originalData) {
        PurchaseResult result = new PurchaseResult(_platform, state);
        result.setProductId(productId);
        result.setOrderId(orderId);
        result.setOriginalData(originalData);
        result.setPackageName(_activity.getPackageName());

        // Any state other than Start or Purchasing is final: it ends the purchasing flag and drops
        // the pending timeout, so a late timeout cannot report a second result.
        if (!PurchaseState.Start.equals(state) && !PurchaseState.Purchasing.equals(state)) {
            _purchasing = false;
            _handler.removeCallbacksAndMessages(null);
        }

        if (PurchaseState.Success.equals(state)) {

        }

        return result;
    }

    /**
     * Stores the order about to be paid and sets the purchasing flag that onResume and the timeout
     * check depend on; the playerId argument is kept as the payload.
     */
    protected void setPurchase(String productId, String productName, String price, String orderId, String playerId, String uid, String level, String branch
            , String payType) {
        _productId = productId;
        _productName = productName;
        _price = price;
        _orderId = orderId;
        _payload = playerId;
        _userId = uid;
        _level = level;
        _branch = branch;
        _purchasing = true;
        _payType = payType;
    }

    protected void sendPurchaseLog() {
        // Logs with an empty platform order id, currency CNY and the stored price.
        sendPurchaseLog("", "CNY", _price);
    }

    protected void sendPurchaseLog(String platformOrderId, String currency, String revenue) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", _userId);
            jsonObject.put("level", _level);
            jsonObject.put("branch", _branch);
            jsonObject.put("currency", currency);
            jsonObject.put("revenue", revenue);
            jsonObject.put("amount", 1);
            jsonObject.put("order_id", _orderId);
            jsonObject.put("platform_order_id", platformOrderId);
            jsonObject.put("purchase_channel", _platform.getChannel());
            jsonObject.put("itemid", _productId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        BIManager.getInstance().recordPurchaseLog(jsonObject);
    }

    /**
     * For the info type, builds isAdult and age fields. For other types, msg is embedded as-is
     * when it parses as a JSON object and quoted otherwise: type "check", code 0 and msg "ok" give
     * {"type":"check","result":0,"msg":"ok"}, while msg {"a":1} gives "msg":{"a":1}.
     */
    protected static String getCertificationResultString(String type, int resultCode, int age, String msg) {

        if (TYPE_CERTIFICATION_INFO.equals(type)) {
            msg = "{\"type\":\"" + type + "\",\"isAdult\":" + resultCode + ",\"age\":" + age + ",\"msg\":\"" + msg + "\"}";
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(msg);
            } catch (Exception e) {
            }
            if (json == null) {
                msg = "{\"type\":\"" + type + "\",\"result\":" + resultCode + ",\"msg\":\"" + msg + "\"}";
            } else {
                msg = "{\"type\":\"" + type + "\",\"result\":" + resultCode + ",\"msg\":" + msg + "}";
            }
        }
        return msg;
    }
}
