/*
 * Drives the setup of a broker session as a chain of callbacks. Each instance holds a step number.
 * When it gets status 0, it starts that step's command and passes a new callback for the step that
 * follows. Any non-zero status goes straight to the final callback and ends the chain. All steps
 * share one TRBrokerConfig: reads fill its fields and later writes send them. Steps 4 and 6 hand
 * control to BrokerConfigStep.
 */
package com.brivono.fs.trframework;

// Step handler for executing one sequential setup command and advancing to the next step.
public final class SetupStepCallback implements StatusCallback {
    /**
     * Values 0 to 5 have their own branches, and 6 or any higher value takes the default branch.
     */
    public final int step;
    public final BrokerSession session;
    public final StatusCallback callback;
    public final TRBrokerConfig config;

    public SetupStepCallback(int step, TRBrokerConfig config, StatusCallback callback, BrokerSession session) {
        this.step = step;
        this.session = session;
        this.callback = callback;
        this.config = config;
    }

    @Override
    public final void onStatus(int status) {
        switch (step) {
            case 0:
                if (status != 0) {
                    callback.onStatus(status);
                } else {
                    SetupStepCallback macCallback = new SetupStepCallback(1, config, callback, session);
                    // Without extended details, step 1 runs at once with status 0 and command 20
                    // is never sent.
                    if (!config.extendedDetails) {
                        macCallback.onStatus(0);
                    } else {
                        // The reply to command 20 goes to a MultiDelegate that carries step 1 as
                        // its continuation.
                        session.sendPacket(new PacketBuilder(20, 20), new MultiDelegate(config, macCallback, 1));
                    }
                }
                break;
            case 1:
                if (status != 0) {
                    callback.onStatus(status);
                } else {
                    // The MAC read gets the final callback rather than a next step, so its status
                    // goes directly to the caller once bluetoothMac is stored.
                    session.readRegion(MemoryRegion.BluetoothMac, new DeviceInfoReadCallback(MemoryRegion.BluetoothMac, config, callback, 2));
                }
                break;
            case 2:
                if (status != 0) {
                    callback.onStatus(status);
                } else {
                    session.writeConfig(config.configData, new SetupStepCallback(3, config, callback, session));
                }
                break;
            case 3:
                if (status != 0) {
                    callback.onStatus(status);
                } else {
                    SetupStepCallback pdKeyCallback = new SetupStepCallback(4, config, callback, session);
                    long connectionId = session.context.id;
                    int level = LogSettings.level;

                    // With neither flag set, detail is 2 bytes. With only extended details, it is
                    // 3 bytes. With pdSupported, length is 3, so detail is 7 bytes: three single
                    // bytes, then words at offsets 3 and 5.
                    int length;
                    if (!config.extendedDetails && !config.pdSupported) {
                        length = 2;
                    } else {
                        length = 3;
                    }
                    byte[] detail = new byte[config.pdSupported ? length + 4 : length];
                    com.evrivo.developmentkit.ByteUtils.writeUInt8(detail, 0, config.detailsByte0);
                    com.evrivo.developmentkit.ByteUtils.writeUInt8(detail, 1, config.detailsByte1);
                    // The words are written only when pdSupported is true, and in that case offset
                    // is always 3.
                    int offset = 3;
                    if (!config.pdSupported && !config.extendedDetails) {
                        offset = 2;
                    } else {
                        com.evrivo.developmentkit.ByteUtils.writeUInt8(detail, 2, config.detailsByte2);
                    }

                    if (config.pdSupported) {
                        com.evrivo.developmentkit.ByteUtils.writeUInt16(0, detail, offset, config.detailsWord0);
                        com.evrivo.developmentkit.ByteUtils.writeUInt16(0, detail, offset + 2, config.detailsWord1);
                    }

                    session.writeMemory(4294901818L, detail, pdKeyCallback);
                }
                break;
            case 4: {
                if (status != 0) {
                    callback.onStatus(status);
                } else {
                    // Step 4 continues into BrokerConfigStep 3, directly when there is no pd
                    // support and otherwise after the key write succeeds.
                    BrokerConfigStep configStep = new BrokerConfigStep(3, config, callback, session);
                    if (!config.pdSupported) {
                        configStep.onStatus(0);
                    } else {
                        // Builds 17 bytes: the key is copied only if it is exactly 16 bytes long,
                        // and byte 16 always holds pdKeyIndex.
                        byte[] data = new byte[17];
                        byte[] pdKey = config.pdKey;
                        if (pdKey != null && pdKey.length == 16) {
                            System.arraycopy(pdKey, 0, data, 0, pdKey.length);
                        }

                        data[16] = config.pdKeyIndex;
                        session.writeMemory(4294901854L, data, configStep);
                    }
                }

                break;
            }
            case 5:
                if (status != 0) {
                    callback.onStatus(status);
                } else {
                    SetupStepCallback testStampCallback = new SetupStepCallback(6, config, callback, session);
                    // Mode 0 stores config.upi, and the chain then continues in the default branch
                    // as step 6.
                    session.readRegion(MemoryRegion.Upi, new CharacteristicReadCallback(MemoryRegion.Upi, config, testStampCallback, 0));
                }
                break;
            // Runs for step 6 and above: it reads TestStamp, and the result goes on to
            // BrokerConfigStep 0.
            default:
                if (status != 0) {
                    callback.onStatus(status);
                } else {
                    BrokerConfigStep configStep = new BrokerConfigStep(0, config, callback, session);
                    session.readRegion(MemoryRegion.TestStamp, new TestStampReadCallback(session, MemoryRegion.TestStamp, config, configStep));
                }
                break;
        }
    }
}
