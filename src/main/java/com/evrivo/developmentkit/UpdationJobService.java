/*
 * Runs a card update pass as an Android scheduled job: onStartJob stores the job parameters,
 * registers the service as the shared update listener when an ArcBlue instance exists, and hands
 * updationTask to a background executor. initializeUpdationProcess loads the distinct server ids
 * of stored cards and the (uuid, server) pairs of cards in states 1 to 3. initiateUpdationRequest
 * then works through those ids from last to first with currentIndex, gathering the uuids for one
 * server and sending a key request with a fresh DhKeyExchange. The callbacks advance currentIndex,
 * send revoke requests, or end the job with jobFinished once every id is done.
 */
package com.evrivo.developmentkit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.database.Cursor;
import android.os.AsyncTask;

import com.brivono.fs.trframework.MultiModeTask;

import numeric.ArrayIndexer;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import codec.JsonCodec;
import helpers.AppHelper;

import tasks.UpdationRunnable;

public final class UpdationJobService extends JobService implements UpdateListener {
    /**
     * Set once in the static block; initiateUpdationRequest builds each URL as requestPrefix +
     * server id + requestSuffix.
     */
    public static final String requestSuffix;
    public static final String requestPrefix;
    /**
     * getCommKey returns this same array, so any write through it is seen by every holder.
     */
    public static final byte[] commKey = new byte[16];
    /**
     * Index into itemIds of the server being processed; it counts down from the last entry to 0.
     */
    public int currentIndex = 0;
    public boolean updateFlag = false;
    public boolean retryFlag = false;
    /**
     * Read and cleared in onRevokeCheckEnded, so each request to revoke leads to at most one
     * RequestSender call.
     */
    public boolean revokeRequested = false;
    public DhKeyExchange keyExchange;
    public ArcBlue arcBlue;
    public JobParameters jobParameters;
    /**
     * Set to this in onStartJob and null before that, so methods that pass it on need onStartJob
     * to have run first.
     */
    public UpdationJobService context;

    /**
     * Distinct non-null server ids from the cards table, or null when the table could not be read
     * or had no rows.
     */
    public ArrayList itemIds;
    /**
     * Each entry is a two-element list holding a uuid and then its originating server.
     */
    public ArrayList uuidPairs;
    public String currentItemId;

    /**
     * Reused for every request: cleared and refilled per server, then handed to RequestSender for
     * the current server.
     */
    public final ArrayList uuidList = new ArrayList<>();
    public final UpdationRunnable updationTask = new UpdationRunnable(this, 13);

