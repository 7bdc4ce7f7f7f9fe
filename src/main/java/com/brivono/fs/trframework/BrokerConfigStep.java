/*
 * Runs one step of a broker configuration sequence, chosen by kind, and reports the outcome to the
 * StatusCallback in config. A nonzero status from the previous step is passed straight on. Kinds 0
 * and 2 read an iBeacon memory region when beacons are enabled and go on to a SetupStepCallback.
 * Any other kind builds the module-info block and writes it to device memory. onVersion adds each
 * reported component version to the shared TRBrokerConfig and sends a packet carrying the running
 * count, with a kind-1 step as its callback.
 */
package com.brivono.fs.trframework;

import com.evrivo.developmentkit.ByteReader;

import java.util.ArrayList;

public final class BrokerConfigStep implements StatusCallback, VersionCallback {
    /**
     * Selects the onStatus branch: 0 reads IBeaconMac, 2 reads IBeaconProperties, and any other
     * value writes module info. The three-argument constructor sets 1.
     */
    public final int kind;

    public final BrokerSession session;

    public final StatusCallback config;

    public final TRBrokerConfig status;

    public BrokerConfigStep(int kind, TRBrokerConfig status, StatusCallback config, BrokerSession session) {
        this.kind = kind;
        this.session = session;
        this.config = config;
        this.status = status;
    }

    public BrokerConfigStep(TRBrokerConfig status, StatusCallback config, BrokerSession session) {
        this.kind = 1;
        this.session = session;
        this.status = status;
        this.config = config;
    }

