/*
 * Runs the phone side of an encrypted, step-numbered exchange with a card server, which delivers
 * one access card (mode 0) or a bundle of cards (any other mode) into the local CardDatabase.
 * sendPacket builds the outgoing messages. The first is a plaintext handshake carrying a
 * Diffie-Hellman public value; later status and confirmation messages are CBC-encrypted under a
 * 16-byte session key and carry a SHA-256 hash of their plaintext. onServerResponseReceived
 * handles each server reply according to step: at step 1 it derives the key, and every reply is
 * decrypted, hash-checked, applied to the database and answered, moving step from 1 to 3 to 5 to 6
 * on the normal path. The final reply ends the session through reportResult, which posts a result
 * code, and wipeSecrets. Session state shared between these calls lives in step, key, keyExchange,
 * card, cards and cardKnown.
 */
package com.evrivo.developmentkit;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one session, because step, key and the parsed cards are kept in fields
 * between server replies; the server's answers arrive through the ResponseListener callback.
 */
public final class CardSyncHandler implements ResponseListener {
    /**
     * Static, so it is shared by every instance; reportResult clears it at the end of each
     * session, and nothing else in this class sets it.
     */
    public static boolean busy;
    public Vcard card;
    /**
     * Session progress: replies are acted on only at steps 1, 3 and 5, and each handler moves step
     * to the next even value before doing any work, so a reply arriving at an even step falls to
     * the default case and is dropped.
     */
    public int step;
    /**
     * Session key filled in place by deriveKey from the first 16 bytes of the hashed shared
     * secret; it is final, so the array itself is reused and later erased by wipeSecrets rather
     * than replaced.
     */
    public final byte[] key;

    /**
     * Raw list holding Vcard objects, set in the multi-card flow at step 1 and read back at step 3
     * to mark those cards active and at the end by removeStaleCards.
     */
    public ArrayList cards;
    /**
     * True only when the mode 0 card was already stored with status 1 before this session; steps 3
     * and 5 use it to avoid activating or rolling back a card this session did not insert.
     */
    public boolean cardKnown;
    public final Context context;
    public final String uuid;
    public final String server;
    /**
     * Mode 0 selects the single-card flow in onServerResponseReceived; mode 2 also changes the
     * identifier key sent in every envelope from "UUID" to "TransferId".
     */
    public final int mode;

    /**
     * Created by sendPacket type 1 and read by deriveKey, so the handshake has to be sent before
     * the first server reply is handled.
     */
    public DhKeyExchange keyExchange;


    /**
     * Starts at step 0, which onServerResponseReceived ignores; the step has to be raised
     * elsewhere before replies are acted on.
     */
    public CardSyncHandler(Context context, int mode, String uuid, String server) {
        this.card = null;
        this.cards = null;
        this.cardKnown = false;
        this.key = new byte[16];

        this.context = context;
        this.uuid = uuid;
        this.server = server;
        this.mode = mode;

        this.step = 0;
    }

    /**
     * Removes the card parsed in the mode 0 flow from the database by its conf name; it does
     * nothing when no card has been parsed yet or the database is unavailable.
     */
    public final void deleteCurrentCard() {
        final CardDatabase cardDatabase = CardDatabase.getInstance(this.context);
        if (cardDatabase != null && this.card != null) {
            cardDatabase.delete(this.card.getConfName());
        }
    }


