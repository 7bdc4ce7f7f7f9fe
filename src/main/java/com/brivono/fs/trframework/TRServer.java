package com.brivono.fs.trframework;

public class TRServer {
    public interface TRRtcUpdateCookieDelegate {
        void onComplete(TRError error, byte[] cookie, long time);
    }
}
