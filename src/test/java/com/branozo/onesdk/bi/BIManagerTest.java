/*
 * Tests that BIManager delivers BI records over HTTP by running a local com.sun HttpServer that
 * pushes each request's path and body into a blocking queue, then reading records back with a
 * five-second poll. A typical test starts the capture server, points the BIManager singleton at it
 * through init, and triggers records through PlatformInterface, the GameActivity lifecycle or an
 * IAPGoogleWrapper. It then asserts JSON fields on what arrives. next() takes records from the
 * head of the queue, so the tests expect them in the order the calls were made. tearDown stops the
 * server if the test started one.
 */
package com.branozo.onesdk.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.branozo.NativeCalls;
import com.branozo.monsters.GameActivity;
import com.branozo.monsters.PlatformInterface;
import com.branozo.onesdk.purchase.IAPGoogleWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Platform.class, NativeCalls.Game.class})
public class BIManagerTest {
    // The server's handler thread fills this queue and the test thread drains it;
    // LinkedBlockingQueue makes that hand-off thread-safe and lets poll wait with a timeout. Each
    // entry is the request path, one space, then the body.
    private final BlockingQueue<String> _received = new LinkedBlockingQueue<>();
    private HttpServer _server;
    private Context _context;

    @Before
    public void setUp() {
        // Runs before every test, so each one begins from NativeCalls' reset state.
        NativeCalls.reset();
        _context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (_server != null) {
            // A delay of 0 stops the server without waiting for open exchanges, which frees the
            // port. This only runs when the test called capture.
            _server.stop(0);
        }
    }

