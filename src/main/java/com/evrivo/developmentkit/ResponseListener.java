package com.evrivo.developmentkit;

/**
 * Receives the body of a card-server reply.
 */
public interface ResponseListener {

    void onServerResponseReceived(String response);
}
