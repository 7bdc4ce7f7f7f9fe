package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import cardserver.CardServer;
import helpers.AppHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import request.ServerRequestTask;

/** Card download and activation, the security-code check, the transfer upload and OAuth errors. */
@RunWith(RobolectricTestRunner.class)
public class ServerExchangeTest implements OnVcardOnlineEvent, OnVcardTransferAction {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private CardServer server;

    @Override public void onVcardDownloadEnd(int result) { events.add("download " + result); }
    @Override public void onVCardVerificationEnded(int result) { events.add("verify " + result); }
    @Override public void onTransferRequestSuccessful(int result) { events.add("transfer " + result); }
    @Override public void onTransferRequestFailed(int result) { events.add("failed " + result); }

    @Before
    public void setUp() throws Exception {
        TestKitApplication.awaitKeyMaterial(context);
        server = new CardServer(0);
        AppHelper.vcardOnlineListeners = new ArrayList<>(Collections.singletonList(this));
        AppContextProvider.transferListeners.add(this);
    }

    @After
    public void reset() {
        server.close();
        AppHelper.vcardOnlineListeners = null;
        AppContextProvider.transferListeners.remove(this);
        ArcBlue.instance = null;
        CardDatabase.instance = null;
        CardSyncHandler.busy = false;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject card() throws Exception {
        return new JSONObject().put("ConfName", "c0ffee01").put("VCardName", "4e414d45").put("Options", "01")
                .put("SiteCode", "0102").put("VCardData", "00112233445566778899aabbccddeeff").put("keyType", "false")
                .put("ShouldchangeCurrentReadWriteKey", "0").put("CurrentReadWriteKey", "00112233445566778899AABBCCDDEEFF");
    }

    @Test
    public void aCardIsDownloadedStoredAndActivated() throws Exception {
        server.downloads.put("u1", new JSONObject().put("Packet", card()));
        CardSyncHandler handler = new CardSyncHandler(context, 0, "u1", "s1");
        new MessageSender(handler, server.url("card"));
        CardSyncHandler.busy = true;
        handler.sendPacket(1, 0, false);
        handler.step = 1;
        until(() -> handler.step == 6);

        assertEquals(Arrays.asList("download -1"), events);
        assertFalse(CardSyncHandler.busy);
        Vcard stored = CardDatabase.getInstance(context).find("C0FFEE01");
        assertEquals(1, stored.getStatus());
        assertEquals("u1", stored.getUUID());
        assertEquals("s1", stored.getOriginatingServer());
        assertTrue(server.downloads.isEmpty());
    }

    @Test
    public void aCardListIsStoredAndActivated() throws Exception {
        server.downloads.put("u1", new JSONObject().put("CardList", new org.json.JSONArray()
                .put(new JSONObject().put("UUID", "u7").put("Packet", card()))));
        CardSyncHandler handler = new CardSyncHandler(context, 1, "u1", "s1");
        new MessageSender(handler, server.url("card"));
        handler.sendPacket(1, 0, false);
        handler.step = 1;
        until(() -> !events.isEmpty());

        assertEquals(Arrays.asList("download -3"), events);
        Vcard stored = CardDatabase.getInstance(context).find("C0FFEE01");
        assertEquals(1, stored.getStatus());
        assertEquals("u7", stored.getUUID());
    }

    @Test
    public void aResentFinalReplyLeavesTheListsCardsStored() throws Exception {
        server.downloads.put("u1", new JSONObject().put("CardList", new org.json.JSONArray()
                .put(new JSONObject().put("UUID", "u7").put("Packet", card()))));
        CardSyncHandler handler = new CardSyncHandler(context, 1, "u1", "s1");
        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        new MessageSender(reply -> {
            replies.add(reply);
            handler.onServerResponseReceived(reply);
        }, server.url("card"));
        handler.sendPacket(1, 0, false);
        handler.step = 1;
        until(() -> !events.isEmpty());
        handler.onServerResponseReceived(replies.get(replies.size() - 1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("download -3"), events);
        assertEquals(1, CardDatabase.getInstance(context).find("C0FFEE01").getStatus());
    }

    @Test
    public void aCardTheServerDoesNotKnowEndsTheExchange() throws Exception {
        CardSyncHandler handler = new CardSyncHandler(context, 0, "unknown", "s1");
        new MessageSender(handler, server.url("card"));
        handler.sendPacket(1, 0, false);
        handler.step = 1;
        until(() -> !events.isEmpty());
        assertEquals(Arrays.asList("download 1"), events);
        assertEquals(2, handler.step);
    }

    @Test
    public void anUpdateInProgressIsAnsweredWith5() throws Exception {
        server.downloads.put("u1", card().put("TransferType", 1));
        ArcBlue.updationRunning = true;
        CardSyncHandler handler = new CardSyncHandler(context, 0, "u1", "s1");
        new MessageSender(handler, server.url("card"));
        handler.sendPacket(1, 0, false);
        handler.step = 1;
        until(() -> server.received.size() > 1);
        ArcBlue.updationRunning = false;
        assertEquals("5", ((JSONObject) server.received.get(1)).getString("StatusCode"));
    }

    private String tampered(String reply) throws Exception {
        JSONObject json = new JSONObject(reply);
        return json.put("DataHash", Util.toHex(new byte[32])).toString();
    }

    @Test
    public void theSecurityCodeIsCheckedOnline() throws Exception {
        server.securityCodes.put("u1", "1234");
        OnlineVerificationForScode check = new OnlineVerificationForScode(context, "u1", "m1", "1234");
        new OnlineWorkerForScode(check, context, "endpoint");
        check.sendMessage(1, null);
        check.state = 1;
        // Its URL is assembled from hidden parts: no server answers, nothing is reported.
        until(() -> false);
        assertEquals(1, check.state);
        assertTrue(events.isEmpty());

        // The packets it built, sent to the stand-in server.
        new ServerRequestTask(check, 0).execute(server.url("scode") + OnlineWorkerForScode.payload, "1");
        until(() -> check.state == 3);
        new ServerRequestTask(check, 0).execute(server.url("scode") + OnlineWorkerForScode.payload, "2");
        until(() -> check.state == 4);
        assertEquals(Arrays.asList("verify 0"), events);
        assertEquals("1234", ((JSONObject) server.received.get(1)).getString("SecurityCode"));
    }

    @Test
    public void aTamperedReplySendsCode10AndThenReports11() throws Exception {
        server.securityCodes.put("u1", "1234");
        OnlineVerificationForScode check = new OnlineVerificationForScode(context, "u1", "m1", "1234");
        new OnlineWorkerForScode(check, context, "endpoint");
        check.sendMessage(1, null);
        check.state = 1;
        check.onServerResponseReceived(tampered(Util.download(new URL(server.url("scode") + OnlineWorkerForScode.payload))));
        assertEquals(3, check.state);
        check.onServerResponseReceived(tampered(Util.download(new URL(server.url("scode") + OnlineWorkerForScode.payload))));
        until(() -> !events.isEmpty());
        assertEquals(Arrays.asList("verify 11"), events);
        assertEquals("10", ((JSONObject) server.received.get(1)).getString("SecurityCode"));
    }

    @Test
    public void aWrongSecurityCodeIsReported() throws Exception {
        server.securityCodes.put("u1", "1234");
        OnlineVerificationForScode check = new OnlineVerificationForScode(context, "u1", "m1", "9999");
        new OnlineWorkerForScode(check, context, "endpoint");
        check.sendMessage(1, null);
        check.state = 1;
        check.onServerResponseReceived(Util.download(new URL(server.url("scode") + OnlineWorkerForScode.payload)));
        check.onServerResponseReceived(Util.download(new URL(server.url("scode") + OnlineWorkerForScode.payload)));
        until(() -> !events.isEmpty());
        assertEquals(Arrays.asList("verify 1"), events);
    }

    @Test
    public void aTransferIsUploadedAndItsCardsMarkedSynced() throws Exception {
        Vcard card = new Vcard(true);
        card.setConfName("C0FFEE02");
        card.uuid = "u2";
        card.setState(1);
        CardDatabase.getInstance(context).insertCard(card);
        server.transfers.add("t1");
        SyncTask task = new SyncTask(context, ArcBlue.getInstance(context), server.url("transfer"), "t1",
                Arrays.asList("u2"), -1, false);
        task.sendRequest(1);
        until(() -> task.state == 4 && !events.isEmpty());

        assertEquals(Arrays.asList("transfer 0"), events);
        assertEquals(0, CardDatabase.getInstance(context).find("C0FFEE02").getState());
        assertEquals("u2", ((JSONObject) server.received.get(1)).getJSONArray("UUIDList").getString(0));
    }

    @Test
    public void aTransferWithoutReplyIsReportedAs11() throws Exception {
        List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
        AppHelper.deviceListeners = new ArrayList<>(Collections.singletonList(new KeyMaterialTest.DeviceListenerAdapter() {
            public void onStatusUpdate(int status) { statuses.add(status); }
        }));
        server.failWith = 500;
        new SyncTask(context, ArcBlue.getInstance(context), server.url("transfer"), "t1", Arrays.asList("u2"), -1, false)
                .sendRequest(1);
        until(() -> !statuses.isEmpty());
        AppHelper.deviceListeners = null;
        assertEquals(Arrays.asList(11), statuses);
    }

    @Test
    public void oauthErrorsReachTheListenerWithStatusAndMessage() {
        List<String> results = new ArrayList<>();
        OAuthErrorListener errors = new OAuthErrorListener(new OAuthCommunicator(
                (token, refresh, status, success, message) -> results.add(status + " " + success + " " + message)));
        errors.onErrorResponse(new VolleyError(new NetworkResponse(401,
                "{\"Message\":\"expired\"}".getBytes(StandardCharsets.UTF_8), Collections.emptyMap(), false)));
        errors.onErrorResponse(new VolleyError(new NetworkResponse(500,
                "down".getBytes(StandardCharsets.UTF_8), Collections.emptyMap(), false)));
        errors.onErrorResponse(new VolleyError());
        assertEquals(Arrays.asList("401 false expired", "500 false Error parsing JSON: down", "999 false "), results);
    }
}
