/*
 * Runs one of several background jobs on an AsyncTask, chosen by the integer mode and the target
 * object that each mode casts to its own type. Mode 0 delivers a retried network result to a
 * callback, mode 1 writes chooser history records as XML, and mode 2 drains a JobIntentService
 * work queue. Any mode outside 0 to 6 passes target to AppUtils.runInBackground as a Runnable.
 * Modes 3 to 6 go through runTask, which downloads a server reply and checks its hash where it has
 * one, decrypts it with a key derived from a key exchange, and updates card data; mode 3 writes
 * the static UpdationJobService.commKey, and modes 4 and 5 decrypt with
 * UpdationJobService.getCommKey(). The lifecycle callbacks, fetchUrl and readStream also switch on
 * mode, so modes 3 to 6 bypass most of AsyncTask's default hooks.
 */
package com.brivono.fs.trframework;

import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import androidx.appcompat.widget.ActivityChooserModel;
import androidx.appcompat.widget.ActivityChooserModel$HistoricalRecord;
import androidx.core.app.JobIntentService;
import androidx.core.app.JobServiceEngineImpl;
import androidx.core.app.WrapperWorkItem;

import com.evrivo.developmentkit.AppUtils;
import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.BleStatusDispatcher;
import com.evrivo.developmentkit.ByteReader;
import com.evrivo.developmentkit.CardDatabase;
import com.evrivo.developmentkit.CardSyncHandler;
import com.evrivo.developmentkit.ByteCipher;
import com.evrivo.developmentkit.ProcessingTask;
import com.evrivo.developmentkit.RequestSender;
import com.evrivo.developmentkit.SyncTask;
import com.evrivo.developmentkit.UpdationJobService;
import com.evrivo.developmentkit.Util;
import com.evrivo.developmentkit.Vcard;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import net.sqlcipher.database.SQLiteDatabase;

import codec.JsonCodec;
import helpers.AppHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Params and results are raw Objects whose real types depend on mode: a NetworkRequest[] for mode
 * 0, a List and a file name for mode 1, and URL strings for modes 3 to 6, where modes 4 and 6 also
 * expect an integer request type at index 1.
 */
public final class MultiModeTask extends AsyncTask {

    /**
     * Every overridden callback and helper switches on this value; it is public and not final, so
     * changing it after execute changes which branch each later callback takes.
     */
    public int mode;
    /**
     * Cast on use according to mode: NetworkCallback (0), ActivityChooserModel (1),
     * JobIntentService (2), UpdationJobService (3), ProcessingTask (4), RequestSender (5),
     * SyncTask (6) and Runnable for any other mode; a mismatched object fails at the cast.
     */
    public final Object target;

    /**
     * Pairs a job service with mode 3, the update check that derives the shared communication key.
     */
    public MultiModeTask(UpdationJobService task) {
        this(task, 3);
    }

    /**
     * General constructor for modes without a typed constructor, such as 0, 1, 2 or a Runnable
     * mode; the caller must match target to the mode.
     */
    public MultiModeTask(Object o, int mode) {
        super();

        this.mode = mode;
        this.target = o;

    }

