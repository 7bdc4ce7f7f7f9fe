package com.evrivo.developmentkit;

public interface OnVcardOnlineEvent {

    void onVcardDownloadEnd(int result);

    void onVCardVerificationEnded(int result);
}
