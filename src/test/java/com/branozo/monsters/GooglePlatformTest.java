/*
 * Drives GooglePlatformInterface and the game activity under Robolectric, with NativeCalls shadows
 * recording each call that would go to native code. setUp clears the singleton and reruns the
 * app's start, and start builds GameActivity, which opens the sign-in screen by itself. The tests
 * then answer that screen through answerSignIn and check the connect state, the native callbacks
 * and the connect-fail counter kept in the Cocos2dx preferences. A later start is simulated with
 * restart, which checks how that counter steers auto-connecting.
 */
package com.branozo.monsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.branozo.NativeCalls;
import com.branozo.onesdk.bi.BIManager;

import java.util.List;
import java.util.function.Supplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Platform.class, NativeCalls.Game.class, NativeCalls.Google.class})
public class GooglePlatformTest {
    private Application app;

    /**
     * Statics outlive a test in Robolectric's sandbox, so the app start runs again with a fresh
     * GooglePlatformInterface.
     */
    @Before
    public void setUp() {
        NativeCalls.reset();
        app = RuntimeEnvironment.getApplication();
        // Privacy is stored as agreed before the app start runs again, so that start goes ahead as
        // it would after the user agreed.
        app.getSharedPreferences(GameActivity.PRIVACY_SHARED_PREFS, 0).edit()
                .putBoolean(GameActivity.PRIVACY_SHARED_KEY, true).commit();
        ReflectionHelpers.setStaticField(GooglePlatformInterface.class, "_instance", null);
        app.onCreate();
    }

    private static void idle() {
        // Runs the work posted to the main looper, such as the sign-in screen and the native
        // callbacks, before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the game, whose start connects by itself, and opens its sign-in screen. */
    private ActivityController<GameActivity> start() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        idle();
        return controller;
    }

    private static void restart(ActivityController<GameActivity> controller) {
        // A full lifecycle cycle, so the activity's start logic runs again as it would when the
        // user comes back to the game.
        controller.pause().stop().restart().start().resume();
        idle();
    }

    /** Takes the sign-in screen off the started activities and answers it. */
    private static void answerSignIn(Activity activity, int resultCode) {
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in screen is asked for with request code 2000; the assertion ties this helper
        // to that code.
        assertEquals("com.google.android.gms.games.SIGN_IN", signIn.intent.getAction());
        assertEquals(2000, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, resultCode, null);
        idle();
    }

