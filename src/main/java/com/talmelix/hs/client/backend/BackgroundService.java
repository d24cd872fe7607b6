package com.talmelix.hs.client.backend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.talmelix.ecid.BuildConfig;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.DelayedWorkRunner;
import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.hs.client.core.ServiceDelayedWorkDispatcher;
import com.talmelix.hs.client.network.NetworkRouter;
import com.talmelix.hs.client.network.WhenConnected;

import app.util.TraceLog;

/**
 * The second worker of the shell: content package download and delete, saving the offline
 * request queue, and delayed work of the modules.
 */
public class BackgroundService extends JobIntentService {
    private static final boolean tracing = Constants.BACKGROUND_TRACING;
    public static final ServiceDelayedWorkDispatcher mWorkRunner;

    static {
        JobIntentDispatcher.jobIdMap.put(BackgroundService.class, jobId());
        // delayed work is delivered back to this service as request 7
        mWorkRunner = ServiceDelayedWorkDispatcher.getServiceRunner(
                BackgroundService.class, ShellService.BNDL_SERVICE, 7);
    }

    public static int jobId() {
        return 3101;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final Bundle bdl = intent.getExtras();
        if (bdl == null) {
            return;
        }
        final int service = bdl.getInt(ShellService.BNDL_SERVICE);
        final String name = bdl.getString("com.uscc.ecid.bg.pkg-name");
        switch (service) {
            case 1:
                NetworkRouter.runWhenConnected(this, bdl.getInt(ShellService.BNDL_NETWORK_PATH, 1),
                        new PackageUpdateTask(name, bdl.getString("com.uscc.ecid.bg.pkg-src")));
                break;
            case 2:
                ModuleManager.getInstance().purgeModule(name);
                ContentPackager.getPackager(this).deletePackage(name);
                break;
            case 3:
                // One-time bootup initialization for operator-specific things (sent by
                // ShellService.bootupDetected): this build's operator module needs none here.
                TraceLog.logInfoIf(tracing, "hs/bgsvc", "Bootup: no operator initialization");
                break;
            case 6:
                new OfflineNetwork.OfflineQueuePersister().run(this);
                break;
            case 7:
                mWorkRunner.intentReceived(this, intent);
                break;
            default:
                TraceLog.recordError("hs/bgsvc", "Unexpected service request: " + service);
                break;
        }
    }

    /**
     * Downloads and installs a package once its network path is up; a package that brings a
     * module gets it loaded when standalone modules are enabled.
     */
    private static final class PackageUpdateTask implements WhenConnected {
        private final String name;
        private final String source;

        PackageUpdateTask(String name, String source) {
            this.name = name;
            this.source = source;
        }

        @Override
        public void run(Context context) {
            final ContentPackager packager = ContentPackager.getPackager(context);
            final int result = packager.updatePackage(name, source);
            TraceLog.logInfoIf(tracing, "hs/bgsvc", "Package " + name + " update result " + result);
            if (result == ContentPackager.UPDATE_PERFORMED
                    && "true".equals(BuildConfig.featureFlags.get("enable-standalone-modules"))) {
                ModuleManager.getInstance().loadModule(name, packager.getPackageMetadata(name));
            }
        }

        @Override
        public DelayedWorkRunner getRunner() {
            return mWorkRunner;
        }

        @Override
        public boolean alwaysDelayWork() {
            return false;
        }
    }
}
