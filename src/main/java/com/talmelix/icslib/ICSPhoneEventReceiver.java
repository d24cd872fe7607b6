package com.talmelix.icslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Passes phone-state broadcasts to PhoneEventService. ICS enables this receiver in init and
 * disables it in reset.
 */
public class ICSPhoneEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
        // The number comes only with READ_CALL_LOG; a broadcast without it keeps the last number.
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (!TextUtils.isEmpty(number)) PhoneEventService.setMdn(number);
        PhoneEventService.enqueueCallEvent(context, intent);
    }
}
