// Stand-in for Play services iid's EnhancedIntentService binder (obfuscated zzi): hands intents to
// the service.
package com.google.android.gms.iid;

import android.content.Intent;

public class zzi {
    /** the service that handles each intent */
    public final IntentHandler a;

    public zzi(IntentHandler service) {
        this.a = service;
    }

    public interface IntentHandler {
        void handleIntent(Intent intent);
    }
}
