package com.brivono.fs.trframework;

/**
 * What a firmware flash reports progress to: the image in flight, the progress delegate and the
 * request.
 */
public final class FlashProgress {
    public TRFlashImageProgress imageProgress;
    public TRFramework.TRFlashProgressDelegate delegate;
    public TRDeviceFlashRequest request;
}
