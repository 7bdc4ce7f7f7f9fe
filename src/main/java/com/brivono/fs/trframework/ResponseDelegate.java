/*
 * Callback receiving a status code and the response bytes of a request.
 */
package com.brivono.fs.trframework;

public interface ResponseDelegate {
    void onResponse(int status, byte[] response);
}
