/*
 * Represents one stored card: its id, hex-encoded names, an options string whose bits drive
 * display and encryption, and its data slots. A static initializer assembles the default names,
 * site code, options and header from a shared character table, and createCard combines these with
 * a device-derived value to make a new card. Data written through setData, setSlot or setSlotData
 * is encrypted, when required, under a key built from shared key material plus the current card
 * id, and the getters decrypt with that same key. Options must therefore be set before setData,
 * and the id should be in place before any encrypted write.
 */
package com.evrivo.developmentkit;

import android.content.ContentValues;
import android.content.Context;

import java.util.Objects;

import numeric.ArrayIndexer;
import device.DeviceIdProvider;
import text.BuilderUtil;

public class Vcard {
    /**
     * Card type codes stored in type; isCSN and isCSNplus compare against the literal values 1 and
     * 2, so these codes must keep those numbers.
     */
    public static final int TYPE_CSN = 1;
    public static final int TYPE_CSN_PLUS = 2;

    public static final int TYPE_DEFAULT = 0;

    /**
     * Assigned by the Vcard(boolean) constructor when visit is true.
     */
    public static final int TYPE_ONLINE = 3;

    public static final String defaultSiteCode;

    public static final String defaultName;

    public static final String defaultConfName;

    /**
     * Text form of defaultConfName's hex bytes, uppercased; verifyChecksum compares against it.
     */
    public static final String confNameHash;

    public static final String defaultOptions;

    public static final String dataPrefix;

    /**
     * Placed in front of the HMAC hex in createCard's setData call.
     */
    public static final  String dataHeader;

    /**
     * Starts at 1 for every new card, including the copy-constructor base before the source's
     * index overwrites it.
     */
    public int index = 1;

    public int type;
    public String cardId;
    public String confName;
    public String name;
    public String data;
    public String options;
    public String primaryData;
    public String secondaryData;
    public String uuid;
    public String originatingServer;
    public int status;
    public int remotesPosition;
    public String visitorInfo;
    public int state;
    public int transferable;
    /**
     * Last slot written by setSlot: 0 primary, 1 secondary, 2 both; -1 until the first write.
     */
    public int dataSlot;
    public String siteCode;
    /**
     * Caches of the text form of confName and name; the matching setters clear them and the ASCII
     * getters rebuild them on demand.
     */
    public String confNameAscii;
    public String nameAscii;

