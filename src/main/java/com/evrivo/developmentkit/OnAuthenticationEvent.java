package com.evrivo.developmentkit;

public interface OnAuthenticationEvent {

    void onAuthenticationCompleted(String message, int status, int errorCode);
}
