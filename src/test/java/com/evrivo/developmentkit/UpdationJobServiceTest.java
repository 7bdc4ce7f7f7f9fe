package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Base64;

import com.brivono.fs.trframework.MultiModeTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cardserver.CardServer;
import net.sqlcipher.database.SQLiteDatabase;
import codec.JsonCodec;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The card update per stored server, the visitor jobs, and the start that schedules them. */
@RunWith(RobolectricTestRunner.class)
public class UpdationJobServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CardServer server;

    @Before
    public void setUp() throws Exception {
        TestKitApplication.awaitKeyMaterial(context);
        server = new CardServer(0);
    }

    @After
    public void reset() {
        server.close();
        ArcBlue.instance = null;
        ArcBlue.updationRunning = false;
        CardDatabase.instance = null;
        AppUtils.updateListener = null;
    }

    static JobParameters params(int id, PersistableBundle extras) {
        return new JobParameters(null, null, id, extras, null, null, 0, false, false, false, null, null, null);
    }

    private void card(String confName, String uuid, String server, int type, int state) {
        ContentValues values = new ContentValues();
        values.put(CardDatabase.COLUMN_CONF_NAME, confName);
        values.put(CardDatabase.COLUMN_UUID, uuid);
        values.put(CardDatabase.COLUMN_SERVER, server);
        values.put(CardDatabase.COLUMN_TYPE, type);
        values.put(CardDatabase.COLUMN_STATE, state);
        CardDatabase database = CardDatabase.getInstance(context);
        SQLiteDatabase db = database.openDatabase();
        db.insertOrThrow(CardDatabase.TABLE_CARDS, null, values);
        database.closeDatabase(db);
    }

    private int column(String confName, String column) {
        CardDatabase database = CardDatabase.getInstance(context);
        SQLiteDatabase db = database.openDatabase();
        Cursor c = db.query(CardDatabase.TABLE_CARDS, new String[]{column}, CardDatabase.COLUMN_CONF_NAME + " = ?",
                new String[]{confName}, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
            database.closeDatabase(db);
        }
    }

    private static void await(UpdationJobService job) throws InterruptedException {
        for (int i = 0; i < 400 && !shadowOf(job).getIsJobFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(25);
        }
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    // The job as onStartJob sets it up, with its update request sent to the stand-in server.
    private UpdationJobService exchange(String serverId) {
        UpdationJobService job = Robolectric.buildService(UpdationJobService.class).create().get();
        job.context = job;
        job.jobParameters = params(AppUtils.UPDATE_JOB_ID, null);
        job.arcBlue = ArcBlue.getInstance(job);
        AppUtils.updateListener = job;
        job.initializeUpdationProcess();
        job.keyExchange = new DhKeyExchange();
        job.currentItemId = serverId;
        new MultiModeTask(job).execute(server.url("update") + JsonCodec.keyRequestBody(Util.toHex(job.keyExchange.generatePublicValue()),
                AppUtils.getClientId(job), "1"), "1");
        return job;
    }

    // An encrypted uuid list as the update job's follow-up requests carry it.
    private String request(List<String> uuids) {
        String plain = JsonCodec.toJsonArray(uuids, -99, null, false);
        String iv = Util.randomHex(16);
        byte[] data = ByteCipher.encryptCbc(UpdationJobService.getCommKey(), plain.getBytes(), Util.hexToBytes(iv), "/ISO10126Padding");
        return server.url("update") + JsonCodec.encryptedRequestBody(AppStorage.getIdentifier(context), Base64.encodeToString(data, Base64.DEFAULT),
                Util.toHex(ByteCipher.sha256(plain.getBytes())), iv);
    }

    @Test
    public void theStartRunsTheServiceAndSchedulesTheJobs() {
        assertEquals(TaptapService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        assertNotNull(scheduler.getPendingJob(AppUtils.UPDATE_JOB_ID));
        assertNotNull(scheduler.getPendingJob(380));
    }

    @Test
    public void theJobAsksEveryStoredServerAndFinishes() throws Exception {
        card("A1", "u1", "s1", 1, 1);
        card("B1", "u2", "s2", 1, 2);
        UpdationJobService job = Robolectric.buildService(UpdationJobService.class).create().get();
        assertTrue(job.onStartJob(params(AppUtils.UPDATE_JOB_ID, null)));
        await(job);

        // The request URLs are assembled from hidden parts, so no server answers: each server
        // is asked in turn, from the last to the first, and the job ends.
        assertNotNull(job.keyExchange);
        assertEquals("s1", job.currentItemId);
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertFalse(ArcBlue.updationRunning);
        assertNull(AppUtils.updateListener);
    }

    @Test
    public void anEmptyDatabaseEndsTheJobAtOnce() throws Exception {
        UpdationJobService job = Robolectric.buildService(UpdationJobService.class).create().get();
        job.onStartJob(params(AppUtils.UPDATE_JOB_ID, null));
        await(job);
        assertNull(job.keyExchange);
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void aRevokingServerHasItsCardsDeleted() throws Exception {
        // A Bouncy Castle digest loaded first does not keep the job's own helpers from loading.
        new org.bouncycastle.crypto.digests.SHA256Digest();
        card("A1", "u1", "s1", 3, 1);
        card("B1", "u2", "s1", 1, 1);
        server.revoked = true;
        UpdationJobService job = exchange("s1");
        await(job);
        assertEquals(-1, column("A1", CardDatabase.COLUMN_TYPE));
        assertEquals(1, column("B1", CardDatabase.COLUMN_TYPE));
        assertEquals(server.serverTime, context.getSharedPreferences(AppUtils.PREFS_NAME, 0).getString(AppUtils.KEY_SITE_CODE, null));
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void aBusyKitHasTheJobRescheduled() throws Exception {
        card("A1", "u1", "s1", 1, 1);
        ArcBlue.getInstance(context).locked = true;
        UpdationJobService job = exchange("s1");
        await(job);
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void syncedAndTransferableCardsAreMarked() throws Exception {
        card("A1", "u1", "s1", 1, 1);
        card("B1", "u2", "s1", 1, 1);
        server.toSync.add("u1");
        server.transferable.put("u2", true);
        UpdationJobService job = exchange("s1");
        await(job);

        // The follow-up requests of the cloud sync and the transfer check (sent to hidden URLs by
        // the job) reach the server here.
        ProcessingTask sync = new ProcessingTask(job.arcBlue, job, "s1", new ArrayList<>(Arrays.asList("u1", "u2")));
        sync.state = 1;
        new MultiModeTask(sync).execute(request(Arrays.asList("u1", "u2")), "1").get();
        assertEquals(Arrays.asList("u1"), sync.uuids);
        assertEquals(0, column("A1", CardDatabase.COLUMN_STATE));
        assertEquals(1, column("B1", CardDatabase.COLUMN_STATE));

        new MultiModeTask(sync).execute(request(sync.uuids), "2").get();
        RequestSender sender = new RequestSender(job.arcBlue, job, "s1", new ArrayList<>(Arrays.asList("u1", "u2")));
        new MultiModeTask(sender).execute(request(Arrays.asList("u1", "u2")), "1").get();
        assertEquals(Arrays.asList("u2"), sender.results);
        assertEquals(1, column("B1", CardDatabase.COLUMN_TRANSFERABLE));
        assertTrue(server.toSync.isEmpty());
    }

    @Test
    public void visitorJob380RaisesTheCheckFlagAndOthersDeleteTheCard() {
        VisitorHandlerJobService visitor = Robolectric.buildService(VisitorHandlerJobService.class).create().get();
        assertFalse(visitor.onStartJob(params(380, null)));
        assertTrue(context.getSharedPreferences(AppStorage.PREFERENCES_NAME, 0).getBoolean(AppStorage.KEY_VISITOR_CHECK, false));

        card("V1", "u1", "s1", 1, 1);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("confName", "V1");
        assertFalse(visitor.onStartJob(params(381, extras)));
        assertEquals(-1, column("V1", CardDatabase.COLUMN_TYPE));
    }
}
