/*
 * Keeps a bounded queue of HTTP fetches and uploads to run when the network is reachable, saved to
 * the file offline.bin so it survives restarts. pendingRequests stays null until loadQueue
 * restores it, and enqueue and the drain task dereference it. Each enqueue adds a request, asks
 * scheduleSave for one delayed alarm to persist the queue, and arms an OfflineDrainTask through
 * NetworkRouter. The drain task sends requests in FIFO order, and each OfflineRequest reports
 * success or final failure to its result script through ShellService. OfflineQueuePersister writes
 * the queue back, or deletes the file once the queue is empty.
 */
package com.talmelix.hs.client.backend;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talmelix.hs.client.core.AlarmHandler;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.DelayedWork;
import com.talmelix.hs.client.core.DelayedWorkRunner;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.network.NetworkRouter;
import com.talmelix.hs.client.network.WhenConnected;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.PhoneUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class OfflineNetwork
{
    private static final boolean tracing = Constants.BACKGROUND_TRACING;

    /**
     * Load the offline request queue from a file previously stored
     * by {@link OfflineQueuePersister}.
     */
    public static void loadQueue() {
        Context context = ShellApplication.getGlobalAppContext();
        File file = new File(context.getFilesDir(), "offline.bin");
        // A readable queue is adopted as is and the file is kept. A file that cannot be read, or
        // that holds any other object, is deleted below and replaced by an empty queue, so its
        // requests are lost.
        if (file.exists()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(
                        new BufferedInputStream(
                                new FileInputStream(file)));
                Object q = ois.readObject();
                if (q instanceof ConcurrentLinkedQueue) {
                    pendingRequests = (ConcurrentLinkedQueue) q;
                    // Only a non-empty restored queue arms a drain task; an empty one waits for
                    // the next enqueue.
                    if (!pendingRequests.isEmpty())
                        NetworkRouter
                                .runWhenConnected(context,
                                        1,
                                        new OfflineDrainTask());
                    return;
                }
            } catch (Throwable t) {
                if (tracing) Log.e("hs/offnet", "Exception reading offline requests file: " +
                        t);
            } finally {
                PhoneUtils.closeStream(ois);
            }
            file.delete();
        }
        pendingRequests = new ConcurrentLinkedQueue();
    }

    /**
     * NetworkRouter runs this task when connected. The task always answers true to alwaysDelayWork
     * and names BackgroundService.mWorkRunner as its runner.
     */
    private final static class OfflineDrainTask implements WhenConnected
    {
        /**
         * Peeks before polling, so a request stays at the head while transaction returns false. A
         * failing request is retried in the same loop until its retry counter runs out. The loop
         * therefore ends only when the queue is empty, and save is true whenever at least one
         * request was looked at.
         */
        private boolean drainQueue(Context context) {
            boolean save = false;
            while (!pendingRequests.isEmpty()) {
                OfflineRequest request = (OfflineRequest) pendingRequests
                        .peek();
                if (request.transaction(context))
                    pendingRequests.poll();
                save = true;
            }
            return save;
        }

        @Override
        public void run(Context context) {
            boolean save = drainQueue(context);
            if (save)
                scheduleSave();
            // drainQueue only returns on an empty queue, so this re-arm fires only for requests
            // offered after its last check.
            if (!pendingRequests.isEmpty())
                NetworkRouter.runWhenConnected(context,
                        1, this);
        }

        @Override
        public boolean alwaysDelayWork() {
            return true;
        }

        @Override
        public DelayedWorkRunner getRunner() {
            return BackgroundService.mWorkRunner;
        }
    }

    /**
     * The scheduled flag, guarded by the class lock, merges any number of calls into one pending
     * alarm, set to fire after a delay of 10000. OfflineQueuePersister clears the flag before it
     * saves, so a request added during a save schedules another one.
     */
    static void scheduleSave() {
        synchronized (OfflineNetwork.class) {
            if (!scheduled) {
                Context context = ShellApplication.getGlobalAppContext();
                Intent intent = new Intent(context, BackgroundService.class);
                intent.putExtra("com.uscc.ecid.service",
                        6);
                AlarmHandler
                        .scheduleIntent(
                                context,
                                AlarmHandler
                                        .makePending(
                                                context,
                                                Uri.parse("pinkypie://com.uscc.ecid/offline.0"),
                                                intent,
                                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE),
                                10000L);
                scheduled = true;
            }
        }
    }

    static final class OfflineQueuePersister implements DelayedWork
    {

        /**
         * An empty queue deletes the file instead of writing it, so loadQueue later sees no file
         * and starts empty. A failed write deletes the partial file, so the next load starts empty
         * rather than reading a torn stream.
         */
        private void saveQueue() {
            Context context = ShellApplication.getGlobalAppContext();
            File file = new File(context.getFilesDir(), "offline.bin");
            if (pendingRequests.isEmpty()) {
                if (file.exists())
                    file.delete();
                return;
            }
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(
                        new BufferedOutputStream(
                                new FileOutputStream(file)));
                oos.writeObject(pendingRequests);
            }
            catch( IOException iox ) {
                file.delete();
                if (tracing) Log.e("hs/offnet", "I/O exception writing offline requests file: " + iox);
            }
            finally {
                PhoneUtils.closeStream(oos);
            }
        }

        /**
         * Keeps two persister runs from writing offline.bin at once. The scheduled flag is
         * released first, under the class lock and outside this one.
         */
        final static Object lock = new Object();

        @Override
        public void run(Context context) {
            synchronized (OfflineNetwork.class) {
                scheduled = false;
            }
            synchronized (lock) {
                saveQueue();
            }
        }
    }

    /**
     * One queued request, written to disk by Java serialization together with the whole queue.
     * mExtraArgs must be non-null, which the queue methods ensure by substituting an empty array.
     */
    final static class OfflineRequest implements Serializable
    {
        String mUsername;

        String mPassword;

        boolean mUseDefaultCredentials;

        String mRequestUrl;

        byte[] mContent;

        String mContentType;

        String mScriptUrl;

        String[] mExtraArgs;

        int mRetryCounter;

        /**
         * Runs the result script with "offline-failure" followed by the extra arguments. With no
         * script, nothing happens.
         */
        public void fail() {
            if (mScriptUrl != null) {
                String[] args = new String[mExtraArgs.length + 1];
                args[0] = "offline-failure";
                System.arraycopy(mExtraArgs, 0, args, 1, mExtraArgs.length);
                ShellService.runInternalScript(mScriptUrl, args);
            }
        }

        /**
         * Returns false only to keep the request queued for another try, which happens on a null
         * result with retries left. With mRetryCounter at 5, five null results return false, and
         * the sixth calls fail and returns true so the caller drops the request. Any non-null
         * result returns true whether or not a script is set.
         */
        boolean transaction(Context context) {
            FetchUtils.Results results;
            FetchUtils.ExtendedHeader extheader = ShellService.addHandsetHeaders(context,
                    null);
            
            String username = mUsername;
            String password = mPassword;
            // Default-credential requests read the username and password at send time, so the
            // stored mUsername and mPassword go unused.
            if (mUseDefaultCredentials) {
				username = PhoneUtils.getUsername(context);
				password = PhoneUtils.getPassword(context);
            }
            
            if (mContent != null) {
                results = FetchUtils.uploadContent(
						mRequestUrl, username, password, mContent, mContentType,
						extheader, null);
            } else {
                results = FetchUtils.downloadToString(
						mRequestUrl, username, password, false, extheader,
						null);
            }
            if (results == null) {
                if (mRetryCounter > 0) {
                    --mRetryCounter;
                    return false;
                } else
                    fail();
            } else if (mScriptUrl != null) {
                // For example, two extra arguments give a five-slot array: "offline-success", the
                // content type, the body text, then the two extras.
                String[] args = new String[mExtraArgs.length + 3];
                args[0] = "offline-success";
                args[1] = results.mContentType;
                args[2] = results.mContent;
                System.arraycopy(mExtraArgs, 0, args, 3, mExtraArgs.length);
                ShellService.runInternalScript(mScriptUrl, args);
            }
            return true;
        }
    }

    /**
     * All four queue methods give each new request 5 retries and turn a null argument array into
     * an empty one.
     */
    public static void queueFetch(String username, String password, String requestUrl, String scriptUrl, String[] args)
    {
        OfflineRequest request = new OfflineRequest();
        request.mRetryCounter = 5;
        request.mUseDefaultCredentials = false;
		request.mUsername = username;
		request.mPassword = password;
        request.mRequestUrl = requestUrl;
        request.mContent = null;
        request.mScriptUrl = scriptUrl;
        request.mExtraArgs = (args == null) ? new String[0] : args;
        enqueue(request);
    }

    public static void queueUpload(String username, String password, String requestUrl, String scriptUrl, String[] args,
			String contentType, byte[] content)
    {
        OfflineRequest request = new OfflineRequest();
        request.mRetryCounter = 5;
        request.mUseDefaultCredentials = false;
		request.mUsername = username;
		request.mPassword = password;
        request.mRequestUrl = requestUrl;
        request.mContent = content;
        request.mContentType = contentType;
        request.mScriptUrl = scriptUrl;
        request.mExtraArgs = (args == null) ? new String[0] : args;
        enqueue(request);
    }

    public static void queueFetchWithDefaults(String requestUrl, String scriptUrl, String[] args)
    {
        OfflineRequest request = new OfflineRequest();
        request.mRetryCounter = 5;
        request.mUseDefaultCredentials = true;
        request.mRequestUrl = requestUrl;
        request.mContent = null;
        request.mScriptUrl = scriptUrl;
        request.mExtraArgs = (args == null) ? new String[0] : args;
        enqueue(request);
    }

    public static void queueUploadWithDefaults(String requestUrl, String scriptUrl, String[] args,
			String contentType, byte[] content)
    {
        OfflineRequest request = new OfflineRequest();
        request.mRetryCounter = 5;
        request.mUseDefaultCredentials = true;
        request.mRequestUrl = requestUrl;
        request.mContent = content;
        request.mContentType = contentType;
        request.mScriptUrl = scriptUrl;
        request.mExtraArgs = (args == null) ? new String[0] : args;
        enqueue(request);
    }

    /**
     * Queued requests of the page API: no result script, the tags go with the request. The queue
     * drains on any network path, whatever netPath names.
     */
    public static void scheduleGet(String url, String netPath, String[] tags) {
        queueFetchWithDefaults(url, null, tags);
    }

    public static void scheduleGetWithAuth(String url, String username, String password, String netPath, String[] tags) {
        queueFetch(username, password, url, null, tags);
    }

    public static void schedulePost(String url, String netPath, String[] tags, String contentType, byte[] content) {
        queueUploadWithDefaults(url, null, tags, contentType, content);
    }

    public static void schedulePostWithAuth(String url, String username, String password, String netPath, String[] tags,
            String contentType, byte[] content) {
        queueUpload(username, password, url, null, tags, contentType, content);
    }

    private static void enqueue(OfflineRequest request) {
        // Keeps at most 512 requests. The oldest are removed and failed, which runs their result
        // scripts with "offline-failure", until there is room.
        while (pendingRequests.size() >= 512) {
            OfflineRequest front = (OfflineRequest) pendingRequests
                    .poll();
            front.fail();
        }
        pendingRequests.offer(request);
        scheduleSave();
        Context context = ShellApplication.getGlobalAppContext();
        // A new drain task is armed on every enqueue, even when one is already waiting.
        NetworkRouter.runWhenConnected(context, 1,
                new OfflineDrainTask());
    }

    /**
     * Raw queue of OfflineRequest objects. It is read and changed by enqueue, the drain task and
     * the persister.
     */
    static ConcurrentLinkedQueue pendingRequests;

    /**
     * True while a save alarm is pending. It is read and written only under the
     * OfflineNetwork.class lock.
     */
    static boolean scheduled;
}
