// Stand-in for Firebase messaging's FcmBroadcastProcessor (an AAR): only its shared lock.
package com.google.firebase.messaging;

public class FcmBroadcastProcessor {
    /** lock */
    public static final Object c = new Object();
}
