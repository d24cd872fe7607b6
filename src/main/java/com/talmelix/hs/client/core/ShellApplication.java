package com.talmelix.hs.client.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;

import com.talmelix.hs.client.backend.ContentPackager;
import com.talmelix.hs.client.backend.JobIntentDispatcher;
import com.talmelix.hs.client.backend.OfflineNetwork;
import com.talmelix.hs.client.backend.ScriptRunner;
import com.talmelix.hs.client.backend.ShellService;
import com.talmelix.hs.client.frontend.BrowsingActivity;
import com.talmelix.hs.client.network.ConnectivityChangeIntentThrower;
import com.talmelix.hs.client.network.NetworkRouter;
import com.talmelix.hs.client.utils.Cron;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.PhoneUtils;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import app.util.CrashlyticsUtils;
import app.util.TraceLog;

/**
 * Application object of the shell.  Holds the global application context,
 * the shared worker pool and pending URL transactions.  It extends the base
 * Android class {@link Application}.
 */
public final class ShellApplication extends Application {

  /** Name of the bundle property containing URLs to launch from the shell. */
  public final static String BNDL_URL = "com.uscc.ecid.url$";

  /** Idle timeout in seconds for non-core worker threads. */
  private final static long WORK_IDLE_TIMEOUT = 1800; // Allow a long time.

  /** Log tag. */
  private final static String MOD_TAG = "hs/app";

  /** UTF-8 CharSet. */
  public final static Charset UTF8_CHARSET = Charset.forName("UTF8");

  /** ASCII CharSet. */
  public final static Charset US_ASCII_CHARSET = Charset.forName("US-ASCII");

  /** Key generator for URL transactions. */
  public final static AtomicLong mKeyCounter =
      new AtomicLong(System.currentTimeMillis());

  /** Shared handler for running events on the UI thread. */
  public static Handler mUiHandler;

  /** Shared thread pool for background work. */
  final static ThreadPoolExecutor sWorkerPool =
      new ThreadPoolExecutor(
          0, Integer.MAX_VALUE, WORK_IDLE_TIMEOUT, TimeUnit.SECONDS,
          new SynchronousQueue<>());

  /** Global application context. */
  static Context sAppContext = null;

  /** Sends network changes on any path to ShellService (service 12). */
  private static ConnectivityChangeIntentThrower sNetworkChangeThrower;

  /**
   * Set to true at the end of onCreate in the main process, and on the early exit taken by other
   * processes. waitForAppCreated reads it first so callers do not block once startup is done.
   */
  private static AtomicBoolean sAppCreated = new AtomicBoolean(false);
  /**
   * The semaphore starts with no permits, so waiters block. Each release wakes one waiter, which
   * releases again on its way out, so a single permit passes from waiter to waiter.
   */
  private static Semaphore sCreatedSignal = new Semaphore(0);

  /** Concurrent map for pending URLs, keyed by transaction. */
  private final static ConcurrentHashMap sPendingUrls =
      new ConcurrentHashMap(8, 1.0F, 3);

  //***************************************************************************
  //********************************  PUBLIC  *********************************
  //***************************************************************************

  /**
   * Extracts a pending URL from a bundle.
   *
   * @param b Bundle to check.
   * @return Pending URL or null.
   */
  public static String getTargetUrl(Bundle b) {
    // A missing key reads as -1, the "no record" value. Keys start at the current time in
    // milliseconds, so a real key is far from -1. remove makes each URL one-shot: a second call
    // with the same bundle returns null.
    final long key = b.getLong(BNDL_URL, -1L);

    // No record, so return null.
    if (key == -1L) {
      return null;
    }

    // Remove the pending record and return the URL.
    return (String) sPendingUrls.remove(key);
  }

  /**
   * Extracts a pending URL from an intent.
   *
   * @param intent Intent to check.
   * @return Pending URL or null.
   */
  public static String getTargetUrl(Intent intent) {
    // getExtras returns null when the intent has no extras; in that case there is no URL.
    final Bundle b = intent.getExtras();

    if (null != b) {
      return getTargetUrl(b);
    }

    return null;
  }

