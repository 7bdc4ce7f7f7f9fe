package com.brivono.fs.trframework;

import com.evrivo.developmentkit.CommonUtils;

/**
 * The end of a config read: the request and the delegate that gets the read config.
 */
public final class BrokerConfigReader {
    public final DKOperationRequest request;
    public final TRFramework.DKReadConfigDelegate delegate;

    public BrokerConfigReader(DKOperationRequest request, TRFramework.DKReadConfigDelegate delegate) {
        this.request = request;
        this.delegate = delegate;
    }

    /**
     * Posts the response to the main thread; an error keeps the config read so far out of it.
     */
    public static void finish(BrokerConfigReader reader, TRBrokerConfig config, TRError error, Object unused) {
        if (reader.delegate != null) {
            CommonUtils.runOnMainThread(new DelegateDispatcher(reader.delegate, new DKReadConfigResponse(reader.request, error == null ? config : null, error), 7));
        }
    }
}
