package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reader.CardReader;

/** The phone as a credential, answering a reader's commands over GATT (GattEventHandler mode 0). */
@RunWith(RobolectricTestRunner.class)
public class ReaderExchangeTest {
    static final String KEY = "00112233445566778899AABBCCDDEEFF";
    static final String CONF = CardStorageTest.CONF;
    private final Application app = RuntimeEnvironment.getApplication();
    private CardDatabase db;
    private final List<Boolean> disconnects = new ArrayList<>();
    private final List<byte[]> dataIn = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        TestKitApplication.awaitKeyMaterial(app);
        db = ArcBlue.getInstance(app).getCardDatabase();
        // The reader's keys, as a select-keys command (37) or the key slots would set them.
        ByteCipher.setKey(KEY, (byte) 2);
        AppStorage.bleCommListeners.add(new StidBleCommListener() {
            public void onBleCommStart(byte operation) {}
            public void onBleCommDataIn(byte operation, byte[] data) {
                dataIn.add(data);
            }
            public void onBleCommDataOut(byte operation, byte[] data, int sentBytes) {}
            public void onBleCommOpCode(byte operation, byte opCode) {}
            public void onBleCommEnd(int result) {}
            public void onBleCommConnect() {}
            public void onBleCommDisconnected(boolean authenticated) {
                disconnects.add(authenticated);
            }
        });
    }

    @After
    public void reset() {
        AppStorage.bleCommListeners.clear();
        ArcBlue.instance = null;
        CardDatabase.instance = null;
        ReaderSession.connecting = false;
    }

    private ReaderSession run(CardReader reader) {
        ReaderDevice device = new ReaderDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), 2);
        ReaderSession session = ArcBlue.getInstance(app).connect(device, null);
        serve(session, reader);
        return session;
    }

    // The reader answers on the session's link, from its connection on.
    static void serve(ReaderSession session, CardReader reader) {
        shadowOf(session.gatt).addDiscoverableService(reader.service);
        reader.attach(session.gatt, session.gattCallback);
        session.gattCallback.onConnectionStateChange(session.gatt, 0, 2);
        // The listeners are told 1 ms after each step.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    private static Vcard card() {
        return CardStorageTest.card(CONF, "0000");
    }

    private static byte[] request(String confName) {
        return Util.concat(Util.hexToBytes(confName), new byte[2]);
    }

    @Test
    public void readerReadsAStoredCard() {
        db.insertCard(card());
        CardReader reader = new CardReader(KEY, 34, request(CONF));
        ReaderSession session = run(reader);

        assertTrue(reader.phoneAuthenticated);
        byte[] reply = reader.getReply();
        assertEquals(48, reply.length);
        assertEquals(0, reply[0]);
        assertEquals("1234", Util.toHex(Util.slice(1, 2, reply)));
        assertEquals("Front door", AppStorage.toAscii(Util.slice(16, 14, reply)));
        assertEquals("0003AABBCC", Util.toHex(Util.slice(32, 5, reply)));
        assertTrue(reader.replyMacValid);
        assertTrue(session.finished);
        assertEquals(0, session.transfer.sequence);
        assertEquals(List.of(true), disconnects);
        assertFalse(ArcBlue.instance.isBusy());
    }

    @Test
    public void readerStoresACard() {
        byte[] request = Util.concat(Util.hexToBytes(CONF + "4321" + Util.toHex("Side gate".getBytes()) + "0000000000" + "0100"),
                Util.hexToBytes("0002BEEF000000000000000000000000"));
        CardReader reader = new CardReader(KEY, 33, request);
        run(reader);

        assertEquals(0, reader.getReply()[0]);
        // The card named in the first block is announced with its site code.
        assertEquals(CONF, Util.toHex(Util.slice(0, 14, dataIn.get(0))));
        assertEquals("4321", Util.toHex(Util.slice(14, 2, dataIn.get(0))));
        Vcard stored = db.find(CONF);
        assertNotNull(stored);
        assertEquals("Side gate", stored.getNameASCII());
        assertEquals("4321", stored.getSiteCode());
        assertEquals("BEEF", stored.getDataBytesOnly());
    }

    @Test
    public void readerDeletesACardAndAnUnknownOneIsNotFound() {
        db.insertCard(card());
        run(new CardReader(KEY, 35, request(CONF)));
        assertFalse(db.exists(CONF));

        ArcBlue.instance.session = null;
        CardReader again = new CardReader(KEY, 35, request(CONF));
        run(again);
        assertEquals(32, again.getReply()[0]);
    }

    @Test
    public void wrongMacIsRefused() {
        db.insertCard(card());
        CardReader reader = new CardReader(KEY, 35, request(CONF));
        reader.wrongMac = true;
        ReaderSession session = run(reader);
        assertTrue(db.exists(CONF));
        assertEquals(0, reader.getReply().length);
        assertEquals(1, session.transfer.sequence);
        assertEquals(List.of(false), disconnects);
    }

    @Test
    public void sequenceMismatchAbortsTheTransfer() {
        db.insertCard(card());
        CardReader reader = new CardReader(KEY, 35, request(CONF));
        reader.wrongSequence = true;
        ReaderSession session = run(reader);
        assertTrue(db.exists(CONF));
        assertEquals(3, session.transfer.sequence);
        assertTrue(session.transfer.finished);
        assertFalse(reader.phoneAuthenticated);
    }

    private ReaderSession present(CardReader reader, String... cardKeys) {
        List<Vcard> cards = new ArrayList<>();
        for (String cardKey : cardKeys) {
            Vcard card = card();
            card.setName(Util.toHex(java.util.Arrays.copyOf(("Card " + cards.size()).getBytes(), 14)));
            card.setSlotData(0, cardKey);
            cards.add(card);
        }
        ReaderDevice device = new ReaderDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"), 2);
        ReaderSession session = ArcBlue.getInstance(app).connect(device, cards);
        serve(session, reader);
        return session;
    }

    @Test
    public void phonePresentsItsCard() {
        List<String> authenticated = new ArrayList<>();
        AppStorage.listeners.add((message, status, errorCode) -> authenticated.add(message));
        CardReader reader = new CardReader(KEY, 4, new byte[0]);
        ReaderSession session = present(reader, KEY);
        AppStorage.listeners.clear();

        assertTrue(reader.replyMacValid);
        assertEquals(0, session.transfer.sequence);
        assertEquals(List.of("Card 0"), authenticated);
        assertEquals(List.of(true), disconnects);
    }

    @Test
    public void aReaderKnowingOnlyTheSecondCardsKeyLetsThePhoneInWithIt() {
        List<String> authenticated = new ArrayList<>();
        AppStorage.listeners.add((message, status, errorCode) -> authenticated.add(message));
        CardReader reader = new CardReader(KEY, 4, new byte[0]);
        ReaderSession session = present(reader, "FFEEDDCCBBAA99887766554433221100", KEY);
        AppStorage.listeners.clear();

        assertTrue(reader.replyMacValid);
        assertEquals(0, session.transfer.sequence);
        assertEquals(List.of("Card 1"), authenticated);
    }

    @Test
    public void withNoStoredCardTheSessionEndsWithoutARequest() {
        ReaderDevice device = new ReaderDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88"), 2);
        ArcBlue arcBlue = ArcBlue.getInstance(app);
        ReaderSession session = arcBlue.connect(device, arcBlue.getBleTech().getMatchedCards());
        shadowOf(session.gatt).addDiscoverableService(new CardReader(KEY, 4, new byte[0]).service);
        session.gattCallback.onConnectionStateChange(session.gatt, 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertTrue(session.finished);
        assertEquals(1, shadowOf(device.device).getBluetoothGatts().size());
        assertFalse(arcBlue.isBusy());
    }

    @Test
    public void cardWithAnotherKeyIsRefused() {
        ReaderSession session = present(new CardReader(KEY, 4, new byte[0]), "FFEEDDCCBBAA99887766554433221100");
        assertEquals(20, session.transfer.sequence);
        assertEquals(app.getString(R.string.toast_invalid_key), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostLinkIsReconnectedFiveTimesThenGivenUp() {
        ReaderDevice device = new ReaderDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"), 2);
        ReaderSession session = ArcBlue.getInstance(app).connect(device, null);
        for (int i = 0; i < 5; i++) {
            BluetoothGatt dropped = session.gatt;
            session.gattCallback.onConnectionStateChange(dropped, 8, 0);
            assertFalse(session.finished);
            // The dropped link's client is let go; the session holds the new one.
            assertTrue(shadowOf(dropped).isClosed());
            assertFalse(shadowOf(session.gatt).isClosed());
        }
        assertEquals(6, shadowOf(device.device).getBluetoothGatts().size());
        session.gattCallback.onConnectionStateChange(session.gatt, 8, 0);
        assertTrue(session.finished);
        assertEquals(21, session.transfer.sequence);
    }
}