    /** A capture server for the BI records on 127.0.0.1; port 0 picks a free one. */
    private String capture(int port) throws Exception {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // Joining the path and the UTF-8 body with a single space lets next() check the
                // "/bi " prefix and parse everything after it as JSON.
                _received.add(exchange.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends the 200 with no response body; closing the exchange completes
            // it for the sender.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        _server.start();
        // The port is read back from the bound address because the requested port may be 0; the
        // URL has no path, since init supplies "/bi" separately.
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    private void init(String httpsUrl, String ipUrls, String strictPrivacyMode) {
        // The values "tok", "eu", "/bi" and "sso" are the ones later tests find in records as
        // token, region, the request path and sso_game_token.
        BIManager.getInstance().init(_context, "tok", "1", "eu", httpsUrl, ipUrls, "/bi", "sso", strictPrivacyMode, 1);
    }

    /** The next record that reaches the capture server at /bi. */
    private JSONObject next() throws Exception {
        // Delivery happens off the test thread, so this waits up to five seconds; a null result
        // means nothing arrived in time and fails the assertNotNull.
        String received = _received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no record arrived", received);
        assertTrue(received, received.startsWith("/bi "));
        // substring(4) drops the four characters of "/bi " and leaves only the JSON body.
        return new JSONObject(received.substring(4));
    }

    @Test
    public void gameActivityResumeAndPauseSendSessionStartAndEnd() throws Exception {
        Properties properties = new Properties();
        // Records from GameActivity are expected at the port and path named in the packaged
        // onesdk.properties, so the server binds to the port of its httpsUrl.
        properties.load(_context.getAssets().open("onesdk.properties"));
        capture(new URL(properties.getProperty("httpsUrl")).getPort());
        // commit writes synchronously, so the privacy flag is already stored before the activity
        // below is created.
        _context.getSharedPreferences(GameActivity.PRIVACY_SHARED_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(GameActivity.PRIVACY_SHARED_KEY, true).commit();

        // setup() drives create, start and resume; together with the pause that follows, this
        // should yield session_start and then session_end.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        controller.pause();

        String path = properties.getProperty("biPath") + " ";
        // Both polls wait up to five seconds each, and arrival order decides which record is the
        // start and which is the end.
        String start = _received.poll(5, TimeUnit.SECONDS);
        String end = _received.poll(5, TimeUnit.SECONDS);
        assertTrue(start, start.startsWith(path));
        JSONObject startRecord = new JSONObject(start.substring(path.length()));
        JSONObject endRecord = new JSONObject(end.substring(path.length()));
        assertEquals("session_start", startRecord.getString("event"));
        assertEquals("session_end", endRecord.getString("event"));
        assertTrue(endRecord.getLong("length") >= 0);
        assertEquals("uid-1", endRecord.getString("onesdk.game.uid"));
        assertEquals("7", endRecord.getString("onesdk.game.level"));
        assertEquals(properties.getProperty("token"), startRecord.getString("token"));
    }

    @Test
    public void platformInterfaceSettersChangeTheNextRecord() throws Exception {
        // Strict privacy mode "0", and no IP URLs to fall back on.
        init(capture(0), null, "0");
        PlatformInterface.setGameUserId("u-old");
        PlatformInterface.traceUserInstall("u-old");
        assertEquals("u-old", next().getString("onesdk.game.uid"));

        // Each setter changes state that the next record reads: the first record carried u-old,
        // and the record after these calls carries every new value.
        PlatformInterface.setGameUserId("u-new");
        PlatformInterface.setGameUserLevel("12");
        PlatformInterface.setWechatId("wx-1");
        PlatformInterface.setGameCertPi("pi-1");
        PlatformInterface.setCertMode("2");
        PlatformInterface.traceUserInstall("u-new");
        JSONObject record = next();
        assertEquals("u-new", record.getString("onesdk.game.uid"));
        assertEquals("12", record.getString("onesdk.game.level"));
        assertEquals("wx-1", record.getString("onesdk.wechat.id"));
        assertEquals("pi-1", record.getString("onesdk.game.pi"));
        assertEquals("2", record.getString("onesdk.game.cert.mode"));
    }

    @Test
    public void platformInterfaceTrackCallsEachSendTheirRecord() throws Exception {
        init(capture(0), null, "0");
        PlatformInterface.trackAdjustInit("adjust", "ok");
        PlatformInterface.trackRegisterServiceTime("login", "350");
        PlatformInterface.traceUserInstall("u-7");
        // recordSessionLog(true) sends session_start, and recordBeforeQuit sends the session_end
        // that carries length, sso_game_token and region.
        BIManager.getInstance().recordSessionLog(true);
        PlatformInterface.recordBeforeQuit();

        // The five calls above are read back in the same order they were made.
        JSONObject adjust = next();
        assertEquals("adjust_init", adjust.getString("event"));
        assertEquals("adjust", adjust.getString("category"));
        assertEquals("ok", adjust.getString("value"));
        JSONObject register = next();
        assertEquals("register_service_time", register.getString("event"));
        assertEquals("350", register.getString("value"));
        JSONObject install = next();
        assertEquals("user_install", install.getString("event"));
        assertEquals("u-7", install.getString("userid"));
        assertEquals("session_start", next().getString("event"));
        JSONObject end = next();
        assertEquals("session_end", end.getString("event"));
        assertTrue(end.has("length"));
        assertEquals("sso", end.getString("sso_game_token"));
        assertEquals("eu", end.getString("region"));
    }

    @Test
    public void sendPurchaseLogArrivesWithItsFields() throws Exception {
        init(capture(0), null, "0");
        // Calls setPurchase and sendPurchaseLog as the subclass, from the instance initializer of
        // an anonymous IAPGoogleWrapper built with null arguments.
        new IAPGoogleWrapper(null, null) {
            {
                // Of these arguments, the record below carries itemid gems_10, revenue 6.0,
                // order_id order-1, userid u-3 and level 9. Currency CNY and amount 1 are not
                // passed here.
                setPurchase("gems_10", "Gems", "6.0", "order-1", "player-1", "u-3", "9", "main", "card");
                sendPurchaseLog();
            }
        };

        JSONObject record = next();
        assertEquals("purchase", record.getString("event"));
        assertEquals("u-3", record.getString("userid"));
        assertEquals("9", record.getString("level"));
        assertEquals("gems_10", record.getString("itemid"));
        assertEquals("order-1", record.getString("order_id"));
        assertEquals("6.0", record.getString("revenue"));
        assertEquals("CNY", record.getString("currency"));
        assertEquals(1, record.getInt("amount"));
        assertEquals("tok", record.getString("token"));
    }

    @Test
    public void refusedHttpsUrlFallsBackToIpUrlsInTurn() throws Exception {
        int closed;
        // Binds a loopback socket on a free port, keeps the port number, and closes the socket
        // when the try ends. After that nothing listens on the port, so connecting to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closed;
        // The httpsUrl and the first IP URL both point at the closed port, so the record reaches
        // the capture server only if the manager goes on to the second IP URL.
        init(refused, refused + "," + capture(0), "0");
        PlatformInterface.traceUserInstall("u-f");
        assertEquals("u-f", next().getString("userid"));
    }

    @Test
    public void withNoUrlTheRecordIsOnlyLogged() throws Exception {
        // With every URL null, there is nowhere to send, so the record is only written to the log
        // under the tag "BIManager".
        BIManager.getInstance().init(_context, null, null, null, null, null, null, null, null, 0);
        PlatformInterface.traceUserInstall("u-none");
        // ShadowLog collects Android Log calls; any message that contains the uid counts.
        assertTrue(ShadowLog.getLogsForTag("BIManager").stream().anyMatch(log -> log.msg.contains("u-none")));

        // Had the first record been queued, it would reach the server before this one.
        init(capture(0), null, "0");
        PlatformInterface.traceUserInstall("u-after");
        assertEquals("u-after", next().getString("userid"));
    }

    @Test
    public void strictPrivacyModeKeepsTheAdvertisingIdOut() throws Exception {
        String url = capture(0);
        // The advertising id is set before init, so the two passes below differ only in the strict
        // privacy mode, "1" and then "0".
        BIManager.getInstance().setStringForKey("onesdk.google.id", "ad-1");
        BIManager.getInstance().setGoogleAdid("ad-1");
        init(url, null, "1");
        PlatformInterface.traceUserInstall("u-s");
        JSONObject strict = next();
        assertFalse(strict.toString(), strict.has("onesdk.google.id") || strict.has("google_adid"));

        // Re-initialising with mode "0" and the same id now lets both keys into the record.
        init(url, null, "0");
        PlatformInterface.traceUserInstall("u-s");
        JSONObject open = next();
        assertTrue(open.toString(), open.has("onesdk.google.id") && open.has("google_adid"));
    }
}
