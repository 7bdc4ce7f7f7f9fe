/*
 * One Parcelable.Creator shared by many types, where kind chooses the type it reads and the array
 * type it allocates. createFromParcel and newArray switch on the same numbers, so each kind must
 * name the same type in both; TimeSpan.CREATOR, for example, uses kind 18, which reads through new
 * TimeSpan(p) and allocates TimeSpan[]. Kinds 0 to 18 each map to one type, and every other value
 * falls through to AspectRatio. Each type either has a Parcel constructor or a static reader whose
 * read(p) result is cast to the type.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import com.yalantis.ucrop.model.AspectRatio;

public final class ParcelFactory implements Parcelable.Creator {

    /**
     * Fixed at construction; adding a type means adding the same case number to both switches.
     */
    public final int kind;

    public ParcelFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel p) {

        switch (kind) {

            case 0:
                return (DKWriteConfigResponse) DKWriteConfigResponse.PARCEL_READER.read(p);

            case 1:
                return new TRBeacon(p);

            case 2:
                return new TRBrokerConfig(p);

            case 3:
                return (TRComponentVersion) TRComponentVersion.SERIALIZER.read(p);

            case 4:
                return new TRDevice(p);

            case 5:
                return (TRDeviceFlashRequest) TRDeviceFlashRequest.CODEC.read(p);

            case 6:
                return new TRDeviceName(p);

            case 7:
                return new TRError(p);

            case 8:
                return (TRFirmwareImage) TRFirmwareImage.PARCEL_READER.read(p);

            case 9:
                return (TRFirmwareSet) TRFirmwareSet.JSON_CODEC.read(p);

            case 10:
                return new TRFlashImageProgress(p);

            case 11:
                return new TRLogEntry(p);

            case 12:
                return new TRMetering(p);

            case 13:
                return new TROwner(p);

            case 14:
                return new BleGatt(p);

            case 15:
                return new ConnectionStatistics(p);

            case 16:
                return new DeviceState(p);

            case 17:
                return (ParceledRecord) ParceledRecord.PARCEL_READER.read(p);

            case 18:
                return new TimeSpan(p);

            default:
                // Any kind outside 0 to 18, including negative values, builds an AspectRatio.
                return new AspectRatio(p);

        }
    }

    @Override
    public final Object[] newArray(int c) {

        switch (kind) {

            case 0:
                return new DKWriteConfigResponse[c];

            case 1:
                return new TRBeacon[c];

            case 2:
                return new TRBrokerConfig[c];

            case 3:
                return new TRComponentVersion[c];

            case 4:
                return new TRDevice[c];

            case 5:
                return new TRDeviceFlashRequest[c];

            case 6:
                return new TRDeviceName[c];

            case 7:
                return new TRError[c];

            case 8:
                return new TRFirmwareImage[c];

            case 9:
                return new TRFirmwareSet[c];

            case 10:
                return new TRFlashImageProgress[c];

            case 11:
                return new TRLogEntry[c];

            case 12:
                return new TRMetering[c];

            case 13:
                return new TROwner[c];

            case 14:
                return new BleGatt[c];

            case 15:
                return new ConnectionStatistics[c];

            case 16:
                return new DeviceState[c];

            case 17:
                return new ParceledRecord[c];

            case 18:
                return new TimeSpan[c];

            default:
                return new AspectRatio[c];

        }


    }

}
