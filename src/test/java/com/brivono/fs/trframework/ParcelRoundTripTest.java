package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Values through Parcel (ParcelFactory) and their JSON codecs. */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    @SuppressWarnings("unchecked")
    static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    static Parcel parcelOf(String s) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString(s);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void deviceNameComesBackWhole() {
        TRDeviceName name = new TRDeviceName(parcelOf("{}"));
        name.accessCategoryId = 1L;
        name.ownerId = 2L;
        name.beaconPeriodMs = 300;
        name.beaconTxPower = -4;
        name.description = "lobby";
        name.deviceName = "Door 1";
        name.deviceNameId = 3L;
        name.gpsLatitude = 52.5;
        name.gpsLongitude = 13.4;
        name.iBeaconEnabled = true;
        name.eventDataEnabled = "yes";
        name.iBeaconUuidBytes = new byte[] {0x0A, (byte) 0xBC, 0x01};
        name.iBeaconMajor = 9;
        name.iBeaconMinor = 10;
        name.iBeaconPower = (byte) 200;
        name.assignedDeviceSerial = 4L;
        TROwner owner = new TROwner();
        owner.id = 5L;
        owner.name = "Facilities";
        name.setOwner(owner);

        TRDeviceName copy = roundTrip(name, TRDeviceName.CREATOR);
        assertEquals(Long.valueOf(1), copy.accessCategoryId);
        assertEquals(Long.valueOf(2), copy.getOwnerId());
        assertEquals(Integer.valueOf(300), copy.beaconPeriodMs);
        assertEquals(Integer.valueOf(-4), copy.beaconTxPower);
        assertEquals("lobby", copy.description);
        assertEquals("Door 1", copy.deviceName);
        assertEquals(Long.valueOf(3), copy.deviceNameId);
        assertEquals(Double.valueOf(52.5), copy.gpsLatitude);
        assertEquals(Double.valueOf(13.4), copy.gpsLongitude);
        assertEquals(Boolean.TRUE, copy.iBeaconEnabled);
        assertEquals("yes", copy.eventDataEnabled);
        assertEquals("0ABC01", copy.getIBeaconUuid());
        assertEquals(Integer.valueOf(9), copy.iBeaconMajor);
        assertEquals(Integer.valueOf(10), copy.iBeaconMinor);
        assertEquals(Byte.valueOf((byte) 200), copy.iBeaconPower);
        assertEquals(Long.valueOf(4), copy.assignedDeviceSerial);
        assertEquals(Long.valueOf(5), copy.getOwner().id);
        assertEquals("Facilities", copy.getOwner().name);
    }

    @Test
    public void deviceNameFromTextThatIsNotJsonKeepsNulls() {
        TRDeviceName name = TRDeviceName.CREATOR.createFromParcel(parcelOf("not json"));
        assertNull(name.deviceName);
        assertNull(name.ownerId);
        assertNull(name.getOwner());
    }

    @Test
    public void deviceStateKeepsMetricsAndCommandSpans() {
        DeviceState state = new DeviceState();
        state.keyTime = 11;
        state.adjustedTicks = 1.25;
        state.brokerReferenceTime = 12;
        state.brokerTime = 13;
        state.mtu = 185;
        state.exitCode = 36865;
        state.lastCommand = 48;
        state.connectionMode = 2;
        state.firmwareVersion = 4;
        state.familyCode = 7;
        state.productCode = 8;
        state.rawBatteryStatus = new byte[] {90, 1};
        state.metrics = new ConnectionStatistics();
        state.metrics.connectAttempts = 3;
        state.metrics.rxBadChecksumCount = 1;
        state.metrics.openLockTime.startMillis = 1000;
        state.metrics.openLockTime.endMillis = 1500;
        TimeSpan command = new TimeSpan();
        command.startMillis = 2000;
        state.metrics.brokerCommandTimes.add(command);

        DeviceState copy = roundTrip(state, DeviceState.CREATOR);
        assertEquals(11, copy.keyTime);
        assertEquals(1.25, copy.adjustedTicks, 0);
        assertEquals(12, copy.brokerReferenceTime);
        assertEquals(13, copy.brokerTime);
        assertEquals(185, copy.mtu);
        assertEquals(36865, copy.exitCode);
        assertEquals(48, copy.lastCommand);
        assertEquals(2, copy.connectionMode);
        assertEquals(4, copy.firmwareVersion);
        assertEquals(7, copy.familyCode);
        assertEquals(8, copy.productCode);
        assertArrayEquals(new byte[] {90, 1}, copy.rawBatteryStatus);
        assertEquals(3, copy.metrics.connectAttempts);
        assertEquals(1, copy.metrics.rxBadChecksumCount);
        assertEquals(500, copy.metrics.openLockTime.getRecordedDuration());
        assertEquals(1, copy.metrics.brokerCommandTimes.size());
        assertEquals(2000, ((TimeSpan) copy.metrics.brokerCommandTimes.get(0)).startMillis);
    }

    @Test
    public void timeSpanFromBadTextIsZero() {
        TimeSpan span = TimeSpan.CREATOR.createFromParcel(parcelOf("{broken"));
        assertEquals(0, span.startMillis);
        assertEquals(0, span.endMillis);
    }

    @Test
    public void componentVersionAndFlashRequestGoThroughTheirCodecs() {
        TRComponentVersion version = new TRComponentVersion(2, new byte[] {1, 3, '7', '1'});
        TRComponentVersion versionCopy = roundTrip(version, TRComponentVersion.CREATOR);
        assertEquals(2, versionCopy.getComponentIndex());
        assertEquals("1.3", versionCopy.getFormattedVersion());
        assertEquals("71", versionCopy.getVersion());

        TRFirmwareSet set = new TRFirmwareSet();
        set.localId = "local-1";
        set.productCode = "0A01";
        TRFirmwareImage image = new TRFirmwareImage();
        image.name = "app.bin";
        image.data = new byte[] {1, 2};
        image.componentIndex = 3;
        set.images.add(image);
        set.images.add(new TRFirmwareImage());
        TRDevice device = new TRDevice();
        device.serialNumber = 123456;
        device.deviceName = "Lock A";
        DKOperationAuthentication auth = new DKOperationAuthentication();
        auth.pinCode = "1234";
        TRDeviceFlashRequest request = TRDeviceFlashRequest.requestWithFirmwareSet(set, device, auth);
        request.toggleImageSelection(1, true);
        request.state = TRDeviceFlashRequest.State.FlashImages;
        TRFlashImageProgress progress = new TRFlashImageProgress();
        progress.fraction = 0.5f;
        request.imageProgressList.add(progress);

        TRDeviceFlashRequest copy = roundTrip(request, TRDeviceFlashRequest.CREATOR);
        assertEquals(123456, copy.device.getSerialNumberAsLong());
        assertEquals("Lock A", copy.device.getDeviceName());
        assertEquals("local-1", copy.firmwareSet.localId);
        assertEquals(2, copy.firmwareSet.getImages().size());
        assertEquals("app.bin", copy.firmwareSet.getImages().get(0).name);
        assertArrayEquals(new byte[] {1, 2}, copy.firmwareSet.getImages().get(0).data);
        assertEquals(Arrays.asList(false, true), copy.imageSelections);
        assertEquals(300000, copy.overallTimeoutMs);
        assertEquals(20000, copy.stepTimeoutMs);
        assertEquals(TRDeviceFlashRequest.State.FlashImages, copy.getState());
        assertEquals("1234", copy.auth.pinCode);
        assertEquals(0.5f, ((TRFlashImageProgress) copy.imageProgressList.get(0)).fraction, 0);
    }

    @Test
    public void brokerConfigAndErrorComeBackWhole() {
        TRBrokerConfig config = new TRBrokerConfig();
        config.beaconEnabled = true;
        config.moduleCode = "AB12";
        config.setAccessCode("1234567");
        config.moduleNumber = 513;
        config.pdKey = new byte[] {1, 2, 3};
        config.pdKeyIndex = 7;
        config.upi = 0xFFFFFFFFL;
        DKTimedAccess access = new DKTimedAccess(0);
        access.startMinutes = 510;
        access.friday = true;
        access.enabled = true;
        config.timedAccesses.add(access);
        config.componentVersions.add(new TRComponentVersion(1, new byte[] {2, 0, 'x'}));

        TRBrokerConfig copy = roundTrip(config, TRBrokerConfig.CREATOR);
        assertTrue(copy.beaconEnabled);
        assertEquals("AB12", copy.moduleCode);
        assertEquals("1234567", copy.moduleId);
        assertEquals(513, copy.moduleNumber);
        assertArrayEquals(new byte[] {1, 2, 3}, copy.pdKey);
        assertEquals(7, copy.pdKeyIndex);
        assertEquals(0xFFFFFFFFL, copy.upi);
        assertEquals(510, copy.timedAccesses.get(0).startMinutes);
        assertTrue(copy.timedAccesses.get(0).friday);
        assertFalse(copy.timedAccesses.get(0).monday);
        assertEquals("2.0", copy.componentVersions.get(0).getFormattedVersion());

        TRError error = TRError.invalidInput("device", "No device given");
        TRError errorCopy = roundTrip(error, TRError.CREATOR);
        assertEquals(TRFrameworkError.TRFrameworkErrorInvalidParam, errorCopy.error);
        assertEquals("device", errorCopy.context);
        assertEquals("No device given", errorCopy.message);

        DKWriteConfigResponse response = new DKWriteConfigResponse(null, new TRDevice(), new TRError(39476));
        DKWriteConfigResponse responseCopy = roundTrip(response, DKWriteConfigResponse.CREATOR);
        assertEquals(39476, responseCopy.error.code);
    }

    @Test
    public void everyFactoryKindMakesItsOwnType() {
        Parcelable[] values = {new TRBeacon(), new TRFirmwareImage(), new TRFirmwareSet(), new TRFlashImageProgress(),
                new TRLogEntry(), new TRMetering(), new TROwner(), new ParceledRecord(), new TRDevice()};
        for (Parcelable value : values) {
            ParcelFactory factory = (ParcelFactory) creatorOf(value);
            assertEquals(value.getClass(), roundTrip(value, factory).getClass());
            assertEquals(value.getClass(), factory.newArray(2).getClass().getComponentType());
        }
    }

    static Object creatorOf(Parcelable value) {
        try {
            return value.getClass().getField("CREATOR").get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
