/*
 * Turns scheduled sync jobs into work for ErasSyncIntentService and finishes them once that
 * service reports back. Job ids 31414 and 31415 each build an intent that carries the item id, the
 * job id, the JobParameters and a Messenger wrapping this service's Handler; any other id is
 * rejected on the spot. The intent service later sends a message with what 100 to that Messenger,
 * and handleMessage calls jobFinished. Returning true from onStartJob keeps the job open until
 * that reply arrives.
 */
package com.talmelix.hs.client.modules.uscc;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.talmelix.hs.client.core.Constants;

// Single JobService that hands its sync jobs to ErasSyncIntentService.
public class ErasSyncJobService extends JobService implements Handler.Callback {

    @Override
    public boolean onStartJob(JobParameters args) {
        int jobId = args.getJobId();
        boolean deadline = args.isOverrideDeadlineExpired();

        // Additional properties to be passed to us when the job was scheduled.
        BaseBundle extra = args.getExtras();

        if (tracing) {
            Log.i(TAG, "Got Job ID: " + jobId + " has deadline expired: " +
                    String.valueOf(deadline));
        }

        boolean async = true;

        // Both supported ids build the same intent, but only 31414 also forwards "force-sync" from
        // the scheduling extras, defaulting to 0 when the key is absent.
        if (jobId == 31414) {
            if (tracing) {
                Log.i(TAG, "Server Sync Job.");
            }

            Intent i = new Intent(this, ErasSyncIntentService.class);
            i.setAction(ErasSyncIntentService.ACTION_SYNC_SERVER_RESOURCES);
            i.putExtra(ErasSyncIntentService.EXTRA_ITEM_ID, UsccModule.getItemId());
            i.putExtra("job-id", jobId);
            // The JobParameters travel with the work so they can come back in msg.obj, where
            // jobFinished needs them.
            i.putExtra("job-params", args);

            // Setup a 'return address' since the service cannot reply to
            // the job directly.
            i.putExtra("messenger", new Messenger(handler));

            if (extra != null)
                i.putExtra("force-sync",
                        extra.getInt("force-sync", 0));

            ErasSyncIntentService.enqueueWork(this, i);
        } else if (jobId == 31415) {
            if (tracing) {
                Log.i(TAG, "Server Sync Periodic Job.");
            }

            Intent i = new Intent(this, ErasSyncIntentService.class);
            i.setAction(ErasSyncIntentService.ACTION_SYNC_SERVER_RESOURCES);
            i.putExtra(ErasSyncIntentService.EXTRA_ITEM_ID, UsccModule.getItemId());
            i.putExtra("job-id", jobId);
            i.putExtra("job-params", args);

            // Setup a 'return address' since the service cannot reply to
            // the job directly.
            i.putExtra("messenger", new Messenger(handler));

            ErasSyncIntentService.enqueueWork(this, i);
        } else {
            // Returning false tells the scheduler the job is already complete, so no jobFinished
            // call follows for unknown ids.
            async = false;

            Log.e(TAG, "Job ID not supported: " + jobId);
        }

        if (tracing) {
            Log.i(TAG, "Job ID: " + jobId + " was async? " + String.valueOf(async));
        }

        return async;
    }

    @Override
    public boolean onStopJob(JobParameters args) {
        if (tracing) {
            Log.i(TAG, "Stop Job ID: " + args.getJobId());
        }

        // Try again later.
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;

        switch (msg.what) {
            case 100:
                int jobId = msg.arg1;
                // An arg2 of 0 means the work did not complete and the job should be rescheduled;
                // for example arg2 = 1 leads to jobFinished(args, false).
                boolean reschedule = msg.arg2 == 0;
                // msg.obj must be the JobParameters sent under "job-params", or the cast fails.
                JobParameters args = (JobParameters) msg.obj;

                if (tracing) {
                    Log.i(TAG, "Finishing Job ID: " + jobId);
                }

                // true == reschedule this job.
                jobFinished(args, reschedule);
                ret = true;
                break;

            default:
                // Unknown message types return false, so the Handler does not count them as
                // handled.
                Log.e(TAG, "Message type not supported: " + msg.what);
        }

        return ret;
    }

    // Message receiver from IntentService.
    private final Handler handler = new Handler(this);

    private static final boolean tracing = Constants.TRACING;

    private static final String TAG = "hs/eras/job-service";
}
