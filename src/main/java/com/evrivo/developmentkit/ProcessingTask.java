package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import com.brivono.fs.trframework.MultiModeTask;

import java.util.ArrayList;

/**
 * The cloud sync step of the update job for one server: type 1 asks which of the listed cards are
 * to be synced, type 2 acknowledges those the reply named. Both are encrypted under the key of the
 * server's update exchange (UpdationJobService.getCommKey()) and sent to that server's update URL;
 * MultiModeTask mode 4 handles the replies.
 */
public final class ProcessingTask {
    public final ArcBlue arcBlue;
    public final Context context;
    public final String itemId;
    public ArrayList<String> uuids;
    public int state = 0;
    public int requestType = 0;
    public int retryCount = 0;
    public final Handler handler;
    public final Runnable retryRunnable = () -> sendRequest(2);
    public boolean finished = false;

    public ProcessingTask(ArcBlue arcBlue, UpdationJobService context, String itemId, ArrayList<String> uuids) {
        this.arcBlue = arcBlue;
        this.context = context;
        this.itemId = itemId;
        this.uuids = uuids;
        this.handler = new Handler(context.getMainLooper());
    }

    public final void sendRequest(int type) {
        requestType = type;
        new MultiModeTask(this).execute(UpdationJobService.requestPrefix + itemId
                + UpdationJobService.requestSuffix + RequestSender.encryptedBody(context, uuids), String.valueOf(type));
    }

    /**
     * Ends this step once (the reply handling may call it twice): the update job goes on with
     * its revoke-check callback on the main thread.
     */
    public final void finish() {
        handler.removeCallbacks(retryRunnable);
        if (finished) {
            return;
        }
        finished = true;
        handler.post(() -> {
            if (AppUtils.updateListener != null) {
                AppUtils.updateListener.onRevokeCheckEnded();
            }
        });
    }
}
