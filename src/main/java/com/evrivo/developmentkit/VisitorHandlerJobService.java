/*
 * Handles scheduled visitor jobs: the visitor-check job id sets a flag in private preferences, and
 * any other job id calls CardDatabase.delete with the job's confName extra when a database
 * instance exists.
 */
package com.evrivo.developmentkit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;

public class VisitorHandlerJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        if (params.getJobId() == AppUtils.VISITOR_CHECK_JOB_ID) {
            SharedPreferences.Editor editor = getSharedPreferences(AppStorage.PREFERENCES_NAME, MODE_PRIVATE).edit();
            editor.putBoolean(AppStorage.KEY_VISITOR_CHECK, true);
            editor.apply();
        }
        else {
            String confName = params.getExtras().getString("confName");
            CardDatabase cardDatabase = CardDatabase.getInstance(this);
            if (cardDatabase != null)
                cardDatabase.delete(confName);
        }
        // Returns false because all work finishes inside this call.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // No rescheduling is requested when the system stops the job.
        return false;
    }
}