    // Default strings are assembled from the shared character table.
    static {
        // Each default follows the same pattern: positions into Util.charTable() go into a
        // 100-slot array, the first n of them are read in order, and the characters are joined;
        // only the used prefix of each array matters.
        int[] siteIndices = new int[100];
        char[] siteChars = Util.charTable();
        int firstIndex = ArrayIndexer.index(51, 15, 3);
        int pos = 0;
        siteIndices[0] = firstIndex;
        siteIndices[1] = ArrayIndexer.index(35, 14, 3);
        siteIndices[2] = ArrayIndexer.shiftedIndex(33, 1, 3);
        siteIndices[3] = ArrayIndexer.shiftedIndex(36, 1, 2);
        StringBuilder siteBuilder = new StringBuilder(100);
        for (int n = 0; n < 4; n++) {
            siteBuilder.append(siteChars[siteIndices[n]]);
        }
        defaultSiteCode = siteBuilder.toString();

        int[] nameIndices = new int[100];
        char[] nameChars = Util.charTable();
        nameIndices[0] = ArrayIndexer.index(51, 15, 3);
        nameIndices[1] = ArrayIndexer.index(135, 15, 1);
        nameIndices[2] = ArrayIndexer.index(51, 15, 3);
        nameIndices[3] = ArrayIndexer.index(17, 15, 2);
        nameIndices[4] = ArrayIndexer.index(55, 16, 0);
        nameIndices[5] = ArrayIndexer.index(72, 16, 3);
        nameIndices[6] = ArrayIndexer.index(55, 16, 0);
        nameIndices[7] = ArrayIndexer.index(17, 15, 2);
        nameIndices[8] = ArrayIndexer.index(70, 15, 0);
        nameIndices[9] = ArrayIndexer.index(15, 14, 2);
        nameIndices[10] = ArrayIndexer.index(17, 15, 2);
        nameIndices[11] = ArrayIndexer.index(100, 7, 1);
        nameIndices[12] = ArrayIndexer.index(55, 16, 0);
        nameIndices[13] = ArrayIndexer.index(26, 8, -1);
        nameIndices[14] = ArrayIndexer.index(55, 16, 0);
        nameIndices[15] = ArrayIndexer.index(70, 15, 0);
        nameIndices[16] = ArrayIndexer.index(55, 16, 0);
        nameIndices[17] = ArrayIndexer.index(72, 16, 3);
        nameIndices[18] = ArrayIndexer.index(55, 16, 0);
        nameIndices[19] = Util.baseIndex(100) * 7;
        nameIndices[20] = ArrayIndexer.index(55, 16, 0);
        nameIndices[21] = ArrayIndexer.index(51, 15, 3);
        nameIndices[22] = ArrayIndexer.index(70, 15, 0);
        nameIndices[23] = ArrayIndexer.index(15, 14, 2);
        nameIndices[24] = ArrayIndexer.index(17, 15, 2);
        nameIndices[25] = ArrayIndexer.index(72, 16, 3);
        nameIndices[26] = ArrayIndexer.index(17, 15, 2);
        nameIndices[27] = ArrayIndexer.index(17, 15, 2);
        StringBuilder nameBuilder = new StringBuilder(100);
        for (int n = 0; n < 28; n++) {
            nameBuilder.append(nameChars[nameIndices[n]]);
        }
        defaultName = nameBuilder.toString().toUpperCase();

        int[] confIndices = new int[100];
        char[] confChars = Util.charTable();
        confIndices[0] = ArrayIndexer.index(17, 15, 2);
        confIndices[1] = ArrayIndexer.index(135, 15, 1);
        confIndices[2] = ArrayIndexer.index(55, 16, 0);
        confIndices[3] = ArrayIndexer.shiftedIndex(26, 8, 1);
        confIndices[4] = ArrayIndexer.index(55, 16, 0);
        confIndices[5] = ArrayIndexer.index(140, 7, 2);
        confIndices[6] = ArrayIndexer.index(55, 16, 0);
        confIndices[7] = ArrayIndexer.index(55, 16, 0);
        confIndices[8] = ArrayIndexer.index(70, 15, 0);
        confIndices[9] = ArrayIndexer.index(15, 14, 2);
        confIndices[10] = ArrayIndexer.index(17, 15, 2);
        confIndices[11] = ArrayIndexer.index(100, 7, 1);
        confIndices[12] = ArrayIndexer.index(55, 16, 0);
        confIndices[13] = ArrayIndexer.shiftedIndex(26, 8, 1);
        confIndices[14] = ArrayIndexer.index(55, 16, 0);
        confIndices[15] = ArrayIndexer.index(70, 15, 0);
        confIndices[16] = ArrayIndexer.index(55, 16, 0);
        confIndices[17] = ArrayIndexer.index(72, 16, 3);
        confIndices[18] = ArrayIndexer.index(55, 16, 0);
        confIndices[19] = Util.baseIndex(100) * 7;
        confIndices[20] = ArrayIndexer.index(55, 16, 0);
        confIndices[21] = ArrayIndexer.index(51, 15, 3);
        confIndices[22] = ArrayIndexer.index(70, 15, 0);
        confIndices[23] = ArrayIndexer.index(15, 14, 2);
        confIndices[24] = ArrayIndexer.index(17, 15, 2);
        confIndices[25] = ArrayIndexer.index(72, 16, 3);
        confIndices[26] = ArrayIndexer.index(17, 15, 2);
        confIndices[27] = ArrayIndexer.index(17, 15, 2);
        StringBuilder confBuilder = new StringBuilder(100);
        for (int n = 0; n < 28; n++) {
            confBuilder.append(confChars[confIndices[n]]);
        }
        defaultConfName = confBuilder.toString().toUpperCase();
        // Converted from hex to bytes and then to text once here, so verifyChecksum need not
        // decode the default conf name on every call.
        confNameHash = AppStorage.toAscii(Util.hexToBytes(defaultConfName)).toUpperCase();

        int[] optionIndices = new int[100];
        char[] optionChars = Util.charTable();
        optionIndices[0] = ArrayIndexer.index(15, 14, 2);
        optionIndices[1] = ArrayIndexer.index(35, 14, 3);
        StringBuilder optionBuilder = new StringBuilder(100);
        for (int n = 0; n < 2; n++) {
            optionBuilder.append(optionChars[optionIndices[n]]);
        }
        defaultOptions = optionBuilder.toString();

        int[] prefixIndices = new int[100];
        char[] prefixChars = Util.charTable();
        prefixIndices[0] = ArrayIndexer.index(72, 16, 2);
        prefixIndices[1] = ArrayIndexer.index(35, 14, 3);
        StringBuilder prefixBuilder = new StringBuilder(100);
        for (int n = 0; n < 2; n++) {
            prefixBuilder.append(prefixChars[prefixIndices[n]]);
        }
        dataPrefix = prefixBuilder.toString();

        int[] headerIndices = new int[100];
        char[] headerChars = Util.charTable();
        headerIndices[0] = ArrayIndexer.index(15, 14, 2);
        headerIndices[1] = ArrayIndexer.index(15, 14, 2);
        headerIndices[2] = ArrayIndexer.index(15, 14, 2);
        headerIndices[3] = ArrayIndexer.index(17, 15, 2);
        StringBuilder headerBuilder = new StringBuilder(100);
        // Reuses pos, declared as zero above and untouched until here, as the loop counter.
        for (; pos < 4; pos++) {
            headerBuilder.append(headerChars[headerIndices[pos]]);
        }
        dataHeader = headerBuilder.toString();
    }