    // The request URL parts are assembled from the shared character table.
    static {
        // Each string is built by appending key[index[i]] for the filled entries; the arrays are
        // sized 100 but the loops read only the first 8 and 54 entries.
        char key[] = Util.charTable();
        StringBuilder outBuilder = new StringBuilder(100);
        int index[] = new int[100];
        index[0]  = ArrayIndexer.index( 60,  8, 1);
        index[1]  = ArrayIndexer.index( 24, 11, 1);
        index[2]  = ArrayIndexer.index( 24, 11, 1);
        index[3]  = ArrayIndexer.index( 14, 10, 1);
        index[4]  = 11 * Util.baseIndex(102);
        index[5]  = ArrayIndexer.index( 20, 17, 3);
        index[6]  = ArrayIndexer.index( 31, 18, 4);
        index[7]  = ArrayIndexer.index( 31, 18, 4);
        for(int i = 0; i < 8; i++)
            outBuilder.append(key[index[i]]);
        requestPrefix = outBuilder.toString();
        key = Util.charTable();
        outBuilder = new StringBuilder(100);
        index = new int[100];
        index[0]  = ArrayIndexer.index( 31, 18, 4);
        index[1]  = ArrayIndexer.index( 99,  6, 2);
        index[2]  = ArrayIndexer.index( 14, 10, 1);
        index[3]  = ArrayIndexer.index( 94,  8, 2);
        index[4]  = ArrayIndexer.index( 31, 18, 4);
        index[5]  = ArrayIndexer.index( 42,  4, 2);
        index[6]  = ArrayIndexer.index( 30,  1, -1);
        index[7]  = ArrayIndexer.index( 60,  2, 2);
        index[8]  = ArrayIndexer.index( 16,  4, 1);
        index[9]  = ArrayIndexer.index(140,  7, 2);
        index[10] = ArrayIndexer.index( 87, 12, -1);
        index[11] = 10 * Util.baseIndex(42);
        index[12] = 9 * Util.baseIndex(18);
        index[13] = ArrayIndexer.index(140,  7, 2);
        index[14] = ArrayIndexer.index( 36,  1, -2);
        index[15] = ArrayIndexer.index( 99,  6, 2);
        index[16] = ArrayIndexer.index(109, 11, -1);
        index[17] = ArrayIndexer.index(100,  7, 1);
        index[18] = 11 * Util.baseIndex(102);
        index[19] = ArrayIndexer.index( 31, 18, 4);
        index[20] = ArrayIndexer.index( 16,  4, 1);
        index[21] = ArrayIndexer.index(140,  7, 2);
        index[22] = ArrayIndexer.index( 87, 12, -1);
        index[23] = 10 * Util.baseIndex(42);
        index[24] = 9 * Util.baseIndex(18);
        index[25] = ArrayIndexer.index(140,  7, 2);
        index[26] = ArrayIndexer.index( 42,  4, 2);
        index[27] = ArrayIndexer.index( 30,  1, -1);
        index[28] = ArrayIndexer.index( 60,  2, 2);
        index[29] = 1 + Util.baseIndex(52);
        index[30] = ArrayIndexer.index( 94,  8, 2);
        index[31] = ArrayIndexer.index(109, 11, -1);
        index[32] = 11 * Util.baseIndex(102);
        index[33] = ArrayIndexer.index( 24, 11, 1);
        index[34] = ArrayIndexer.index( 31, 18, 4);
        index[35] = ArrayIndexer.index( 30, 14, 1);
        index[36] = ArrayIndexer.shiftedIndex( 26,  8, 1);
        index[37] = ArrayIndexer.index( 94,  8, 2);
        index[38] = ArrayIndexer.shiftedIndex(109, 11, 1);
        index[39] = 11 * Util.baseIndex(102);
        index[40] = ArrayIndexer.index( 24, 11, 1);
        index[41] = ArrayIndexer.shiftedIndex( 36,  1, 2);
        index[42] = ArrayIndexer.index( 94,  9, 1);
        index[43] = ArrayIndexer.index( 94,  8, 2);
        index[44] = ArrayIndexer.index(140,  7, 2);
        index[45] = ArrayIndexer.shiftedIndex( 72, 10, 1);
        index[46] = ArrayIndexer.index( 24, 11, 1);
        index[47] = ArrayIndexer.index( 16,  3, 3);
        index[48] = ArrayIndexer.index( 99,  6, 2);
        index[49] = 7 * Util.baseIndex(100);
        index[50] = 9 * Util.baseIndex(18);
        index[51] = ArrayIndexer.index(140,  7, 2);
        index[52] = ArrayIndexer.index( 24, 11, 1);
        index[53] = ArrayIndexer.index( 54, 18, 2);
        for(int i = 0; i < 54; i++)
            outBuilder.append(key[index[i]]);
        requestSuffix = outBuilder.toString();
    }

    /**
     * Returns the shared array itself, not a copy.
     */
    public static byte[] getCommKey() {
        return commKey;
    }

