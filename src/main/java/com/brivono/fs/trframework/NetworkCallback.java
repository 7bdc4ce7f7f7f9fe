package com.brivono.fs.trframework;

public interface NetworkCallback {

    void onResult(NetworkResult result);
}
