/*
 * Tests AdvertisementController through PurchaseActivity's static ad calls, reading back the JSON
 * payloads that NativeCalls records for each native ad callback. A fresh PurchaseActivity is built
 * before each test. Ad work completes on the main looper, so every call is followed by idling
 * Robolectric's main looper; idle(1000) and longer spans let timed loads, shows and retries
 * finish. last() flattens a callback's JSON into "platform result isRewardAd errorMsg" so it can
 * be checked in one assert. Some tests reach into the controller's platform map by reflection to
 * inject listeners or Recorder platforms.
 */
package com.branozo.onesdk.platform.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.branozo.NativeCalls;
import com.branozo.monsters.PurchaseActivity;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives ads through PurchaseActivity's static calls as native code makes them, with the
 * IronSource stand-in behind IronSourcePlatform ("mediation").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Purchase.class})
public class AdvertisementTest {
    // The init payload names the platform "Mediation" with an app key. The results report it as
    // "mediation", which is also its key in the controller's platform map.
    private static final String INIT = "[{\"platform\":\"Mediation\",\"parameters\":[\"app-key\"]}]";
    private PurchaseActivity _activity;

    @Before
    public void setUp() {
        NativeCalls.reset();
        _activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
    }

    private static void idle(long millis) {
        // Advances the looper's clock by millis and runs every task that falls due; idle(0) runs
        // only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private static String last(String call) throws Exception {
        // Reads the first argument of the most recent call to the named callback. A missing key
        // makes opt return null, which prints as "null", and makes optString return "". So
        // "mediation false null null" means the payload had neither isRewardAd nor errorMsg.
        JSONObject json = new JSONObject((String) NativeCalls.last(call).get(0));
        return json.optString("platform") + " " + json.opt("result") + " " + json.opt("isRewardAd") + " " + json.opt("errorMsg");
    }

