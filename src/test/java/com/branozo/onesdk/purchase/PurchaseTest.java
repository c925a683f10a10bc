/*
 * Tests the Google purchase path through PurchaseActivity's static calls, driving the billing
 * client held by the running IAPGoogleWrapper. setUp builds the activity and initialises
 * purchasing with a key and three product ids. Work runs on the main looper's virtual clock, so
 * helpers idle it for exact spans. open() runs a started purchase but leaves the billing flow's
 * answer queued; pay() drops that answer and hands the client's listener an owned Purchase
 * instead. result() parses the latest onPurchaseComplete payload. The billing client's private
 * fields _main, _purchases and _listener are reached by reflection.
 */
package com.branozo.onesdk.purchase;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.branozo.NativeCalls;
import com.branozo.monsters.PurchaseActivity;
import com.branozo.onesdk.PlatformEnum;
import com.branozo.onesdk.R;
import com.branozo.onesdk.bi.BIManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives purchases through PurchaseActivity's static calls as native code makes them, with the
 * Google Play billing stand-in behind IAPGoogleWrapper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Purchase.class})
public class PurchaseTest {
    private ActivityController<PurchaseActivity> _activity;

    @Before
    public void setUp() {
        NativeCalls.reset();
        _activity = Robolectric.buildActivity(PurchaseActivity.class).setup();
        // A JSON array of the key and a comma-separated list of product ids. Of these, only
        // gems_60 and vip_month are reported back, and buying gems_999 fails.
        PurchaseActivity.initPurchase("[\"key\",\"gems_60,vip_month,gems_999\"]");
        idle(0);
    }

    @Test
    public void initReportsGoogleThenTheAskedCatalogueProducts() throws Exception {
        // Reports Google's channel together with 1.
        assertEquals(List.of(PlatformEnum.Google.getChannel(), 1), NativeCalls.last("onInitComplete"));
        JSONArray products = new JSONArray((String) NativeCalls.last("onUpdateProducts").get(0));
        Set<String> skus = new HashSet<>();
        for (int i = 0; i < products.length(); i++) {
            // Each product entry is itself a JSON string inside the array, so it is parsed a
            // second time.
            skus.add(new JSONObject(products.getString(i)).getString("productId"));
        }
        assertEquals(Set.of("gems_60", "vip_month"), skus);
    }

    @Test
    public void purchaseOfACatalogueProductEndsCanceledAndOfAnUnknownOneFails() throws Exception {
        start("gems_60", "order-1");
        // 100 ms covers the posted purchase start and the flow's queued answer, which ends the
        // purchase as Cancel unless pay() replaces it.
        idle(100);
        assertEquals(PurchaseState.Cancel.ordinal(), result().getInt("state"));
        assertEquals("order-1", result().getString("orderId"));

        start("gems_999", "order-2");
        idle(100);
        assertEquals(PurchaseState.Fail.ordinal(), result().getInt("state"));
        assertEquals("productId is invalid", result().getString("originalData"));
    }

    @Test
    public void paidPurchaseSucceedsWithItsReceiptAndLogsToBI() throws Exception {
        BlockingQueue<String> records = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bi", exchange -> {
            records.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Sends BI records to the local server under "/bi"; every other argument is null or 0.
        BIManager.getInstance().init(_activity.get(), null, null, null, url, null, "/bi", null, null, 0);
        try {
            open("gems_60", "order-1");
            Purchase purchase = pay("gems_60");
            assertEquals(PurchaseState.Success.ordinal(), result().getInt("state"));
            assertEquals("order-1", result().getString("orderId"));
            assertEquals(purchase.getOriginalJson(), result().getString("originalData"));
            assertEquals("sig", result().getString("signature"));

            // Records are sent off the test thread, so this waits up to ten seconds for the server
            // to receive one.
            JSONObject record = new JSONObject(records.poll(10, TimeUnit.SECONDS));
            assertEquals("purchase", record.getString("event"));
            assertEquals("gems_60", record.getString("itemid"));
            assertEquals("GPA.1", record.getString("platform_order_id"));
            assertEquals("USD", record.getString("currency"));
            assertEquals("990000", record.getString("revenue"));
            // userid is the uid that start() sends, and platform_order_id is the order id of the
            // purchase built in pay().
            assertEquals("u1", record.getString("userid"));
        } finally {
            server.stop(0);
            // Runs even when an assert fails: it re-initialises with no URL, so records from later
            // tests are only logged instead of going to the stopped server.
            BIManager.getInstance().init(_activity.get(), null, null, null, null, null, null, null, null, 0);
        }
    }

