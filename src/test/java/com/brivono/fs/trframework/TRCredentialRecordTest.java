package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evrivo.developmentkit.AppUtils;
import com.evrivo.developmentkit.CommonUtils;

/** Credential records from legacy byte layouts and next-gen messages. */
@RunWith(RobolectricTestRunner.class)
public class TRCredentialRecordTest {
    private static final long STEP = 900000L;

    private static long gmt(int y, int mo, int d, int h, int mi, int s) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        c.clear();
        c.set(y, mo - 1, d, h, mi, s);
        return c.getTimeInMillis();
    }

    private static NextGenCredential.DeviceDateTime time(int y, int mo, int d, int h, int mi, int s) {
        return NextGenCredential.DeviceDateTime.newBuilder().setYear(y).setMonth(mo).setDay(d)
                .setHour(h).setMinute(mi).setSecond(s).build();
    }

    @Test
    public void serverJsonWithFixedLayoutGivesNumberAndExpiryWindow() throws Exception {
        byte[] data = new byte[32];
        data[0] = 0x01;
        data[1] = 0x02;
        data[2] = 0x01;
        data[25] = 4;
        data[28] = 96;
        data[31] = (byte) 192;
        JSONObject json = new JSONObject().put("Data", CommonUtils.toHex(data)).put("DeviceName", "Front door")
                .put("GPSLatitude", 1.5).put("PermissionId", 7);
        TRCredentialRecord record = new TRCredentialRecord();
        record.fillFromJson(json);

        long epoch = AppUtils.toEpochMillis(2000, 1, 1, 0, 0, 0);
        assertEquals(Integer.valueOf(0x0102), record.credentialNumber);
        assertEquals(Integer.valueOf(1), record.credentialType);
        assertEquals(Long.valueOf(0), record.serialNumber);
        assertEquals(Long.valueOf(epoch + 92 * STEP), record.expirationStart);
        assertEquals(Long.valueOf(epoch + 188 * STEP), record.expirationEnd);
        assertEquals("Front door", record.deviceName);
        assertEquals(Double.valueOf(1.5), record.gpsLatitude);
        assertEquals(Long.valueOf(7), record.permissionId);
    }

    @Test
    public void variableLayoutSkipsPrefixAndReadsSerialAndSystemCode() {
        byte[] data = new byte[20];
        data[2] = 0x34;
        data[4] = 0x12;
        data[7] = 0x34;
        data[9] = -4; // a negative offset moves the window later
        data[10] = 0x0A; // start present, 2-byte prefix
        data[15] = 10; // start at 13..15
        data[18] = 20; // end at 16..18
        TRCredentialRecord record = new TRCredentialRecord();
        record.setData(data);

        long epoch = AppUtils.toEpochMillis(2000, 1, 1, 0, 0, 0);
        assertEquals(Long.valueOf(0x12000034L), record.serialNumber);
        assertEquals(Long.valueOf(0), record.systemCode);
        assertEquals(Long.valueOf(epoch + 14 * STEP), record.expirationStart);
        assertEquals(Long.valueOf(epoch + 24 * STEP), record.expirationEnd);

        // a type without times drops those of the earlier call
        byte[] type0 = new byte[12];
        type0[8] = (byte) 0xFF;
        type0[9] = (byte) 0xFF;
        type0[10] = (byte) 0xFF;
        type0[11] = (byte) 0xFF;
        record.setData(type0);
        assertNull(record.expirationStart);
        assertEquals(Long.valueOf(0xFFFFFFFFL), record.systemCode);
    }

    @Test
    public void nullDataChangesNothing() {
        TRCredentialRecord record = new TRCredentialRecord();
        record.setData(null);
        assertNull(record.credentialNumber);
        assertNull(record.data);
    }

    @Test
    public void configurationCredentialTakesTheTimezoneOffsetOff() {
        TRCredentialRecord record = new TRCredentialRecord();
        record.nextGenCredentialType = 2;
        record.setData(NextGenCredential.KeyConfigurationCredential.newBuilder()
                .setTimezoneOffsetInMinutesFromGMT(60)
                .setExpirationStartTime(time(2024, 1, 2, 3, 4, 5)).build().toByteArray());
        assertEquals(Long.valueOf(gmt(2024, 1, 2, 3, 4, 5) - 3600000L), record.expirationStart);
        assertNull(record.expirationEnd);
    }

    @Test
    public void authorizationCredentialStoresSystemwideValueAsUnsignedSystemCode() {
        TRCredentialRecord record = new TRCredentialRecord();
        record.nextGenCredentialType = 4;
        record.setData(NextGenCredential.KeyAuthorizationCredential.newBuilder()
                .setAuthType(NextGenCredential.AuthorizationType.Systemwide)
                .setDeviceSystemCodeOrSerialNumber(-1)
                .setExpirationEndTime(time(2030, 6, 1, 0, 0, 0)).build().toByteArray());
        assertEquals(Long.valueOf(4294967295L), record.systemCode);
        assertNull(record.serialNumber);
        assertEquals(Long.valueOf(gmt(2030, 6, 1, 0, 0, 0)), record.expirationEnd);
        assertEquals(Integer.valueOf(NextGenCredential.AuthorizationType.Systemwide.getNumber()), record.authorizationType);
    }

    @Test
    public void signedCredentialsReadTheirInnerCredential() {
        TRCredentialRecord signed = new TRCredentialRecord();
        signed.nextGenCredentialType = 5;
        signed.setData(NextGenCredential.KeyAuthorizationCredentialWithSignature.newBuilder()
                .setCredential(NextGenCredential.KeyAuthorizationCredential.newBuilder()
                        .setDeviceSystemCodeOrSerialNumber(99)).build().toByteArray());
        assertEquals(Long.valueOf(99), signed.serialNumber);
        assertNull(signed.systemCode);

        TRCredentialRecord keyUpdate = new TRCredentialRecord();
        keyUpdate.nextGenCredentialType = 7;
        keyUpdate.setData(NextGenCredential.KeyEnvironmentPublicKeyUpdateCredentialWithSignature.newBuilder()
                .setCredential(NextGenCredential.KeyEnvironmentPublicKeyUpdateCredential.newBuilder()
                        .setSerialNumber(5)).build().toByteArray());
        assertEquals(Long.valueOf(5), keyUpdate.serialNumber);
    }

    @Test
    public void identityCredentialKeepsTheFirstBytesAndSwallowsBadMessages() {
        TRCredentialRecord record = new TRCredentialRecord();
        record.nextGenCredentialType = 1;
        byte[] first = NextGenCredential.KeyIdentityCredential.newBuilder().setSerialNumber(11).setSystemCode(22)
                .build().toByteArray();
        record.setData(first);
        record.setData(NextGenCredential.KeyIdentityCredential.newBuilder().setSerialNumber(33).build().toByteArray());
        assertArrayEquals(first, record.data);
        assertEquals(Long.valueOf(11), record.serialNumber);
        assertEquals(Long.valueOf(22), record.systemCode);

        TRCredentialRecord bad = new TRCredentialRecord();
        bad.nextGenCredentialType = 1;
        bad.setData(new byte[] {(byte) 0xFF});
        assertNull(bad.serialNumber);
    }
}
