package com.evrivo.developmentkit;

/** Told when an install-time key generator ends: 11 for the preference, 22 for the key file. */
public interface GenThreadListener {

    void onGenThreadCompleted(int code);
}
