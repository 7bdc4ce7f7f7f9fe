package com.brivono.fs.trframework;

import android.net.Uri;

import com.evrivo.developmentkit.o_2;

public final class FirmwareImportTask implements Runnable {
    public final TRFramework framework;
    public final String productCode;
    public final TRFramework.DKImportFirmwareDelegate delegate;

    public FirmwareImportTask(TRFramework tRFramework, String str, TRFramework.DKImportFirmwareDelegate dKImportFirmwareDelegate, Uri uri) {
        this.framework = tRFramework;
        this.productCode = str;
        this.delegate = dKImportFirmwareDelegate;
    }

    /**
     * Blank codes are rejected first; a non-blank code for which o_2.p returns null is reported as
     * invalid hex. Both errors go to the main thread with a null first argument.
     */
    @Override
    public final void run() {
        String str = this.productCode;
        boolean blank = o_2.y(str);
        TRFramework.DKImportFirmwareDelegate dKImportFirmwareDelegate = this.delegate;
        if (blank) {
            TRFramework.DKImportFirmwareDelegate.safeInvokeOnMainThread(dKImportFirmwareDelegate, null,
                    TRError.withMessage("importFirmwareFile", "Product code is blank"));
        } else {
            if (o_2.p(str) != null) {
                throw null;
            }
            TRFramework.DKImportFirmwareDelegate.safeInvokeOnMainThread(dKImportFirmwareDelegate, null,
                    TRError.withMessage("importFirmwareFile", "Product code is not a valid hex string"));
        }
    }
}
