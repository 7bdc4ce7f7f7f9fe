package com.evrivo.developmentkit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards, in one SQLCipher table keyed by the card's conf name (hex). Values are kept in the
 * clear inside the encrypted file; a Vcard read from it gets them through its setters, which
 * encrypt them again in memory. The file key comes from SecretKeyDeriver, and
 * CipherMigrationHook migrates an older file once.
 */
public final class CardDatabase {
    public static final String TABLE_CARDS = "cards";
    public static final String COLUMN_CONF_NAME = "conf_name";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DATA = "data";
    public static final String COLUMN_OPTIONS = "options";
    public static final String COLUMN_SITE_CODE = "site_code";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_SERVER = "server";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TRANSFERABLE = "transferable";
    public static final String COLUMN_VISITOR_INFO = "visitor_info";
    public static final String COLUMN_PRIMARY_DATA = "primary_data";
    public static final String COLUMN_SECONDARY_DATA = "secondary_data";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_INDEX = "card_index";
    // The reader's card list carries the count in one byte.
    public static final int MAX_CARDS = 255;

    public static Context context;
    public static String databaseName = "cards.db";
    static CardDatabase instance;

    // Set when the cards changed; cachedCards is the list last loaded, null once stale.
    public boolean modified;
    public List cachedCards;
    // Conf name of the card whose keys the reader selected (command 37); "" when none.
    public String currentConfName = "";
    private String key;

    private CardDatabase() {
    }

    public static synchronized CardDatabase getInstance(Context ctx) {
        if (instance == null && ctx != null) {
            context = ctx.getApplicationContext();
            SQLiteDatabase.loadLibs(context);
            instance = new CardDatabase();
        }
        return instance;
    }

    /** Null when the file cannot be opened. */
    public synchronized SQLiteDatabase openDatabase() {
        try {
            // The key is derived only from complete key material; before that there is no database.
            if (key == null && !ArcBlue.getInstance(context).keyMaterialReady) return null;
            if (key == null) key = Util.toHex(new SecretKeyDeriver(context).deriveKey());
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(databaseName), key,
                    null, CipherMigrationHook.INSTANCE);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CARDS + " (" + COLUMN_CONF_NAME + " TEXT PRIMARY KEY, "
                    + COLUMN_NAME + " TEXT, " + COLUMN_DATA + " TEXT, " + COLUMN_OPTIONS + " TEXT, "
                    + COLUMN_SITE_CODE + " TEXT, " + COLUMN_UUID + " TEXT, " + COLUMN_SERVER + " TEXT, "
                    + COLUMN_TYPE + " INTEGER DEFAULT 0, " + COLUMN_TRANSFERABLE + " INTEGER DEFAULT 0, "
                    + COLUMN_VISITOR_INFO + " TEXT, " + COLUMN_PRIMARY_DATA + " TEXT, " + COLUMN_SECONDARY_DATA + " TEXT, "
                    + COLUMN_STATUS + " INTEGER DEFAULT 0, " + COLUMN_STATE + " INTEGER DEFAULT 0, "
                    + COLUMN_INDEX + " INTEGER DEFAULT 1)");
            return db;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void closeDatabase(SQLiteDatabase db) {
        if (db != null) db.close();
    }

    public void notifyChanged() {
        modified = true;
        cachedCards = null;
    }

    private Cursor select(SQLiteDatabase db, String where, String[] args) {
        return db.query(TABLE_CARDS, null, where, args, null, null, COLUMN_INDEX + ", " + COLUMN_CONF_NAME);
    }

    private Vcard read(Cursor c) {
        Vcard v = new Vcard();
        v.type = c.getInt(c.getColumnIndexOrThrow(COLUMN_TYPE));
        v.setConfName(c.getString(c.getColumnIndexOrThrow(COLUMN_CONF_NAME)));
        v.setName(c.getString(c.getColumnIndexOrThrow(COLUMN_NAME)));
        v.setSiteCode(c.getString(c.getColumnIndexOrThrow(COLUMN_SITE_CODE)));
        v.setOptions(c.getString(c.getColumnIndexOrThrow(COLUMN_OPTIONS)));
        v.uuid = c.getString(c.getColumnIndexOrThrow(COLUMN_UUID));
        v.originatingServer = c.getString(c.getColumnIndexOrThrow(COLUMN_SERVER));
        v.transferable = c.getInt(c.getColumnIndexOrThrow(COLUMN_TRANSFERABLE));
        v.visitorInfo = c.getString(c.getColumnIndexOrThrow(COLUMN_VISITOR_INFO));
        v.status = c.getInt(c.getColumnIndexOrThrow(COLUMN_STATUS));
        v.state = c.getInt(c.getColumnIndexOrThrow(COLUMN_STATE));
        v.index = c.getInt(c.getColumnIndexOrThrow(COLUMN_INDEX));
        String data = c.getString(c.getColumnIndexOrThrow(COLUMN_DATA));
        if (data != null) v.setData(data);
        v.setSlotData(0, c.getString(c.getColumnIndexOrThrow(COLUMN_PRIMARY_DATA)));
        v.setSlotData(1, c.getString(c.getColumnIndexOrThrow(COLUMN_SECONDARY_DATA)));
        return v;
    }

    private ArrayList<Vcard> query(String where, String[] args) {
        ArrayList<Vcard> cards = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        if (db == null) return cards;
        Cursor c = select(db, where, args);
        try {
            while (c.moveToNext()) cards.add(read(c));
        } finally {
            c.close();
            closeDatabase(db);
        }
        return cards;
    }

