package com.evrivo.developmentkit;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Small helpers shared by the kit and the SDK: logging text, time, background work, and the steps
 * of the card update that tell UpdationJobService (updateListener) to go on.
 */
public final class AppUtils {
    public static final String prefsName = AppStorage.prefsName;
    public static final String PREFS_NAME = prefsName;
    public static final String KEY_SITE_CODE = "site_code";

    // Percent of the current transfer; -1 before it starts.
    public static int lastProgress = -1;
    public static UpdateListener updateListener;

    private AppUtils() {
    }

    public static String decodeName(byte[] bytes) {
        return AppStorage.toAscii(bytes);
    }

    public static String toHexString(byte[] bytes) {
        return bytes == null ? "null" : Util.toHex(bytes);
    }

    public static String describeBytes(byte[] bytes) {
        return bytes == null ? "null" : "[" + bytes.length + "] " + Util.toHex(bytes);
    }

    public static String describe(Object value) {
        return String.valueOf(value);
    }

    public static long toEpochMillis(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    public static void runInBackground(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    public static String getClientId(Context context) {
        return AppStorage.getIdentifier(context);
    }

    // A request for one server ended (or failed): go on with the next server.
    public static void finishUpdate(Context context) {
        UpdateListener listener = updateListener;
        if (listener != null) listener.onPartUpdationEnded();
    }

    public static void continueUpdation(Context context) {
        finishUpdate(context);
    }

    // Every server was handled.
    public static void finishUpdation(Context context) {
        UpdateListener listener = updateListener;
        if (listener != null) listener.onCompleteUpdationEnded();
    }

    // The kit is busy with a reader: end this run and ask the scheduler for another one.
    public static void rescheduleUpdate(Context context) {
        // This run ends here too: the update is no longer in progress.
        ArcBlue.updationRunning = false;
        UpdateListener listener = updateListener;
        if (listener instanceof UpdationJobService) {
            UpdationJobService service = (UpdationJobService) listener;
            service.jobFinished(service.jobParameters, true);
        }
    }

    // The job ids: the card update, and the visitor check that VisitorHandlerJobService knows as
    // 380 (its other ids name a card).
    public static final int UPDATE_JOB_ID = 379;
    public static final int VISITOR_CHECK_JOB_ID = 380;

    // Schedules the update (with a network) and the visitor check, each unless already pending.
    public static void scheduleJobs(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(UPDATE_JOB_ID) == null) {
            scheduler.schedule(new JobInfo.Builder(UPDATE_JOB_ID, new ComponentName(context, UpdationJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(6 * 3600000L).build());
        }
        if (scheduler.getPendingJob(VISITOR_CHECK_JOB_ID) == null) {
            scheduler.schedule(new JobInfo.Builder(VISITOR_CHECK_JOB_ID, new ComponentName(context, VisitorHandlerJobService.class))
                    .setPeriodic(24 * 3600000L).build());
        }
    }
}
