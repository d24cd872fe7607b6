package com.talmelix.hs.client.backend;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.utils.PhoneUtils;

import app.util.TraceLog;

/**
 * Forwards SIM_STATE_CHANGED broadcasts to ShellService as service 15 with reason "sim". A null
 * intent, any other action, or missing extras is logged and dropped.
 */
public final class SimCatcher extends BroadcastReceiver {
	
	private static class SimHandler implements Runnable {
		Context context;
		Bundle extras;
		public SimHandler(final Context context, final Bundle extras) {
			this.context = context;
			this.extras = extras;
		}
		@Override
		public void run() {
			TraceLog.info("hs/catcher/sim", "SimHandler Thread running.");
			final Intent intent = new Intent(context, ShellService.class);
			// The broadcast extras are copied first, so the service and reason keys added next
			// override any same-named extras.
			intent.putExtras(extras);
			intent.putExtra("com.uscc.ecid.service", 15);
			intent.putExtra("com.uscc.ecid.reason", "sim");
			// When dispatch fails, the receiver's current enabled state is logged.
			if (!JobIntentDispatcher.startJobIntentService(context, intent)) {
				logCurrentSetting();
			}
			TraceLog.info("hs/catcher/sim", "SimHandler Thread finished.");
		}
	}

	/**
	 * The dispatch runs on a new thread, so onReceive returns without waiting for it.
	 */
	private void startHandlerThread(Context context, final Bundle extras) {
		final SimHandler sh = new SimHandler(context, extras);
		(new Thread(sh)).start();
	}

	public static void logCurrentSetting() {
		final Context context = ShellApplication.getGlobalAppContext();
		final PackageManager pm = context.getPackageManager();
        final ComponentName cname = new ComponentName(context, 
        		SimCatcher.class);
        final int compstate = pm.getComponentEnabledSetting(cname);
        TraceLog.info("hs/catcher/sim", "simCatcher: current setting is " + describeEnabledState(compstate));
	}

	static String describeEnabledState(int compstate) {
		switch (compstate) {
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
			return "disabled";
		case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
			return "enabled";
		case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
			return "default";
		default:
			// Any state not listed here prints as its plain integer.
			return Integer.toString(compstate);
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent == null) {
			TraceLog.recordError("hs/catcher/sim", "SimCatcher.onReceive: null Intent");
			return;
		}
		final String action = PhoneUtils.getAction(intent);
		if (action == null) {
			TraceLog.recordError("hs/catcher/sim", "SimCatcher.onReceive: null action in the Intent");
			return;
		}
		if (!action.equals("android.intent.action.SIM_STATE_CHANGED")) {
			TraceLog.recordError("hs/catcher/sim", "SimCatcher.onReceive: " +
					"Ignoring SIM action: " + action);
			return;
		}
		
		TraceLog.info("hs/catcher/sim", "SIM Catcher received: " + action);
		
		final Bundle extras = intent.getExtras();
        if (extras == null) {
            TraceLog.recordError("hs/catcher/sim", "SimCatcher.onReceive: " +
            		"Ignoring null extras (original) bundle");
            return;
        }
        startHandlerThread(context, extras);
	}

}
