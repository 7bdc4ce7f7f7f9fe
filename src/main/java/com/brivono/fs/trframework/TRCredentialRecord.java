/*
 * Holds one credential, the fields decoded from its raw bytes, and descriptive text read from
 * JSON. setData picks a decoder. When nextGenCredentialType is null it reads a fixed binary
 * layout: number, type, serial, system code, and for some types validity times counted in
 * 15-minute steps. Otherwise it parses the bytes as the NextGenCredential message class chosen by
 * that type. fillFromJson calls setData first, so nextGenCredentialType must already be set for
 * the next-gen decoder to run.
 */
package com.brivono.fs.trframework;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import helpers.AppHelper;
import org.json.JSONObject;

import com.evrivo.developmentkit.AppUtils;
import com.evrivo.developmentkit.ByteReader;

public final class TRCredentialRecord implements JsonParcelable
{
    public Integer credentialNumber;
    public Integer credentialType;
    public byte[] data;
    public Long serialNumber;
    public Long systemCode;
    public Long expirationStart;
    public Long expirationEnd;
    public String deviceName;
    public String deviceNameDescription;
    public String accessCategoryName;
    public String accessCategoryDescription;
    public String deviceOwnerName;
    public Long permissionId;
    public String permissionName;
    public String permissionDescription;
    public String cardCategoryName;
    public String cardCategoryDescription;
    public String setId;
    public Double gpsLatitude;
    public Double gpsLongitude;
    /**
     * When non-null, setData uses the next-gen decoder. Values 1, 2, 4, 5, 6 and 7 are decoded;
     * any other value only stores data.
     */
    public Integer nextGenCredentialType;
    public Integer authorizationType;
    public final HashMap extras;
    
    public TRCredentialRecord() {
        this.extras = new HashMap();
    }
    
    /**
     * Copies the authorization type, the device id and the validity times from an authorization
     * credential. A null credential changes nothing.
     */
    public final void applyAuthorizationCredential(final NextGenCredential.KeyAuthorizationCredential keyAuthorizationCredential) {
        if (keyAuthorizationCredential != null) {
            final NextGenCredential.AuthorizationType authType = keyAuthorizationCredential.getAuthType();
            if (authType != null) {
                this.authorizationType = authType.getNumber();
                final long deviceSystemCodeOrSerialNumber = keyAuthorizationCredential.getDeviceSystemCodeOrSerialNumber();
                // For Systemwide the id goes to systemCode, for any other type to serialNumber.
                // The mask keeps the low 32 bits as an unsigned value, for example -1 becomes
                // 4294967295.
                if (authType == NextGenCredential.AuthorizationType.Systemwide) {
                    this.systemCode = (deviceSystemCodeOrSerialNumber & 0xFFFFFFFFL);
                }
                else {
                    this.serialNumber = (deviceSystemCodeOrSerialNumber & 0xFFFFFFFFL);
                }
            }
            // Times are read even when authType is null. Unlike case 2 of setData, no timezone
            // offset is subtracted.
            final NextGenCredential.DeviceDateTime expirationStartTime = keyAuthorizationCredential.getExpirationStartTime();
            final NextGenCredential.DeviceDateTime expirationEndTime = keyAuthorizationCredential.getExpirationEndTime();
            if (expirationStartTime != null) {
                this.expirationStart = TimeUtils.toMillis(expirationStartTime);
            }
            if (expirationEndTime != null) {
                this.expirationEnd = TimeUtils.toMillis(expirationEndTime);
            }
        }
    }
    
