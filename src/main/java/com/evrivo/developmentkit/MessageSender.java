package com.evrivo.developmentkit;

import request.ServerRequestTask;

/**
 * Sends the packets of a card exchange (CardSyncHandler) to its card server. Like
 * OnlineWorkerForScode all state is static: the latest constructor sets the listener that gets
 * the replies and the endpoint URL the JSON packets are appended to.
 */
public final class MessageSender {
    public static ResponseListener listener;
    public static String endpoint;

    public MessageSender(ResponseListener listener, String endpoint) {
        MessageSender.listener = listener;
        MessageSender.endpoint = endpoint;
    }

    public static void sendHandshake(String payload) {
        new ServerRequestTask(listener, 0).execute(endpoint + payload, "1");
    }

    public static void sendStatus(String payload) {
        new ServerRequestTask(listener, 0).execute(endpoint + payload, "2");
    }

    public static void sendConfirmation(String payload) {
        new ServerRequestTask(listener, 0).execute(endpoint + payload, "3");
    }
}