    @Test
    public void initReportsEachPlatformsResult() throws Exception {
        // An empty app key makes init fail, and so does "tapjoy" with a key; only INIT below
        // succeeds.
        PurchaseActivity.initAdvertisement("[{\"platform\":\"mediation\",\"parameters\":[\"\"]}]");
        idle(0);
        assertEquals("mediation false null null", last("onInitAdvertisementComplete"));
        PurchaseActivity.initAdvertisement("[{\"platform\":\"tapjoy\",\"parameters\":[\"k\"]}]");
        idle(0);
        assertEquals("tapjoy false null null", last("onInitAdvertisementComplete"));
        PurchaseActivity.initAdvertisement(INIT);
        idle(0);
        assertEquals("mediation true null null", last("onInitAdvertisementComplete"));

        // Without a listener of its own, a controller's platforms report through its toasts.
        new AdvertisementController(_activity, null).initAds(INIT);
        idle(0);
        assertEquals("mediation init result:true", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadReportsRewardedAvailability() throws Exception {
        PurchaseActivity.initAdvertisement(INIT);
        idle(0);
        // "" means no platform is ready; otherwise the ready platform's name comes back.
        assertEquals("", PurchaseActivity.isAdvertisementReady(true, ""));
        PurchaseActivity.loadAdvertisement("");
        idle(0);
        // Loading right after init reports false, with an empty errorMsg; after a further 1000 ms
        // the rewarded ad is ready and a named load reports true.
        assertEquals("mediation false true ", last("onLoadAdvertisementResult"));

        idle(1000);
        assertEquals("mediation", PurchaseActivity.isAdvertisementReady(true, ""));
        // Passing false with a platform name asks whether that platform's interstitial is ready.
        assertEquals("mediation", PurchaseActivity.isAdvertisementReady(false, "mediation"));
        PurchaseActivity.loadAdvertisement("[{\"platform\":\"mediation\"}]");
        idle(0);
        assertEquals("mediation true true ", last("onLoadAdvertisementResult"));
    }

    @Test
    public void showPlaysTheReadyAdAndReportsWhenItCloses() throws Exception {
        PurchaseActivity.initAdvertisement(INIT);
        idle(0);
        PurchaseActivity.showAdvertisement(true, "");
        idle(0);
        // With nothing ready, both the platform field and errorMsg carry the message "no ads is
        // ready.".
        assertEquals("no ads is ready. false true no ads is ready.", last("onShowAdvertisementResult"));
        PurchaseActivity.showAdvertisement(true, "{\"platform\":\"Tapjoy\"}");
        idle(0);
        // An unknown platform name is echoed back, and errorMsg names it.
        assertEquals("Tapjoy false true no this ad platform:Tapjoy", last("onShowAdvertisementResult"));

        idle(1000);
        for (boolean isRewardAd : new boolean[] {true, false}) {
            // Clears the recorded calls each round, so last() and the null check see only this
            // round.
            NativeCalls.reset();
            PurchaseActivity.showAdvertisement(isRewardAd, "");
            idle(0);
            // Showing an ad opens a dialog and reports nothing until the dialog closes, which
            // happens within the following 2500 ms.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(null, NativeCalls.last("onShowAdvertisementResult"));
            idle(1000 + 1500);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("mediation true " + isRewardAd + " ", last("onShowAdvertisementResult"));
        }
        // Once the interstitial has closed, the next one loads.
        assertEquals("mediation true false ", last("onLoadAdvertisementResult"));
        assertEquals("mediation", PurchaseActivity.isAdvertisementReady(false, ""));
    }

    private static Map<String, AdvertisementPlatform> platforms() {
        // Reads the private map of the static controller. The map returned is the controller's
        // own, so clearing it or adding to it changes what the controller uses.
        return ReflectionHelpers.getField(AdvertisementController._controller, "_platformMaps");
    }

    @Test
    public void failedInterstitialRetriesAfterTenSecondsAgainOnceALoadSucceeded() throws Exception {
        PurchaseActivity.initAdvertisement(INIT);
        idle(1000);
        // The private listener is fetched so a failed interstitial load can be triggered directly.
        InterstitialListener listener = ReflectionHelpers.getField(platforms().get("mediation"), "_interstitialListener");
        for (int i = 0; i < 2; i++) {
            listener.onInterstitialAdLoadFailed(new IronSourceError("no fill"));
            NativeCalls.reset();
            // Each time the retry waits ten seconds, and its load one more.
            idle(10000 + 1000);
            // After each failure, 11000 ms yields exactly one load result, and that result is a
            // success.
            assertEquals(1, NativeCalls.of("onLoadAdvertisementResult").size());
            assertEquals("mediation true false ", last("onLoadAdvertisementResult"));
        }
    }

    @Test
    public void backButtonAndActivityResultGoToTheController() throws Exception {
        Recorder recorder = new Recorder(_activity);
        Recorder other = new Recorder(_activity);
        other.consumesBack = false;
        Map<String, AdvertisementPlatform> platforms = platforms();
        // Emptying the map and adding only the two Recorders means back presses and activity
        // results reach only them.
        platforms.clear();
        platforms.put("recorder", recorder);
        platforms.put("other", other);

        // Every platform sees the back press; one that handles it keeps the game open.
        _activity.onBackPressed();
        assertFalse(_activity.isFinishing());
        assertEquals(1, recorder.backs);
        assertEquals(1, other.backs);
        Intent request = new Intent("pick");
        _activity.startActivityForResult(request, 7);
        // RESULT_OK is -1, so a result delivered for request code 7 is recorded as "7 -1 picked".
        shadowOf(_activity).receiveResult(request, Activity.RESULT_OK, new Intent("picked"));
        assertEquals("7 -1 picked", recorder.result);

        recorder.consumesBack = false;
        // Once no platform handles the back press, the activity's own back handling finishes it.
        _activity.onBackPressed();
        assertTrue(_activity.isFinishing());
    }

    // A minimal platform that counts back presses and keeps the last activity result as "code
    // result action". Its ad methods do nothing, and isReady always answers false.
    static class Recorder extends AdvertisementPlatform {
        boolean consumesBack = true;
        int backs;
        String result;

        Recorder(Activity activity) {
            super(activity, null);
        }

        @Override
        protected boolean onBackPressed() {
            backs++;
            return consumesBack;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            result = requestCode + " " + resultCode + " " + data.getAction();
        }

        @Override
        protected void loadAds(String... parameters) {
        }

        @Override
        protected void showAds(boolean isReward, String... parameters) {
        }

        @Override
        protected boolean isReady(boolean isReward) {
            return false;
        }
    }
}