  /**
   * This adds one permit. The waiter that takes it adds another in its finally block, which
   * continues the chain to the next waiter.
   */
  private synchronized static void releaseAppCreatedWaiters() {
    sCreatedSignal.release();
  }

  /**
   * Tracks a URL to be launched from the shell.
   *
   * @param url URL to launch once the shell is running.
   */
  public static void addTargetUrl(Intent i, String url) {
    // Only the numeric key goes into the intent. The URL stays in this process's static map, so an
    // intent handled after the process restarts finds no entry and yields null.
    final long key = mKeyCounter.getAndIncrement();
    sPendingUrls.put(key, url);
    i.putExtra(BNDL_URL, key);
  }

  // Gain immediate access to all package metadata.
  private void prefetchPackageMetadata() {
      ContentPackager packager;
      final String[] packages;

      // Each metadata lookup is made only to fill the packager's cache; the results are discarded.
      // This runs on the main thread during onCreate.
      packages = ContentPackager.installedPackageList(sAppContext);
      packager = ContentPackager.getPackager(sAppContext);

      for (String key : packages) {
          packager.getPackageMetadata(key);
      }
  }

  /**
   * Asks the shell service to restart the container process.
   *
   * @param context Context used to reach the service.
   * @param autoRestart Whether the process should be restarted automatically.
   */
  public static void forceProcessRestart(Context context,
      boolean autoRestart) {
    TraceLog.warn(MOD_TAG, "Forcibly restarting container process");

    final Intent intent = new Intent(context, ShellService.class);
    intent.putExtra("com.uscc.ecid.service", 9);
    intent.putExtra("com.uscc.ecid.pid#", android.os.Process.myPid());
    intent.putExtra("com.uscc.ecid.auto-restart?", autoRestart);
    // The restart request goes to ShellService through the job dispatcher together with this
    // process's pid and the auto-restart flag.
    JobIntentDispatcher.startJobIntentService(context, intent);
  }

  /**
   * @return the global application context.
   */
  public static Context getGlobalAppContext() {
    return sAppContext;
  }

  /**
   * @return the shared worker thread pool.
   */
  public static ExecutorService getThreadPool() {
    return sWorkerPool;
  }

  /**
   * Releases a number of permanent worker threads.
   *
   * @param count Number of permanent threads to release.
   * @return Always zero.
   */
  public synchronized static int releasePermanentWorkerThreads(int count) {
    // Some count is required.
    if (count > 0) {
      // Adjust the pool sizing.
      sWorkerPool.setCorePoolSize(
          Math.max(0, sWorkerPool.getCorePoolSize() - count));
    }

    // For example, core size 5 minus 3 gives 2, and minus 10 is clamped to 0. Returning 0 lets the
    // caller store the result as its new registered count.
    return 0;
  }

  /**
   * Requests a number of permanent non-registered worker threads.
   *
   * @param current Current number of registered permanent threads.
   * @param count Number of permanent threads requested.
   * @return Number of permanent threads granted.
   */
  public synchronized static int requestPermanentWorkerThreads(int current,
      int count) {
    // Threads are already registered, so keep them.
    if (current > 0) {
      // A caller that already holds threads gets its count back unchanged, and the core size is
      // not increased.
      return current;
    }

    // Verify that new threads can be allocated.
    current = sWorkerPool.getCorePoolSize();
    if (current >= Integer.MAX_VALUE) {
      // No more threads can be allocated.
      return 0;
    }

    // Determine the new pool size.
    int newSize = Math.min(Integer.MAX_VALUE, current + count);

    // Raising the core size keeps that many threads alive past the 1800-second idle timeout. For
    // example, core 2 with a request of 3 gives 5 and returns 3. The SynchronousQueue never
    // queues, so extra tasks still get their own thread.
    sWorkerPool.setCorePoolSize(newSize);

    // How many threads were actually allocated.
    return newSize - current;
  }

