package com.evrivo.developmentkit;

public interface OnVcardTransferAction {

    void onTransferRequestSuccessful(int result);

    void onTransferRequestFailed(int result);
}
