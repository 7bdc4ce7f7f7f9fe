package com.brivono.fs.trframework;

public enum DKDownloadType {
    Tracking(0),
    Extra(1);

    public final int value;

    DKDownloadType(int value) {
        this.value = value;
    }
}