  /**
   * Simple runnable class that acquires a wake lock before running and releases
      it after running.
   *
   */
  private final static class WakeLockRunnable implements Runnable {
    Runnable mTask;
    PowerManager.WakeLock mWakeLock;

    /**
     * The wake lock is taken at submit time, so the device stays awake while the task waits for a
     * thread. The 55000 ms timed acquire lets it lapse if the task overruns.
     */
    WakeLockRunnable(Runnable task) {
      mTask = task;

      mWakeLock = PhoneUtils.getBackgroundWakeLock();
      if (null != mWakeLock) {
        mWakeLock.acquire(55000L); // Unwind in 55 seconds to avoid losing the
                                   // wake lock.
      } else {
        TraceLog.recordError(MOD_TAG, "Null wake lock");
      }
    }

    @Override
    public void run() {
      try {
        mTask.run();
      } finally {
        if (null != mWakeLock) {
          // Released in finally so the lock is dropped even when the task throws.
          mWakeLock.release();
        }
      }
    }

  }

  /**
   * Submit a worker task for execution.
   *
   * @param task Runnable task to execute.
   */
  public static void submitThreadPool(final Runnable task) {
    WakeLockRunnable wlr;

    wlr = new WakeLockRunnable(task);

    try {
      sWorkerPool.submit(wlr);
    } catch (Throwable t) {
      // The task could not be submitted, so release the background wake lock
      // before failing.
      final PowerManager.WakeLock wakeLock =
          PhoneUtils.getBackgroundWakeLock();
      if (null != wakeLock) {
        wakeLock.release();
      }
      // Any submit failure, including rejection by the pool, reaches the caller as an unchecked
      // RuntimeException.
      throw new RuntimeException(t);
    }
  }

  /**
   * Records the time of a brief loss of focus.
   */
  public static void temporaryFocusLoss() {
    // elapsedRealtime is monotonic and counts deep sleep, so focus-loss intervals stay valid
    // across wall-clock changes.
    BrowsingActivity.lastActiveTime = SystemClock.elapsedRealtime();
  }

  public static void waitForAppCreated() {
    if (sAppCreated.get()) {
      return;
    }

    try {
      sCreatedSignal.acquire();
    } catch (InterruptedException e) {
    } finally {
      // The permit is passed on so the next blocked waiter also wakes.
      releaseAppCreatedWaiters();
    }
  }

