package com.talmelix.hs.client.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talmelix.hs.client.backend.JobIntentDispatcher;
import com.talmelix.hs.client.utils.PhoneUtils;

import java.util.concurrent.ConcurrentHashMap;

import app.util.TraceLog;

/**
 * This is a delayed work unit runner that starts a Service class with an
 * Intent that refers to the {@link DelayedWork} object.
 */
public final class ServiceDelayedWorkDispatcher implements DelayedWorkRunner {

	/**
	 * Shared by all dispatchers and held only in memory. Work whose Intent arrives after the
	 * process restarted is not found.
	 */
	private static final ConcurrentHashMap pendingWork = new ConcurrentHashMap(16, 1.0f, 2);

	Class serviceClass;

	Bundle extras;

	public ServiceDelayedWorkDispatcher(Class serviceClass, Bundle moreBundlings) {
		this.serviceClass = serviceClass;
		extras = moreBundlings;
	}

	/**
	 * Creates a standard Runner to start a Service to do the work. The extra
	 * parameter is simply sent down to the Service.
	 *
	 * @param serviceClass
	 *            The service class to instantiate.
	 * @param extraParm
	 *            The extra parameter to send.
	 * @param extraValue
	 *            The value for that parameter.
	 * @return The class, all ready to start a service.
	 */
	public static ServiceDelayedWorkDispatcher getServiceRunner(
			Class serviceClass, String extraParm, int extraValue) {
		Bundle bndl = new Bundle();
		bndl.putInt(extraParm, extraValue);
		return new ServiceDelayedWorkDispatcher(serviceClass, bndl);
	}

	public Intent getDelayedWorkIntent(Context context, DelayedWork work) {
		// Gets a counter and stores the DelayedWork under it until the
		// Intent is received.
		long longCounter = ShellApplication.mKeyCounter.getAndIncrement();
		// The key is boxed as a Long; intentReceived() must look it up as a long too, or the
		// lookup misses.
		pendingWork.put(longCounter, work);

		// Put the key in the Intent.
		Intent intent = new Intent(context, serviceClass);
		intent.putExtras(extras);
		// Put after the extras, so this key wins over a same-named entry in them.
		intent.putExtra("com.uscc.ecid.w#",
				longCounter);
		return intent;
	}

	public final void intentReceived(Context context, Intent intent) {
		// A missing key gives -1, which matches no stored work.
		long longCounter = intent.getLongExtra(
				"com.uscc.ecid.w#", -1);

		// Take the work out by its key and run it.
		DelayedWork rslt = (DelayedWork) pendingWork.remove(longCounter);
		if (rslt != null) {
			rslt.run(context);
		} else {
			TraceLog.warn("hs/dlywrkdisp", "Missing work object #"
					+ longCounter);
		}
	}

	@Override
	public void run(Context context, DelayedWork work) {
		Intent svc = getDelayedWorkIntent(context, work);
		PhoneUtils.wakeupIntent(svc);
		JobIntentDispatcher.startJobIntentService(context, svc);
	}
}
