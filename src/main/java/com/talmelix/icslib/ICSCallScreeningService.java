package com.talmelix.icslib;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.util.Log;

import org.json.JSONObject;

/**
 * Screens incoming calls while the app holds the call-screening role: a number on the personal
 * block list or caught by a filter is rejected, and PhoneEventService records the block
 * ("block_notify").
 */
public class ICSCallScreeningService extends CallScreeningService {

    public static boolean isRoleAvailable(Context context) {
        return Build.VERSION.SDK_INT >= 29 && ((RoleManager) context.getSystemService(Context.ROLE_SERVICE)).isRoleAvailable(RoleManager.ROLE_CALL_SCREENING);
    }

    public static boolean isRoleHeld(Context context) {
        return Build.VERSION.SDK_INT >= 29 && ((RoleManager) context.getSystemService(Context.ROLE_SERVICE)).isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    public static boolean isScreeningEnabled(Context context) {
        return isRoleAvailable(context) && isRoleHeld(context);
    }

    @Override
    public void onScreenCall(final Call.Details details) {
        final Uri handle = details.getHandle();
        if (handle == null || (Build.VERSION.SDK_INT >= 29 && details.getCallDirection() != Call.Details.DIRECTION_INCOMING)) {
            respondToCall(details, new CallResponse.Builder().build());
            return;
        }
        // The check may wait up to 2 seconds for a live lookup, so it runs off the main thread.
        new Thread(new Runnable() {
            public void run() {
                String number = handle.getSchemeSpecificPart();
                String block = PhoneEventService.checkForBlock2(ICSCallScreeningService.this, number);
                boolean blocked = false;
                try {
                    blocked = new JSONObject(block).optBoolean("is_blocked", false);
                } catch (Exception e) {
                    if (ICS.debugLogging) Log.e("com.talmelix.icslib.ICSCallScreeningService", "exception in onScreenCall()::: " + e);
                }
                respondToCall(details, new CallResponse.Builder().setDisallowCall(blocked).setRejectCall(blocked)
                        .setSkipCallLog(false).setSkipNotification(blocked).build());
                if (blocked) {
                    PhoneEventService.setMdn(number);
                    PhoneEventService.enqueueCallEvent(ICSCallScreeningService.this, new Intent("block_notify")
                            .putExtra("block_notify_mdn", number).putExtra("block_data", block));
                }
            }
        }).start();
    }
}
