package com.brivono.fs.trframework;

public interface DKBoolDelegate {
    void onComplete(boolean success);
}
