/*
 * Callback that receives a status code and a response array that may be null.
 */
package com.brivono.fs.trframework;

public interface ByteResponseCallback {
    void onResponse(int status, byte[] response);
}
