package com.evrivo.developmentkit;

public interface TamperListener {

    void onTamperAndIntrusionDetected(int status);
}
