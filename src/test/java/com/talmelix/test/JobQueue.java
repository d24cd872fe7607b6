package com.talmelix.test;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The job scheduler of the test host: it keeps the work enqueued for JobIntentServices (Robolectric
 * keeps only the job), and runJobs() hands each piece of work to its service as Android would.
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