    /**
     * Base state for cards: empty strings for the text fields, no slot written, not transferable;
     * uuid, originatingServer and visitorInfo stay null.
     */
    public Vcard() {
        cardId = "";
        confName = "";
        name = "";
        data = "";
        options = "";
        siteCode = "";
        primaryData = "";
        secondaryData = "";
        type = TYPE_DEFAULT;
        dataSlot = -1;
        transferable = 0;
        confNameAscii = null;
        nameAscii = null;
    }

    /**
     * Builds a card with every text field empty rather than null, remote position 2 and state 1;
     * visit selects the online type with zero status, otherwise the default type.
     */
    public Vcard(boolean visit) {
        cardId = "";
        confName = "";
        name = "";
        data = "";
        options = "";
        siteCode = "";
        primaryData = "";
        secondaryData = "";
        uuid = "";
        originatingServer = "";
        remotesPosition = 2;
        transferable = 0;
        dataSlot = -1;
        if (visit) {
            type = TYPE_ONLINE;
            status = 0;
        }
        else {
            type = TYPE_DEFAULT;
        }
        visitorInfo = "";
        state = 1;
        confNameAscii = null;
        nameAscii = null;
    }

    /**
     * Copies the fields from sourceCard after the no-argument constructor resets the defaults.
     * data is copied raw, so encrypted data stays encrypted under the source id's key, which
     * matches because the id is copied too. Slot contents are copied only with withTags and
     * otherwise stay empty; the ASCII caches start null and are rebuilt on demand.
     */
    public Vcard(Vcard sourceCard, boolean withTags) {
        this();
        this.cardId = sourceCard.getId();
        this.confName = sourceCard.getConfName();
        this.name = sourceCard.getName();
        this.data = sourceCard.data;
        this.options = sourceCard.getOptions();
        this.siteCode = sourceCard.getSiteCode();
        this.dataSlot = sourceCard.dataSlot;
        this.index = sourceCard.getIndex();
        this.type = sourceCard.getType();
        this.uuid = sourceCard.getUUID();
        this.originatingServer = sourceCard.getOriginatingServer();
        this.status = sourceCard.getStatus();
        this.remotesPosition = sourceCard.getRemotesPosition();
        this.transferable = sourceCard.getIsTransferable();
        this.visitorInfo = sourceCard.visitorInfo;
        this.state = sourceCard.getState();
        if (withTags) {
            this.primaryData = sourceCard.primaryData;
            this.secondaryData = sourceCard.secondaryData;
        }
    }

