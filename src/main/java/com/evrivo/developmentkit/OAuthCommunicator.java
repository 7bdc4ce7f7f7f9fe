package com.evrivo.developmentkit;

/**
 * Holds the listener that OAuth request results go to (OAuthErrorListener reports failed
 * requests to it through AppHelper.notifyOAuthResult).
 */
public final class OAuthCommunicator {
    public final Listener listener;

    public OAuthCommunicator(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        /** success false: statusCode is the HTTP status (999 without a response). */
        void onOAuthResult(String accessToken, String refreshToken, int statusCode, boolean success, String message);
    }
}