    /**
     * Every branch first passes a nonzero result to callback and stops there, so the steps that
     * follow run only on status 0.
     */
    @Override
    public final void onStatus(int result) {
        int kind = this.kind;
        TRBrokerConfig brokerConfig = this.status;
        StatusCallback callback = this.config;
        BrokerSession session = this.session;
        switch (kind) {
            case 0:
                session.getClass();
                if (result != 0) {
                    callback.onStatus(result);
                } else {
                    SetupStepCallback step = new SetupStepCallback(0, brokerConfig, callback, session);
                    // With beacons disabled, the region read is skipped and the setup step is
                    // started with status 0.
                    if (!brokerConfig.beaconEnabled) {
                        step.onStatus(0);
                    } else {
                        MemoryRegion region = MemoryRegion.IBeaconMac;
                        session.readRegion(region, new DeviceInfoReadCallback(region, brokerConfig, step, 1));
                    }
                }
                break;
            case 2:
                session.getClass();
                if (result != 0) {
                    callback.onStatus(result);
                } else {
                    SetupStepCallback step = new SetupStepCallback(5, brokerConfig, callback, session);
                    if (!brokerConfig.beaconEnabled) {
                        step.onStatus(0);
                    } else {
                        MemoryRegion region = MemoryRegion.IBeaconProperties;
                        session.readRegion(region, new DeviceInfoReadCallback(region, brokerConfig, step, 3));
                    }
                }
                break;
            default:
                session.getClass();
                if (result != 0) {
                    callback.onStatus(result);
                } else {
                    BeaconConfigWriter writer = new BeaconConfigWriter(result, brokerConfig, callback, session);
                    boolean writeModuleInfo;
                    // Module info is written only when all three flags are set; otherwise the
                    // writer is told 0 at once and nothing is sent.
                    if (brokerConfig.hasModuleInfo && brokerConfig.moduleInfoEnabled && brokerConfig.moduleInfoValid) {
                        writeModuleInfo = true;
                    } else {
                        writeModuleInfo = false;
                    }

                    if (!writeModuleInfo) {
                        writer.onStatus(0);
                    } else {
                        long deviceId = session.packet.deviceId;
                        int level = LogSettings.level;
                        MemoryRegion region = MemoryRegion.ModuleInfo;
                        String moduleCode = brokerConfig.moduleCode;
                        boolean noModuleCode;
                        if (moduleCode != null && moduleCode.length() > 0) {
                            noModuleCode = false;
                        } else {
                            noModuleCode = true;
                        }

                        // A null or empty moduleCode selects the region that leaves out the 4-byte
                        // code, so every later field starts at offset 0 instead of 4.
                        if (noModuleCode) {
                            region = MemoryRegion.ModuleInfoWithoutModuleCode;
                        }

                        // Layout: [module code], module number, module id, then one 3-byte entry per timed access
                        byte[] data = new byte[region.size];
                        int offset;
                        if (!noModuleCode) {
                            ByteReader.writeString(data, 0, brokerConfig.moduleCode, 4);
                            offset = 4;
                        } else {
                            offset = 0;
                        }

                        // moduleNumber takes two bytes; for example, it sits at offsets 4–5 with a
                        // code, or 0–1 without one.
                        ByteReader.writeUInt16(0, data, offset, brokerConfig.moduleNumber);
                        offset += 2;
                        // The 4 id bytes default to all 0xFF. Only an id of exactly 7 characters
                        // is converted by JsonCodec.toBcd, and only the first 4 converted bytes
                        // are copied.
                        byte[] defaultId = new byte[4];
                        ByteReader.fill(defaultId, (byte)-1, 0, 4);
                        String moduleId = brokerConfig.moduleId;
                        byte[] idBytes = defaultId;
                        if (moduleId != null && moduleId.length() == 7) {
                            idBytes = codec.JsonCodec.toBcd(brokerConfig.moduleId);
                        }

                        System.arraycopy(idBytes, 0, data, offset, 4);
                        offset += 4;

                        for (DKTimedAccess access : (ArrayList<DKTimedAccess>)brokerConfig.timedAccesses) {
                            // Builds the day mask through setFlag: sunday 1, monday 2, tuesday 4,
                            // wednesday 8, thursday 16, friday 32, saturday 64. For example,
                            // monday and friday alone give 34.
                            int days = ByteReader.setFlag(ByteReader.setFlag(ByteReader.setFlag(ByteReader.setFlag(ByteReader.setFlag(ByteReader.setFlag(ByteReader.setFlag(0, 2, access.monday), 4, access.tuesday), 8, access.wednesday), 16, access.thursday), 32, access.friday), 64, access.saturday), 1, access.sunday);
                            // Times are stored as quarter-hour slots, and integer division drops
                            // the remainder. For example, 480 minutes gives 32, 1050 gives 70, and
                            // 485 also gives 32.
                            int start = access.startMinutes / 15;
                            int end = access.endMinutes / 15;
                            // A disabled entry still takes its 3 bytes, but they are all zero.
                            if (!access.enabled) {
                                days = 0;
                                start = 0;
                                end = 0;
                            }

                            // Each entry is written as start, end, then days, and offset moves 3
                            // per entry in list order.
                            ByteReader.writeUInt8(data, offset + 0, start);
                            ByteReader.writeUInt8(data, offset + 1, end);
                            ByteReader.writeUInt8(data, offset + 2, days);
                            offset += 3;
                        }

                        helpers.AppHelper.toHex(data);
                        level = LogSettings.level;
                        // The block goes to the chosen region's address, and writer receives the
                        // status of the write.
                        session.writeMemory(region.address, data, writer);
                    }
                }
        }

    }

    /**
     * Called once per reported component version, and each call adds to the componentVersions list
     * that all steps share.
     */
    @Override
    public final void onVersion(TRComponentVersion version, int result) {
        BrokerSession session = this.session;
        session.getClass();
        StatusCallback callback = this.config;
        // On success the new list size goes into the packet, so after the third version the byte
        // sent is 3.
        if (result == 0 && version != null) {
            TRBrokerConfig brokerConfig = this.status;
            brokerConfig.componentVersions.add(version);
            int size = brokerConfig.componentVersions.size();
            BrokerConfigStep step = new BrokerConfigStep(brokerConfig, callback, session);
            PacketBuilder packet = new PacketBuilder(19, 19);
            packet.writeByte(size);
            session.sendPacket(packet, new callbacks.CountCallback(size, step));
        } else {
            // Result 36990 is mapped to 0, so it ends the sequence as success. A null version with
            // result 0 also ends it with status 0.
            if (result == 36990) {
                result = 0;
            }

            callback.onStatus(result);
        }

    }
}
