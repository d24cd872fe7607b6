package app.util;

import android.util.Log;

import com.talmelix.hs.client.core.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Static helpers over android.util.Log. The debug, info and warn helpers write only when
 * Constants.TRACING is set, while recordError and recordException always write and also report to
 * Crashlytics.
 */
public abstract class TraceLog
{
	/**
	 * Builds the text sent to Crashlytics. For example, tag "hs" and message "boom" give "hs:
	 * boom".
	 */
	private static String formatMessage(String tag, String message)
	{
		return tag + ": " + message;
	}

	/**
	 * expression is a boxed Boolean and is unboxed here, so passing null throws
	 * NullPointerException; the same holds for every other ...If helper.
	 */
	public static void logDebugIf(Boolean expression, String tag, String message)
	{
	    if (expression)
	    {
	        Log.d(tag, message);
	    }
	}

	public static void logDebugIfThrowable(Boolean expression, String tag, String message, Throwable tr)
	{
	    if (expression)
	    {
	        Log.d(tag, message, tr);
	    }
	}

	public static void debug(String tag, String message)
	{
		logDebugIf(Constants.TRACING, tag, message);
	}

	public static void debugThrowable(String tag, String message, Throwable tr)
	{
		logDebugIfThrowable(Constants.TRACING, tag, message, tr);
	}

	public static boolean isTracing()
	{
		return Constants.TRACING;
	}

	/**
	 * Unlike the TRACING-gated helpers, this always logs. The Crashlytics non-fatal is a new
	 * RuntimeException created here, so its stack trace starts in this method, not at the caller's
	 * failure.
	 */
	public static void recordError(String tag, String msg)
	{
		Log.e(tag, msg);

		// Catching Throwable keeps any Crashlytics failure from reaching the caller; such a
		// failure is only written to Log.e.
		try
		{
			FirebaseCrashlytics.getInstance().recordException(new RuntimeException(formatMessage(tag, msg)));
		}
		catch (Throwable e)
		{
			Log.e(tag, "Error using Crashlytics.", e);
		}
	}

	/**
	 * Always passes tr to Log.e as well as to Crashlytics.
	 */
	public static void recordException(String tag, String msg, Throwable tr)
	{
		recordExceptionDetail(tag, msg, tr, true);
	}

	/**
	 * Writes message (and, if {@code printStack} is set, {@code tr}'s stacktrace) to Log.e and also delivers exception to Crashlytics.
	 * 
	 * @param tag
	 *            Tag passed to Log.e and Crashlytics.
	 * 
	 * @param msg
	 *            Message passed to Log.e and is a log message to Crashlytics.
	 * 
	 * @param tr
	 *            Exception to deliver to Crashlytics as the nonfatal crash. Entire stack trace will be delivered.
	 * 
	 * @param printStack
	 *            Whether {@code tr} is passed to Log.e as well.
	 */
	public static void recordExceptionDetail(String tag, String msg, Throwable tr, boolean printStack)
	{
		if (printStack)
		{
			Log.e(tag, msg, tr);
		}
		else
		{
			Log.e(tag, msg);
		}

		try
		{
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			// Logged before recordException so the message goes with the report being recorded.
			crashlytics.log(formatMessage(tag, msg));
			crashlytics.recordException(tr);
		}
		catch (Throwable t)
		{
			Log.e(tag, "Error using Crashlytics.", t);
		}
	}

	public static void logInfoIf(Boolean expression, String tag, String message)
	{
	    if (expression)
	    {
	        Log.i(tag, message);
	    }
	}

	public static void info(String tag, String message)
	{
		logInfoIf(Constants.TRACING, tag, message);
	}

	public static void warnIf(Boolean expression, String tag, String message)
	{
	    if (expression)
	    {
	        Log.w(tag, message);
	    }
	}

	public static void warnIfThrowable(Boolean expression, String tag, String message, Throwable tr)
	{
		warnIfDetail(expression, tag, message, tr, true);
	}

	public static void warnIfDetail(Boolean expression, String tag, String message, Throwable tr, boolean printStack)
	{
	    if (expression)
	    {
	    	if (printStack)
	    	{
	    		Log.w(tag, message, tr);
	    	}
	    	else
	    	{
	    		Log.w(tag, message);
	    	}
	    }
	}

	public static void warn(String tag, String message)
	{
		warnIf(Constants.TRACING, tag, message);
	}

	public static void warnThrowable(String tag, String message, Throwable tr)
	{
		warnIfThrowable(Constants.TRACING, tag, message, tr);
	}

	public static void warnDetail(String tag, String message, Throwable tr, boolean printStack)
	{
		warnIfDetail(Constants.TRACING, tag, message, tr, printStack);
	}
}