    @Override
    public final void onPreExecute() {
        // Modes 3 to 6 skip AsyncTask's own onPreExecute, and every other mode delegates to it.
        int i = this.mode;
        if (i != 3) {
            switch (i) {
                case 4:
                case 5:
                case 6:
                    return;
                default:
                    super.onPreExecute();
            }
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        // Mode 2 does nothing after the queue drains, modes 3 to 6 route through finishTask, and
        // the remaining modes fall back to the base implementation.
        switch (this.mode) {
            case 2:
                return;
            case 3:
            case 4:
            case 5:
            case 6:
                finishTask();
                return;
            default:
                super.onPostExecute(result);
                return;
        }
    }

    public final void finishTask() {
        // Modes 3, 4 and 5 stop here. Mode 6, and any other mode that calls this directly, reaches
        // the base onPostExecute with a null result.
        switch (this.mode) {
            case 3:
            case 4:
            case 5:
                return;
            default:
                super.onPostExecute(null);
                return;
        }
    }

    @Override
    public final void onProgressUpdate(Object[] values) {
        // Modes 3 to 6 forward to updateProgress, whose Integer varargs require the published
        // values array to be an Integer[].
        switch (this.mode) {
            case 3:
                updateProgress((Integer[]) values);
                return;
            case 4:
                updateProgress((Integer[]) values);
                return;
            case 5:
                updateProgress((Integer[]) values);
                return;
            case 6:
                updateProgress((Integer[]) values);
                return;
            default:
                super.onProgressUpdate(values);
                return;
        }
    }

    @Override
    public final void onCancelled() {
        // Modes 3 to 6 skip the base no-argument cancel hook, and every other mode calls it.
        int i = this.mode;
        if (i != 3) {
            switch (i) {
                case 4:
                case 5:
                case 6:
                    return;
                default:
                    super.onCancelled();
                    return;
            }
        }
    }

    @Override
    public final void onCancelled(Object obj) {
        // Mode 2 ignores a cancelled result. Other modes pass it to AsyncTask.onCancelled(Object),
        // which calls the overridden onCancelled() above, so that call is also a no-op for modes 3
        // to 6.
        switch (this.mode) {
            case 2:
                return;
            default:
                super.onCancelled(obj);
                return;
        }
    }

    /**
     * Pairs a processing task with mode 4, which handles the first reply and the follow-up reply
     * of a card update.
     */
    public MultiModeTask(ProcessingTask processingTask) {
        this(processingTask, 4);
    }

    /**
     * Pairs a sync task with mode 6, which runrunTask handles in its default branch.
     */
    public MultiModeTask(SyncTask syncTask) {
        this(syncTask, 6);
    }

    /**
     * Pairs a request sender with mode 5, which stores per-card transferable flags.
     */
    public MultiModeTask(RequestSender requestSender) {
        this(requestSender, 5);
    }

    @Override
    public final Object doInBackground(Object[] params) {
        // Runs on the worker thread; each mode returns the Object that onPostExecute receives.
        switch (this.mode) {
            case 0: {
                NetworkResult response = null;
                // Only a single request is handled; null or more than one request returns null
                // without calling the callback.
                NetworkRequest[] requests = (NetworkRequest[]) params;
                if (requests != null && requests.length == 1) {
                    NetworkRequest request = requests[0];
                    // The retry check below allows another pass while fewer than three attempts
                    // have been made, so at most three tries run.
                    int attempts = 0;
                    while (true) {
                        // A new result on every attempt keeps an earlier attempt's error out of
                        // the result that is finally delivered.
                        response = new NetworkResult();
                        try {
                            throw null;
                        } catch (Exception e) {
                            response.error = e;
                            // I/O and TLS failures are retried, timeouts are not
                            if (++attempts < 3 && !(e instanceof SocketTimeoutException)
                                    && (e instanceof SSLException || e instanceof IOException)) {
                                continue;
                            }
                            // The callback runs on this background thread before the return. Its
                            // exceptions, and a target that is not a NetworkCallback, are
                            // swallowed, so the result is still returned.
                            try {
                                NetworkCallback callback = (NetworkCallback) target;
                                if (callback != null) {
                                    callback.onResult(response);
                                }
                            } catch (Exception e2) {
                            }
                            return response;
                        }
                    }
                }
                return response;
            }
            case 1: {
                ActivityChooserModel model = (ActivityChooserModel) target;
                // Mode 1 expects params[0] to be the list of historical records and params[1] the
                // name of the file to write.
                List historicalRecords = (List) params[0];
                String historyFileName = (String) params[1];
                FileOutputStream fos;
                try {
                    // File mode 0 is MODE_PRIVATE, so an existing history file is overwritten
                    // rather than appended to; if opening fails, the error is logged and nothing
                    // is written.
                    fos = model.mContext.openFileOutput(historyFileName, 0);
                } catch (FileNotFoundException e) {
                    Log.e("r", "Error writing historical record file: " + historyFileName, e);
                    return null;
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fos, null);
                    serializer.startDocument("UTF-8", Boolean.TRUE);
                    serializer.startTag(null, "historical-records");
                    // The size is read before the loop because each pass removes the head of the
                    // list. The caller's list is empty after a full write; after a serializer
                    // error, the records not yet written stay in it.
                    int recordCount = historicalRecords.size();
                    for (int i = 0; i < recordCount; i++) {
                        ActivityChooserModel$HistoricalRecord record =
                                (ActivityChooserModel$HistoricalRecord) historicalRecords.remove(0);
                        serializer.startTag(null, "historical-record");
                        serializer.attribute(null, "activity", record.activity.flattenToString());
                        serializer.attribute(null, "time", String.valueOf(record.time));
                        serializer.attribute(null, "weight", String.valueOf(record.weight));
                        serializer.endTag(null, "historical-record");
                    }
                    serializer.endTag(null, "historical-records");
                    serializer.endDocument();
                } catch (IllegalArgumentException e) {
                    // These catch logs name model.mHistoryFileName, while the open failure above
                    // names the file name passed in params.
                    Log.e("r", "Error writing historical record file: " + model.mHistoryFileName, e);
                } catch (IllegalStateException e) {
                    Log.e("r", "Error writing historical record file: " + model.mHistoryFileName, e);
                } catch (IOException e) {
                    Log.e("r", "Error writing historical record file: " + model.mHistoryFileName, e);
                } finally {
                    // This is set in finally, so reading history is re-enabled whether the write
                    // succeeded or failed.
                    model.mCanReadHistoricalData = true;
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return null;
            }
            case 2: {
                while (true) {
                    // Handles queued work items one at a time until none remain, and then returns
                    // null.
                    JobServiceEngineImpl engine = ((JobIntentService) target).mJobImpl;
                    JobWorkItem item = null;
                    // Dequeues under the engine lock. A null mParams means the job has already
                    // stopped, which ends the loop the same way an empty queue does.
                    synchronized (engine.mLock) {
                        JobParameters jobParameters = engine.mParams;
                        if (jobParameters != null) {
                            item = jobParameters.dequeueWork();
                        }
                    }
                    WrapperWorkItem work = null;
                    if (item != null) {
                        // Intent extras are unparcelled with the service's class loader, so
                        // Parcelable types that belong to the app can be resolved.
                        item.getIntent().setExtrasClassLoader(engine.mService.getClassLoader());
                        work = new WrapperWorkItem(engine, item);
                    }
                    if (work == null) {
                        return null;
                    }
                    ((JobIntentService) target).onHandleWork(work.mJobWork.getIntent());
                    // Completion happens under the same lock and only after onHandleWork returns,
                    // so an item is released only once it has been handled; if the job stopped in
                    // the meantime, completion is skipped.
                    synchronized (work.mEngine.mLock) {
                        JobParameters jobParameters = work.mEngine.mParams;
                        if (jobParameters != null) {
                            jobParameters.completeWork(work.mJobWork);
                        }
                    }
                }
            }
            case 3:
            case 4:
            case 5:
            case 6:
                // Copying into a String[] throws ArrayStoreException if any param is not a String.
                return runTask(Arrays.copyOf(params, params.length, String[].class));
            default:
                // Any mode other than 0 to 6 only hands target, as a Runnable, to
                // AppUtils.runInBackground.
                AppUtils.runInBackground((Runnable) target);
                return null;
        }
    }

    /**
     * Returns the raw downloaded reply for every mode, or null when the download failed; all real
     * effects happen on the target object and the card database as the reply is processed.
     */
    public final String runTask(String... requestString) {
        String requestString2;
        switch (this.mode) {
            case 3:
            String fetchString = "";
            // When the task is cancelled or has no arguments, the empty-string default is kept
            // rather than null, so processing continues to the busy checks with an empty reply.
            if (!isCancelled() && requestString != null && requestString.length > 0) {
                String urlString = requestString[0];
                try {
                    fetchString = Util.download(new URL(urlString));
                } catch (Exception e) {
                    fetchString = null;
                }
            }
            requestString2 = fetchString;
            // Null here means the download or the URL threw, and the update round ends without
            // rescheduling.
            if (requestString2 == null) {
                UpdationJobService task = (UpdationJobService) target;
                AppUtils.finishUpdate(task.context);
                return requestString2;
            }
            UpdationJobService task2 = (UpdationJobService) target;
            ArcBlue arcBlue = task2.arcBlue;
            // While the reader is busy or locked, a card sync is running, or no card database
            // exists, the update is rescheduled and the database is left untouched.
            if (arcBlue != null && (arcBlue.isBusy() || task2.arcBlue.isLocked() || CardSyncHandler.busy)) {
                AppUtils.rescheduleUpdate(task2.context);
                return requestString2;
            } else if (task2.arcBlue.getCardDatabase() == null) {
                AppUtils.rescheduleUpdate(task2.context);
                return requestString2;
            } else {
                // Session key: SHA-256 of the key-exchange secret with the server's public key, of
                // which the first 16 bytes are copied into the static commKey.
                System.arraycopy(
                        ByteCipher.sha256(task2.keyExchange.computeSharedSecret(Util.hexToBytes(JsonCodec.getPublicKey(requestString2)))),
                        0,
                        UpdationJobService.commKey,
                        0,
                        16);
                // Decrypts the Base64 payload with the new key and the hex IV sent in the same
                // reply; unlike modes 4 to 6, this reply is not checked against a hash.
                byte[] decodedBytesFromServer = ByteCipher.decryptCbc(
                        UpdationJobService.commKey,
                        Base64.decode(JsonCodec.getData(requestString2), 0),
                        Util.hexToBytes(JsonCodec.getIv(requestString2)),
                        "/ISO10126Padding");
                String jsonString = "";
                try {
                    jsonString = new String(decodedBytesFromServer, "US-ASCII");
                } catch (UnsupportedEncodingException ignored) {
                }
                int status = JsonCodec.getStatusCode(jsonString);
                // The default of 7 is kept when IsTransfer is missing or empty, and only the value
                // 1 sets revokeRequested below; a value that is not numeric throws
                // NumberFormatException out of the task.
                int transferApi = 7;
                String s = "", transferApiStr = "";
                try {
                    transferApiStr = new JSONObject(jsonString).getString("IsTransfer");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (transferApiStr != null && !transferApiStr.equals(s)) {
                    transferApi = Integer.valueOf(transferApiStr).intValue();
                }
                // The value from getServerTime is saved as the site code and passed to
                // getTimeToBegin below. When it is null or empty, the stored preference keeps its
                // old value.
                String siteCode = JsonCodec.getServerTime(jsonString);
                if (siteCode != null && !siteCode.isEmpty()) {
                    SharedPreferences.Editor editor =
                            task2.context.getSharedPreferences(AppUtils.PREFS_NAME, 0).edit();
                    editor.putString(AppUtils.KEY_SITE_CODE, siteCode);
                    editor.apply();
                }
                // Visitor cards in state 0 whose time to begin is negative are deleted before the
                // status is acted on.
                CardDatabase db = CardDatabase.getInstance(task2.context);
                boolean result = false;
                ArrayList<Vcard> arrayList = (ArrayList<Vcard>) db.loadCards(result);
                for (Vcard vcard : arrayList) {
                    if (vcard.isVisitor() && vcard.getState() == 0 && vcard.getTimeToBegin(siteCode) < 0L) {
                        db.delete(vcard.getConfName());
                    }
                }
                // Status 0 requests a card update. Status 22 removes this item's cards and ends
                // the round. Any other status falls through to the transfer check.
                if (status == 0) {
                    task2.updateFlag = true;
                } else if (status == 22) {
                    String lastItemId = task2.currentItemId;
                    CardDatabase cardDb = task2.arcBlue.getCardDatabase();
                    SQLiteDatabase database = cardDb.openDatabase();
                    if (database != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(CardDatabase.COLUMN_TYPE);
                        sb.append(" = ? AND ");
                        // The finished clause is COLUMN_TYPE = ? AND COLUMN_SERVER = ?, bound to 3
                        // and the current item id.
                        String whereClause = text.Strings.concat(sb, CardDatabase.COLUMN_SERVER, " = ?");
                        database.delete(CardDatabase.TABLE_CARDS, whereClause,
                                new String[] {String.valueOf(3), lastItemId});
                        cardDb.closeDatabase(database);
                        // Clearing the cache makes later card reads reload from the database after
                        // the delete.
                        cardDb.cachedCards = null;
                    }
                    AppUtils.finishUpdate(task2.context);
                    return requestString2;
                }
                if (transferApi == 1) {
                    task2.revokeRequested = true;
                }
                // updateFlag and revokeRequested are fields of the job service, so a flag left set
                // by an earlier round also triggers work here.
                if (!task2.updateFlag && !task2.revokeRequested) {
                    AppUtils.finishUpdate(task2.context);
                    return requestString2;
                }
                ArrayList<String> uuidList = task2.uuidList;
                // The update takes precedence over the revoke: when both flags are set, only the
                // ProcessingTask runs and revokeRequested stays true for a later round.
                if (task2.updateFlag) {
                    task2.updateFlag = false;
                    ProcessingTask cloudSyncTask = new ProcessingTask(
                            task2.arcBlue, task2.context, task2.currentItemId, uuidList);
                    cloudSyncTask.sendRequest(1);
                    // State 1 marks the processing task as waiting for its first reply, the only
                    // state in which mode 4 parses the reply's UUID list.
                    cloudSyncTask.state = 1;
                } else {
                    task2.revokeRequested = false;
                    RequestSender sender =
                            new RequestSender(task2.arcBlue, task2.context, task2.currentItemId, uuidList);
                    sender.sendRequest();
                }
                return requestString2;
            }
            case 4:
            String fetchString2 = "";
            // Mode 4 also reads requestString[1] as an integer request type, so a single-element
            // array throws here.
            if (!isCancelled() && requestString != null && requestString.length > 0) {
                String urlString = requestString[0];
                ProcessingTask processingTask = (ProcessingTask) target;
                processingTask.requestType = Integer.valueOf(requestString[1]);
                try {
                    fetchString2 = Util.download(new URL(urlString));
                } catch (Exception e) {
                    fetchString2 = null;
                }
            }
            requestString2 = fetchString2;
            if (requestString2 == null) {
                ProcessingTask processingTask2 = (ProcessingTask) target;
                // With request type 2, failures are retried after 3000 ms: retryCount values 1 to
                // 4 post retryRunnable again, and the fifth failure resets both counters, notifies
                // listeners and finishes. Other request types finish at once.
                if (processingTask2.requestType == 2) {
                    processingTask2.retryCount = processingTask2.retryCount + 1;
                    if (processingTask2.retryCount < 5) {
                        processingTask2.handler.postDelayed(processingTask2.retryRunnable, 3000);
                        return requestString2;
                    }
                    processingTask2.retryCount = 0;
                    processingTask2.requestType = 0;
                    AppHelper.notifyCardsChanged(processingTask2.context);
                    processingTask2.finish();
                    return requestString2;
                }
                processingTask2.finish();
                return requestString2;
            }
            ProcessingTask processingTask3 = (ProcessingTask) target;
            ArcBlue arcBlue2 = processingTask3.arcBlue;
            // While the reader is busy or locked, or a card sync is running, the reply is dropped
            // without finishing and the state is left as it was.
            if (arcBlue2 != null && (arcBlue2.isBusy() || processingTask3.arcBlue.isLocked() || CardSyncHandler.busy)) {
                return requestString2;
            }
            CardDatabase cardDb2 = arcBlue2.getCardDatabase();
            if (cardDb2 == null) {
                return requestString2;
            }
            // State 1 means the first reply is waiting and is parsed below. State 3 means the
            // reply to the follow-up request arrived, which moves the task to 4 and finishes it.
            // Any other state ignores the reply.
            int currentState = processingTask3.state;
            if (currentState != 1) {
                if (currentState == 3) {
                    processingTask3.state = 4;
                    AppHelper.notifyCardsChanged(processingTask3.context);
                    processingTask3.finish();
                }
                return requestString2;
            }
            processingTask3.state = 2;
            // Decrypts with the key that mode 3 stored, then compares the SHA-256 of the plaintext
            // with the DataHash hex field.
            byte[] decryptedBytesFromServer = ByteCipher.decryptCbc(
                    UpdationJobService.getCommKey(),
                    Base64.decode(JsonCodec.getData(requestString2), 0),
                    Util.hexToBytes(JsonCodec.getIv(requestString2)),
                    "/ISO10126Padding");
            if (!Arrays.equals(
                    ByteCipher.sha256(decryptedBytesFromServer),
                    Util.hexToBytes(JsonCodec.getDataHash(requestString2)))) {
                // On a hash mismatch, the follow-up request is sent, the state moves to 3 and the
                // task finishes; no UUID is marked synced.
                processingTask3.sendRequest(2);
                processingTask3.state = 3;
                processingTask3.finish();
                return requestString2;
            }
            String decodedString = "";
            try {
                decodedString = new String(decryptedBytesFromServer, "US-ASCII");
            } catch (UnsupportedEncodingException ignored) {
            }
            // A nonzero status finishes the task without marking cards or sending the follow-up
            // request.
            if (JsonCodec.getStatusCode(decodedString) != 0) {
                processingTask3.finish();
                return requestString2;
            }
            // Each UUIDList entry at index i is an object keyed by the string of i plus one. For
            // example, [{"1":"a"},{"2":"b"}] gives [a, b]; a parse error partway through keeps the
            // UUIDs read so far.
            ArrayList<String> uuidList2 = null;
            try {
                JSONObject jsonObject = new JSONObject(decodedString);
                JSONArray uuidArray = jsonObject.getJSONArray("UUIDList");
                if (uuidArray.length() != 0) {
                    uuidList2 = new ArrayList<>();
                    for (int i = 1; i <= uuidArray.length(); i++) {
                        uuidList2.add(uuidArray.getJSONObject(i - 1).getString("" + i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            processingTask3.uuids = uuidList2;
            // An empty or unparsable UUIDList leaves null, which ends the task without the
            // follow-up request.
            if (uuidList2 == null) {
                processingTask3.finish();
                return requestString2;
            }
            Iterator it = uuidList2.iterator();
            while (it.hasNext()) {
                cardDb2.markSynced((String) it.next());
            }
            // The follow-up request is sent only after every returned UUID is marked synced, and
            // state 3 makes its reply finish the task.
            processingTask3.sendRequest(2);
            processingTask3.state = 3;
            return requestString2;
            case 5:
            String fetchResponse = "";
            if (!isCancelled() && requestString != null && requestString.length > 0) {
                String urlString = requestString[0];
                try {
                    // Mode 5 uses fetchUrl with its longer 30-second read timeout; there is no
                    // request type and no retry.
                    fetchResponse = fetchUrl(new URL(urlString));
                } catch (Exception e) {
                    fetchResponse = null;
                }
            }
            requestString2 = fetchResponse;
            // Null means fetchUrl got a non-200 status or an error, or the URL was malformed; the
            // sender schedules its finish.
            if (requestString2 == null) {
                RequestSender requestSender = (RequestSender) target;
                requestSender.scheduleFinish();
                return requestString2;
            }
            RequestSender requestSender2 = (RequestSender) target;
            ArcBlue arcBlue3 = requestSender2.owner;
            // While the owner is busy or locked, or a card sync is running, the reply is dropped
            // without scheduling a finish.
            if (arcBlue3 != null && (arcBlue3.isBusy() || requestSender2.owner.isLocked() || CardSyncHandler.busy)) {
                return requestString2;
            }
            CardDatabase cardDb3 = requestSender2.owner.getCardDatabase();
            if (cardDb3 == null) {
                return requestString2;
            }
            byte[] decryptedResponse = ByteCipher.decryptCbc(UpdationJobService.getCommKey(), Base64.decode(JsonCodec.getData(requestString2), 0), Util.hexToBytes(JsonCodec.getIv(requestString2)), "/ISO10126Padding");
            // A SHA-256 mismatch against DataHash, or a nonzero status, ends the request with no
            // database change.
            if (!Arrays.equals(ByteCipher.sha256(decryptedResponse), Util.hexToBytes(JsonCodec.getDataHash(requestString2)))) {
                requestSender2.scheduleFinish();
                return requestString2;
            }
            String decryptedJson = "";
            try {
                decryptedJson = new String(decryptedResponse, "US-ASCII");
            } catch (UnsupportedEncodingException ignored) {
            }
            if (JsonCodec.getStatusCode(decryptedJson) != 0) {
                requestSender2.scheduleFinish();
                return requestString2;
            }
            // Each UUIDList entry at index i is an object keyed by the string of i that holds
            // [uuid, transferable]. For example, [{"0":["u1",true]},{"1":["u2",false]}] gives
            // results [u1, u2].
            ArrayList<String> results = null;
            try {
                JSONObject jsonObject2 = new JSONObject(decryptedJson);
                JSONArray uuidArray2 = jsonObject2.getJSONArray("UUIDList");
                if (uuidArray2.length() != 0) {
                    results = new ArrayList<>();
                    for (int i = 1; i <= uuidArray2.length(); i++) {
                        results.add(uuidArray2.getJSONObject(i - 1).getJSONArray("" + (i - 1)).getString(0));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            requestSender2.results = results;
            if (results == null) {
                requestSender2.scheduleFinish();
                return requestString2;
            }
            // A second pass over the same JSON reads the boolean at position 1 of each entry; the
            // example above gives flags [true, false], and entries not reached keep false.
            boolean[] flags = new boolean[results.size()];
            try {
                JSONObject jsonObject3 = new JSONObject(decryptedJson);
                JSONArray uuidArray3 = jsonObject3.getJSONArray("UUIDList");
                if (uuidArray3.length() == 0) {
                    flags = null;
                } else {
                    for (int i = 1; i <= uuidArray3.length(); i++) {
                        flags[i - 1] = uuidArray3.getJSONObject(i - 1).getJSONArray("" + (i - 1)).getBoolean(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            List uuids = requestSender2.results;
            SQLiteDatabase database2 = cardDb3.openDatabase();
            if (database2 != null) {
                try {
                    // Each result UUID's transferable column is set to 1 or 0. An exception
                    // silently stops the remaining updates, while finally still closes the
                    // database, marks it modified and drops the cache.
                    for (int i = 0; i < uuids.size(); i++) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(CardDatabase.COLUMN_TRANSFERABLE, (Integer) (flags[i] ? 1 : 0));
                        database2.update(CardDatabase.TABLE_CARDS, contentValues, CardDatabase.COLUMN_UUID + " = ?", new String[] {(String) uuids.get(i)});
                    }
                } catch (Exception ignored) {
                } finally {
                    cardDb3.closeDatabase(database2);
                    cardDb3.modified = true;
                    cardDb3.cachedCards = null;
                }
            }
            // Listeners are notified and the finish is scheduled even when the database could not
            // be opened.
            AppHelper.notifyCardsChanged(requestSender2.context);
            requestSender2.scheduleFinish();
            return requestString2;
            default:
            // This default branch serves mode 6 and casts target to SyncTask; requestString[1]
            // supplies the request type.
            String info = "";
            if (!isCancelled() && requestString != null && requestString.length > 0) {
                String urlString = requestString[0];
                ((SyncTask) target).requestType = Integer.valueOf(requestString[1]);
                try {
                    info = fetchUrl(new URL(urlString));
                } catch (Exception e) {
                    // Unlike modes 4 and 5, an exception here leaves an empty string rather than
                    // null, so only a null from fetchUrl takes the retry path below.
                    info = "";
                }
            }
            if (info == null) {
                SyncTask syncTask = (SyncTask) target;
                // The retry rule matches mode 4, with retries after 3000 ms up to the fifth
                // failure, but failure is reported through ByteReader.reportStatus with code 11
                // instead of a card-change notification.
                if (syncTask.requestType == 2) {
                    syncTask.retryCount = syncTask.retryCount + 1;
                    if (syncTask.retryCount < 5) {
                        syncTask.handler.postDelayed(syncTask.retryRunnable, 3000);
                        return info;
                    }
                    syncTask.retryCount = 0;
                    syncTask.requestType = 0;
                    ByteReader.reportStatus(syncTask.context, 11);
                    syncTask.finish();
                    return info;
                }
                ByteReader.reportStatus(syncTask.context, 11);
                syncTask.finish();
                return info;
            }
            SyncTask syncTask2 = (SyncTask) target;
            ArcBlue arcBlue4 = syncTask2.arcBlue;
            // While the reader is busy or locked, or a card sync is running, the reply is dropped
            // and the state is kept.
            if (arcBlue4 != null && (arcBlue4.isBusy() || syncTask2.arcBlue.isLocked() || CardSyncHandler.busy)) {
                return info;
            }
            // The card database is resolved once from the reader and cached on the SyncTask for
            // later replies.
            if (syncTask2.cardDatabase == null) {
                syncTask2.cardDatabase = syncTask2.arcBlue.getCardDatabase();
            }
            CardDatabase cardDatabase = syncTask2.cardDatabase;
            int currentState2 = syncTask2.state;
            // key is the sessionKey array itself, so the arraycopy in state 1 writes the derived
            // key into the SyncTask, where the state 3 reply reuses it.
            byte[] key = syncTask2.sessionKey;
            Context context2 = syncTask2.context;
            // State 1 derives the key and checks the first reply. State 3 checks the follow-up
            // reply and moves to 4. Other states return the reply untouched.
            if (currentState2 != 1) {
                if (currentState2 == 3) {
                    syncTask2.state = 4;
                    byte[] decryptedBytesFromServer2 = ByteCipher.decryptCbc(
                            key,
                            Base64.decode(JsonCodec.getData(info), 0),
                            Util.hexToBytes(JsonCodec.getIv(info)),
                            "/ISO10126Padding");
                    // A hash mismatch finishes the task and reports code 10; a nonzero status is
                    // reported as its own value.
                    if (!Arrays.equals(
                            ByteCipher.sha256(decryptedBytesFromServer2),
                            Util.hexToBytes(JsonCodec.getDataHash(info)))) {
                        syncTask2.finish();
                        ByteReader.reportStatus(context2, 10);
                        return info;
                    }
                    String jsonString2 = "";
                    try {
                        jsonString2 = new String(decryptedBytesFromServer2, "US-ASCII");
                    } catch (UnsupportedEncodingException ignored) {
                    }
                    int status2 = JsonCodec.getStatusCode(jsonString2);
                    if (status2 != 0) {
                        syncTask2.finish();
                        ByteReader.reportStatus(context2, status2);
                        return info;
                    }
                    // Every UUID the SyncTask holds is marked synced once the follow-up reply
                    // checks out with status 0.
                    for (int i = 0; i < syncTask2.uuids.size(); i++) {
                        cardDatabase.markSynced((String) syncTask2.uuids.get(i));
                    }
                    // When an item is selected and updateDefault is set, the card named by
                    // Vcard.defaultConfName becomes the default and listeners are notified.
                    if (syncTask2.getSelectedIndex() != -1 && syncTask2.updateDefault) {
                        cardDatabase.modified = true;
                        String def = Vcard.defaultConfName;
                        cardDatabase.setDefaultCard(def);
                        cardDatabase.notifyChanged();
                    }
                    syncTask2.finish();
                    // A negative pendingCount posts a BleStatusDispatcher to the main looper after
                    // a 1 ms delay.
                    if (syncTask2.pendingCount < 0) {
                        new Handler(context2.getMainLooper())
                                .postDelayed(
                                        new BleStatusDispatcher(0, 5), 1);
                    }
                }
            } else {
                syncTask2.state = 2;
                // Same derivation as mode 3: the first 16 bytes of SHA-256 of the shared secret,
                // here kept per SyncTask instead of in the static commKey.
                System.arraycopy(
                        ByteCipher.sha256(syncTask2.keyExchange.computeSharedSecret(Util.hexToBytes(JsonCodec.getPublicKey(info)))),
                        0,
                        key,
                        0,
                        16);
                byte[] decryptedBytesFromServer3 = ByteCipher.decryptCbc(
                        key,
                        Base64.decode(JsonCodec.getData(info), 0),
                        Util.hexToBytes(JsonCodec.getIv(info)),
                        "/ISO10126Padding");
                if (!Arrays.equals(
                        ByteCipher.sha256(decryptedBytesFromServer3),
                        Util.hexToBytes(JsonCodec.getDataHash(info)))) {
                    // Even on a hash mismatch, the follow-up request is sent and the state becomes
                    // 3 before finishing and reporting code 10.
                    syncTask2.sendRequest(2);
                    syncTask2.state = 3;
                    syncTask2.finish();
                    ByteReader.reportStatus(context2, 10);
                    return info;
                }
                String decodedString3 = "";
                try {
                    decodedString3 = new String(decryptedBytesFromServer3, "US-ASCII");
                } catch (UnsupportedEncodingException ignored) {
                }
                int status3 = JsonCodec.getStatusCode(decodedString3);
                if (status3 != 0) {
                    syncTask2.finish();
                    ByteReader.reportStatus(context2, status3);
                    return info;
                }
                // On success the follow-up request is sent, and state 3 makes its reply run the
                // marking branch above.
                syncTask2.sendRequest(2);
                syncTask2.state = 3;
                return info;
            }
            return info;
        }
    }

    public final void updateProgress(Integer... values) {
        // Modes 3, 4 and 5 drop progress updates; mode 6 and any other mode hand them to the base
        // method.
        switch (this.mode) {
            case 3:
            case 4:
            case 5:
                return;
            default:
                super.onProgressUpdate(values);
                return;
        }
    }

    public final String readStream(InputStream inputStream) throws IOException {
        InputStreamReader inputStreamReader;
        char[] buffer;
        String result;
        // Reads at most 100000 characters: the loop fills the buffer until it is full or the
        // reader reaches end of stream, so a longer body is cut at 100000 characters and an empty
        // body gives an empty string. Both branches decode UTF-8.
        switch (mode) {
            case 5:
                inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                buffer = new char[100000];
                int totalRead = 0;
                int count = 0;
                while (totalRead < 100000 && count != -1) {
                    // Each read asks only for the space left in the buffer, so totalRead never
                    // goes above 100000.
                    count = inputStreamReader.read(buffer, totalRead, 100000 - totalRead);
                    if (count != -1) {
                        totalRead += count;
                        int progress = (totalRead * 100) / 100000;
                    }
                }
                if (totalRead != -1) {
                    int min = Math.min(totalRead, 100000);
                    result = new String(buffer, 0, min);
                    return result;
                }
                return null;
            default:
                inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                buffer = new char[100000];
                int totalRead2 = 0;
                int count2 = 0;
                while (totalRead2 < 100000 && count2 != -1) {
                    count2 = inputStreamReader.read(buffer, totalRead2, 100000 - totalRead2);
                    if (count2 != -1) {
                        totalRead2 += count2;
                        int progress2 = (totalRead2 * 100) / 100000;
                    }
                }
                if (totalRead2 != -1) {
                    int min2 = Math.min(totalRead2, 100000);
                    result = new String(buffer, 0, min2);
                    return result;
                }
                return null;
        }
    }

    public final String fetchUrl(URL url) throws IOException {
        // Opens a GET request and returns the body through readStream, or null on a non-200 status
        // or any Exception. Mode 5 allows 30 seconds to read and other modes 15; connecting gets
        // 15 seconds in both.
        switch (mode) {
            case 5:
                HttpURLConnection connection;
                // The https branch casts to HttpsURLConnection, but the same connection object is
                // then used in the same way as for plain http.
                if (url.getProtocol().toLowerCase().equals("https")) {
                    connection = (HttpURLConnection) (HttpsURLConnection) url.openConnection();
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }
                InputStream stream = null;
                String result = null;
                try {
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.connect();
                    // A non-200 response disconnects and returns null without reading the body.
                    if (connection.getResponseCode() != 200) {
                        connection.disconnect();
                        return null;
                    }
                    stream = connection.getInputStream();
                    if (stream != null) {
                        result = readStream(stream);
                    }
                } catch (Exception e) {
                    // Exceptions are logged and turned into a null result after the stream and
                    // connection are closed.
                    e.printStackTrace();
                    if (stream != null) {
                        stream.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                    return null;
                } catch (Throwable t) {
                    if (stream != null) {
                        stream.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                    throw t;
                }
                if (stream != null) {
                    stream.close();
                }
                // On success the stream is closed and the connection released before the body is
                // returned.
                connection.disconnect();
                return result;
            default:
                HttpURLConnection connection2;
                // Same flow as mode 5, except that reading times out after 15 seconds.
                if (url.getProtocol().toLowerCase().equals("https")) {
                    connection2 = (HttpURLConnection) (HttpsURLConnection) url.openConnection();
                } else {
                    connection2 = (HttpURLConnection) url.openConnection();
                }
                InputStream stream2 = null;
                String result2 = null;
                try {
                    connection2.setReadTimeout(15000);
                    connection2.setConnectTimeout(15000);
                    connection2.setRequestMethod("GET");
                    connection2.setDoInput(true);
                    connection2.connect();
                    // A non-200 response disconnects and returns null, which SyncTask treats as a
                    // failed request.
                    if (connection2.getResponseCode() != 200) {
                        connection2.disconnect();
                        return null;
                    }
                    stream2 = connection2.getInputStream();
                    if (stream2 != null) {
                        result2 = readStream(stream2);
                    }
                } catch (Exception e) {
                    // Exceptions are logged and turned into a null result after the stream and
                    // connection are closed.
                    e.printStackTrace();
                    if (stream2 != null) {
                        stream2.close();
                    }
                    if (connection2 != null) {
                        connection2.disconnect();
                    }
                    return null;
                } catch (Throwable t) {
                    // Errors that are not Exceptions are rethrown after the same cleanup.
                    if (stream2 != null) {
                        stream2.close();
                    }
                    if (connection2 != null) {
                        connection2.disconnect();
                    }
                    throw t;
                }
                if (stream2 != null) {
                    stream2.close();
                }
                // The connection is released only after the body has been read and the stream
                // closed.
                connection2.disconnect();
                return result2;
        }
    }
}
