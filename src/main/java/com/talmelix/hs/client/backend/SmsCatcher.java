package com.talmelix.hs.client.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talmelix.hs.client.utils.PhoneUtils;
import com.talmelix.hs.client.utils.SmsInfo;

import app.util.TraceLog;

/**
 * Forwards SMS, WAP push and three RCS message actions to ShellService as service 14, always with
 * reason "sms".
 */
public final class SmsCatcher extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
		final String action = PhoneUtils.getAction(intent);
		TraceLog.info("hs/catcher/sms", "SMS/MMS/RCS Catcher received: " + action);
		// A null action is still logged above, then dropped without an error record.
		if (action == null) {
			return;
		}
		if (!action.equals("android.provider.Telephony.SMS_RECEIVED") 
				&& !action.equals("android.provider.Telephony.WAP_PUSH_RECEIVED")
				&& !action.equals("com.gsma.services.rcs.action.RECEIVE_RCS_MESSAGE")
				&& !action.equals("com.samsung.rcs.framework.instantmessaging.action.RECEIVE_NEW_MESSAGE")
				&& !action.equals("com.samsung.rcs.framework.filetransfer.notification.TRANSFER_INCOMING")) {
			TraceLog.recordError("hs/catcher/sms",
					"Ignoring messaging action: " + action);
			return;
		}
		TraceLog.debug("hs/catcher/sms", "Sending intent to ShellService for action="
				+ action);
		final Intent i = new Intent(context, ShellService.class);
		SmsInfo.copyOriginalExtras(intent, i);
		// These keys are set after the transferred extras, so they win on a clash.
		i.putExtra("com.uscc.ecid.service", 14);
		i.putExtra("com.uscc.ecid.reason", "sms");
		JobIntentDispatcher.startJobIntentService(context,i);
	}

}
