package com.brivono.fs.trframework;

/**
 * One weekly access window of the module info region; times are minutes of the day, in 15-minute
 * slots on the device.
 */
public class DKTimedAccess {
    public static final ParcelCodec JSON_CODEC = new ParcelCodec(20);

    public final int index;
    public int startMinutes;
    public int endMinutes;
    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
    public boolean sunday;
    public boolean enabled;

    public DKTimedAccess(int index) {
        this.index = index;
    }
}
