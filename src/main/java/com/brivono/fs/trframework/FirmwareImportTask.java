/*
 * Imports a firmware file for a product code on whatever thread runs it. The code is checked, then
 * the file at the URI is read whole through the framework context's content resolver. The bytes
 * become the only image of a new local firmware set, which is added to TRFramework's shared list.
 * The delegate is invoked on the main thread with either the new set and a null error, or a null
 * set and an error.
 */
package com.brivono.fs.trframework;

import android.net.Uri;

import java.io.InputStream;
import java.util.UUID;

import com.evrivo.developmentkit.Util;
import com.evrivo.developmentkit.CommonUtils;

public final class FirmwareImportTask implements Runnable {
    public final TRFramework framework;
    /**
     * Must be a non-blank hex string. It is stored on the set as given, not as the decoded bytes.
     */
    public final String productCode;
    public final TRFramework.DKImportFirmwareDelegate delegate;
    public final Uri fileUri;

    public FirmwareImportTask(TRFramework tRFramework, String str, TRFramework.DKImportFirmwareDelegate dKImportFirmwareDelegate, Uri uri) {
        this.framework = tRFramework;
        this.productCode = str;
        this.delegate = dKImportFirmwareDelegate;
        this.fileUri = uri;
    }

    /**
     * Blank codes are rejected first; a non-blank code for which CommonUtils.hexToBytes returns null is reported as
     * invalid hex. Both errors go to the main thread with a null first argument.
     */
    @Override
    public final void run() {
        String str = this.productCode;
        boolean blank = CommonUtils.isBlank(str);
        TRFramework.DKImportFirmwareDelegate dKImportFirmwareDelegate = this.delegate;
        if (blank) {
            TRFramework.DKImportFirmwareDelegate.safeInvokeOnMainThread(dKImportFirmwareDelegate, null,
                    TRError.withMessage("importFirmwareFile", "Product code is blank"));
        } else {
            if (CommonUtils.hexToBytes(str) != null) {
                // The file's bytes become the one image of a new local set for the product.
                TRFirmwareSet set = new TRFirmwareSet();
                TRError error = null;
                // Try-with-resources closes the stream even when reading fails. Any failure to
                // open or read sets the error and drops the set.
                try (InputStream in = this.framework.context.getContentResolver().openInputStream(this.fileUri)) {
                    TRFirmwareImage image = new TRFirmwareImage();
                    // The image is named after the URI's last path segment, which Uri returns as
                    // null when the path has no segments.
                    image.name = this.fileUri.getLastPathSegment();
                    image.data = Util.readAll(in);
                    // A random UUID becomes the localId, which is what lets DelegateDispatcher
                    // kind 2 delete this set later.
                    set.localId = UUID.randomUUID().toString();
                    set.productCode = str;
                    set.images.add(image);
                    // The set is added only after every field is filled, so a failed read never
                    // leaves a partial set in the shared list; the delete path uses the same lock.
                    synchronized (TRFramework.localFirmwareSets) {
                        TRFramework.localFirmwareSets.add(set);
                    }
                } catch (Exception e) {
                    set = null;
                    error = TRError.withMessage("importFirmwareFile", "Cannot read the firmware file");
                }
                TRFramework.DKImportFirmwareDelegate.safeInvokeOnMainThread(dKImportFirmwareDelegate, set, error);
                return;
            }
            TRFramework.DKImportFirmwareDelegate.safeInvokeOnMainThread(dKImportFirmwareDelegate, null,
                    TRError.withMessage("importFirmwareFile", "Product code is not a valid hex string"));
        }
    }
}