    /**
     * Returns a TYPE_CSN card with the default names, site code and options. Its data is
     * dataHeader followed by the hex of the first 4 bytes of an HMAC-SHA256 computed from the
     * device id hex and a value built from 16 scratch bytes plus the device tag; when aval is
     * false, random hex is appended to that value first. Slot 0 receives the device id hex and
     * slot 1 random hex, both unencrypted.
     */
    public static Vcard createCard(Context ctx, boolean aval) {
        Vcard v = new Vcard();

        v.setName(defaultName);
        v.setConfName(defaultConfName);
        v.setSiteCode(defaultSiteCode);
        v.setOptions(defaultOptions);

        String friendName = Util.toHex(Util.randomBytes());
        String deviceAddress = Util.toHex(new DeviceIdProvider(2).getDeviceId(ctx));
        StringBuilder sb = new StringBuilder();
        // Scratch buffer whose first 16 bytes prefix the card data.
        byte[] bArr = new byte[32];
        // byte1Rand is the absolute product of two absolute random values, so the threshold tests
        // below see a non-negative number.
        int byte0Rand = Math.abs(ByteCipher.randomByte());
        int byte1Rand = Math.abs(Math.abs(ByteCipher.randomByte()) * byte0Rand);
        ByteCipher.randomByte();

        byte byte3Rand = ByteCipher.pickRandomByte();

        bArr[13] = 39;
        // Adjusts byte 6 or byte 1 only when byte1Rand is at least 105. Above 63 squared (3969),
        // byte 6 changes and byte1Rand grows by one, so 4000 becomes 4001 before byte18Rand is
        // derived; from 105 to 3969, byte 1 changes only when the parity matches the quotient.
        if (byte1Rand >= 105) {
            if (((double) byte1Rand) > Math.pow(63.0d, 2.0d)) {
                bArr[6] = (byte) ((int) ArrayIndexer.seriesTerm((byte1Rand * 2)+1, 2.0d, 1.0d, bArr[6]));
                byte1Rand++;
            } else if (byte1Rand % 2 == ArrayIndexer.quotient((byte3Rand * byte3Rand), byte3Rand+1, byte3Rand+1, 4)) {
                bArr[1] = (byte) ((int) ArrayIndexer.seriesTerm((byte1Rand * 2)+1, 2.0d, 1.0d, bArr[1]));
            }
        }

        bArr[10] = 46;
        // byte18Rand = byte1Rand + 2 and byte19Rand = 2 * byte1Rand + 2; for byte1Rand 10 these
        // are 12 and 22.
        int byte18Rand = byte1Rand+1+1;
        int byte19Rand = byte1Rand+byte18Rand;

        bArr[0] = (byte) (byte3Rand / byte18Rand);

        bArr[ByteCipher.getMixByte(byte19Rand)] = (byte) (ByteCipher.computeSeriesC(byte18Rand) + 143);
        bArr[5] = (byte) (bArr[ByteCipher.getMixByte(byte19Rand)] + 94);
        bArr[7] = -10;

        // Runs the same threshold tests three times against byte18Rand. For non-negative
        // byte18Rand, the final write of each pass lands in bytes 16 to 31, outside the 16 bytes
        // later sliced into the card data.
        for (int byte1RandTMP=0;byte1RandTMP<3;byte1RandTMP++) {
            if (byte18Rand < 105) {
                byte19Rand++;
            } else if (((double) byte18Rand) > Math.pow(63.0d, 2.0d)) {
                bArr[6] = (byte) ((int) ArrayIndexer.seriesTerm(byte18Rand * 2+1, 2.0d, 1.0d, bArr[6]));
                byte18Rand++;
            } else if (byte18Rand % 2 == ArrayIndexer.quotient((byte3Rand * byte3Rand), byte3Rand+1, byte3Rand+1, 4)) {
                bArr[1] = (byte) ((int) ArrayIndexer.seriesTerm((byte18Rand * 2)+1, 2.0d, 1.0d, bArr[1]));
            }
            bArr[byte18Rand%16+16] = (byte) (((byte) byte18Rand * byte3Rand) + byte0Rand);
        }
        bArr[11] = 98;
        bArr[ByteCipher.computeIndex(byte0Rand, byte18Rand)] = 49;
        bArr[2] = (byte) (bArr[ByteCipher.getMixByte(byte19Rand)] + 21);
        bArr[ByteCipher.computeSeriesC(byte19Rand)] = -27;
        byte seriesB = ByteCipher.computeSeriesB(byte18Rand);
        bArr[ByteCipher.computeSeriesB(byte3Rand) + seriesB] = (byte) (bArr[ByteCipher.halfValue(byte0Rand, byte19Rand) - 1] + 45);

        int byte27Rand = (byte18Rand*byte19Rand)-byte19Rand;
        int tempValR = 0;
        boolean matched;
        // Any exception, such as division by a zero mix byte or an index out of range, jumps to
        // the catch branch, which sets matched to false and writes bytes 4 and 9 and the halfValue
        // position.
        try {
            matched = byte27Rand / ByteCipher.getMixByte(byte0Rand) == 12;
            if (matched) {
                // Because of integer truncation, only the pass where byte18Rand is 1 adds
                // anything. Each pass writes index (n-1) % 32, so for byte18Rand 3 bytes 2 and 1
                // become 0 and byte 0 becomes 1, leaving tempValR at 1 and byte18Rand at 0.
                while (byte18Rand > 0) {
                    tempValR = (int) (1.0 / Math.pow(byte18Rand, 4.0) + tempValR);
                    byte18Rand--;
                    bArr[byte18Rand % 32] = (byte) tempValR;
                }
            }
        } catch (Exception exc) {
            matched = false;
            int byte13Rand = ByteCipher.halfValue(byte18Rand, byte19Rand);
            bArr[byte13Rand] = -13;
            bArr[4] = -83;

            bArr[9] = bArr[ByteCipher.computeSeriesC(byte18Rand)];
        }

        // This is reached only with byte18Rand at 0 after the loop, so the assignment gives
        // (int)(-1.0 / 1.0) = -1.
        if (matched && ArrayIndexer.deviation(Math.pow(3.140000104904175, 4.0) / 90.0, tempValR, 100.0, 100.0) < 1.0) {
            byte19Rand = (int) (-1.0 / Math.pow(byte18Rand * 2 + 1, 2.0));
        }

        // Byte arithmetic wraps on the cast: bArr[3] of 0 gives -132, which is stored as 124.
        bArr[1] = (byte) (bArr[3] - 132);
        bArr[ByteCipher.computeIndex(byte0Rand, byte19Rand)*2] = bArr[ByteCipher.computeIndex(byte3Rand, byte19Rand)];

        bArr[15] = 52;

        // Only bytes 0 to 15 of the scratch buffer enter the hex string, followed by the device
        // tag.
        sb.append(Util.toHex(Util.slice(0, 16, bArr)));
        sb.append(AppContextProvider.getDeviceTag(ctx));
        String cardData = sb.toString();
        if (!aval) {
            cardData = BuilderUtil.newBuilder(cardData).append(Util.randomHex(2)).toString();
        }
        // setData encrypts or stores the value unchanged depending on bit 0 of the default options
        // set above; the 4 HMAC bytes give 8 hex digits after dataHeader.
        v.setData(dataHeader+Util.toHex(Util.slice(0, 4, ByteCipher.hmacSha256(deviceAddress, Util.hexToBytes(cardData)))));
        // Both writes are unencrypted, and after them dataSlot is 1.
        v.setSlot(0, deviceAddress, false);
        v.setSlot(1, friendName, false);
        v.setType(TYPE_CSN);
        return v;
    }

