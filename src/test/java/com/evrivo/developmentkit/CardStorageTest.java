package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Card storage and the one-time cipher migration; the card model. */
@RunWith(RobolectricTestRunner.class)
public class CardStorageTest {
    static final String CONF = "0102030405060708090A0B0C0D0E";
    private final Context context = RuntimeEnvironment.getApplication();
    private CardDatabase db;

    @Before
    public void open() throws Exception {
        TestKitApplication.awaitKeyMaterial(context);
        db = ArcBlue.getInstance(context).getCardDatabase();
    }

    @After
    public void reset() {
        ArcBlue.instance = null;
        CardDatabase.instance = null;
        CardDatabase.databaseName = "cards.db";
    }

    static Vcard card(String conf, String options) {
        Vcard card = new Vcard(false);
        card.setConfName(conf);
        card.setName(Util.toHex(java.util.Arrays.copyOf("Front door".getBytes(), 14)));
        card.setSiteCode("1234");
        card.setOptions(options);
        card.setData("0003AABBCC");
        return card;
    }

    @Test
    public void cardsAreStoredFoundAndDeleted() {
        assertTrue(db.insertCard(card(CONF, "0000")) >= 0);
        Vcard found = db.find(CONF);
        assertEquals("Front door", found.getNameASCII());
        assertEquals("0003AABBCC0000000000000000000000", found.getData());
        assertEquals("AABBCC", found.getDataBytesOnly());
        assertEquals(1, db.loadCards(true).size());
        // The conf name is the key: a second card under it is refused.
        assertTrue(db.insertCard(card(CONF, "0000")) < 0);
        assertTrue(db.delete(CONF));
        assertFalse(db.exists(CONF));
        assertFalse(db.delete(CONF));
        assertNull(db.find(CONF));
    }

    @Test
    public void lockedAndUnactivatedCards() {
        db.insertCard(card(CONF, "0004"));
        assertTrue(db.isLocked(CONF));
        Vcard online = card("0E0D0C0B0A090807060504030201", "0000");
        online.setType(Vcard.TYPE_ONLINE);
        db.insertCard(online);
        assertEquals(1, db.loadCards(true).size());
        assertTrue(db.activateCard(online.getConfName()));
        assertEquals(2, db.loadCards(true).size());
    }

    @Test
    public void migrationRunsOnceOnAnExistingFile() {
        assertTrue(db.isReady());
        assertTrue(context.getSharedPreferences(AppUtils.prefsName, 0).getBoolean(null, false));

        context.getSharedPreferences(AppUtils.prefsName, 0).edit().clear().commit();
        CardDatabase.databaseName = "absent.db";
        CipherMigrationHook.INSTANCE.postKey(null);
        assertFalse(context.getSharedPreferences(AppUtils.prefsName, 0).getBoolean(null, false));
    }

    @Test
    public void phonesOwnCardAndItsData() {
        Vcard own = Vcard.createCard(context, true);
        assertEquals(Vcard.defaultConfName, own.getConfName());
        assertTrue(own.isCSN());
        assertTrue(own.getData().startsWith(Vcard.dataHeader));
        assertEquals(Vcard.dataHeader.length() + 8, own.getData().length());
        assertEquals(own.getData(), Vcard.createCard(context, true).getData());
        assertNotEquals(own.getData(), Vcard.createCard(context, false).getData());

        // Data is kept encrypted unless options bit 0 says it may be shown.
        Vcard shown = card(CONF, "0100");
        assertEquals("0003AABBCC", shown.data);
        assertNotEquals("0003AABBCC", card(CONF, "0000").data);
    }

    @Test
    public void visitorTimeWindow() {
        Vcard visitor = card(CONF, "0000");
        assertEquals(-1, visitor.getTimeToBegin("2026-01-01T11:00:00.000+0000"));
        visitor.visitorInfo = "2026-01-01T10:00:00,2026-01-02T10:00:00";
        assertTrue(visitor.isVisitor());
        assertTrue(visitor.isBeforeVisitorStart("2025-12-31T00:00:00"));
        assertFalse(visitor.isBeforeVisitorStart("2026-01-01T12:00:00"));
        assertEquals(3600000L, visitor.getTimeToBegin("2026-01-01T11:00:00.000+0000"));
    }
}