  /**
   * Initialize any internal data structures and objects.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    TraceLog.info(MOD_TAG, "ShellApplication onCreate.");

    // Configure Crashlytics for this context.
    CrashlyticsUtils.installCrashHandler(this);

    // Save the global app context.
    sAppContext = getApplicationContext();

    // Verify that the user is the primary user.  Otherwise running as a guest
    // or secondary user can cause permission exceptions and crashes.
    if (!PhoneUtils.isPrimaryUser(this)) {
      TraceLog.recordError(MOD_TAG, "App started by user other than the " +
          "Primary user.");
      TraceLog.recordError(MOD_TAG, "Aborting full startup.");
      // Release any waiters. This return leaves mUiHandler unset.
      sAppCreated.set(true);
      releaseAppCreatedWaiters();
      return;
    }

    // detectUnsafeIntentLaunch exists only from API 31 (S), so the version check keeps older
    // releases from calling a missing method.
    if (Constants.TRACING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Enable StrictMode to detect potential runtime issues.
      final StrictMode.VmPolicy.Builder strictModeVmPolicyBuilder =
          new StrictMode.VmPolicy.Builder().detectUnsafeIntentLaunch();
      StrictMode.setVmPolicy(strictModeVmPolicyBuilder.penaltyLog().build());
    }

    final int pid = android.os.Process.myPid();
    final ActivityManager am;
    // If this pid is not found in the list, pname cannot equal the package name, so the process is
    // treated as non-main.
    String pname = "";

    am = (ActivityManager) sAppContext.getSystemService(
        Context.ACTIVITY_SERVICE);

    if (null != am) {
      final List<ActivityManager.RunningAppProcessInfo> l =
          am.getRunningAppProcesses();
      if (null != l) {
        for (ActivityManager.RunningAppProcessInfo rapi: l) {
          if (rapi.pid == pid) {
            pname = rapi.processName;
          }
        }
      }
    }

    // PinkyPie features should only be initialized by the main application
    // process.
    if (!(pname.equals(getApplicationContext().getPackageName()))) {
      TraceLog.info(MOD_TAG, "PinkyPie startup outside the main process");

      // Release any waiters without further initialization.
      sAppCreated.set(true);
      // Waiters in other processes are released even though nothing else was initialised.
      releaseAppCreatedWaiters();
      return;
    }

    // From here on, only the main process runs. new Handler() below binds to the Looper of the
    // thread running onCreate, which is the main thread, so mUiHandler posts to the UI thread.
    TraceLog.info(MOD_TAG,
        "PinkyPie startup: 9.21.2 2026-03-27 r29366a3d8b@29366a3d");

    // Allocate the UI thread handler object.
    mUiHandler = new Handler();

    // Load the persistent offline request queue into memory.
    OfflineNetwork.loadQueue();

    // Start filling the package metadata cache.
    prefetchPackageMetadata();

    // Notify all shell modules of the application creation.
    ModuleManager.getInstance().onAppCreate();

    // Configure the network utilities helper.
    FetchUtils.configure(sAppContext);

    // Start the connectivity listener.
    NetworkRouter.listenForConnectivityChanges(sAppContext);

    // Network changes reach the modules through the shell service. The router holds its
    // listeners weakly, so this one is kept here.
    final Bundle networkChange = new Bundle();
    networkChange.putInt(ShellService.BNDL_SERVICE, ShellService.SVC_NETWORK_CHANGE);
    sNetworkChangeThrower = new ConnectivityChangeIntentThrower(ShellService.class, networkChange);
    NetworkRouter.registerListener(sAppContext, NetworkRouter.ANY_PATH, sNetworkChangeThrower);

    // Restore pending notifications.
    ShellService.restoreNotifications(sAppContext);

    // Restore deferred state.
    BrowsingActivity.restoreDeferredState(sAppContext);

    // The flag is set before the release, so a caller arriving after this never blocks.
    sAppCreated.set(true);
    releaseAppCreatedWaiters();
  }

  /**
   * Reacts to and issues a low memory warning.
   */
  @Override
  public void onLowMemory() {
    // This frees the union of both onTrimMemory tiers.
    TraceLog.info(MOD_TAG, "Low memory condition detected: reducing memory" +
        " usage");

    // Cleanup memory usage.
    ContentPackager.onLowMemory();
    ScriptRunner.clearAnnotationCache();
    Constants.onLowMemory();
    Cron.onLowMemory();
    PhoneUtils.onLowMemory();
    ModuleManager.getInstance().onLowMemory();

    // Ensure the superclass call is at the end.
    super.onLowMemory();
  }

  /**
   * Reacts to and issues a trim memory warning.
   *
   * @param level Memory level to be trimmed.
   */
  @Override
  public void onTrimMemory(int level) {
    // Trim levels are cumulative. At TRIM_MEMORY_COMPLETE (80) both blocks run, because 80 is also
    // at least TRIM_MEMORY_MODERATE (60). Lower levels, such as TRIM_MEMORY_UI_HIDDEN (20), free
    // nothing here.
    if (level >= TRIM_MEMORY_MODERATE) {
      TraceLog.info(MOD_TAG, "Moderate memory load: reducing usage");

      // Moderate cleanup of the memory usage.
      ContentPackager.onLowMemory();
      Cron.onLowMemory();
    }

    if (level >= TRIM_MEMORY_COMPLETE) {
      TraceLog.info(MOD_TAG, "High memory load: reducing additional usage");

      // More substantial cleanup.
      ScriptRunner.clearAnnotationCache();
      Constants.onLowMemory();
      PhoneUtils.onLowMemory();
      ModuleManager.getInstance().onLowMemory();
    }

    // Ensure the superclass call is at the end.
    super.onTrimMemory(level);
  }

}