    public final void setData(final byte[] array) {
        final Integer nextGenType = this.nextGenCredentialType;
        // The legacy layout is used only when no next-gen type is set. A null array then leaves
        // every field unchanged.
        if (nextGenType == null) {
            if (array != null) {
                // The type is byte 2 read as unsigned, 0..255.
                final int number = ByteReader.readNumber(1, 0, array);
                final int type = array[2] & 0xFF;
                long serial = 0L;
                // Types 0, 6, 48 and 52 carry a serial at offset 4. Type 0 also has a system code
                // at offset 8, while types 5, 49 and 51 keep their system code at offset 4. Any
                // other type gets 0 for both.
                if (type == 0 || type == 6 || type == 48 || type == 52) {
                    serial = ByteReader.readUnsignedInt(1, 4, array);
                }
                long system;
                if ((array[2] & 0xFF) == 0x0) {
                    system = ByteReader.readUnsignedInt(1, 8, array);
                }
                else {
                    system = 0L;
                    if ((array[2] & 0xFF) == 0x5 || (array[2] & 0xFF) == 0x31 || (array[2] & 0xFF) == 0x33) {
                        system = ByteReader.readUnsignedInt(1, 4, array);
                    }
                }
                this.credentialNumber = number;
                this.credentialType = type;
                this.serialNumber = serial;
                this.systemCode = system;
                this.data = array;
                // Cleared before decoding, so types without validity data end with both times
                // null.
                this.expirationStart = null;
                this.expirationEnd = null;
                // times are counted in 15-minute steps from 2000-01-01
                final long epoch = AppUtils.toEpochMillis(2000, 1, 1, 0, 0, 0);
                // Type 52 has a variable layout driven by the flags byte at offset 10. The low 3
                // bits give a prefix length after offset 11. Flag 8 adds a 3-byte start, and the
                // 3-byte end always follows. Flag 16 adds 2 bytes, flag 32 adds 4 bytes plus one
                // more, and flag 64 adds a tagged tail. Example: flags 0x09 gives prefix 1, start
                // at 12 and end at 15.
                if (type == 0x34) {
                    final byte[] flagBytes = new byte[2];
                    final byte[] extraBytes = new byte[4];
                    final Calendar instance = new GregorianCalendar();
                    instance.set(1, 2000);
                    instance.set(2, 0);
                    instance.set(5, 1);
                    instance.set(11, 0);
                    instance.set(12, 0);
                    instance.set(13, 0);
                    instance.set(14, 0);
                    instance.getTime().getTime();
                    final byte reserved = array[8];
                    // A signed byte, so stored values above 127 read as negative step counts.
                    final byte offsetSteps = array[9];
                    final int flags = array[10] & 0xFF;
                    final int prefixLength = flags & 0x7;
                    int position = 11;
                    // position moves past the prefix bytes.
                    if (prefixLength > 0) {
                        System.arraycopy(array, 11, new byte[prefixLength], 0, prefixLength);
                        position = 11 + prefixLength;
                    }
                    // If the array is shorter than the flags require, these reads throw
                    // ArrayIndexOutOfBoundsException, which setData does not catch.
                    final boolean hasStart = ByteReader.hasFlag(flags, 8);
                    int start = 0;
                    if (hasStart) {
                        start = ByteReader.readInt24(position, array);
                        position += 3;
                    }
                    final int end = ByteReader.readInt24(position, array);
                    position += 3;
                    if (ByteReader.hasFlag(flags, 16)) {
                        System.arraycopy(array, position, flagBytes, 0, 2);
                        position += 2;
                    }
                    if (ByteReader.hasFlag(flags, 32)) {
                        System.arraycopy(array, position, extraBytes, 0, 4);
                        position += 4;
                        final byte trailingByte = array[position];
                        position++;
                    }
                    if (ByteReader.hasFlag(flags, 64)) {
                        // A 'D' tail spans everything after position except the last 4 bytes. 'A'
                        // reads 18 ASCII bytes. Other tags are ignored.
                        switch ((char)(array[position] & 0xFF)) {
                            case 'D': {
                                final int length = array.length - position - 4;
                                System.arraycopy(array, position, new byte[length], 0, length);
                                break;
                            }
                            case 'A': {
                                AppHelper.asciiString(position, 18, array);
                                break;
                            }
                        }
                    }
                    // start and end are multiplied by a long constant, so 24-bit counts cannot
                    // overflow. Example: offsetSteps 4 and end 35040 give 35040 × 900000 =
                    // 31536000000 ms (365 days) after the epoch, minus 3600000 ms (one hour).
                    final long offset = offsetSteps * 900000L;
                    if (hasStart) {
                        this.expirationStart = start * 900000L + epoch - offset;
                    }
                    this.expirationEnd = end * 900000L + epoch - offset;
                }
                else if (type == 0x1) {
                    // Type 1 uses fixed offsets: steps at byte 25, start at 26 and end at 29. Both
                    // times are always present, and the formula matches type 52.
                    final long offset = array[25] * 900000L;
                    final int start = ByteReader.readInt24(26, array);
                    final int end = ByteReader.readInt24(29, array);
                    this.expirationStart = start * 900000L + epoch - offset;
                    this.expirationEnd = end * 900000L + epoch - offset;
                }
            }
        }
        else {
            // In this branch data is kept once set. A later call with a different array does not
            // replace it, and the stored bytes are parsed again.
            if (this.data == null) {
                this.data = array;
            }
            // nextGenType is non-null here, so parsing is skipped only when no bytes are stored at
            // all.
            if (nextGenType != null && this.data != null) {
                // Parse failures are caught below. Fields assigned before the failure keep their
                // new values.
                try {
                    final int intValue = nextGenType;
                    switch (intValue) {
                        case 1: {
                            final NextGenCredential.KeyIdentityCredential identityCredential = NextGenCredential.KeyIdentityCredential.parseFrom(this.data);
                            if (identityCredential != null) {
                                // The mask keeps the low 32 bits as an unsigned value, as in
                                // applyAuthorizationCredential.
                                this.serialNumber = (0xFFFFFFFFL & identityCredential.getSerialNumber());
                                this.systemCode = (0xFFFFFFFFL & identityCredential.getSystemCode());
                                break;
                            }
                            break;
                        }
                        case 2: {
                            final NextGenCredential.KeyConfigurationCredential configurationCredential = NextGenCredential.KeyConfigurationCredential.parseFrom(this.data);
                            if (configurationCredential != null) {
                                // The offset in minutes times 60000 gives milliseconds. For
                                // example, 120 minutes subtracts 7200000 ms from each time that is
                                // present.
                                final long timezoneOffset = configurationCredential.getTimezoneOffsetInMinutesFromGMT() * 60000L;
                                if (configurationCredential.hasExpirationStartTime()) {
                                    this.expirationStart = TimeUtils.toMillis(configurationCredential.getExpirationStartTime()) - timezoneOffset;
                                }
                                if (configurationCredential.hasExpirationEndTime()) {
                                    this.expirationEnd = TimeUtils.toMillis(configurationCredential.getExpirationEndTime()) - timezoneOffset;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        case 4: {
                            // The parsed message goes straight to applyAuthorizationCredential,
                            // which ignores null.
                            this.applyAuthorizationCredential(NextGenCredential.KeyAuthorizationCredential.parseFrom(this.data));
                            break;
                        }
                        case 5: {
                            final NextGenCredential.KeyAuthorizationCredentialWithSignature signedAuthorization = NextGenCredential.KeyAuthorizationCredentialWithSignature.parseFrom(this.data);
                            if (signedAuthorization != null) {
                                // The signed form wraps the same authorization credential and is
                                // applied the same way.
                                this.applyAuthorizationCredential(signedAuthorization.getCredential());
                                break;
                            }
                            break;
                        }
                        case 6: {
                            final NextGenCredential.KeyEnvironmentPublicKeyUpdateCredential keyUpdateCredential = NextGenCredential.KeyEnvironmentPublicKeyUpdateCredential.parseFrom(this.data);
                            if (keyUpdateCredential != null) {
                                // Only the serial is taken from key-update credentials. systemCode
                                // keeps whatever value it had.
                                this.serialNumber = (0xFFFFFFFFL & keyUpdateCredential.getSerialNumber());
                                break;
                            }
                            break;
                        }
                        case 7: {
                            final NextGenCredential.KeyEnvironmentPublicKeyUpdateCredentialWithSignature signedKeyUpdate = NextGenCredential.KeyEnvironmentPublicKeyUpdateCredentialWithSignature.parseFrom(this.data);
                            if (signedKeyUpdate != null) {
                                final NextGenCredential.KeyEnvironmentPublicKeyUpdateCredential credential = signedKeyUpdate.getCredential();
                                if (credential != null) {
                                    this.serialNumber = (0xFFFFFFFFL & credential.getSerialNumber());
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
                catch (Exception ex) {
                    int level = LogSettings.DEFAULT_LEVEL;
                }
            }
        }
    }
    
    @Override
    public final void fillFromJson(final JSONObject jsonObject) {
        // setData runs first and uses nextGenCredentialType as currently set, so assign that field
        // before this call when the data is next-gen.
        this.setData(AppHelper.getHexBytes(jsonObject, "Data", null));
        this.deviceName = AppHelper.getString(jsonObject, "DeviceName", null);
        this.deviceNameDescription = AppHelper.getString(jsonObject, "DeviceNameDescription", null);
        this.accessCategoryName = AppHelper.getString(jsonObject, "AccessCategoryName", null);
        this.accessCategoryDescription = AppHelper.getString(jsonObject, "AccessCategoryDescription", null);
        this.deviceOwnerName = AppHelper.getString(jsonObject, "DeviceOwnerName", null);
        this.permissionId = AppHelper.getLong("PermissionId", jsonObject);
        this.permissionName = AppHelper.getString(jsonObject, "PermissionName", null);
        this.permissionDescription = AppHelper.getString(jsonObject, "PermissionDescription", null);
        this.cardCategoryName = AppHelper.getString(jsonObject, "CardCategoryName", null);
        this.cardCategoryDescription = AppHelper.getString(jsonObject, "CardCategoryDescription", null);
        this.setId = AppHelper.getString(jsonObject, "SetID", null);
        this.gpsLatitude = AppHelper.getDouble(jsonObject, "GPSLatitude");
        this.gpsLongitude = AppHelper.getDouble(jsonObject, "GPSLongitude");
        AppHelper.getLong("OwnerID", jsonObject);
        AppHelper.getBoolean("IsSystemWideAccess", jsonObject);
    }
    
    @Override
    public final String toString() {
        try {
            // Unboxing credentialType or systemCode throws when either is null, and the catch then
            // falls back to Object's default string. The system code is shown in hex, upper case,
            // passed through padWithZeros with width 4.
            return String.format(Locale.US, "rowId=%d, num=%d, type=%s, serial=%d, sys=%s, data=%s", null, this.credentialNumber, Integer.toHexString(this.credentialType.intValue()), this.serialNumber, AppHelper.padWithZeros(Long.toHexString(this.systemCode.longValue()), 4).toUpperCase(), AppHelper.toHex(this.data));
        }
        catch (Exception ex) {
            return super.toString();
        }
    }
}
