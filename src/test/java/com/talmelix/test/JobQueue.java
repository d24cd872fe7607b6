package com.talmelix.test;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ClipData;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

/**
 * The job scheduler of the test host: it keeps the work enqueued for JobIntentServices (Robolectric
 * keeps only the job), and runJobs() hands each piece of work to its service as Android would;
 * runScheduledJob starts the JobService of a scheduled job.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Object[]> work = new ArrayList<Object[]>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work.add(new Object[] {job, item});
        }
        return super.enqueue(job, item);
    }

    @Resetter
    public static void reset() {
        synchronized (work) {
            work.clear();
        }
    }

    /** The intents waiting for the given service. */
    public static List<Intent> pending(Class<?> service) {
        final List<Intent> ret = new ArrayList<Intent>();
        synchronized (work) {
            for (Object[] w : work) {
                if (((JobInfo) w[0]).getService().getClassName().equals(service.getName())) {
                    ret.add(((JobWorkItem) w[1]).getIntent());
                }
            }
        }
        return ret;
    }

    /**
     * Starts the JobService of the scheduled job with the given id as JobScheduler would (its
     * network is there), and waits until the service says the job finished; returns whether it did.
     */
    public static boolean runScheduledJob(int jobId) throws Exception {
        final JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        final JobInfo job = scheduler.getPendingJob(jobId);
        final JobParameters params = JobParameters.class.getConstructor(IBinder.class, String.class, int.class,
                PersistableBundle.class, Bundle.class, ClipData.class, int.class, boolean.class, boolean.class,
                boolean.class, Uri[].class, String[].class, Network.class)
                .newInstance(null, null, jobId, job.getExtras(), job.getTransientExtras(), null, 0, false, false,
                        false, null, null, null);
        final JobService service = Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        scheduler.cancel(jobId);
        if (!service.onStartJob(params)) return true;
        for (int i = 0; i < 200 && !Shadows.shadowOf(service).getIsJobFinished(); ++i) {
            // Its work may go on in the app's job services, and its reply come on the main thread.
            if (runJobs() == 0) Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return Shadows.shadowOf(service).getIsJobFinished();
    }

    /** Runs the enqueued work, and the work it enqueues, until none is left; returns how many ran. */
    public static int runJobs() throws Exception {
        return runJobs(Integer.MAX_VALUE);
    }

    /** As runJobs(), but runs at most max pieces of work. */
    public static int runJobs(int max) throws Exception {
        final Map<String, Service> services = new HashMap<String, Service>();
        int ran = 0;
        while (ran < max) {
            final Object[] next;
            synchronized (work) {
                if (work.isEmpty()) break;
                next = work.remove(0);
            }
            final String name = ((JobInfo) next[0]).getService().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                services.put(name, service);
            }
            final Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, ((JobWorkItem) next[1]).getIntent());
            ++ran;
        }
        return ran;
    }
}
