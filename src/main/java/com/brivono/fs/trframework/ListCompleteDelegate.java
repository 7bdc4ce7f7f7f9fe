/*
 * Callback receiving a list result together with an error.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

public interface ListCompleteDelegate {
    void onComplete(ArrayList arrayList, TRError tRError);
}