    /**
     * Passes the first 14 bytes through hex and back, converts them to text, uppercases it and
     * reports whether it equals confNameHash, so letter case in the input does not affect the
     * match.
     */
    public static boolean verifyChecksum(byte[] faceNotFoundValue) {
        String checksum = AppStorage.toAscii(Util.hexToBytes((Util.toHex(Util.slice(0, 14, faceNotFoundValue)))));
        checksum = checksum.toUpperCase();
        return checksum.equals(confNameHash);
    }

    /**
     * Fills every card column with random hex of the given size; type, state and index also
     * receive hex strings.
     */
    public static ContentValues random() {
        ContentValues cv = new ContentValues();

        cv.put(CardDatabase.COLUMN_CONF_NAME, Util.randomHex(14));
        cv.put(CardDatabase.COLUMN_NAME, Util.randomHex(14));
        cv.put(CardDatabase.COLUMN_DATA, Util.randomHex(48));
        cv.put(CardDatabase.COLUMN_TYPE, Util.randomHex(1));
        cv.put(CardDatabase.COLUMN_OPTIONS, Util.randomHex(2));
        cv.put(CardDatabase.COLUMN_STATE, Util.randomHex(1));
        cv.put(CardDatabase.COLUMN_PRIMARY_DATA, Util.randomHex(16));
        cv.put(CardDatabase.COLUMN_SECONDARY_DATA, Util.randomHex(16));
        cv.put(CardDatabase.COLUMN_UUID, Util.randomHex(16));
        cv.put(CardDatabase.COLUMN_SERVER, Util.randomHex(16));
        cv.put(CardDatabase.COLUMN_INDEX, Util.randomHex(1));

        return cv;
    }

