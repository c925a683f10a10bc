/*
 * Connects the Cocos2d-x game's native code to Google Play Games, the advertising id and Facebook
 * app events. A single instance is made from the application context and starts a background
 * advertising-id fetch. The activity must call onCreate before onStart, onStop, onActivityResult
 * or any static method that touches the connection, because those use the GoogleApiClient built
 * there. Native code calls the static entry points, which forward to the instance and do nothing,
 * or return -1 or null, when there is none. Results go back through the three native methods, and
 * a persisted "google_api_connect_fail" flag remembers a declined sign-in so later starts skip the
 * automatic connect.
 */
package com.branozo.monsters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.branozo.onesdk.bi.BIManager;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlatformInterface {
    /**
     * getInstance keeps the Context from the first call and ignores the context passed on later
     * calls.
     */
    private static GooglePlatformInterface _instance = null;
    /**
     * Holds the limit flag ("1" or "0"), a dot, then the id. It is null until a fetch succeeds and
     * is set back to null after a failed one.
     */
    private String advertisingId = null;
    private static final String TAG = "AdvertisingInfoManager";
    /**
     * Stops a second fetch thread from starting while one is running. It is cleared on both
     * success and failure, so a failed fetch can be retried.
     */
    private boolean isGettingAdvertisingId = false;
    private Context _context;

    private GoogleApiClient _googleApiClient = null;
    /**
     * onActivityResult only acts on this code. The achievements screen's code below is passed when
     * launching it but is not checked on return.
     */
    private static final int RC_SIGN_IN = 2000;
    private static final int RC_SHOW_ACHIEVEMENT = 2001;

    public static GooglePlatformInterface getInstance(Context context){
        if(_instance == null){
            _instance = new GooglePlatformInterface(context);
        }
        return _instance;
    }

    GooglePlatformInterface(Context context){
        _context = context;
    }

    public void init(){
        fetchAdvertisingId();
    }

    /**
     * The Handler is bound to the calling thread, so connection callbacks are delivered there. No
     * connection is started here.
     */
    public void onCreate(Activity activity){

        _googleApiClient = new GoogleApiClient.Builder(activity)
                .setHandler(new Handler())
                .addConnectionCallbacks(_connectCallbacks)
                .addOnConnectionFailedListener(_connectionFailedListener)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();

    }

    public void onStart(){
        // Skips the automatic connect after the user declined sign-in. Only a successful
        // connection resets the flag to 0, and connectPlayService can still connect explicitly.
        if(Cocos2dxHelper.getIntegerForKey("google_api_connect_fail", 0) != 1){
            _googleApiClient.connect();
        }

    }

    public void onStop(){
        // A connection attempt that is still in progress is left running.
        if(_googleApiClient.isConnected()){
            _googleApiClient.disconnect();
        }
    }

    public void onActivityResult(int request, int response, Intent data){
        if (request == RC_SIGN_IN) {
            // Clearing this lets onConnectionFailed start a new sign-in screen. A result other
            // than RESULT_OK, such as a cancel, is persisted and sent to native code with the
            // numeric result code as the message.
            _resolvingConnectionFailure = false;

            if (response == Activity.RESULT_OK) {
                _googleApiClient.connect();
            } else{
                Cocos2dxHelper.setIntegerForKey("google_api_connect_fail", 1);
                nativeConnectCallback(false, String.valueOf(response));
            }

        }
    }

    private GoogleApiClient.ConnectionCallbacks _connectCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            Player player = Games.Players.getCurrentPlayer(_googleApiClient);
            String value = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.putOpt("playerId", player.getPlayerId());
                jsonObject.putOpt("name", player.getName());
                // A player without a profile icon is sent with an empty iconUrl.
                jsonObject.putOpt("iconUrl", player.getIconImageUri() == null ? "" : player.getIconImageUri().toString());
                value = jsonObject.toString();
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            // Resetting the flag lets the next onStart connect on its own again.
            Cocos2dxHelper.setIntegerForKey("google_api_connect_fail", 0);
            nativeConnectCallback(true, value);

            // The false argument loads achievements without forcing a refresh from the server.
            Games.Achievements.load(_googleApiClient, false).setResultCallback(
                    new ResultCallback<Achievements.LoadAchievementsResult>() {
                        @Override
                        public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
                            try {
                                // Maps each achievement id to its integer state. The buffer is
                                // released only after every entry has been copied, because
                                // released entries can no longer be read.
                                JSONObject jsonObject = new JSONObject();
                                AchievementBuffer buffer =loadAchievementsResult.getAchievements();
                                for(int i=0;i<buffer.getCount();i++){
                                    Achievement achievement = buffer.get(i);
                                    jsonObject.putOpt(achievement.getAchievementId(), achievement.getState());
                                }
                                buffer.release();
                                nativeAchievementUpdate(jsonObject.toString());
                            }catch (JSONException jsonException){
                                jsonException.printStackTrace();
                            }
                        }
                    }
            );
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Reconnects as soon as the connection is suspended, whatever the cause.
            _googleApiClient.connect();
        }
    };

    /**
     * True while a sign-in resolution screen is shown. Further failures are ignored until
     * onActivityResult clears it, so only one sign-in screen opens at a time.
     */
    private boolean _resolvingConnectionFailure = false;
    private GoogleApiClient.OnConnectionFailedListener _connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            if(_resolvingConnectionFailure){
                return;
            }

            // The resolution result arrives through onActivityResult with RC_SIGN_IN, which the
            // game activity has to forward. If the intent cannot be sent, connect is retried.
            // Without a resolution, the error code goes to native code as the message, and the
            // fail flag is not persisted, so the next onStart tries again.
            if(connectionResult.hasResolution()){
                try {
                    connectionResult.startResolutionForResult((Activity) GameActivity.getContext(), RC_SIGN_IN);
                    _resolvingConnectionFailure = true;
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    _googleApiClient.connect();
                }
            }else{
                nativeConnectCallback(false, String.valueOf(connectionResult.getErrorCode()));
            }
        }
    };

    /**
     * Runs on a new thread because getAdvertisingIdInfo blocks and must not be called on the main
     * thread. BIManager is initialised on that thread before any of its keys are set.
     */
    private void fetchAdvertisingId() {
        if(this.advertisingId != null || isGettingAdvertisingId) return;
        isGettingAdvertisingId = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BIManager.getInstance().init(_context);

                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                    String limitedString = adInfo.isLimitAdTrackingEnabled() ? "1" : "0";
                    advertisingId =  limitedString + "." + adInfo.getId();

                    // Records in BIManager that tracking is available, the limit flag and the bare
                    // id without the flag prefix.
                    BIManager.getInstance().setStringForKey("onesdk.tracking.enable", "1");
                    BIManager.getInstance().setStringForKey("onesdk.tracking.limited", limitedString);
                    BIManager.getInstance().setStringForKey("onesdk.google.id", adInfo.getId());
                    BIManager.getInstance().setGoogleAdid(adInfo.getId());

                    final String newId = advertisingId;
                    // Queued so that the native callback runs on the GL renderer thread. Before the
                    // game's view exists, native code reads the id through getAdvertisingId.
                    if (Cocos2dxGLSurfaceView.getInstance() != null) {
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                nativeAdvertisingIdGot(newId);
                            }
                        });
                    }
                    isGettingAdvertisingId = false;
                } catch (Exception e) {
                    BIManager.getInstance().setStringForKey("onesdk.tracking.enable", "0");
                    advertisingId =  null;
                    isGettingAdvertisingId = false;
                    Log.d(TAG, "获取Google广告标识错误：" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Returns the cached value, which is null while the first fetch runs. The real id arrives
     * later through nativeAdvertisingIdGot, or here when it came before the game's view.
     */
    public static String getAdvertisingId() {
        // Starts a fetch only when no id is cached and none is running, so each call before a
        // success can trigger a retry.
        if(_instance != null){
            _instance.fetchAdvertisingId();
            return _instance.advertisingId;
        }
        return null;
    }
    public static native void nativeAdvertisingIdGot(String id);
    private static native void nativeConnectCallback(boolean success, String msg);
    private static native void nativeAchievementUpdate(String achievementJson);


    public static void sendInAppEvent(String event, String extras) {
        if(_instance != null){
            _instance._sendInAppEvent(event, extras);
        }
    }
    /**
     * Logs to Facebook with no value to sum. extras must be a JSON object string, or the event is
     * dropped.
     */
    private void _sendInAppEvent(String event, String extras) {
        _sendFacebookEvent(event, extras, "");
    }

    public static void sendInAppPurchaseEvent(float price, String currency, String productId) {
        if(_instance != null){
            _instance._sendInAppPurchaseEvent(price, currency, productId);
        }
    }
    private void _sendInAppPurchaseEvent(float price, String currency, String productId) {
        try {
            Bundle fbBundle = new Bundle();
            fbBundle.putString("productId", productId);
            // Going through String.valueOf keeps the price as written: 0.99f becomes
            // BigDecimal("0.99") instead of 0.9900000095367432. A currency that is not a valid ISO
            // 4217 code throws, which is caught, so the purchase is not logged.
            AppEventsLogger.newLogger(_context).logPurchase(new BigDecimal(String.valueOf(price)), Currency.getInstance(currency), fbBundle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void sendFacebookEvent(String event, String values, String valueToSum){
        if(_instance != null){
            _instance._sendFacebookEvent(event, values, valueToSum);
        }
    }

    private void _sendFacebookEvent(String event, String values, String valueToSum) {
        try {
            Bundle fbBundle = new Bundle();
            // Every value is copied into the bundle as text, so {"level":5} becomes "5". Invalid
            // JSON throws, which is caught, and the whole event is dropped.
            JSONObject jsValues = new JSONObject(values);
            Iterator<String> iter = jsValues.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = jsValues.getString(key);
                fbBundle.putString(key, value);
            }
            AppEventsLogger logger = AppEventsLogger.newLogger(_context);
            // An empty valueToSum logs without a value. Otherwise it is parsed as a double, and
            // non-numeric text throws NumberFormatException, which is caught, so nothing is
            // logged.
            if (valueToSum.isEmpty()) {
                logger.logEvent(event, fbBundle);
            } else {
                double dValueToSum = Double.valueOf(valueToSum);
                logger.logEvent(event, dValueToSum, fbBundle);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public static int getConnectState(){
        if(_instance != null){
            return _instance._getConnectState();
        }
        return -1;
    }

    /**
     * Returns 0 while connecting, 1 when connected and -1 otherwise. The static wrapper also
     * returns -1 when there is no instance.
     */
    private int _getConnectState(){
        if(_googleApiClient.isConnecting()){
            return 0;
        }else if(_googleApiClient.isConnected()){
            return 1;
        }
        return -1;
    }


    public static void showAchievements(){
        if(_instance != null){
            _instance._showAchievements();
        }
    }

    /**
     * Opens the Play Games achievements screen only when connected and the game activity exists.
     * If launching fails while still connected, the client disconnects and reconnects.
     */
    private void _showAchievements(){
        if(!_googleApiClient.isConnected()){
            return;
        }

        Activity activity = null;
        if(GameActivity.getContext() != null ){
            activity = (Activity)GameActivity.getContext();
        }

        if(activity == null){
            return;
        }
        try{
            activity.startActivityForResult(Games.Achievements.getAchievementsIntent(_googleApiClient), RC_SHOW_ACHIEVEMENT );
        }catch (Exception e){
            if(_googleApiClient.isConnected()){
                _googleApiClient.disconnect();
                _googleApiClient.connect();
            }
        }
    }

    public static void connectPlayService(){
        if(_instance != null){
            _instance._connectPlayService();
        }
    }

    private void _connectPlayService(){
        if(!_googleApiClient.isConnected()){
            _googleApiClient.connect();
        }
    }

    public static void unlockAchievement(String id){
        if(_instance != null){
            _instance._unlockAchievement(id);
        }
    }

    /**
     * Calls made while not connected are dropped, not queued.
     */
    private void _unlockAchievement(String id){
        if(_googleApiClient.isConnected()) {
            Games.Achievements.unlock(_googleApiClient, id);
        }
    }

    public static void incrementAchievement(String id){
        if(_instance != null){
            _instance._incrementAchievement(id);
        }
    }
    private void _incrementAchievement(String id){
        if(_googleApiClient.isConnected()) {
            // Each call advances the achievement by exactly one step.
            Games.Achievements.increment(_googleApiClient, id, 1);
        }
    }
}
