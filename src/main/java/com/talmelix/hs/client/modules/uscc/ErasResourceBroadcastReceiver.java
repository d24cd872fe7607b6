/*
 * Receives broadcasts for resource results, package upgrades, boot completion, OEM redirects and
 * retry requests, and sends each to a private handler by its action string. The handlers mostly
 * forward to UsccModule or ErasSyncIntentService. The bootup and upgrade scripts need an
 * "accountId" in the "pp.prefs" preferences. When that id is missing, the handler sets a static
 * pending flag instead. A later success broadcast whose resource key ends with the stored account
 * id then schedules the deferred scripts and clears the flags.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.hs.client.backend.ShellService;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.icslib.ICS;

public class ErasResourceBroadcastReceiver extends BroadcastReceiver {

    private static final boolean tracing = Constants.TRACING;

    /**
     * The flags are static, so they carry over between receiver instances. They live only in
     * memory, though, and are not saved to preferences.
     */
    static boolean upgradePending = false;
    static boolean bootupPending = false;

    /**
     * Runs deferred scripts once a success broadcast matches the account. For example, with
     * accountId "ab12" and key "res/AB12", both are upper-cased, so the key ends with the id and
     * the pending scripts run. A null id or key, or a key for another resource, leaves the flags
     * untouched.
     */
    private void handleSuccess2(Intent intent) {

        if (tracing) {
            Log.i("hs/eras/erbr",  "handleSuccess()");
        }

        if (intent != null) {

            String key = intent.getStringExtra("com.talmelix.ecid.extra.PARAM_RESOURCE_KEY");
            boolean isUpdated = intent.getBooleanExtra("com.talmelix.ecid.extra.PARAM_RESOURCE_UPDATE_FLAG", false);

            if (tracing) {
                Log.i("hs/eras/erbr", "handleSuccess()::: updated: " + key + " isUpdated? " + isUpdated);
            }

            String accountId = ShellApplication.getGlobalAppContext().getSharedPreferences("pp.prefs", Context.MODE_PRIVATE).getString("accountId", null);

            if (accountId != null && key != null && key.toUpperCase().endsWith(accountId.toUpperCase())) {
                if (tracing) {
                    Log.i("hs/eras/erbr", "handleSuccess()::: account retrieved - checking for delayed start");
                }
                // Each flag is cleared only after its script is scheduled, so one matching success
                // runs each deferred script once.
                if (bootupPending) {
                    if (tracing) {
                        Log.i("hs/eras/erbr", "handleSuccess()::: running delayed bootup script");
                    }
                    UsccModule.scheduleBootupScript2();
                    bootupPending = false;
                }
                if (upgradePending) {
                    if (tracing) {
                        Log.i("hs/eras/erbr", "handleSuccess()::: running delayed upgrade script");
                    }
                    UsccModule.scheduleUpgradeScript2();
                    upgradePending = false;
                }
            }
        }
        else {
            if (tracing) {
                Log.d("hs/eras/erbr", "handleSuccess():::  called with NO Intent!?");
            }
        }
    }

    /**
     * Forwards the failed resource key, the method and the result code to the failure script. The
     * result code defaults to 0 when the extra is absent and is passed as text, so 404 becomes
     * "404".
     */
    private void handleFailure2(Intent intent) {
        if (tracing) {
            Log.i("hs/eras/erbr", "handleFailure()");
        }

        if (intent != null) {

            String resourceKey = intent.getStringExtra("com.talmelix.ecid.extra.PARAM_RESOURCE_KEY");
            String method = intent.getStringExtra("com.talmelix.ecid.extra.PARAM_RESOURCE_METHOD");
            int methodResultCode = intent.getIntExtra("com.talmelix.ecid.extra.PARAM_RESOURCE_METHOD_RESULT", 0);

            if (tracing) {
                Log.i("hs/eras/erbr", "handleFailure()::: failed to (" + method + "): " + resourceKey + " result code: " + methodResultCode);
            }

            UsccModule.scheduleFailureScript2(resourceKey, method, Integer.toString(methodResultCode));

        }
        else {
            if (tracing) {
                Log.d("hs/eras/erbr", "handleFailure()::: called with NO Intent!?");
            }
        }

    }

    /**
     * Upgrade work runs only once the MDN is marked verified. The legacy "verified-mdn" key is
     * first copied into "mdnHasBeenVerified" with a synchronous commit, so the contains check that
     * follows already sees it.
     */
    private void handleUpgrade2(Intent intent) {

        if (tracing) {
            Log.d("hs/eras/erbr", "handleUpgrade()");
        }

        if (intent != null) {

            SharedPreferences settings = ShellApplication.getGlobalAppContext().getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);

            if (settings.contains("verified-mdn")) {
                settings.edit().putString("mdnHasBeenVerified", "true").commit();
            }

            if (settings.contains("mdnHasBeenVerified")) {

                if (tracing) {
                    Log.d("hs/eras/erbr", "handleUpgrade()::: mdn has been verified");
                }

                ICS.packageReplaced(ShellApplication.getGlobalAppContext());

                UsccModule.resetAppSettingsOnUpgrade2();

                String accountId = settings.getString("accountId", null);
                // TextUtils.isEmpty treats both null and "" as no account, so an empty id also
                // defers the script.
                if (!TextUtils.isEmpty(accountId)) {
                    UsccModule.scheduleUpgradeScript2();
                }
                else {
                    upgradePending = true;
                    if (tracing) {
                        Log.i("hs/eras/erbr", "handleUpgrade()::: delaying upgrade script");
                    }
                }
            }
            else {

                if (tracing) {
                    Log.d("hs/eras/erbr", "handleUpgrade()::: mdn has NOT been verified skip all upgrade processing");
                }
            }
        }
    }

    /**
     * The shell service is told of the boot whether or not an account exists. Only the bootup
     * script itself is deferred when the id is missing.
     */
    private void handleBootup2(Intent intent) {

        if (tracing) {
            Log.d("hs/eras/erbr", "handleBootup()");
        }

        if (intent != null) {
            // The shell hears of the boot too.
            ShellService.bootupDetected(ShellApplication.getGlobalAppContext());
            String accountId = ShellApplication.getGlobalAppContext().getSharedPreferences("pp.prefs", Context.MODE_PRIVATE).getString("accountId", null);
            if (!TextUtils.isEmpty(accountId)) {
                UsccModule.scheduleBootupScript2();
            }
            else {
                bootupPending = true;
                if (tracing) {
                    Log.i("hs/eras/erbr", "handleBootup()::: delaying bootup script");
                }
            }
        }
    }

    /**
     * The stored account id is removed before the redirect. A later upgrade or bootup will
     * therefore find no account and defer its script until a matching success arrives.
     */
    private void handleOemRedirect(Intent intent) {

        if (intent != null) {

            String redirectUrl = intent.getStringExtra("com.talmelix.ecid.extra.PARAM_OEMREDIRECT_URL");

            if (redirectUrl != null) {
                ShellApplication.getGlobalAppContext().getSharedPreferences("pp.prefs", Context.MODE_PRIVATE).edit().remove("accountId").commit();
                UsccModule.performOemRedirect(redirectUrl);
            }
        }
    }

    private void handleRetryFcmToken2() {
        if (tracing) {
            Log.d("hs/eras/erbr", "handleRetryFcmToken()");
        }
        UsccModule.checkFcmRegistrationToken2();
    }

    /**
     * The remove request is started before the new request, so an existing entry is cleared before
     * a fresh one is asked for.
     */
    private void handleRetryNeighborSpoofRequest2() {
        if (tracing) {
            Log.d("hs/eras/erbr", "handleRetryNeighborSpoofRequest()");
        }
        ErasSyncIntentService.startActionRemoveNeighborSpoof(ShellApplication.getGlobalAppContext(), null);
        ErasSyncIntentService.startActionRequestNeighborSpoof(ShellApplication.getGlobalAppContext(), null);
    }

    /**
     * Sends each intent to exactly one handler by comparing its action string. Unknown actions and
     * null intents are only logged when tracing is on.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            int jobId = intent.getIntExtra("job-id", -1);
            String resourceId = intent.getStringExtra("eras-resource-id");
            if ("com.talmelix.ecid.ERAS_SUCCESS".equals(action)) {
                handleSuccess2(intent);
            }
            else if ("com.talmelix.ecid.ERAS_FAILURE".equals(action)) {
                handleFailure2(intent);
            }
            else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                handleUpgrade2(intent);
            }
            else if ("com.talmelix.ecid.OEM_REDIRECT".equals(action)) {
                handleOemRedirect(intent);
            }
            else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                handleBootup2(intent);
            }
            else if ("com.talmelix.ecid.FCM_TOKEN".equals(action)) {
                handleRetryFcmToken2();
            }
            else if ("com.talmelix.ecid.NS_REQUEST".equals(action)) {
                handleRetryNeighborSpoofRequest2();
            }
            else {
                if (tracing) {
                    Log.d("hs/eras/erbr", "Action is not supported: " + action);
                }
            }
        }
        else {
            if (tracing) {
                Log.d("hs/eras/erbr", "Intent is null.");
            }
        }
    }

    /**
     * All instances share one constant hash code, so any two receivers of this class compare
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ErasResourceBroadcastReceiver && (hashCode() == obj.hashCode());
    }

    @Override
    public int hashCode() {
        return 3442401;
    }
}
