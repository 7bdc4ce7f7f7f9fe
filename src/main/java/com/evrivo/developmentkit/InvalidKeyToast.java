/*
 * Runnable that reports a rejected key for a ReaderSession: it shows a short toast from the
 * session's context and, when the session's alerts are enabled, plays an alarm tone and passes the
 * alert to AppContextProvider.
 */
package com.evrivo.developmentkit;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.widget.Toast;

public final class InvalidKeyToast implements Runnable {
    public final ReaderSession owner;

    public InvalidKeyToast(ReaderSession owner) {
        this.owner = owner;
    }

    @Override
    final public void run() {
        ReaderSession mBleReaderSession = owner;
        Toast.makeText(mBleReaderSession.context,
                mBleReaderSession.context.getResources().getString(R.string.toast_invalid_key), Toast.LENGTH_SHORT)
                .show();
        if(mBleReaderSession.isAlertEnabled())
        {
            // Alarm stream at volume 50; the 750 ms tone matches the delayed release below, so the
            // generator is freed once it has played.
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 750);
            // Released once played, as the reader session's own tones are.
            mBleReaderSession.handler.postDelayed(toneGenerator::release, 750);
            AppContextProvider.notifyAlert(mBleReaderSession.context);
        }
    }
}