    private int change(ContentValues values, String where, String[] args) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return 0;
        try {
            return values == null ? db.delete(TABLE_CARDS, where, args) : db.update(TABLE_CARDS, values, where, args);
        } finally {
            closeDatabase(db);
            notifyChanged();
        }
    }

    /** Every card, or with onlyActive only those a reader may use (online cards once activated). */
    public ArrayList<Vcard> loadCards(boolean onlyActive) {
        return onlyActive
                ? query(COLUMN_TYPE + " != ? OR " + COLUMN_STATUS + " = ?", new String[]{"3", "1"})
                : query(null, null);
    }

    public Vcard find(String confName) {
        ArrayList<Vcard> cards = query(COLUMN_CONF_NAME + " = ?", new String[]{confName});
        return cards.isEmpty() ? null : cards.get(0);
    }

    public boolean exists(String confName) {
        return find(confName) != null;
    }

    /** The row id, negative on failure. */
    public long insertCard(Vcard card) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONF_NAME, card.getConfName());
        values.put(COLUMN_NAME, card.getName());
        values.put(COLUMN_DATA, card.getData());
        values.put(COLUMN_OPTIONS, card.getOptions());
        values.put(COLUMN_SITE_CODE, card.getSiteCode());
        values.put(COLUMN_UUID, card.getUUID());
        values.put(COLUMN_SERVER, card.getOriginatingServer());
        values.put(COLUMN_TYPE, card.getType());
        values.put(COLUMN_TRANSFERABLE, card.getIsTransferable());
        values.put(COLUMN_VISITOR_INFO, card.visitorInfo);
        values.put(COLUMN_PRIMARY_DATA, card.getDecryptedPrimaryData());
        values.put(COLUMN_SECONDARY_DATA, card.getDecryptedSecondaryData());
        values.put(COLUMN_STATUS, card.getStatus());
        values.put(COLUMN_STATE, card.getState());
        values.put(COLUMN_INDEX, card.getIndex());
        SQLiteDatabase db = openDatabase();
        if (db == null) return -1;
        try {
            return db.insert(TABLE_CARDS, null, values);
        } finally {
            closeDatabase(db);
            notifyChanged();
        }
    }

    public boolean delete(String confName) {
        return change(null, COLUMN_CONF_NAME + " = ?", new String[]{confName}) > 0;
    }

    /** True when the card is a server card of this site (it came from a server). */
    public boolean isCardForSite(String confName) {
        Vcard card = find(confName);
        return card != null && card.getOriginatingServer() != null;
    }

    /** A card whose options forbid deleting it. */
    public boolean isLocked(String confName) {
        Vcard card = find(confName);
        return card != null && card.getOptions() != null && card.isVcardNotDeletable();
    }

    public boolean activateCard(String confName) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, 1);
        return change(values, COLUMN_CONF_NAME + " = ?", new String[]{confName}) > 0;
    }

    /** Replaces the phone's own card; with null only the old one is removed. */
    public boolean updateCsnCard(Vcard csnCard) {
        delete(Vcard.defaultConfName);
        return csnCard == null || insertCard(csnCard) >= 0;
    }

    public void markSynced(String uuid) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATE, 0);
        change(values, COLUMN_UUID + " = ?", new String[]{uuid});
    }

    /** The default card sorts first (index 0). */
    public void setDefaultCard(String confName) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INDEX, 1);
        change(values, COLUMN_CONF_NAME + " != ?", new String[]{confName});
        values.put(COLUMN_INDEX, 0);
        change(values, COLUMN_CONF_NAME + " = ?", new String[]{confName});
    }

    /** Online cards that were downloaded but never activated are dropped. */
    public void cleanUp() {
        change(null, COLUMN_TYPE + " = ? AND " + COLUMN_STATUS + " != ?", new String[]{"3", "1"});
    }

    /** The device key sent to readers (16 bytes). */
    public void storeKey(byte[] key) {
        ByteReader.deviceKey = key;
    }

    // Blocked while the update job runs (ArcBlue.updationRunning).
    public boolean isUpdateBlocked() {
        return ArcBlue.updationRunning;
    }

    public boolean isReady() {
        SQLiteDatabase db = openDatabase();
        closeDatabase(db);
        return db != null;
    }

    /** A request may act on the card whose keys the reader selected, or on any when none is. */
    public boolean isAuthorized(byte[] request) {
        String confName = Util.toHex(Util.slice(0, 14, request));
        return currentConfName == null || currentConfName.isEmpty() || currentConfName.equalsIgnoreCase(confName);
    }

    public boolean isFull() {
        return loadCards(false).size() >= MAX_CARDS;
    }

    /** Imports a card sent by the reader, laid out as in command 33: conf, site, name, options, data. */
    public void importData(byte[] payload) {
        if (payload.length < 48 || payload.length % 16 != 0) return;
        Vcard card = new Vcard(false);
        card.setConfName(Util.toHex(Util.slice(0, 14, payload)));
        card.setSiteCode(Util.toHex(Util.slice(14, 2, payload)));
        card.setName(Util.toHex(Util.slice(16, 14, payload)));
        card.setOptions(Util.toHex(Util.slice(30, 2, payload)));
        card.setData(Util.toHex(Util.slice(32, payload.length - 32, payload)));
        delete(card.getConfName());
        insertCard(card);
    }
}
