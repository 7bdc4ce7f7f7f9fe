/*
 * Bundles several one-method callbacks into one class: each instance carries two untyped context
 * objects whose real types depend on which interface method is later called, and onStep and
 * onComplete(TRError, byte[]) also branch on variant. For the config step, onStep either continues
 * the session or has it read the config, passing a new adapter that holds the configs array and
 * the session, whose onConfigReady stores a successful result in configs[0] and continues. Other
 * methods check a raw device reply, report RTC update results, end a failed post-flash discovery,
 * or forward results to delegates.
 */
package com.brivono.fs.trframework;

public final class CallbackAdapter implements SessionStepDelegate, BrokerConfigCallback, ByteResponseCallback, StatusCallback, TRFramework.DKUpdateRtcCompleteDelegate, UUTimer.TimerDelegate, ReceiveCallback {

    /**
     * Selects behaviour in onStep (1 versus any other value) and in onComplete with an error and
     * data (0 versus any other value); the other methods ignore it.
     */
    public final int variant;
    /**
     * Cast afresh in each method, so constructor arguments that do not match the method later
     * invoked fail there with ClassCastException.
     */
    public final Object first;
    public final Object second;

    public CallbackAdapter(Object first, Object second, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onStep(BrokerSession brokerSession, TimerCallback timerCallback) {
        int variant = this.variant;
        Object second = this.second;
        Object first = this.first;
        switch (variant) {
            case 1: {
                OperationContext operation = (OperationContext) first;
                TRBrokerConfig[] configs = (TRBrokerConfig[]) second;
                if (operation.request.shouldReadConfig) {
                    brokerSession.readConfig(new CallbackAdapter(configs, brokerSession, 3));
                } else {
                    brokerSession.continueSession();
                }
                return;
            }
            default: {
                TRBrokerConfig config = (TRBrokerConfig) first;
                TRBrokerConfig[] configs = (TRBrokerConfig[]) second;
                TRDevice device = brokerSession.getDevice();
                if (device != null) {
                    AdvertisementPacket advertisement = device.advertisement;
                    // Extended flags are set only when the resolved family is 0 and device state
                    // is present; otherwise the config keeps whatever values it had. Protocol
                    // version 4 gives false for both flags, 5 or higher gives true for both.
                    if (advertisement != null && DeviceType.resolve(advertisement.getType(), advertisement.mode).family == 0) {
                        DeviceState deviceState = brokerSession.deviceState;
                        if (deviceState != null) {
                            int protocolVersion = brokerSession.context.protocolVersion;
                            config.extendedConfigSupported = protocolVersion >= 5;
                            config.extendedCommandsSupported = protocolVersion >= 5;
                        }
                    }
                }
                StepCallback stepCallback = new StepCallback(timerCallback, brokerSession, configs, 2);
                brokerSession.runStep(new SetupStepCallback(2, config, stepCallback, brokerSession));
                return;
            }
        }
    }

    @Override
    public final void onConfigReady(TRBrokerConfig tRBrokerConfig, int status) {
        TRBrokerConfig[] configs = (TRBrokerConfig[]) this.first;
        BrokerSession brokerSession = (BrokerSession) this.second;
        // Only a zero status stores the config; on failure configs[0] keeps its earlier value, and
        // the session continues either way.
        if (status == 0) {
            configs[0] = tRBrokerConfig;
        }
        brokerSession.continueSession();
    }

    @Override
    public final void onResponse(int status, byte[] response) {
        BrokerSession brokerSession = (BrokerSession) this.first;
        TRBrokerSession.BrokerMessageResponseDelegate brokerMessageResponseDelegate = (TRBrokerSession.BrokerMessageResponseDelegate) this.second;
        if (status != 0) {
            BrokerSession.notifyResponse(brokerMessageResponseDelegate, status, null);
            return;
        }
        int result;
        // Checks run in order: missing reply, fewer than two bytes, a first byte matching neither
        // of the header's two types, then an error code in the second byte; each earlier failure
        // yields its own resolved status.
        if (response == null) {
            result = brokerSession.resolveStatus(39441);
        } else if (response.length < 2) {
            result = brokerSession.resolveStatus(39426);
        } else {
            int command = response[0] & 255;
            PacketBuilder header = brokerSession.context.header;
            int responseCode = header.baseType;
            int errorCode = header.replyType;
            if (command != responseCode && command != errorCode) {
                result = brokerSession.resolveStatus(39427);
            } else {
                // Example: a reply of {replyType, 5} gives 36864 + 5 = 36869 without calling
                // resolveStatus, while a second byte of 0, or baseType as the first byte, takes
                // the success branch.
                int code = response[1] & 255;
                if (command == errorCode && code != 0) {
                    // errors reported by the device are offset from 36864
                    result = 36864 + code;
                } else {
                    result = brokerSession.resolveStatus(0);
                }
            }
        }
        // A nonzero result is reported with the raw reply attached, which is null when none
        // arrived; only a zero result hands the bytes to parseResponse.
        if (result != 0) {
            BrokerSession.notifyResponse(brokerMessageResponseDelegate, result, response);
        } else {
            brokerSession.parseResponse(response, brokerMessageResponseDelegate);
        }
    }

    @Override
    public final void onComplete(DKRemoteUpdateRtcResponse dKRemoteUpdateRtcResponse) {
        TRFramework.TRDeviceActionDelegate delegate = (TRFramework.TRDeviceActionDelegate) this.second;
        TRDevice device = dKRemoteUpdateRtcResponse.getDevice();
        TRError error = dKRemoteUpdateRtcResponse.getError();
        // The delegate hears of the result through a notifier posted to the main thread, not on
        // the calling thread.
        com.evrivo.developmentkit.CommonUtils.runOnMainThread(new DelegateNotifier(delegate, device, error, 1));
    }

    @Override
    public final void onTimer(TimerEntry timerEntry, Object userInfo) {
        TRFramework tRFramework = (TRFramework) this.first;
        TRFramework.TRErrorDelegate tRErrorDelegate = (TRFramework.TRErrorDelegate) this.second;
        // Discovery is stopped and its shared state cleared before the delegate is told of the
        // failure.
        tRFramework.stopDiscovery();
        TRFramework.clearDiscoveryState();
        TRFramework.TRErrorDelegate.safeInvoke(tRErrorDelegate, new TRError(TRFrameworkError.TRFrameworkErrorPostFlashDiscoveryFailed));
    }

    @Override
    public final void onStatus(int status) {
        BrokerConfigCallback brokerConfigCallback = (BrokerConfigCallback) this.first;
        TRBrokerConfig config = (TRBrokerConfig) this.second;
        // Bridges a status-only callback into a config callback by pairing the status with the
        // config held in second.
        brokerConfigCallback.onConfigReady(config, status);
    }

    @Override
    public final void onComplete(TRError tRError, byte[] data) {
        int variant = this.variant;
        Object second = this.second;
        switch (variant) {
            case 0:
                TRFramework.TRErrorDelegate errorDelegate = (TRFramework.TRErrorDelegate) second;
                // Three outcomes: an error is forwarded as is, no error but non-empty data counts
                // as an unknown failure, and no error with null or empty data reports null.
                if (tRError != null) {
                    ErrorMapper.notifyError(tRError, errorDelegate);
                } else if (data != null && data.length != 0) {
                    ErrorMapper.failUnknown(errorDelegate);
                } else {
                    ErrorMapper.notifyError(null, errorDelegate);
                }
                return;
            default:
                TRHostSession.CommandDelegate commandDelegate = (TRHostSession.CommandDelegate) second;
                // A null delegate is skipped, and exceptions thrown while scheduling the
                // notification are swallowed so they never reach the caller.
                if (commandDelegate != null) {
                    try {
                        com.evrivo.developmentkit.CommonUtils.runOnMainThread(new DelegateNotifier(commandDelegate, tRError, data));
                    } catch (Exception ignored) {
                    }
                }
                return;
        }
    }
}
