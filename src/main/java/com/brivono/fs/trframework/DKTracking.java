package com.brivono.fs.trframework;

/**
 * One download of an audit log record's tracking block (our own reading of BrokerCallback's
 * record step): its DKDownloadType, the value it carries (Tracking: the block's number; Extra: its
 * last four bytes, low byte first), the block's time, and when it was read, on the phone's clock
 * (ms) and as the lock's timestamp of the session.
 */
public class DKTracking {
    public final int type;
    public final long value;
    public final long time;
    public final long readTime;
    public final long lockTimestamp;

    public DKTracking(int type, long value, long time, long readTime, long lockTimestamp) {
        this.type = type;
        this.value = value;
        this.time = time;
        this.readTime = readTime;
        this.lockTimestamp = lockTimestamp;
    }
}