    /**
     * Builds and sends one message: type 1 is the handshake, type 2 a status reply carrying
     * returnCode, type 3 a confirmation carrying returnCode, security info and, when sendCardInfo
     * is set, card data; any other type sends nothing.
     */
    public final void sendPacket(final int type, final int returnCode, final boolean sendCardInfo) {
        final Context currentContext = this.context;
        final int mode = this.mode;
        final String uuid = this.uuid;
        String payload = "";
        switch (type) {
            case 1:
                // A new key exchange is made per handshake, so each session gets a fresh key pair
                // whose private half stays in keyExchange for deriveKey.
                this.keyExchange = new DhKeyExchange();
                final String ourPublicKey = Util.toHex(this.keyExchange.generatePublicValue());

                JSONObject newJsonObject = null;
                try {
                    newJsonObject = new JSONObject();
                    // Every envelope below repeats this switch: mode 2 names the session
                    // identifier "TransferId", all other modes name it "UUID".
                    if (mode != 2) {
                        newJsonObject.put("UUID", uuid);
                    } else {
                        newJsonObject.put("TransferId", uuid);
                    }
                    newJsonObject.put("PublicKey", ourPublicKey);
                    // The handshake is not encrypted; if building the JSON throws, payload stays
                    // empty and an empty handshake is still sent.
                    newJsonObject.put("RandomValue", AppStorage.getRandomValue(currentContext));

                } catch (JSONException ex) {
                }
                if (newJsonObject != null) {
                    payload = newJsonObject.toString();
                }

                MessageSender.sendHandshake(payload);
                return;

            // The status body holds only the code, for example {"StatusCode":"4"} for returnCode
            // 4, since the code is put as text rather than as a number.
            case 2:
                payload = "";
                JSONObject jsonWithError = null;
                try {
                    jsonWithError = new JSONObject();
                    jsonWithError.put("StatusCode", String.valueOf(returnCode));
                } catch (final JSONException e) {
                }
                if (jsonWithError != null) {
                    payload = jsonWithError.toString();
                }

                // The hash is taken over the plaintext body before encryption, matching the
                // receiving side of onServerResponseReceived, which decrypts first and then
                // compares SHA-256 of the result with DataHash.
                final String messageHash2 = Util.toHex(ByteCipher.sha256(payload.getBytes()));
                // A new random IV is drawn for every message and sent in hex beside the
                // ciphertext, so the receiver can decrypt without any shared IV state.
                final String iv2 = Util.randomHex(16);
                // The same key, IV bytes and padding suffix are used by decryptResponse, so both
                // directions depend on the key that deriveKey filled in.
                final byte[] encryptedPayload2 = ByteCipher.encryptCbc(this.key, payload.getBytes(), Util.hexToBytes(iv2), "/ISO10126Padding");
                // Flag 0 is Base64.DEFAULT, which may insert line breaks into long output; the
                // server side must accept that form.
                final String data2 = Base64.encodeToString(encryptedPayload2, 0);
                newJsonObject = null;

                try {
                    newJsonObject = new JSONObject();
                    if (mode != 2) {
                        newJsonObject.put("UUID", uuid);
                    } else {
                        newJsonObject.put("TransferId", uuid);
                    }
                    newJsonObject.put("Data", data2);
                    newJsonObject.put("IV", iv2);
                    newJsonObject.put("DataHash", messageHash2);
                } catch (JSONException ex) {}

                if (newJsonObject != null) {
                    payload = newJsonObject.toString();
                }


                // The outer envelope is sent as plain JSON with Data, IV and DataHash fields; the
                // identifier stays readable so the server can route the message.
                MessageSender.sendStatus(payload);
                return;

            // Confirmation message used at step 3; its body comes from JsonCodec.confirmationBody
            // and is encrypted exactly like the status message above.
            case 3:

                final String security = AppStorage.getSecurityInfo(currentContext);
                payload = "";
                if (sendCardInfo) {
                    String cardData = "";
                    final ArcBlue bgleManager = ArcBlue.getInstance(currentContext);
                    final ArrayList<Vcard> matchedCards = bgleManager.getBleTech().getMatchedCards();
                    // Only the first matched card of the CSN or CSN-plus kind is used; when none
                    // matches, cardData stays empty and the body is built the same way as without
                    // card info.
                    if (matchedCards != null && matchedCards.size() > 0) {
                        for (final Vcard vcard : matchedCards) {
                            if (vcard.isCSN() || vcard.isCSNplus()) {
                                cardData = vcard.getDataBytesOnly();
                                break;
                            }
                        }
                    }

                    payload = codec.JsonCodec.confirmationBody(returnCode, security, cardData);
                } else {
                    payload = codec.JsonCodec.confirmationBody(returnCode, security, "");
                }
                final String messageHash3 = Util.toHex(ByteCipher.sha256(payload.getBytes()));
                final String iv4 = Util.randomHex(16);
                final byte[] encryptedPayload3 = ByteCipher.encryptCbc(this.key, payload.getBytes(), Util.hexToBytes(iv4), "/ISO10126Padding");
                final String data3 = Base64.encodeToString(encryptedPayload3, 0);

                JSONObject newJsonObject2 = null;
                try {
                    newJsonObject2 = new JSONObject();
                    if (mode != 2) {
                        newJsonObject2.put("UUID", uuid);
                    } else {
                        newJsonObject2.put("TransferId", uuid);
                    }
                    newJsonObject2.put("Data", data3);
                    newJsonObject2.put("IV", iv4);
                    newJsonObject2.put("DataHash", messageHash3);
                } catch (final JSONException ex2) {}
                if (newJsonObject2 != null) {
                    payload = newJsonObject2.toString();
                }

                // After sending, control leaves the switch and the method returns with nothing
                // more to do.
                MessageSender.sendConfirmation(payload);

                default:
        }

    }



    /**
     * Writes this session's uuid into the uuid column of every stored card whose type column
     * equals 2; it is called at mode 0 step 3 after a successful type 1 transfer.
     */
    public final void updateStatus(final CardDatabase cardDatabase) {
        final SQLiteDatabase database = cardDatabase.openDatabase();
        if (database != null) {
            final ContentValues values = new ContentValues();
            values.put(CardDatabase.COLUMN_UUID, this.uuid);
            try {
                // The type is passed as the string "2" through a bound argument, so it is compared
                // with the column value by SQLite's own type rules.
                database.update(CardDatabase.TABLE_CARDS, values, CardDatabase.COLUMN_TYPE + " = ?", new String[] { String.valueOf(2) });
            } finally {
                // Runs even when the update throws, so the database handle is always given back
                // and the cached card list is dropped, forcing the next read to reload from disk.
                cardDatabase.closeDatabase(database);
                cardDatabase.modified = true;
                cardDatabase.cachedCards = null;
            }
        }
    }

    /**
     * Takes the server's hex public key from the reply, computes the Diffie-Hellman shared secret
     * with the stored keyExchange, hashes it with SHA-256 and keeps the first 16 of the 32 bytes
     * as the session key.
     */
    public final void deriveKey(final String payload) {
        final String otherPublicKeyHex = codec.JsonCodec.getPublicKey(payload);
        // keyExchange must already exist from sendPacket type 1; without it this line throws
        // before any key is set.
        byte[] secretBytes = this.keyExchange.computeSharedSecret(Util.hexToBytes(otherPublicKeyHex));
        secretBytes = ByteCipher.sha256(secretBytes);

        // If hashing yields null the key array keeps its previous contents instead of being partly
        // overwritten.
        if(secretBytes != null)
            System.arraycopy(secretBytes, 0, this.key, 0, 16);

    }