    /**
     * Ignores a null value; otherwise setSlot encrypts it with the derived key and stores it in
     * the chosen slot.
     */
    public final void setSlotData(int endOfDay, String designId) {
        if (designId == null)
        {
            return;
        }
        setSlot(endOfDay, designId,true);
    }

    /**
     * Each display flag is one bit of the first options byte: bit 0 plain data, bit 1 site code,
     * bit 2 conf name, bits 3 to 6 the four buttons.
     */
    public boolean canDisplayConfName() { return Util.isBitSet(getOptionsHeader(), 2); }
    public boolean canDisplayButtonLeft1() {
        return Util.isBitSet(getOptionsHeader(), 3);
    }
    public boolean canDisplayButtonRight1() {
        return Util.isBitSet(getOptionsHeader(), 4);
    }
    public boolean canDisplayButtonLeft2() {
        return Util.isBitSet(getOptionsHeader(), 5);
    }
    public boolean canDisplayButtonRight2() {
        return Util.isBitSet(getOptionsHeader(), 6);
    }
    public boolean canDisplayVcardData() { return Util.isBitSet(getOptionsHeader(), 0); }
    public boolean canDisplaySiteCode() { return Util.isBitSet(getOptionsHeader(), 1); }

    // True when the given time sorts before the visitor start time.
    public final boolean isBeforeVisitorStart(String time) {
        boolean before = false;
        // Compares lexicographically against the first comma field, so the result follows time
        // order only when both strings share one fixed-width format; a null time throws.
        if (visitorInfo != null && !visitorInfo.equals("")) {
            String start = visitorInfo != null ? visitorInfo.split(",")[0] : null;
            Objects.requireNonNull(start);
            if (time.compareTo(start) < 0) {
                before = true;
            }
        }
        return before;
    }

    public final String getDecryptedPrimaryData() {
        // Returns null or empty primaryData unchanged; otherwise runs it through decryptEcbHex
        // with the key derived from the current card id.
        if (primaryData != null && primaryData.length() != 0) {
            return ByteCipher.decryptEcbHex(getDerivedKey(), primaryData);
        }
        return primaryData;
    }

    public final String getDecryptedSecondaryData() {
        if (secondaryData != null && secondaryData.length() != 0) {
            return ByteCipher.decryptEcbHex(getDerivedKey(), secondaryData);
        }
        return secondaryData;
    }

    public String getConfName() { return confName; }

    /**
     * Decodes the hex confName to text once and caches the result; a null or empty confName
     * returns "" without caching.
     */
    public String getConfNameASCII() {
        if (confNameAscii != null){
            return confNameAscii;
        }
        if (confName != null && confName.length() > 0) {
            String s = confName;
            confNameAscii = AppStorage.toAscii(Util.hexToBytes(s));
            return confNameAscii;
        }
        return "";
    }

    public String getData() {
        // Returns the stored value unchanged when it is empty or when options bit 0 marks it
        // plain; otherwise decrypts it with the derived key, which reverses setData.
        if (data == null || data.length() == 0) {
            return data;
        }

        if (canDisplayVcardData()) {
            return data;
        }
        return ByteCipher.decryptEcbHex(getDerivedKey(), data);
    }

