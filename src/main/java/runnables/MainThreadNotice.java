package runnables;

import com.evrivo.developmentkit.AppStorage;
import com.evrivo.developmentkit.AppUtils;
import com.evrivo.developmentkit.StidBleCommListener;
import com.evrivo.developmentkit.UpdateListener;

import java.util.ArrayList;

/**
 * The app's main-thread notices. Mode 6: a multi-part transfer starts; 7: its data is in; 10: a
 * reader is connected; 14: the transfer-flag check of an update ended.
 */
public final class MainThreadNotice implements Runnable {
    public final int mode;

    public MainThreadNotice(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 6:
                AppUtils.lastProgress = 0;
                return;
            case 7:
                AppUtils.lastProgress = 100;
                return;
            case 10:
                for (StidBleCommListener listener : new ArrayList<>(AppStorage.bleCommListeners)) {
                    listener.onBleCommConnect();
                }
                return;
            case 14: {
                UpdateListener listener = AppUtils.updateListener;
                if (listener != null) listener.onTransferableCheckEnded();
                return;
            }
            default:
        }
    }
}