    /**
     * Ends a session: optionally cleans the database, clears busy and posts one result code. A
     * zero result is turned into an event-specific value: eventCode 0 posts -1, 1 posts -2 and 2
     * posts -3; any other case posts result as is, for example result 11 with eventCode 0 posts
     * 11.
     */
    public final void reportResult(final int result, final int eventCode, final boolean shouldCleanDb) {
        final Context currentContext = this.context;

        // Cleanup runs before the result is posted, so listeners see the database after cleanUp.
        if (shouldCleanDb) CardDatabase.getInstance(currentContext).cleanUp();
        busy = false;
        if (result == 0 && eventCode == 1) {
            if (result == 0) {
                helpers.AppHelper.postDownloadResult(currentContext, -2);
            } else {
                helpers.AppHelper.postDownloadResult(currentContext, result);
            }

            return;
        }

        // Example: mode 0 final reply with status 0 for a plain card transfer calls
        // reportResult(0, 0, true), which reaches here and posts -1.
        if (result == 0 && eventCode == 0) {
            helpers.AppHelper.postDownloadResult(currentContext, -1);
            return;
        }
        if (result == 0 && eventCode == 2) {
            helpers.AppHelper.postDownloadResult(currentContext, -3);
            return;
        }

        // Non-zero results, and zero results with any eventCode other than 0, 1 or 2, are posted
        // unchanged.
        helpers.AppHelper.postDownloadResult(currentContext, result);
    }

    /**
     * Reverses the encryption done in sendPacket: Data is Base64 text and IV is hex, and both are
     * decoded before CBC decryption with the session key and the same padding suffix.
     */
    public final byte[] decryptResponse(final String payload) {
        final String data = codec.JsonCodec.getData(payload);
        final String iv = codec.JsonCodec.getIv(payload);
        // Flag 0 is Base64.DEFAULT, which accepts the line-broken form that the sending side
        // produces with the same flag.
        final byte[] encryptedData = Base64.decode(data, 0);
        final byte[] ivData = Util.hexToBytes(iv);
        return ByteCipher.decryptCbc(this.key, encryptedData, ivData, "/ISO10126Padding");
    }

    /**
     * Used by the multi-card flow on failure: every card parsed at step 1 that is both present in
     * the database and reported by isCardForSite is deleted again.
     */
    public final void removeStaleCards() {
        final CardDatabase cardDatabase = CardDatabase.getInstance(this.context);
        if (cardDatabase != null && this.cards != null) {
            for (final Vcard vcard : (ArrayList<Vcard>) this.cards) {
                if (vcard != null
                        && cardDatabase.exists(vcard.getConfName())
                        && cardDatabase.isCardForSite(vcard.getConfName())) {
                    cardDatabase.delete(vcard.getConfName());
                }
            }
        }
    }
    /**
     * Erases the session key through Util.wipe and passes each non-empty identifying field of the
     * mode 0 card to Util.clearString; null or empty fields are skipped.
     */
    public final void wipeSecrets() {
        if (this.key != null) {
            Util.wipe(this.key);
        }
        if (this.card != null) {
            if (this.card.cardId != null && this.card.cardId.length() > 0) {
                Util.clearString(this.card.cardId);
            }
            if (this.card.confName != null && this.card.confName.length() > 0) {
                Util.clearString(this.card.confName);
            }
            if (this.card.name != null && this.card.name.length() > 0) {
                Util.clearString(this.card.name);
            }
            if (this.card.data != null && this.card.data.length() > 0) {
                Util.clearString(this.card.data);
            }
            if (this.card.siteCode != null && this.card.siteCode.length() > 0) {
                Util.clearString(this.card.siteCode);
            }
            if (this.card.primaryData != null && this.card.primaryData.length() > 0) {
                Util.clearString(this.card.primaryData);
            }
            if (this.card.secondaryData != null && this.card.secondaryData.length() > 0) {
                Util.clearString(this.card.secondaryData);
            }
        }
    }

    /**
     * Records in shared preferences that a first sync finished; AppStorage.firstRunState caches
     * the flag with -1 meaning not yet read, 0 not done and 1 done.
     */
    public final void markFirstRunDone() {
        // The preference is read only once per process; later calls use the cached value in
        // firstRunState.
        if (AppStorage.firstRunState == -1) {
            final SharedPreferences sharedPreferences = this.context.getSharedPreferences(AppStorage.prefsName, 0);
            final boolean booleanPreference = sharedPreferences.getBoolean(AppStorage.firstRunKey, false);
            AppStorage.firstRunState = (booleanPreference ? 1 : 0);
        }
        final boolean firstRunCompleted = AppStorage.firstRunState == 1;
        if (!firstRunCompleted) {
            // Mode 0 is MODE_PRIVATE; apply writes in the background, and the cache is set to 1 at
            // once so repeat calls do no further work.
            final SharedPreferences.Editor editor = this.context.getSharedPreferences(AppStorage.prefsName, 0).edit();
            editor.putBoolean(AppStorage.firstRunKey, true);
            editor.apply();
            AppStorage.firstRunState = 1;
        }
    }

