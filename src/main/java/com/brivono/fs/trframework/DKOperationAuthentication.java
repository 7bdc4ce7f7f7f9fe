package com.brivono.fs.trframework;

/**
 * How an operation authenticates with the device: an access code, module code and pin code,
 * whichever the device asks for.
 */
public class DKOperationAuthentication {
    public static final ParcelCodec JSON_CODEC = new ParcelCodec(19);

    public String accessCode;
    public String moduleCode;
    public String pinCode;
}
