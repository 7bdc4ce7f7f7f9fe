/*
 * Names fixed device memory regions, each with a byte size and an address. The constructor takes
 * the size first, so IBeaconProperties is 17 bytes at address 4294901854.
 */
package com.brivono.fs.trframework;

public enum MemoryRegion {
    IBeaconProperties(17, 4294901854L),
    LockCalibration(7, 4294901818L),
    Upi(4, 204L),
    TestStamp(9, 156L),
    BluetoothMac(6, 4864L),
    IBeaconMac(6, 4870L),
    ModuleInfo(22, 16L),
    ModuleInfoWithoutModuleCode(18, 20L),
    AdvancedBeaconInfo(11, 4912L);

    public final long address;
    public final int size;

    MemoryRegion(int i, long j) {
        this.address = j;
        this.size = i;
    }
}