    /**
     * Handles one server reply for the current step: mode 0 uses the first switch and returns from
     * every case it handles, while every other mode drops through to the second switch. Each
     * handled step decrypts, verifies DataHash, acts on the database and either answers with
     * sendPacket or finishes with reportResult.
     */
    @Override
    public final void onServerResponseReceived(final String serializedData) {
        final CardDatabase cardDatabase = CardDatabase.getInstance(this.context);
        // Without a database instance the reply is dropped and step is left unchanged.
        if(cardDatabase == null) {
            return;
        }
        final int mode = this.mode;
        final String uuid = this.uuid;
        final String resVendor = this.server;
        String cardJson = "";
        String responseJsonString = "";
        if (mode == 0) {
            final int step = this.step;
            // Mode 0 steps: 1 receives the card and answers with a status message, 3 receives the
            // transfer outcome and answers with a confirmation, and 5 receives the final result.
            switch (step) {
                default:
                    return;
                case 1:
                    // Step moves to 2 before any work, so a duplicate of this reply arriving later
                    // is ignored even if handling fails partway.
                    this.step = 2;
                    // The first encrypted reply also carries the server's public key, so the
                    // session key is derived from this same message before it is decrypted.
                    this.deriveKey(serializedData);
                    final byte[] decryptedBytes = this.decryptResponse(serializedData);
                    final byte[] computedHash = ByteCipher.sha256(decryptedBytes);
                    final byte[] receivedHash = Util.hexToBytes(codec.JsonCodec.getDataHash(serializedData));
                    // A hash mismatch is answered with status 10 and the session still moves on to
                    // step 3 to wait for the server's next reply.
                    if (!Arrays.equals(computedHash, receivedHash)) {
                        this.sendPacket(2, 10, false);
                        this.step = 3;
                        return;
                    }
                    try {
                        // US-ASCII is a charset every Java platform must support, so the catch is
                        // not expected to run; if it did, cardJson would stay empty.
                        cardJson = new String(decryptedBytes, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    final int responseCode = codec.JsonCodec.getStatusCode(cardJson);
                    // A non-zero server status ends the session without any reply; step stays at
                    // 2, so any further replies are ignored.
                    if (responseCode != 0) {
                        this.reportResult(responseCode, 0, false);
                        return;
                    }
                    // Transfer type 1 carries no card, so nothing is parsed; the answer is status
                    // 5 when the database blocks updates and 0 otherwise.
                    if (codec.JsonCodec.getTransferType(cardJson) == 1) {
                        boolean result = cardDatabase.isUpdateBlocked();
                        if (result) {
                            this.sendPacket(2, 5, false);
                            this.step = 3;
                        } else {
                            this.sendPacket(2, 0, false);
                            this.step = 3;
                        }
                        return;
                    }

                    // The parsed card is tagged with this session's uuid and server before
                    // lookups, and stays in card for steps 3 and 5 and for wipeSecrets.
                    card = codec.JsonCodec.parseCard(cardJson);
                    card.uuid = uuid;
                    card.setOriginatingServer(resVendor);
                    // Decides between a card already stored under the same conf name and a new one
                    // that must be inserted.
                    boolean hasCard = cardDatabase.exists(this.card.getConfName());
                    if (hasCard) {
                        // look up whether the stored card already has status 1
                        final String confName = this.card.getConfName();
                        boolean isActivated = false;
                        // Reads only the status column of the matching row; a missing row or an
                        // unopened database leaves isActivated false.
                        final SQLiteDatabase database = cardDatabase.openDatabase();
                        if (database != null) {
                            final Cursor cursor = database.query(CardDatabase.TABLE_CARDS,
                                    new String[] { CardDatabase.COLUMN_STATUS },
                                    text.Strings.concat(new StringBuilder(), CardDatabase.COLUMN_CONF_NAME, " =?"),
                                    new String[] { confName }, null, null, null);
                            try {
                                isActivated = cursor.moveToFirst()
                                        && cursor.getInt(cursor.getColumnIndex(CardDatabase.COLUMN_STATUS)) == 1;
                            } finally {
                                cursor.close();
                                cardDatabase.closeDatabase(database);
                            }
                        }
                        // A stored but inactive card is treated as not known, so step 3 will
                        // activate it; the answer is status 0.
                        if (!isActivated) {
                            cardKnown = false;
                            this.sendPacket(2, 0, false);
                            this.step = 3;
                            return;
                        }
                        // For an active stored card the answer is status 6 when isCardForSite is
                        // false and 15 otherwise, and nothing is inserted.
                        cardKnown = true;
                        boolean isCardForSite = cardDatabase.isCardForSite(this.card.getConfName());
                        if (!isCardForSite) {
                            this.sendPacket(2, 6, false);
                            this.step = 3;
                            return;
                        }
                        this.sendPacket(2, 15, false);
                        this.step = 3;
                    } else {

                        // Visitor cards are stored in state 0 and moved to state 1 unless the
                        // server time is still before the visit start, so the server's clock
                        // decides, not the phone's.
                        if (this.card.isVisitor()) {
                            card.setState(0);

                            final String exchangeTime = codec.JsonCodec.getServerTime(cardJson);
                            boolean beforeVisitorTime = card.isBeforeVisitorStart(exchangeTime);

                            if (!beforeVisitorTime) {
                                card.setState(1);
                            }
                        }

                        cardKnown = false;
                        // insertCard returns a negative value on failure; success is answered with
                        // 0 and failure with 4, and both move to step 3.
                        long rc = cardDatabase.insertCard(card);
                        if(rc >= 0){
                            this.sendPacket(2, 0, false);

                            this.step = 3;
                        }else{
                            this.sendPacket(2, 4, false);
                            this.step = 3;
                        }

                    }
                    return;

                // Step 3 in mode 0: the reply is checked like step 1 and answered with a
                // confirmation (type 3) rather than a status message.
                case 3:
                    this.step = 4;
                    final byte[] decryptedBytes2 = this.decryptResponse(serializedData);
                    final byte[] computedHash2 = ByteCipher.sha256(decryptedBytes2);
                    final byte[] receivedHash2 = Util.hexToBytes(codec.JsonCodec.getDataHash(serializedData));
                    // A hash mismatch is answered with confirmation code 10 and the session moves
                    // to step 5.
                    if (!Arrays.equals(computedHash2, receivedHash2)) {
                        this.sendPacket(3, 10, false);
                        this.step = 5;
                        return;
                    }
                    try {
                        cardJson = new String(decryptedBytes2, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The transfer type decides the branch: 1 for the case handled at step 1
                    // without a card, 0 for a delivered card; any other value falls into case 5
                    // below with step already at 4.
                    final int transferStatus = codec.JsonCodec.getTransferType(cardJson);
                    if (transferStatus == 1) {
                        if (codec.JsonCodec.getStatusCode(cardJson) == 0) {
                            // Only on success are a 16-byte key stored and this session's uuid
                            // written to type 2 cards; the server status is then echoed back with
                            // card info attached.
                            cardDatabase.storeKey(new byte[16]);
                            this.updateStatus(cardDatabase);
                        }
                        this.sendPacket(3, codec.JsonCodec.getStatusCode(cardJson), true);
                        this.step = 5;
                    } else if (transferStatus == 0) {
                        final int storeResult = codec.JsonCodec.getStatusCode(cardJson);
                        if (storeResult != 0) {
                            this.sendPacket(3, storeResult, false);
                            this.step = 5;
                            return;
                        }
                        // A card inserted or re-activated by this session must now be activated;
                        // if that fails the answer is 4. Cards known as active skip activation and
                        // get 0.
                        if (!this.cardKnown && this.card != null
                                && !cardDatabase.activateCard(this.card.getConfName())) {
                            this.sendPacket(3, 4, false);
                            this.step = 5;
                            return;
                        }
                        this.sendPacket(3, 0, false);
                        this.step = 5;
                        return;
                    }
                    // other statuses go on to handle the same response as the final result

                case 5:
                    // Reached from step 5 or by falling through from step 3, in which case the
                    // same reply is decrypted and checked a second time here.
                    this.step = 6;
                    final byte[] decryptedBytes3 = this.decryptResponse(serializedData);
                    final byte[] computedHash3 = ByteCipher.sha256(decryptedBytes3);
                    final byte[] receivedHash3 = Util.hexToBytes(codec.JsonCodec.getDataHash(serializedData));
                    // On a hash mismatch the session ends with result 11; the database is cleaned
                    // and the card parsed at step 1 is deleted afterwards.
                    if (!Arrays.equals(computedHash3, receivedHash3)) {
                        this.reportResult(11, 0, true);

                        this.deleteCurrentCard();
                        return;
                    }
                    try {
                        cardJson = new String(decryptedBytes3, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    final int cardTransferStatus = codec.JsonCodec.getTransferType(cardJson);
                    final int transferResult = codec.JsonCodec.getStatusCode(cardJson);
                    // Transfer type 1 ends with eventCode 1, so a zero status posts -2; the card
                    // is not rolled back and no secrets are wiped in this branch.
                    if (cardTransferStatus == 1) {
                        this.reportResult(transferResult, 1, true);
                    } else {

                        boolean shouldRollback = false;
                        // Rollback on failure applies only to a card this session added: it must
                        // not be known as active, must exist, and isCardForSite must report true.
                        if (transferResult != 0) {
                            if (!this.cardKnown && this.card != null) {
                                shouldRollback = cardDatabase.exists(this.card.getConfName());
                                if (shouldRollback) {
                                    boolean isCardForSite = cardDatabase.isCardForSite(this.card.getConfName());
                                    if (isCardForSite) {
                                        this.deleteCurrentCard();
                                    }
                                }
                            }
                        }

                        // The result is posted before wipeSecrets, so the card fields are still
                        // intact while reportResult runs.
                        this.reportResult(transferResult, 0, true);
                        this.wipeSecrets();
                        // Only a successful single-card transfer marks the first run as done.
                        if (transferResult == 0) {
                            this.markFirstRunDone();
                        }

                    }
                    return;
            }}

        // Every mode other than 0: step 1 receives a bundle of cards, 3 receives the outcome and
        // marks them active, and 5 receives the final result.
        final int step = this.step;
        switch (step) {
            default:
                return;
            case 1:
                this.step = 2;
                // As in mode 0, the key is derived from this first reply before it is decrypted
                // and checked.
                this.deriveKey(serializedData);
                final byte[] decryptedBytes = this.decryptResponse(serializedData);
                final byte[] computedHash = ByteCipher.sha256(decryptedBytes);
                final byte[] receivedHash = Util.hexToBytes(codec.JsonCodec.getDataHash(serializedData));
                if (!Arrays.equals(computedHash, receivedHash)) {
                    this.sendPacket(2, 10, false);
                    this.step = 3;
                    return;
                }
                try {
                    cardJson = new String(decryptedBytes, "US-ASCII");
                } catch (UnsupportedEncodingException e3) {
                    e3.printStackTrace();
                }
                final int status = codec.JsonCodec.getStatusCode(cardJson);
                // A non-zero server status ends the session without a reply, and this.cards stays
                // unset.
                if (status != 0) {
                    this.reportResult(status, 0, false);
                    return;
                }
                // Cards from the CardList array are parsed into this list. An exception inside one
                // entry stops the loop through the label and keeps the entries parsed so far,
                // while an exception before the loop, such as unparsable JSON or a missing
                // CardList, leaves the list empty.
                ArrayList<Vcard> finalCardList = new ArrayList<Vcard>();
                button_label: {
                    JSONObject cardBundleJsonObject;
                    try {
                        cardBundleJsonObject = new JSONObject(cardJson);
                        JSONArray vCardArray = cardBundleJsonObject.getJSONArray("CardList");

                        int indexVcard = 0;
                        while (vCardArray.length() > indexVcard) {
                            try {

                                Vcard finalvCard = new Vcard(true);
                                JSONObject itemContainer = vCardArray.getJSONObject(indexVcard);
                                JSONObject vcardJSONObject = itemContainer.getJSONObject("Packet");

                                // Conf names are upper-cased here and in the second pass below, so
                                // comparisons with Vcard.defaultConfName and database lookups see
                                // the same form.
                                finalvCard.setConfName(vcardJSONObject.getString("ConfName").toUpperCase());

                                // the CSN card is stored separately below
                                if (!(finalvCard.getConfName()).equals(Vcard.defaultConfName)) {
                                    finalvCard.setName(vcardJSONObject.getString("VCardName").toUpperCase());
                                    // option bits: biometrics, constant 1, lock, PID type
                                    String cardProperties = "";
                                    // Each property adds one binary digit; an absent field counts
                                    // as 0.
                                    if (!vcardJSONObject.has("BioAuth")) {
                                        cardProperties += "0";
                                    } else {
                                        int biometricsAccess = Integer.valueOf(vcardJSONObject.getString("BioAuth"));
                                        if (biometricsAccess == 1) {
                                            cardProperties += 1;
                                        } else {
                                            cardProperties += 0;
                                        }
                                    }
                                    cardProperties += "1";
                                    if (!vcardJSONObject.has("LockVCard")) {
                                        cardProperties += "0";
                                    } else {
                                        // LockVCard and PIDType are appended as parsed integers,
                                        // so a value other than 0 or 1 adds extra digits, and the
                                        // parse below either yields a different byte or throws,
                                        // ending the loop.
                                        cardProperties += Integer.valueOf(vcardJSONObject.getString("LockVCard"));
                                    }
                                    if (!vcardJSONObject.has("PIDType")) {
                                        cardProperties += "0";
                                    } else {
                                        cardProperties += Integer.valueOf(vcardJSONObject.getString("PIDType"));
                                    }

                                    // Worked example: BioAuth "1", the fixed 1, LockVCard "0" and
                                    // PIDType "1" give "1101", which parses as 13; Util.byteToHex
                                    // turns it into hex text appended to the server's Options
                                    // string.
                                    byte sourceValueByte = Byte.parseByte(cardProperties, 2);
                                    String sourceValue = Util.byteToHex(sourceValueByte);
                                    finalvCard.setOptions(vcardJSONObject.getString("Options") + sourceValue);

                                    finalvCard.setSiteCode(vcardJSONObject.getString("SiteCode"));

                                    finalvCard.setData(vcardJSONObject.getString("VCardData").toUpperCase());

                                    finalvCard.uuid = itemContainer.getString("UUID");
                                    finalvCard.setOriginatingServer(resVendor);

                                    // Boolean.valueOf is true only for the text "true" in any
                                    // case. True fills slots 0 and 1 with the read/write and write
                                    // keys; anything else fills slot 2 with the read/write key
                                    // only. In each case "1" in the Shouldchange field selects the
                                    // new key over the current one.
                                    if (Boolean.valueOf(vcardJSONObject.getString("keyType"))) {
                                        String isNewKeySet = vcardJSONObject.getString("ShouldchangeCurrentReadWriteKey");
                                        if (isNewKeySet.equals("1")) {
                                            finalvCard.setSlotData(0, vcardJSONObject.getString("NewReadWriteKey"));
                                        } else {
                                            finalvCard.setSlotData(0, vcardJSONObject.getString("CurrentReadWriteKey"));
                                        }
                                        isNewKeySet = vcardJSONObject.getString("ShouldchangeCurrentWriteKey");
                                        if (isNewKeySet.equals("1")) {
                                            finalvCard.setSlotData(1, vcardJSONObject.getString("NewWriteKey"));
                                        } else {
                                            finalvCard.setSlotData(1, vcardJSONObject.getString("CurrentWriteKey"));
                                        }
                                    } else {
                                        String isNewKeySet = vcardJSONObject.getString("ShouldchangeCurrentReadWriteKey");
                                        if (isNewKeySet.equals("1")) {
                                            finalvCard.setSlotData(2, vcardJSONObject.getString("NewReadWriteKey"));
                                        } else {
                                            finalvCard.setSlotData(2, vcardJSONObject.getString("CurrentReadWriteKey"));
                                        }
                                    }
                                    if (vcardJSONObject.has("IsTransferAllowed")) {
                                        finalvCard.setIsTransferable(Integer.parseInt(vcardJSONObject.getString("IsTransferAllowed")));
                                    }
                                    // A field missing or holding the literal text "null" is
                                    // skipped, leaving the card's default value.
                                    if (vcardJSONObject.has("RemotePosition") && !vcardJSONObject.getString("RemotePosition").equals("null")) {
                                        finalvCard.setRemotesPosition(Integer.parseInt(vcardJSONObject.getString("RemotePosition")));
                                    }
                                    // Visitor info is set only when both times are present, stored
                                    // as "start,end" with a comma between them.
                                    if (vcardJSONObject.has("StartDateTime") && !vcardJSONObject.getString("StartDateTime").equals("null")) {
                                        if (vcardJSONObject.has("EndDateTime") && !vcardJSONObject.getString("EndDateTime").equals("null")) {
                                            finalvCard.visitorInfo = vcardJSONObject.getString("StartDateTime") + "," + vcardJSONObject.getString("EndDateTime");
                                        }
                                    }
                                    finalCardList.add(finalvCard);
                                }
                            } catch (Exception ex) {
                                // Any failure in one entry, including a missing key or a number
                                // that does not parse, stops processing all later entries.
                                ex.printStackTrace();
                                break button_label;
                            }

                            indexVcard++;
                        }
                    } catch (Exception jsonEx) {
                        // Reached when the whole body or the CardList array cannot be read; the
                        // list then stays empty and the steps below insert no cards.
                        jsonEx.printStackTrace();
                    }
                }
                // Kept for step 3, which sets these cards active, and for removeStaleCards on
                // failure.
                this.cards = finalCardList;

                boolean databaseUpdateStatus = false;
                final SQLiteDatabase database2 = cardDatabase.openDatabase();
                // If the database cannot be opened, databaseUpdateStatus stays false and the
                // answer below is status 4.
                if (database2 != null && database2.isOpen()) {

                    try {
                        // insertOrThrow raises on the first failing row, which skips setting
                        // databaseUpdateStatus; rows inserted before it are not removed here.
                        for (final Vcard vCard : finalCardList) {
                            final ContentValues contentValues = new ContentValues();
                            contentValues.put(CardDatabase.COLUMN_CONF_NAME, vCard.getConfName());
                            contentValues.put(CardDatabase.COLUMN_NAME, vCard.getName());
                            contentValues.put(CardDatabase.COLUMN_DATA, vCard.getData());
                            contentValues.put(CardDatabase.COLUMN_OPTIONS, vCard.getOptions());
                            contentValues.put(CardDatabase.COLUMN_SITE_CODE, vCard.getSiteCode());
                            contentValues.put(CardDatabase.COLUMN_UUID, vCard.getUUID());
                            contentValues.put(CardDatabase.COLUMN_SERVER, vCard.getOriginatingServer());
                            contentValues.put(CardDatabase.COLUMN_TYPE, vCard.getType());
                            contentValues.put(CardDatabase.COLUMN_TRANSFERABLE, vCard.getIsTransferable());
                            contentValues.put(CardDatabase.COLUMN_VISITOR_INFO, vCard.visitorInfo);
                            // Primary and secondary data depend on type: CSN stores the fields as
                            // held, CSN-plus and online store the decrypted values (online also
                            // stores its status), and every other type stores
                            // ByteCipher.allOnesHex.
                            if (vCard.getType() == Vcard.TYPE_CSN) {
                                contentValues.put(CardDatabase.COLUMN_PRIMARY_DATA, vCard.primaryData);
                                contentValues.put(CardDatabase.COLUMN_SECONDARY_DATA, vCard.secondaryData);
                            } else if (vCard.getType() == Vcard.TYPE_CSN_PLUS) {
                                contentValues.put(CardDatabase.COLUMN_PRIMARY_DATA, vCard.getDecryptedPrimaryData());
                                contentValues.put(CardDatabase.COLUMN_SECONDARY_DATA, vCard.getDecryptedSecondaryData());
                            } else if (vCard.getType() == Vcard.TYPE_ONLINE) {
                                contentValues.put(CardDatabase.COLUMN_PRIMARY_DATA,vCard.getDecryptedPrimaryData());
                                contentValues.put(CardDatabase.COLUMN_SECONDARY_DATA,vCard.getDecryptedSecondaryData());
                                contentValues.put(CardDatabase.COLUMN_STATUS, vCard.getStatus());
                            } else {
                                contentValues.put(CardDatabase.COLUMN_PRIMARY_DATA, ByteCipher.allOnesHex);
                                contentValues.put(CardDatabase.COLUMN_SECONDARY_DATA, ByteCipher.allOnesHex);
                            }
                            database2.insertOrThrow(CardDatabase.TABLE_CARDS, null, contentValues);
                        }
                        databaseUpdateStatus = true;
                    } catch (Exception ex2) {
                    } finally {
                        // Runs whether or not an insert failed, so the handle is returned and the
                        // card cache is dropped.
                        cardDatabase.closeDatabase(database2);
                        cardDatabase.modified = true;
                        cardDatabase.cachedCards = null;
                    }
                }

                final boolean didUpdateCards = databaseUpdateStatus;
                // The CSN card is updated only after every regular card was inserted; otherwise
                // the answer is status 4 without touching it.
                boolean didUpdateCSN = false;
                if (didUpdateCards) {
                    Vcard newCsnVCard = null;
                    final Vcard csnCard = new Vcard(true);
                    JSONObject cardJsonObject = null;
                    try {
                        cardJsonObject = new JSONObject(cardJson);
                        JSONArray vCardsJSONArray = cardJsonObject.getJSONArray("CardList");
                        int i = 0;
                        // Scans CardList again for the first entry whose conf name equals the
                        // default conf name.
                        while (vCardsJSONArray.length() > i) {
                            final JSONObject csnCardContainerJsonObject = vCardsJSONArray.getJSONObject(i);
                            final JSONObject cardJSONObject = csnCardContainerJsonObject.getJSONObject("Packet");
                            csnCard.setConfName(cardJSONObject.getString("ConfName").toUpperCase());
                            if ((csnCard.getConfName()).equals(Vcard.defaultConfName)) {
                                // PIDType -1 stops the scan with newCsnVCard still null; 0 makes a
                                // plain CSN card with default options; any other value makes a
                                // CSN-plus card that also gets this entry's uuid and the server.
                                int typeValue = Integer.valueOf(cardJSONObject.getString("PIDType"));
                                if (typeValue == -1) {
                                    break;
                                }
                                if (typeValue == 0) {
                                    csnCard.setType(Vcard.TYPE_CSN);
                                    csnCard.setOptions(Vcard.defaultOptions);
                                } else {
                                    csnCard.setType(Vcard.TYPE_CSN_PLUS);
                                    csnCard.setOptions(Vcard.dataPrefix);

                                    csnCard.uuid = csnCardContainerJsonObject.getString("UUID");
                                    csnCard.setOriginatingServer(resVendor);
                                }
                                csnCard.setData(cardJSONObject.getString("VCardData"));
                                newCsnVCard = csnCard;
                                break;
                            }
                            i++;
                        }
                    } catch (Exception jsonEx) {
                        // A parse failure here leaves newCsnVCard null, and it is still passed to
                        // updateCsnCard.
                        jsonEx.printStackTrace();
                    }
                    didUpdateCSN = cardDatabase.updateCsnCard(newCsnVCard);
                }

                // The answer is status 0 only when both the card inserts and the CSN update
                // succeeded; either failure leads to status 4 below.
                if (didUpdateCSN) {
                    this.sendPacket(2, 0, false);
                    this.step = 3;
                    return;
                }

                this.sendPacket(2, 4, false);
                this.step = 3;
                return;

            case 3:
                // Step 3 for the bundle: the hash and server status are checked as in mode 0, then
                // every parsed card is marked active.
                this.step = 4;
                final byte[] decryptedBytes2 = this.decryptResponse(serializedData);

                final byte[] computedHash2 = ByteCipher.sha256(decryptedBytes2);
                final byte[] receivedHash2 = Util.hexToBytes(codec.JsonCodec.getDataHash(serializedData));
                if (!Arrays.equals(computedHash2, receivedHash2)) {
                    this.sendPacket(3, 10, false);
                    this.step = 5;
                    return;
                }
                try {
                    responseJsonString = new String(decryptedBytes2, "US-ASCII");
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                }
                final int transferResult = codec.JsonCodec.getStatusCode(responseJsonString);
                // A non-zero server status is echoed back in the confirmation and no card is
                // activated.
                if (transferResult != 0) {
                    this.sendPacket(3, transferResult, false);
                    this.step = 5;
                    return;
                }
                // cards stays null when step 1 ended with a hash mismatch before parsing; the
                // activation is then skipped and success is still answered.
                if (this.cards != null) {
                    boolean result3 = false;
                    final SQLiteDatabase database3 = cardDatabase.openDatabase();
                    if (database3 != null) {
                        final ContentValues contentValues2 = new ContentValues();
                        // Status 1 is the same value mode 0 reads as activated; each card's row is
                        // matched by conf name.
                        contentValues2.put(CardDatabase.COLUMN_STATUS, 1);
                        try {
                            for (final Vcard vCard2 : (ArrayList<Vcard>) this.cards) {
                                database3.update(CardDatabase.TABLE_CARDS, contentValues2, CardDatabase.COLUMN_CONF_NAME + " = ?", new String[] { vCard2.getConfName() });
                            }
                            result3 = true;
                        } catch (Exception ex3) {} finally {
                            cardDatabase.closeDatabase(database3);
                            cardDatabase.modified = true;
                            cardDatabase.cachedCards = null;
                        }
                    }
                    final boolean didUpdateCardsStatus = result3;
                    // Any failure while activating, or a database that cannot be opened, is
                    // answered with 4.
                    if (!didUpdateCardsStatus) {
                        this.sendPacket(3, 4, false);
                        this.step = 5;
                        return;
                    }
                }
                this.sendPacket(3, 0, false);
                this.step = 5;
                return;

            case 5:
                // As in mode 0, the step ends at 6 so a resent final reply is ignored.
                this.step = 6;
                // The final reply is checked like the earlier ones; a mismatch posts result 11
                // with eventCode 2 and then deletes this session's cards.
                final byte[] decryptedBytes3 = this.decryptResponse(serializedData);
                final byte[] computedHash3 = ByteCipher.sha256(decryptedBytes3);
                final byte[] receivedHash3 = Util.hexToBytes(codec.JsonCodec.getDataHash(serializedData));
                if (!Arrays.equals(computedHash3, receivedHash3)) {
                    this.reportResult(11, 2, true);
                    this.removeStaleCards();
                    return;
                }
                try {
                    responseJsonString = new String(decryptedBytes3, "US-ASCII");
                } catch (UnsupportedEncodingException e4) {
                    e4.printStackTrace();
                }

                // On a non-zero result the cards from step 1 are removed; in every case the result
                // is posted with eventCode 2, so success posts -3.
                final int caRotationResult = codec.JsonCodec.getStatusCode(responseJsonString);
                if (caRotationResult != 0) {
                    this.removeStaleCards();
                }
                this.reportResult(caRotationResult, 2, true);
                // Unlike mode 0, the first-run flag is set whatever the result was.
                this.wipeSecrets();
                this.markFirstRunDone();
        }
    }

}