    /** Asks for the id as native code does until the answer is there, at most five seconds. */
    private static void await(Supplier<Object> answer) throws InterruptedException {
        // Polls every 20 ms until the supplier gives a value or 5000 ms have passed, so it can end
        // with the answer still null and leave the following assertion to fail.
        long end = System.currentTimeMillis() + 5000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            // Each poll calls getAdvertisingId as native code would, so whatever that call sets
            // off can happen during the wait.
            GooglePlatformInterface.getAdvertisingId();
            Thread.sleep(20);
        }
    }

    @Test
    public void appStartFetchesAdvertisingId() throws Exception {
        // The fetch that the app's start begins keeps its id, though no game view exists yet.
        ReflectionHelpers.setStaticField(Cocos2dxGLSurfaceView.class, "sInstance", null);
        await(GooglePlatformInterface::getAdvertisingId);
        String id = GooglePlatformInterface.getAdvertisingId();
        // The kept id is "0." followed by 36 characters of lowercase hex and dashes, the length of
        // a UUID string.
        assertTrue(id, id.matches("0\\.[0-9a-f-]{36}"));
        // No native call is made because the game view instance was cleared just above.
        assertNull(NativeCalls.last("nativeAdvertisingIdGot"));

        // With the game's view, a fetch hands the id to native code itself.
        start();
        // The kept id is cleared so that a new fetch has to run, this time with the game view
        // present.
        ReflectionHelpers.setField(GooglePlatformInterface.getInstance(app), "advertisingId", null);
        await(() -> NativeCalls.last("nativeAdvertisingIdGot"));
        assertEquals(List.of(id), NativeCalls.last("nativeAdvertisingIdGot"));
        assertEquals(id, GooglePlatformInterface.getAdvertisingId());

        // With no BI url the record is logged; it carries the kept values.
        BIManager.getInstance().init(app, null, null, null, null, null, null, null, null, 1);
        BIManager.getInstance().recordLog(new JSONObject().put("event", "check"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BIManager");
        String message = logs.get(logs.size() - 1).msg;
        // The log message has text before the JSON, so parsing starts at its first brace.
        JSONObject record = new JSONObject(message.substring(message.indexOf('{')));
        assertEquals("1", record.getString("onesdk.tracking.enable"));
        assertEquals("0", record.getString("onesdk.tracking.limited"));
        // Both id fields carry the kept id without its first two characters, the "0." prefix.
        assertEquals(id.substring(2), record.getString("onesdk.google.id"));
        assertEquals(id.substring(2), record.getString("google_adid"));
    }

    @Test
    public void connectPlayServiceSignsInOnResultOk() throws Exception {
        // A fail counter of 1 stops the activity from connecting by itself, so no sign-in screen
        // is started and the state stays -1.
        app.getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putInt("google_api_connect_fail", 1).commit();
        ActivityController<GameActivity> controller = start();
        GameActivity activity = controller.get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(-1, GooglePlatformInterface.getConnectState());

        GooglePlatformInterface.connectPlayService();
        // connectPlayService sets the state to 0 straight away, before the sign-in screen posted
        // to the looper has been started.
        assertEquals(0, GooglePlatformInterface.getConnectState());
        idle();
        answerSignIn(activity, Activity.RESULT_OK);

        assertEquals(1, GooglePlatformInterface.getConnectState());
        // The callback gets a success flag and the player as a JSON string.
        assertEquals(true, NativeCalls.last("nativeConnectCallback").get(0));
        JSONObject player = new JSONObject((String) NativeCalls.last("nativeConnectCallback").get(1));
        assertTrue(player.getString("name").startsWith("Player "));
        // The shown name is "Player " followed by the first eight characters of the player id.
        assertTrue(player.getString("name").endsWith(player.getString("playerId").substring(0, 8)));
        assertEquals("android.resource://android/drawable/sym_def_app_icon", player.getString("iconUrl"));
        assertEquals(List.of("{}"), NativeCalls.last("nativeAchievementUpdate"));
        // A successful sign-in resets the fail counter to 0, which is what lets the restart below
        // connect without a call to connectPlayService.
        assertEquals(0, Cocos2dxHelper.getIntegerForKey("google_api_connect_fail", 1));

        // Signed in now, the next start connects by itself; a player without an icon gets an empty iconUrl.
        app.getSharedPreferences("com.google.android.gms", 0).edit().remove("player_icon").commit();
        NativeCalls.reset();
        restart(controller);
        player = new JSONObject((String) NativeCalls.last("nativeConnectCallback").get(1));
        assertEquals("", player.getString("iconUrl"));
    }

    @Test
    public void cancelledSignInStopsConnectingAtStart() {
        ActivityController<GameActivity> controller = start();
        answerSignIn(controller.get(), Activity.RESULT_CANCELED);
        // A cancelled sign-in reports failure with "0" in place of the player JSON.
        assertEquals(List.of(false, "0"), NativeCalls.last("nativeConnectCallback"));
        // A cancelled sign-in sets the fail counter to 1 and the state back to -1.
        assertEquals(1, Cocos2dxHelper.getIntegerForKey("google_api_connect_fail", 0));
        assertEquals(-1, GooglePlatformInterface.getConnectState());

        restart(controller);
        assertEquals(-1, GooglePlatformInterface.getConnectState());
        // With the fail counter at 1 the restart starts no sign-in screen.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void achievementsChangeOnlyWhileConnected() {
        ActivityController<GameActivity> controller = start();
        GameActivity activity = controller.get();
        // These calls come before sign-in is answered and are ignored: "early" never shows up in
        // the reloaded achievements, and no achievements screen is started.
        GooglePlatformInterface.unlockAchievement("early");
        GooglePlatformInterface.incrementAchievement("early");
        GooglePlatformInterface.showAchievements();
        answerSignIn(activity, Activity.RESULT_OK);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("{}"), NativeCalls.last("nativeAchievementUpdate"));

        GooglePlatformInterface.unlockAchievement("a");
        GooglePlatformInterface.incrementAchievement("a");
        GooglePlatformInterface.incrementAchievement("b");
        GooglePlatformInterface.showAchievements();
        // While connected, showAchievements starts the achievements screen with request code 2001.
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
        assertEquals(2001, screen.requestCode);

        // The next start reconnects and reloads them: unlocked is 0, revealed 1.
        restart(controller);
        // "a" was unlocked and "b" only incremented; "a" being incremented after its unlock does
        // not change its reported state.
        assertEquals(List.of("{\"a\":0,\"b\":1}"), NativeCalls.last("nativeAchievementUpdate"));
    }

    @Test
    public void eventsAreLogged() {
        GooglePlatformInterface.sendFacebookEvent("level_up", "{\"level\":3}", "");
        GooglePlatformInterface.sendFacebookEvent("spend", "{\"item\":\"gem\"}", "2.5");
        // A parameter string that is not JSON and a sum that is not a number both cause the event
        // to be dropped, as the expected log has no entry for either.
        GooglePlatformInterface.sendFacebookEvent("bad", "not json", "");
        GooglePlatformInterface.sendFacebookEvent("bad_sum", "{}", "many");
        GooglePlatformInterface.sendInAppEvent("tutorial", "{\"step\":1}");
        GooglePlatformInterface.sendInAppPurchaseEvent(0.99f, "USD", "gems_100");

        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) {
            // Lines starting with activateApp are skipped so that only the events sent here are
            // compared.
            if (!item.msg.startsWith("activateApp")) {
                logged.append(item.msg).append('\n');
            }
        }
        // An empty sum gives a logEvent line without a value, "2.5" is logged as the sum, and a
        // purchase carries the product id in its bundle.
        assertEquals("logEvent level_up Bundle[{level=3}]\n"
                + "logEvent spend 2.5 Bundle[{item=gem}]\n"
                + "logEvent tutorial Bundle[{step=1}]\n"
                + "logPurchase 0.99 USD Bundle[{productId=gems_100}]\n", logged.toString());
    }
}