    @Test
    public void restoreReportsOwnedPurchasesUntilFinishConsumesThem() throws Exception {
        open("gems_60", "");
        pay("gems_60");
        // No order id was given, so the result carries Google's.
        String orderId = result().getString("orderId");
        assertEquals("GPA.1", orderId);

        // The purchase is still owned because it was never finished, so restore reports it again,
        // marked with rePurchaseStatus "repurchase".
        PurchaseActivity.restorePurchase();
        idle(0);
        assertEquals(PurchaseState.Success.ordinal(), result().getInt("state"));
        JSONObject receipt = new JSONObject(result().getString("originalData"));
        assertEquals("repurchase", receipt.getString("rePurchaseStatus"));

        int reported = NativeCalls.of("onPurchaseComplete").size();
        // Finishing with the order id consumes the purchase, so the restore that follows adds no
        // new onPurchaseComplete call.
        PurchaseActivity.finishPurchase(orderId);
        PurchaseActivity.restorePurchase();
        idle(0);
        assertEquals(reported, NativeCalls.of("onPurchaseComplete").size());
    }

    @Test
    public void purchaseStillOpenOnReturnTimesOutUnlessItsResultComesFirst() throws Exception {
        open("gems_60", "order-1");
        // With the answer dropped, the flow still looks open when the activity is paused and
        // resumed.
        dropFlowAnswer();
        _activity.pause().resume();
        // One millisecond short of the delay nothing has been reported yet; the next millisecond
        // fires the timeout, which fails the purchase with the time-out string as its reason.
        idle(IAPWrapper.PURCHASING_DELAY_MILLISECONDS - 1);
        assertNull(NativeCalls.last("onPurchaseComplete"));
        idle(1);
        assertEquals(PurchaseState.Fail.ordinal(), result().getInt("state"));
        assertEquals(_activity.get().getString(R.string.onesdk_error_time_out_error), result().getString("reason"));

        // The flow's cancel arrives within the delay and ends the purchase before the timeout.
        open("gems_60", "order-2");
        // This time the queued cancel is kept, so it runs within the delay; the count of 2 is the
        // earlier failure plus this cancel, with no timeout added.
        _activity.pause().resume();
        idle(IAPWrapper.PURCHASING_DELAY_MILLISECONDS);
        assertEquals(2, NativeCalls.of("onPurchaseComplete").size());
        assertEquals(PurchaseState.Cancel.ordinal(), result().getInt("state"));
    }

    @Test
    public void certificationIsNotSupportedAndExitIsLeftToTheGame() throws Exception {
        // Both certification calls answer without any idling, so their callbacks are recorded
        // before the asserts run.
        PurchaseActivity.getCertificationInfo("{}");
        JSONObject info = new JSONObject((String) NativeCalls.last("onCertificationCallback").get(0));
        assertEquals(-1, info.getInt("isAdult"));
        PurchaseActivity.checkCertification("{}");
        JSONObject check = new JSONObject((String) NativeCalls.last("onCertificationCallback").get(0));
        assertEquals(-1, check.getInt("result"));
        assertEquals("google is not support checkCertification", check.getString("msg"));
        assertFalse(PurchaseActivity.exitGame());
    }

    private static void start(String sku, String orderId) throws JSONException {
        // Every request carries uid u1, level 7 and branch main along with the product and order
        // ids.
        PurchaseActivity.startPurchase(new JSONObject().put("productId", sku).put("orderId", orderId)
                .put("uid", "u1").put("level", "7").put("branch", "main").toString());
    }

    /**
     * Starts a purchase and runs it (PurchaseActivity posts it 100 ms on), leaving the billing
     * flow's answer queued.
     */
    private static void open(String sku, String orderId) throws JSONException {
        start(sku, orderId);
        // Idling 99 ms runs anything due before the purchase; runOneTask then runs just the
        // purchase task, leaving the answer that task queues unrun.
        idle(99);
        shadowOf(getMainLooper()).runOneTask();
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static JSONObject result() throws JSONException {
        return new JSONObject((String) NativeCalls.last("onPurchaseComplete").get(0));
    }

    /**
     * Drops the open flow's queued answer, as if the player were still in the flow.
     */
    private static void dropFlowAnswer() {
        // A null token removes every pending callback and message on the client's _main handler.
        ReflectionHelpers.<Handler>getField(billing(), "_main").removeCallbacksAndMessages(null);
    }

    /**
     * Plays the player paying in the open flow: the purchase becomes owned and the listener the
     * billing stand-in holds gets it instead of the cancel.
     */
    private static Purchase pay(String sku) throws Exception {
        dropFlowAnswer();
        Purchase purchase = new Purchase(new JSONObject().put("productId", sku).put("orderId", "GPA.1")
                .put("purchaseToken", "token-1").put("purchaseState", Purchase.PurchaseState.PURCHASED).toString(), "sig");
        // Adding the purchase to the client's owned list lets a later restore find it.
        ReflectionHelpers.<List<Purchase>>getField(billing(), "_purchases").add(purchase);
        ReflectionHelpers.<PurchasesUpdatedListener>getField(billing(), "_listener")
                .onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), List.of(purchase));
        return purchase;
    }

    /**
     * The billing stand-in that the running wrapper holds.
     */
    private static Object billing() {
        // Two reflection steps: first the controller's _wrapper, then that wrapper's
        // billingClient.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(PurchaseController.getInstance(), "_wrapper"), "billingClient");
    }
}