    public void initializeUpdationProcess() {
        CardDatabase database = CardDatabase.getInstance(context) ;
        SQLiteDatabase writableDatabase = database.openDatabase();
        ArrayList itemIds = null;
        // When openDatabase returns null, itemIds stays null, uuidPairs is left as it was, and
        // initiateUpdationRequest returns at once.
        if(writableDatabase != null) {
            // The distinct flag gives each server value at most once.
            Cursor idsCursor = writableDatabase.query(true, CardDatabase.TABLE_CARDS,
                    new String[]{CardDatabase.COLUMN_SERVER}, null, null, null, null, null, null);
            try {
                if(idsCursor.moveToFirst()) {
                    itemIds = new ArrayList();
                    do {
                        String tempCardId = idsCursor
                                .getString(idsCursor.getColumnIndex(CardDatabase.COLUMN_SERVER));
                        if (tempCardId != null)
                            itemIds.add(tempCardId);
                    } while(idsCursor.moveToNext());
                }
            } finally {
                // Closes the cursor and database even if a read throws.
                idsCursor.close();
                database.closeDatabase(writableDatabase);
            }
        }
        this.itemIds = itemIds;
        if(itemIds != null && itemIds.size() > 0) {
            // Processing starts at the end of the list: with 3 ids the order is index 2, then 1,
            // then 0.
            currentIndex = itemIds.size() - 1;
            // Reopened because the first finally block closed it; this handle is not checked for
            // null.
            writableDatabase = database.openDatabase();
            // Pairs of (uuid, originating server) for cards in states 1 to 3.
            Cursor vCardCursor = writableDatabase.query(CardDatabase.TABLE_CARDS, new String[]{
                    CardDatabase.COLUMN_OPTIONS, CardDatabase.COLUMN_UUID, CardDatabase.COLUMN_SERVER},
                    new StringBuilder()
                            .append(CardDatabase.COLUMN_STATE)
                            .append(" =? OR ")
                            .append(CardDatabase.COLUMN_STATE)
                            .append(" =? OR ")
                            .append(CardDatabase.COLUMN_STATE)
                            .append(" =?").toString(),
                    new String[]{"1", "2", "3"}, null, null, null);
            ArrayList arrayList = new ArrayList();
            ArrayList innerList = new ArrayList();
            try {
                if(vCardCursor.moveToFirst()) {
                    // One Vcard is reused for all rows; its uuid and server are copied into the
                    // list before the next row overwrites them.
                    Vcard vCard = new Vcard(true);
                    do {
                        vCard.setOptions(vCardCursor.getString(
                                vCardCursor.getColumnIndex(CardDatabase.COLUMN_OPTIONS)));
                        vCard.uuid = vCardCursor.getString(
                                vCardCursor.getColumnIndex(CardDatabase.COLUMN_UUID));
                        vCard.setOriginatingServer(vCardCursor.getString(
                                vCardCursor.getColumnIndex(CardDatabase.COLUMN_SERVER)));
                        // Rows with a null uuid or null server are skipped.
                        if(vCard.getUUID() != null && vCard.getOriginatingServer() != null) {
                            innerList.add(vCard.getUUID());
                            innerList.add(vCard.getOriginatingServer());
                            // A copy is stored because innerList is cleared next; without it every
                            // entry would be the same emptied list.
                            arrayList.add(new ArrayList(innerList));
                            innerList.clear();
                        }
                    } while(vCardCursor.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                vCardCursor.close();
                database.closeDatabase(writableDatabase);
            }
            uuidPairs = arrayList;
        }
    }

    public void initiateUpdationRequest() {
        if (itemIds == null)
            return;

        final ArrayList uuidList = this.uuidList;
        uuidList.clear();
        // Collects the uuids whose server equals the current id, without duplicates: for pairs
        // [[a,s1],[b,s2],[a,s1]] and current id s1, uuidList becomes [a].
        for(int i = 0; i < uuidPairs.size(); i++)
            if(itemIds.get(currentIndex).equals(((List) uuidPairs.get(i)).get(1))) {
                if (!uuidList.contains(((List) uuidPairs.get(i)).get(0)))
                    uuidList.add(((List) uuidPairs.get(i)).get(0));
            }

        // A new key exchange is made per request, and its public value goes into the request body.
        keyExchange = new DhKeyExchange();
        currentItemId = (String) itemIds.get(currentIndex);
        // The body carries the public value as hex, the client id and the uuid count; for two
        // matched uuids the count is "2".
        new MultiModeTask(this).execute(requestPrefix + currentItemId + requestSuffix +
                JsonCodec.keyRequestBody(Util.toHex(keyExchange.generatePublicValue()),
                        AppUtils.getClientId(context), String.valueOf(uuidList.size())),
                "1");
    }

    @Override
    public void onCompleteUpdationEnded() {
        // Clears the shared listener only when onStartJob registered one, which it does only when
        // arcBlue is non-null.
        if(arcBlue != null && AppUtils.updateListener != null)
            AppUtils.updateListener = null;
        // Marks the update as no longer running and then notifies that cards changed.
        ArcBlue.updationRunning = false;
        AppHelper.notifyCardsChanged(context);
    }

    @Override
    public void onPartUpdationEnded() {
        // Moves to the previous server id; once the index drops below 0, the pass is finished.
        currentIndex--;
        if(currentIndex >= 0)
            initiateUpdationRequest();
        else {
            AppUtils.finishUpdation(context);
            itemIds = null;
            uuidPairs = null;
            // Passing false tells JobScheduler not to reschedule this job.
            jobFinished(jobParameters, false);
        }
    }

    @Override
    public void onRevokeCheckEnded() {
        // With a revoke pending, the request goes to RequestSender for the current server and
        // uuids; otherwise the update continues.
        if(revokeRequested) {
            revokeRequested = false;
            new RequestSender(arcBlue, context, currentItemId, uuidList).sendRequest();
        } else
            AppUtils.continueUpdation(context);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        context = this;
        this.jobParameters = params;

        // The listener is set only when ArcBlue.getInstance returns an instance, and arcBlue keeps
        // that result for onCompleteUpdationEnded.
        if((arcBlue = ArcBlue.getInstance(this)) != null)
            AppUtils.updateListener = this;
        // AsyncTask.execute runs the task on AsyncTask's serial background executor, so onStartJob
        // returns without waiting.
        AsyncTask.execute(updationTask);

        // Returning true keeps the job active until jobFinished is called in onPartUpdationEnded.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks JobScheduler to reschedule the job if the system stops it early.
        return true;
    }

    @Override
    public void onTransferableCheckEnded() {
        // Ending the transferable check always continues the update, whatever the check found.
        AppUtils.continueUpdation(context);
    }
}