    /**
     * Treats the first 4 hex digits as a byte count and returns that many bytes, twice as many hex
     * digits, after them: "0002ABCDEF" gives "ABCD". Data of 4 digits or fewer gives "", an
     * unparsable count stays 0 and also gives "", and a count longer than the data throws inside
     * and returns "0000".
     */
    public String getDataBytesOnly() {
        String vcardData = getData();
        int dataLength = 0;
        if (vcardData == null || vcardData.length() <= 4) {
            return "";
        }
        try {
            String lengthBytes = vcardData.substring(0, 4);
            try {
                dataLength = Integer.parseInt(lengthBytes, 16);
            } catch (Exception e) {
            }
            StringBuilder dataBytes = new StringBuilder();
            dataBytes.append(vcardData.substring(4, (dataLength * 2) + 4));
            return dataBytes.toString();
        } catch (Exception exc) {
            exc.printStackTrace();
            return "0000";
        }
    }

    public String getId() {
        return cardId;
    }

    public int getIndex() {
        return index;
    }

    public int getIsTransferable() {
        return transferable;
    }

    public String getName() {
        return name;
    }

    public String getNameASCII() {
        if (nameAscii != null){
            return nameAscii;
        }
        if (name != null && name.length() > 0) {
            String s = name;
            nameAscii = AppStorage.toAscii(Util.hexToBytes(s));
            return nameAscii;
        }
        return "";
    }

    public String getOptions() {
        return options;
    }

    public String getOriginatingServer() {
        return originatingServer;
    }

    public int getRemotesPosition() {
        return remotesPosition;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public int getState() {
        return state;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns -1 when there is no visitor info. Otherwise cuts a device time longer than 23
     * characters to its first 23 and appends "+0000", adds ".000+0000" to the first comma field of
     * visitorInfo, and returns Util.getTimeDifferenceInMillis of the two.
     */
    public long getTimeToBegin(String deviceTimeZone) {
        if (visitorInfo != null && !visitorInfo.equals("")) {
            StringBuilder sb;
            if (deviceTimeZone.length() > 23) {
                sb = new StringBuilder();
                sb.append(deviceTimeZone.substring(0, 23));
                sb.append("+0000");
                deviceTimeZone = sb.toString();
            }
            sb = new StringBuilder();
            sb.append(visitorInfo != null ? visitorInfo.split(",")[0] : null);
            sb.append(".000+0000");
            return Util.getTimeDifferenceInMillis(deviceTimeZone, sb.toString());
        }
        return -1;
    }

    public int getType() {
        return type;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * Returns the third comma field; a visitorInfo with fewer than three fields, including "",
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getVisitorTime() {
        if (visitorInfo != null) {
            return visitorInfo.split(",")[2];
        }
        return null;
    }

    /**
     * Builds a 32-hex-digit key. The deriver's output from the shared key material is copied, the
     * deriver's key field is wiped and cleared, and then the hex of that copy plus the card id
     * goes through ByteCipher.deriveKey, whose first 16 bytes are hex-encoded. The id is part of
     * the input, so changing cardId after encrypted writes changes the key the getters use.
     */
    public final String getDerivedKey() {
        SecretKeyDeriver kd = new SecretKeyDeriver(ArcBlue.instance.keyMaterial);
        byte[] dKeyBA = kd.deriveKey().clone();
        Util.wipe(kd.key);
        kd.key = null;
        StringBuilder sb = new StringBuilder();
        sb.append(Util.toHex(dKeyBA));
        sb.append(getId());
        return Util.toHex(Util.slice(0, 16, ByteCipher.deriveKey(sb.toString(), false)));
    }

    /**
     * Parses the first two hex digits, so "0A" gives 10 and "FF" gives -1 after the byte cast; a
     * null, short or non-hex options string yields 0, which clears every display flag and makes
     * isPidBCDEncoded true.
     */
    public final byte getOptionsHeader() {
        byte optionsHeader;
        try {
            optionsHeader = (byte) Integer.parseInt(options.substring(0, 2), 16);
        } catch (Exception e) {
            optionsHeader = 0;
        }
        return optionsHeader;
    }

    public boolean isCSN() {
        return type == 1;
    }

    public boolean isCSNplus() {
        return type == 2;
    }

    public boolean isPidBCDEncoded() {
        // Inverted: a clear bit 7 in the options header means BCD.
        return true ^ Util.isBitSet(getOptionsHeader(), 7);
    }

    /**
     * Second options byte flags: bit 0 for this protocol, bit 1 for screen unlock, bit 2 for not
     * deletable.
     */
    public boolean isProtocol3i() {
        return Util.isBitSet(getOptionsSecondByte(), 0);
    }

    public boolean isScreenUnlockRequiredToAuth() {
        return Util.isBitSet(getOptionsSecondByte(), 1);
    }

    public boolean isTransferable() {
        return transferable == 1;
    }

    public boolean isVcardNotDeletable() {
        return Util.isBitSet(getOptionsSecondByte(), 2);
    }

    public boolean isVisitor() {
        // A non-empty visitorInfo marks a visitor card; null and "" do not.
        return (visitorInfo == null || visitorInfo.isEmpty()) ? false : true;
    }

    public final byte getOptionsSecondByte() {
        // Reads hex digits 2 and 3 when options has at least 4 characters, otherwise returns 0;
        // unlike getOptionsHeader there is no catch, so non-hex digits raise NumberFormatException
        // and null options raise NullPointerException.
        if (options.length() > 3) {
            return (byte) Integer.parseInt(options.substring(2, 4), 16);
        }
        return 0;
    }

    /**
     * Sets the new value for confName
     *
     * @param confName
     */
    public void setConfName(String confName) {
        // Clears the cached text so getConfNameASCII decodes the new value.
        confNameAscii = null;
        this.confName = confName;
    }

    public void setData(String designId) {
        // Does nothing until options is non-empty. When options bit 0 is clear, the hex input is
        // encrypted with the padded cipher under the derived key and stored as hex; otherwise it
        // is stored unchanged.
        if (options == null || options.length() == 0) {
            return;
        }
        if (!canDisplayVcardData()) {
            data = Util.toHex(ByteCipher.runPaddedCipher(ByteCipher.createEncryptCipher(Util.hexToBytes(getDerivedKey())), Util.hexToBytes(designId)));
        } else {
            data = designId;
        }
    }

    /**
     * Sets the new value for cardId
     *
     * @param cardId
     */
    public void setId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * Sets the new value for index
     *
     * @param index
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public void setIsTransferable(int isTransferable) {
        this.transferable = isTransferable;
    }

    /**
     * Sets the new value for name
     *
     * @param name
     */
    public void setName(String name) {
        // Clears the cached text so getNameASCII decodes the new value.
        nameAscii = null;
        this.name = name;
    }

    /**
     * Sets the new value for options
     *
     * @param options
     */
    public void setOptions(String options) {
        this.options = options;
    }

    /**
     * Sets the new value for originatingServer
     *
     * @param originatingServer
     */
    public void setOriginatingServer(String originatingServer) {
        this.originatingServer = originatingServer;
    }

    /**
     * Sets the new value for remotesPosition
     *
     * @param remotesPosition
     */
    public void setRemotesPosition(int remotesPosition) {
        this.remotesPosition = remotesPosition;
    }

    /**
     * Sets the new value for siteCode
     *
     * @param siteCode
     */
    public void setSiteCode(String siteCode) {
        this.siteCode = siteCode;
    }

    /**
     * Sets the new value for state
     *
     * @param state
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Sets the new value for status
     *
     * @param status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Sets the new value for type
     *
     * @param type
     */
    public void setType(int type) {
        this.type = type;
    }

    public final void setSlot(int asset, String designId, boolean designName) {
        // Optionally encrypts the hex value with the derived key, then stores it: slot 0 in
        // primaryData, 1 in secondaryData, 2 in both. Any other slot returns without storing
        // anything or updating dataSlot.
        if (designName) {
            designId = Util.toHex(ByteCipher.runPaddedCipher(ByteCipher.createEncryptCipher(Util.hexToBytes(getDerivedKey())), Util.hexToBytes(designId)));
        }
        if (asset == 0) {
            primaryData = designId;
        } else if (asset != 1) {
            if (asset != 2) {
                return;
            }
            primaryData = designId;
            secondaryData = designId;
        } else {
            secondaryData = designId;
        }
        dataSlot = asset;
    }
}
