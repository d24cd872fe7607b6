/*
 * Models one app notification: its text, icons, LED, vibration, sound, priority, progress and up
 * to three action buttons are set as fields, then turned into an Android Notification and posted.
 * createNotification picks an ID and builds the content, delete and action PendingIntents. It then
 * applies a channel, builds the notification, patches legacy alert fields on the built object and
 * posts it; updateNotification later rebuilds and reposts under the stored ID. Notifications with
 * a handle keep their ID, content intent and built notification in transient fields so cancel and
 * updateNotification can reach them, while anonymous ones are cancelled through a token that
 * cancelByToken parses. Static helpers create, look up, list and delete notification channels.
 */
package com.talmelix.hs.client.backend;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.frontend.WebShell;
import com.talmelix.hs.client.utils.GraphicUtils;
import com.talmelix.hs.client.utils.PhoneUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.TraceLog;

/**
 * Fields marked transient are lost on serialization, so a deserialized instance has no token,
 * pending intent or built notification until createNotification runs again.
 */
@SuppressWarnings("serial")
public final class ScheduledNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Sentinel for mDeleteIntentId: while it holds this value createNotification attaches no
	 * delete intent, even for swipeable notifications.
	 */
	public static final int NO_DELETE_INTENT = -1;
	/**
	 * Fewest entries an action argument array may have; addAction rejects shorter arrays, and
	 * NotificationAction reads entries one and two as icon name and button text.
	 */
	public static final int MIN_ACTION_ARGS = 4;
	/**
	 * Extra keys put on the content, delete and action intents built here; the delete keys carry
	 * the delete ID and texts of the dismissed notification, the action key carries the whole
	 * action argument array.
	 */
	public static final String BNDL_NOTIFY_ID = "com.uscc.ecid.sn.notify#";
	public static final String BNDL_NOTIFY_SCRIPT_ARGS = "com.uscc.ecid.sn.args";
	public static final String BNDL_NOTIFY_HANDLE = "com.uscc.ecid.sn.notify.handle";
	public static final String BNDL_NOTIFY_DELETE_ID = "com.uscc.ecid.sn.delete";
	public static final String BNDL_NOTIFY_DELETE_TTL = "com.uscc.ecid.sn.deletettl";
	public static final String BNDL_NOTIFY_DELETE_TXT = "com.uscc.ecid.sn.deletetxt";
	public static final String BNDL_NOTIFY_DELETE_BIG = "com.uscc.ecid.sn.deletebig";
	public static final String BNDL_NOTIFY_DELETE_SUB = "com.uscc.ecid.sn.deletesub";
	public static final String BNDL_NOTIFY_ACTION_ARGS = "com.uscc.ecid.sn.actionargs";
	
	/**
	 * Marks a cancellation token as anonymous; cancelByToken strips four characters after matching
	 * it, so the prefix length must stay four.
	 */
	static final String ANONYMOUS_PREFIX = "זמנπ";
	/**
	 * Shared source of notification IDs and action URI suffixes, seeded from the clock truncated
	 * to int, which can be negative; getAndIncrement wraps silently on overflow.
	 */
	private static final AtomicInteger requestCounter = new AtomicInteger((int)System.currentTimeMillis()); 
	private static final boolean backgroundTracing = Constants.BACKGROUND_TRACING;

	/**
	 * Notification ID; -1 means none assigned yet, and createNotification then draws one from
	 * requestCounter. It is stored back only for notifications with a handle.
	 */
	public int mID = -1;
	public String mNotifyUrl;
	/**
	 * A non-empty handle makes the notification persistent: its content URI is built from the
	 * handle, its cancellation token is the handle itself, and createNotification keeps its ID,
	 * intent and built notification.
	 */
	public String mNotifyHandle;
	public String mNotifyTitle;
	public String mNotifyText;
	public String mNotifyTicker = null;
	public String mNotifySubText = null;
	public String mNotifyBigText = null;
	public boolean mNotifyLargeIconCircle = false;
	public int mNotifyNumber;
	/**
	 * Null means silent, empty means the default sound, anything else is a URI string parsed into
	 * the sound.
	 */
	public String mNotifySound;
	public boolean mNotifyUseColor = false;
	/**
	 * RGB used only when mNotifyUseColor is set; the top byte is discarded and alpha forced
	 * opaque.
	 */
	public int mNotifyColor = 0x555555;
	/**
	 * LED control: -1 uses the default lights, 0 turns them off, a positive value is the on time
	 * in ms, and mLightOff and mLightColor are used only in that case.
	 */
	public int mLightOn = -1;
	public int mLightOff;
	public int mLightColor;
	/**
	 * One of min, low, default, high or max, compared case-sensitively; any other value leaves the
	 * priority the builder set.
	 */
	public String mPriority;
	/**
	 * Null means no vibration, an empty array means all defaults except vibration, anything else
	 * is the pattern itself.
	 */
	public long[] mVibrate;
	/**
	 * Name looked up in ShellService.mSmallIconTable; unknown or empty names keep the icon from
	 * getSmallIconResId.
	 */
	public String mNotifySmallIcon;
	public String mNotifyLargeIcon;
	/**
	 * Chooses whether the content intent targets NotificationService (true) or the WebShell
	 * activity (false); the activity path also drops mScriptArgs.
	 */
	public boolean mBackground;
	/**
	 * True gives a dismissable notification with an optional delete intent and ID-tagged actions;
	 * false shows a progress bar instead and, combined with a handle, adds FLAG_NO_CLEAR.
	 */
	public boolean mSwipe;
	public boolean mShowTime;
	public boolean mProgessIndeterminate;
	public int mProgressCurr;
	public int mProgressMax;
	public boolean mAutoCancel = false;
	public int mDeleteIntentId = NO_DELETE_INTENT;
	/**
	 * Sent with the content intent only for background notifications without a handle;
	 * createContentIntent nulls it for foreground ones.
	 */
	public String[] mScriptArgs;
	/**
	 * Requested channel; when empty or not found, the shared default channel is used on API 26 and
	 * up.
	 */
	public String mNotifyChannelId = null;
	/**
	 * Holds at most three entries, enforced by addAction.
	 */
	private ArrayList<NotificationAction> mActions = new ArrayList<NotificationAction>();
	private int mActionIntentID = 1000;

	/* Non-serialized members */
	public transient String mCancellationToken;
	/**
	 * Content intent and built notification, kept only for notifications with a handle; cancel and
	 * updateNotification rely on them, and they are null after deserialization.
	 */
	transient PendingIntent mPendingIntent;
	transient Notification mNotification;
	
	/**
	 * Default constructor
	 */
	public ScheduledNotification() {
		super();
	}
	
	/**
	 * Copy constructor; the script arguments array and the action list are copied, other arrays are shared
	 * @param notification
	 */
	public ScheduledNotification(ScheduledNotification notification) {
		// mID, mActionIntentID and the transient fields are not copied, so the copy starts with ID
		// -1 and receives a fresh ID when it is created.
		this.mNotifyUrl = notification.mNotifyUrl;
		this.mNotifyTicker = notification.mNotifyTicker;
		this.mNotifyTitle = notification.mNotifyTitle;
		this.mNotifyText = notification.mNotifyText;
		this.mNotifySubText = notification.mNotifySubText;
		this.mNotifyBigText = notification.mNotifyBigText;
		this.mNotifyNumber = notification.mNotifyNumber;
		this.mSwipe = notification.mSwipe;
		this.mNotifyHandle = notification.mNotifyHandle;
		this.mNotifySound = notification.mNotifySound;
		this.mNotifyUseColor = notification.mNotifyUseColor;
		this.mNotifyColor = notification.mNotifyColor;
		this.mLightOn = notification.mLightOn;
		this.mLightOff = notification.mLightOff;
		this.mLightColor = notification.mLightColor;
		this.mPriority = notification.mPriority;
		this.mVibrate = notification.mVibrate;
		this.mNotifySmallIcon = notification.mNotifySmallIcon;
		this.mNotifyLargeIcon = notification.mNotifyLargeIcon;
		this.mNotifyLargeIconCircle = notification.mNotifyLargeIconCircle;
		this.mBackground = notification.mBackground;
		this.mShowTime = notification.mShowTime;
		this.mProgessIndeterminate = notification.mProgessIndeterminate;
		this.mProgressCurr = notification.mProgressCurr;
		this.mProgressMax = notification.mProgressMax;
		this.mAutoCancel = notification.mAutoCancel;
		this.mDeleteIntentId = notification.mDeleteIntentId;
		this.mNotifyChannelId = notification.mNotifyChannelId;
		// New list, but the NotificationAction objects and their argument arrays are shared with
		// the source.
		this.mActions = new ArrayList<NotificationAction>(notification.mActions);
		if (notification.mScriptArgs == null) {
			this.mScriptArgs = null;
		} else {
			this.mScriptArgs = (String[])notification.mScriptArgs.clone();
		}
	}

	/**
	 * Helper method for adding a new channel
	 * @param context
	 * @param channelId
	 * @param channelName
	 * @param channelDescription
	 * @param showBadge
	 * @param bypassNotificationsDnd
	 * @param lockScreenVisibility
	 * @param enableLights
	 * @param enableVibration
	 * @param vibratePattern
	 * @param soundUri
	 * @param channelImportance
	 * @return result
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static boolean createChannel(Context context,
										String channelId, 
										String channelName,
										String channelDescription,
										boolean showBadge,
										boolean bypassNotificationsDnd,
										int lockScreenVisibility,
										boolean enableLights,
										boolean enableVibration,
										long[] vibratePattern,
										String soundUri,
										int channelImportance) {
		// Rejects an empty ID, name or description before touching the manager; false here means
		// no channel was created.
		if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(channelName) || TextUtils.isEmpty(channelDescription)) {
			TraceLog.logInfoIf(backgroundTracing, "hs/schednotf", "Invalid arguments to create new notification channel");
			return false;
		}

		NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		boolean success = true;
		// NotificationChannel exists only from API 26; ensureDefaultChannel checks the version
		// first, and other callers need to do the same.
		NotificationChannel newChannel = new NotificationChannel(channelId, channelName, channelImportance);
		newChannel.setDescription(channelDescription); 
		newChannel.setShowBadge(showBadge);
		newChannel.setBypassDnd(bypassNotificationsDnd);
		newChannel.setLockscreenVisibility(lockScreenVisibility);
		newChannel.enableLights(enableLights);

		// Without a pattern, vibration is forced off whatever enableVibration says.
		if (vibratePattern != null) {
			newChannel.setVibrationPattern(vibratePattern);
			newChannel.enableVibration(enableVibration);
		} else {
			newChannel.enableVibration(false);
		}
		// A null or empty URI leaves the channel's default sound in place; otherwise the
		// attributes mark it as notification sonification.
		if (!TextUtils.isEmpty(soundUri)) {
			Uri uri = Uri.parse(soundUri);
			if (uri != null) {
				newChannel.setSound(uri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
									  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
			}
		}

		TraceLog.logInfoIf(backgroundTracing, "hs/schednotf", "Adding Notification Channel: " + channelName);
		// Any failure from the manager is logged and turned into a false result instead of
		// propagating.
		try {
			mgr.createNotificationChannel(newChannel);
		} catch (Throwable ignored) {
			TraceLog.recordException("hs/schednotf", "ERROR! Exception creating notification channel: " + ignored, ignored);
			success = false;
		}

		return success;
	}

	/**
	 * Helper method for adding channel based on template channel. Uses values from template.
	 * @param context
	 * @param channelId
	 * @param channelName
	 * @param channelDescription
	 * @param templateChannelId
	 * @return result
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static boolean createChannel(Context context, String channelId, String channelName, String channelDescription, String templateChannelId) {
		// The template must already exist; its badge, DND, lock screen, light, vibration, sound
		// and importance settings are copied onto the new ID.
		NotificationChannel channel = checkChannel(context, templateChannelId);
		boolean success = false;
		if (channel != null) {
			// A template without sound yields an empty string, which makes the full createChannel
			// skip setSound.
			String sound = channel.getSound() != null ? channel.getSound().toString() : "";
			success = createChannel(context,
									channelId,
									channelName,
									channelDescription,
									channel.canShowBadge(),
									channel.canBypassDnd(),
									channel.getLockscreenVisibility(),
									channel.shouldShowLights(),
									channel.shouldVibrate(),
									channel.getVibrationPattern(),
									sound,
									channel.getImportance());
		}
		// The warning is logged for every false result, including empty names rejected by the full
		// createChannel.
		if (!success) {
			TraceLog.warnIf(backgroundTracing, "hs/schednotf", "Channel not created - missing template channel: " + channelId);
		}
		return success;
	}

	/**
	 * Attaches the shared default channel, creating it on first use with high importance, private
	 * lock screen visibility, no badge, lights or vibration, and the default sound; below API 26
	 * it does nothing.
	 */
	private void ensureDefaultChannel(Context context, Notification.Builder builtNotification) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		boolean defaultChannel = ScheduledNotification.checkChannel(context, "CID_ID") != null;
		if (!defaultChannel) {
			defaultChannel = ScheduledNotification.createChannel(context, "CID_ID", "Primary", "Default notification channel", false, false,
																 Notification.VISIBILITY_PRIVATE, false, false, null, null,
																 NotificationManager.IMPORTANCE_HIGH);
		}
		if (defaultChannel) {
			builtNotification.setChannelId("CID_ID");
		} else {
			// If creation fails, no channel ID is set on the builder.
			TraceLog.warnIf(backgroundTracing, "hs/schednotf", "ERROR! Could not create default notification channel! Notification will not be displayed!");
		}
	}

	/**
	 * Apply the requested channel, falling back to the default channel
	 * @param context
	 * @param builtNotification
	 */
	private void applyChannel(Context context, Notification.Builder builtNotification) {
		// Below API 26, checkChannel returns null because the lookup call fails and is caught, so
		// this path falls through to ensureDefaultChannel, which returns early.
		if (!TextUtils.isEmpty(this.mNotifyChannelId)) {
			if (ScheduledNotification.checkChannel(context, mNotifyChannelId) != null) {
				builtNotification.setChannelId(mNotifyChannelId);
			} else {
				ensureDefaultChannel(context, builtNotification);
				TraceLog.warnIf(backgroundTracing, "hs/schednotf", "Requested notification channel not defined, using default.");
			}
		} else { 
			ensureDefaultChannel(context, builtNotification);
		} 
	}

	/**
	 * Create a delete intent for canceling
	 * @param context
	 * @return delete intent
	 */
	private PendingIntent createDeleteIntent(Context context, int notifyId, String title, String text, String bigText, String subText) {
		// Load script URI for the delete event
		Context appContext = ShellApplication.getGlobalAppContext();
		// The script URI comes from the pp.prefs shared preferences; without it no delete intent
		// exists and createNotification posts without one.
		String baseUri = appContext.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE).getString("notification-delete-intent-script", null);
		if (TextUtils.isEmpty(baseUri)) {
			TraceLog.warnIf(backgroundTracing, "hs/schednotf", "PREF_DELETE_INTENT_SCRIPT_URI not defined! Delete intent NOT created.");
			return null;
		}
		// Append current time to the URI to prevent aliasing
		StringBuilder sb = new StringBuilder(64);
		// Example: for a base URI ending in del and a clock of 5000, the data becomes del@ID5000.
		sb.append(baseUri).append("@ID").append(String.valueOf(System.currentTimeMillis()));
		Uri resolvedUri = Uri.parse(sb.toString());
		Intent intent = new Intent(Intent.ACTION_VIEW, resolvedUri, context, NotificationService.class);
		// notifyId here is mDeleteIntentId, not the posted notification ID; empty texts are left
		// out rather than sent as empty extras.
		intent.putExtra(ScheduledNotification.BNDL_NOTIFY_DELETE_ID, notifyId);
		if (!TextUtils.isEmpty(title)) {
			intent.putExtra(ScheduledNotification.BNDL_NOTIFY_DELETE_TTL, title);
		}
		if (!TextUtils.isEmpty(text)) {
			intent.putExtra(ScheduledNotification.BNDL_NOTIFY_DELETE_TXT, text);
		}
		if (!TextUtils.isEmpty(bigText)) {
			intent.putExtra(ScheduledNotification.BNDL_NOTIFY_DELETE_BIG, bigText);
		}
		if (!TextUtils.isEmpty(subText)) {
			intent.putExtra(ScheduledNotification.BNDL_NOTIFY_DELETE_SUB, subText);
		}
		// Request code 0 with the time-based URI; FLAG_IMMUTABLE keeps the extras fixed once
		// created.
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);		
	}
	
	/**
	 * Cancel notification from an anonymous token and cancel its pending intent
	 * @param context
	 * @param token
	 * @return success
	 */
	static boolean cancelByToken(Context context, String token) {
		// Anonymous token
		if (token.startsWith(ANONYMOUS_PREFIX)) {
			// Skips the four characters of ANONYMOUS_PREFIX; the rest is the decimal ID, a bar,
			// then B or F.
			String content = token.substring(4);
			// Malformed content, such as a missing flag or a non-numeric ID, throws and is
			// swallowed, giving false.
			try {
				StringTokenizer tokenizer = new StringTokenizer(content, "|");
				String id = tokenizer.nextToken();
				char background = tokenizer.nextToken().charAt(0);
				int notifyId = Integer.parseInt(id);
				boolean backgroundIntent = (background == 'B');
				NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				mgr.cancel(notifyId);
				// Rebuilds the data URI, component and flags that createContentIntent used for a
				// transient notification, hex ID included, so the PendingIntent obtained refers to
				// that content intent and cancel revokes it. Example: ID 255 gives a URI ending in
				// transient@ff.
				Uri notifyUri = Uri.parse("pinkypie://com.uscc.ecid/async.notify.transient@" + Integer.toHexString(notifyId));
				PendingIntent pending;
				if (backgroundIntent) {
					Intent intent = new Intent(context, NotificationService.class);
					intent.setData(notifyUri);
					pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, notifyUri, context, WebShell.class);
					pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
				}
				pending.cancel();
				// True once parsing succeeds, whether or not such a notification was still
				// showing.
				return true;
			} catch (Throwable ignored) {
			}
		}
		// Tokens without the prefix, such as handles, are not handled here; token must be
		// non-null.
		return false;		
	}

	/***
	 * Check if the channel exists, and return it, if it is not already deleted.
	 * @param context
	 * @param channelId
	 * @return either the NotificationChannel object, or null
	 */
	public static NotificationChannel checkChannel(Context context, String channelId) {
		// Returns null when the channel is missing or the lookup throws, including on platforms
		// older than API 26.
		NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel notificationChannel = null;
        try {
			notificationChannel = mgr.getNotificationChannel(channelId);
		} catch (Throwable ignored) {
			TraceLog.logInfoIf(backgroundTracing, "hs/schednotf", "Channel does not exist: " + ignored);
		}
		return notificationChannel;
	}

	/**
	 * Create an intent for when the user clicks on the notification
	 * @param context
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private PendingIntent createContentIntent(Context context, int notifyId) throws UnsupportedEncodingException {
		PendingIntent pending;
		Uri notifyUri;
		Intent intent;
		int flags;
		// Non-persistent
		if (TextUtils.isEmpty(this.mNotifyHandle)) {
			// The transient URI carries the ID in hex (255 becomes @ff), so each anonymous
			// notification gets a distinct PendingIntent despite request code 0.
			notifyUri = Uri.parse("pinkypie://com.uscc.ecid/async.notify.transient@" + Integer.toHexString(notifyId));
		// Persistent
		} else {
			// The persistent URI carries the URL-encoded handle (a b becomes a+b), so repeated
			// posts of one handle resolve to the same PendingIntent.
			notifyUri = Uri.parse("pinkypie://com.uscc.ecid/async.notify.persistent@" + URLEncoder.encode(this.mNotifyHandle, "UTF-8"));
		}
		// Background
		if (this.mBackground) {
			intent = new Intent(context, NotificationService.class);
			intent.setData(notifyUri);
		// Foreground
		} else {
			intent = new Intent(Intent.ACTION_VIEW, notifyUri, context, WebShell.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Side effect: foreground intents never carry script arguments, and the field itself
			// is cleared.
			this.mScriptArgs = null;
		}
		// Unique listener to allow cancel
		intent.putExtra(BNDL_NOTIFY_ID, notifyId);
		// Handle open server supports
		if (!TextUtils.isEmpty(this.mNotifyHandle)) {
			// Persistent intents omit FLAG_ONE_SHOT so the same intent stays usable after taps and
			// across updateNotification; transient ones fire once and also carry the target URL
			// and any script args.
			intent.putExtra(BNDL_NOTIFY_HANDLE, this.mNotifyHandle);
			flags = PendingIntent.FLAG_IMMUTABLE;
		// Non-handle open runs script 
		} else {
			ShellApplication.addTargetUrl(intent, this.mNotifyUrl);
			if (mScriptArgs != null) {
				intent.putExtra(BNDL_NOTIFY_SCRIPT_ARGS, mScriptArgs);
			}	
			flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
		}
		
		// The service or activity lookup must match the intent target chosen above.
		if (mBackground) {
			pending = PendingIntent.getService(context, 0, intent, flags);
		} else {
			pending = PendingIntent.getActivity(context, 0, intent, flags);									
		}
		return pending;
		
	}
	
	/**
	 * Helper method for use by clients to clear ALL app notification channels.
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static void deleteAllChannels(Context context) {
		// Removes every channel ID that getChannelList reports, including the default one, so
		// ensureDefaultChannel recreates it on the next post.
		NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		ArrayList<String> channels = getChannelList(context);
		if (channels != null) {
			TraceLog.logDebugIf(backgroundTracing, "hs/schednotf", "Deleting channels (count): " + channels.size());
			for (String it : channels) {
				mgr.deleteNotificationChannel(it);
			}
		}
	}	

	/* Helper method for use by clients to clear app notification channels by name. */
	public static void deleteChannel(Context context, String channelId) {
		// No existence check; the ID is passed straight to the manager.
		NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.deleteNotificationChannel(channelId);
	}

	/**
	 * Apply notification settings to the built notification
	 * @param notify
	 */
	private void applyAlertSettings(Context context, Notification notify, boolean swipe) {
		//
		// LED alert control 
		//
		if (mLightOn == 0) {
			// These writes go to the built Notification's legacy fields, which is why this method
			// runs after build().
			notify.flags &= ~Notification.FLAG_SHOW_LIGHTS;
		} else if (mLightOn > 0) {
			notify.flags |= Notification.FLAG_SHOW_LIGHTS;
			notify.defaults &= ~Notification.DEFAULT_LIGHTS;
			// Alpha is forced opaque: mLightColor 0x00FF00 gives ledARGB 0xFF00FF00.
			notify.ledARGB = 0xFF000000 | mLightColor;
			notify.ledOnMS = mLightOn;
			notify.ledOffMS = mLightOff;
		} else {
			// Negative values, including the -1 default, hand LED behaviour to the system
			// defaults.
			notify.flags |= Notification.FLAG_SHOW_LIGHTS;
			notify.defaults |= Notification.DEFAULT_LIGHTS;
		}

		//
		// Color alert control
		//
		if (mNotifyUseColor) {
			// Example: the default 0x555555 becomes 0xFF555555, and 0x12345678 keeps only 0x345678
			// and becomes 0xFF345678.
			notify.color = 0xFF000000 | (mNotifyColor & 0x00FFFFFF);
		} else {
			// 0 is Notification.COLOR_DEFAULT.
			notify.color = 0;
		}

		//
		// Swipe to delete control
		//
		if (swipe) {
			// The caller passes true only for handled, non-swipe notifications, which then resist
			// clear-all.
			notify.flags |= Notification.FLAG_NO_CLEAR;
		}
		
		//
		// Vibration control 
		//
		if (mVibrate != null && mVibrate.length == 0) {
			// This also turns on the default sound and lights; the sound step below clears
			// DEFAULT_SOUND again, so it must stay after this one.
			notify.defaults |= Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE;
			notify.vibrate = null;
		} else {
			notify.defaults &= ~Notification.DEFAULT_VIBRATE;
			notify.vibrate = mVibrate;
		}

		//
		// Sound control 
		//
		notify.defaults &= ~Notification.DEFAULT_SOUND;
		// The sound decision made here is final: null silences, empty restores the default,
		// otherwise the URI plays.
		if (mNotifySound != null) {
			if (mNotifySound.length() == 0) {
				notify.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notify.sound = Uri.parse(mNotifySound);
			}
		} else {
			notify.sound = null;
		}

		//
		// Priority control
		//
		if (mPriority != null) {
			TraceLog.logDebugIf(backgroundTracing, "hs/schednotf", "Trying to set priority to: " + mPriority);
			// These values set the legacy priority field; on API 26 and up the channel importance
			// governs instead.
			if ("min".equals(mPriority)) {
				notify.priority = Notification.PRIORITY_MIN;
			} else if ("low".equals(mPriority)) {
				notify.priority = Notification.PRIORITY_LOW;
			} else if ("default".equals(mPriority)) {
				notify.priority = Notification.PRIORITY_DEFAULT;
			} else if ("high".equals(mPriority)) {
				notify.priority = Notification.PRIORITY_HIGH;
			} else if ("max".equals(mPriority)) {
				notify.priority = Notification.PRIORITY_MAX;
			}
		}

	}

	/**
	 * Falls back from the uscc_notify drawable to ic_launcher to a platform icon; getIdentifier
	 * returns 0 for a missing name, so the result is never 0.
	 */
	private int getSmallIconResId(Context context) {
		int smallIconResId = context.getResources().getIdentifier("uscc_notify", "drawable", context.getPackageName());
		if (smallIconResId == 0) {
			smallIconResId = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
		}
		if (smallIconResId == 0) {
			smallIconResId = android.R.drawable.stat_sys_speakerphone;
		}
		return smallIconResId;
	}
	
	/**
	 * Load large icon if present
	 * @param context
	 * @return
	 */
	private Bitmap getLargeIconBitmap2(Context context) {
		Bitmap largeIcon = null;
		if (mNotifyLargeIcon != null) {
			// A null path or failed load leaves the notification without a large icon.
			largeIcon = PhoneUtils.loadBitmap(context, mNotifyLargeIcon);
			TraceLog.logDebugIf(backgroundTracing, "hs/schednotf", "getLargeIconBitmap() attempt to load: " + mNotifyLargeIcon + " result: " + largeIcon);
			if (largeIcon != null) {
				Resources r = context.getResources();
				//
				// Scale the bitmap to the system's large icon size
				//

				Bitmap scaled = Bitmap.createScaledBitmap(largeIcon, 
						  r.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
						  r.getDimensionPixelSize(android.R.dimen.notification_large_icon_height), true);
				//
				// Force large icon to circle
				//
				if (mNotifyLargeIconCircle) {
					// In the circle case, both the loaded and the scaled bitmaps are recycled and
					// only the masked copy is kept.
					Bitmap circle = GraphicUtils.applyCircularMask(scaled);
					largeIcon.recycle();
					scaled.recycle();
					largeIcon = circle;
				} else {
					// createScaledBitmap can return the source itself when sizes already match, so
					// the source is recycled only when a separate copy was made.
					if (scaled != largeIcon) {
						largeIcon.recycle();
					}
					largeIcon = scaled;
				}
			}
		}
		return largeIcon;
	}	

	@TargetApi(Build.VERSION_CODES.O)
	public static ArrayList<String> getChannelList(Context context) {
		// Returns channel IDs in the manager's order, or null if the manager returns no list; an
		// empty list means no channels.
		ArrayList<String> channelList = new ArrayList<String>();
		NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<NotificationChannel> channels = mgr.getNotificationChannels();
		if (channels != null) {
			int count = channels.size();
			for (int i = 0; i < count; i++) {
				channelList.add(channels.get(i).getId());
			}
		} else {
			channelList = null;
		}
		return channelList;
	}

	/**
	 * Simple way to add actions - supports a max of 3 actions.
	 *
	 * @param actionArgs
	 * @return whether the action was added successfully
	 */
	public boolean addAction(String[] actionArgs) {
		// The cap of three is checked first, so a fourth call logs a warning even with valid
		// arguments; too-short arrays fail without a log here.
		if (mActions.size() < 3) {
			if (actionArgs.length < MIN_ACTION_ARGS) {
				return false;
			}
			// The array is kept by reference, so later changes to it show in the action's intent
			// extras.
			NotificationAction action = new NotificationAction(actionArgs);
			mActions.add(action);
			return true;
		} else { 
			TraceLog.warnIf(backgroundTracing, "hs/schednotf", "Attempt to add too many actions");
		}
		return false;
	}

	/**
	 * Helper method to attach the user-defined actions as buttons in the push message
	 * @param context
	 * @param builtNotification
	 */
	void attachActions(Context context, int notifyId, Notification.Builder builtNotification) {
		Context appContext = ShellApplication.getGlobalAppContext();
		// Checks the actions script preference once up front; without it no action buttons are
		// added at all. A notifyId of -1 makes each action intent omit the ID extra.
		String baseUri = appContext.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE).getString("notification-actions-script", null);
		if (TextUtils.isEmpty(baseUri)) {
			TraceLog.warnIf(backgroundTracing, "hs/schednotf", "No Notification Actions script defined! Action NOT added.");
			return;
		}
		for (NotificationAction it : mActions) {
			it.attachAction(context, notifyId, builtNotification);
		}
	}

	/**
	 * Helper method for cancelling the notification. This also cancels the content intent
	 * and releases the large icon.
	 *
	 * @param context
	 */
	void cancel(Context context) {
		NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Requires a prior createNotification with a handle in this process, because mID and
		// mPendingIntent are set only then.
		mgr.cancel(this.mID);
		mPendingIntent.cancel();
		releaseIcon();
	}

	
	/**
	 * (For internal use)
	 */
	public void clearActions()	{
		mActions.clear();
	}

	/**
	 * (For internal use)
	 */
	void createNotification(Context context, boolean send) {
		// UTF-8 is always available in Java, so the encoding exception from createContentIntent is
		// not expected and is ignored.
		try {
			int notificationId;
			// Anonymous notifications keep mID at -1, so every call posts under a fresh ID;
			// handled ones reuse the ID stored on first creation.
			if (mID == -1) {
				notificationId = ScheduledNotification.requestCounter.getAndIncrement();
			} else {
				notificationId = mID;
			}
			
			NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			int smallIconResId = this.getSmallIconResId(context);
			
			if (mNotifySmallIcon != null) {
				Integer iconId = null;
				if (!TextUtils.isEmpty(mNotifySmallIcon)) {
					// An empty name skips the lookup, and a name missing from the table keeps the
					// default icon.
					iconId = ShellService.mSmallIconTable.get(mNotifySmallIcon);
				}
				if (iconId != null) {
					smallIconResId = (int)iconId;
				}
			}
		
			Notification.Builder builtNotification = new Notification.Builder(context)
			.setSmallIcon(smallIconResId)
			.setLargeIcon(getLargeIconBitmap2(context))
			.setTicker(mNotifyTicker)
			.setWhen(System.currentTimeMillis()); 
	
			if (mAutoCancel) {
				builtNotification.setAutoCancel(true);
			} else {
				builtNotification.setAutoCancel(false);
			}
			
			if (!TextUtils.isEmpty(mNotifySubText)) {
				builtNotification.setSubText(mNotifySubText);
			}
			if (!TextUtils.isEmpty(mNotifyBigText)) {
				builtNotification.setStyle(new Notification.BigTextStyle().bigText(mNotifyBigText));
			}
	
			//
			// Assemble cancellation token for either persistent or transient
			// notifications. Anonymous cancellation tokens have a special
			// prefix, followed by an ID that matches the notification ID. If the
			// token specifies "B" then it is assumed to come from a service running
			// in the background. Otherwise we assume the token is for a foreground
			// activity.
			//
			if (TextUtils.isEmpty(mNotifyHandle)) {
				// Anonymous token
				StringBuilder sb = new StringBuilder(20).append(ANONYMOUS_PREFIX).append(notificationId).append('|');
				sb.append(mBackground ? 'B' : 'F');
				mCancellationToken = sb.toString();
			} else {
				// Explicit handle token
				mCancellationToken = this.mNotifyHandle;
			}

			// Built with the chosen ID so that a transient intent's URI matches what cancelByToken
			// rebuilds from the token.
			PendingIntent pendingContentIntent = this.createContentIntent(context, notificationId);
			builtNotification.setContentIntent(pendingContentIntent)
			.setContentTitle(this.mNotifyTitle)
			.setContentText(this.mNotifyText)
			.setShowWhen(mShowTime);
	
			if (mSwipe) {
				//
				// Push swipe has delete intent
				// 
				if (this.mDeleteIntentId != ScheduledNotification.NO_DELETE_INTENT) {
					// The delete intent carries mDeleteIntentId and the current texts, not the
					// posted ID.
					PendingIntent pendingDeleteIntent = this.createDeleteIntent(context, mDeleteIntentId, mNotifyTitle, mNotifyText, mNotifyBigText, mNotifySubText);
					if (pendingDeleteIntent != null) {
						builtNotification.setDeleteIntent(pendingDeleteIntent);
					}
				}
				// Swipeable notifications pass their real ID to actions; progress ones pass -1, so
				// their action intents carry no ID extra.
				this.attachActions(context, notificationId, builtNotification);
				
			} else {
				//
				// Progress bar alters the push entry 
				//
				builtNotification.setProgress(mProgressMax, mProgressCurr, mProgessIndeterminate);
				this.attachActions(context, -1, builtNotification);
			}
	
			// The channel must be set on the builder before build(); alert settings write the
			// built object's fields, so they come after.
			this.applyChannel(context, builtNotification); 
			Notification notify = builtNotification.build();
			// FLAG_NO_CLEAR applies only to handled, non-swipe notifications.
			applyAlertSettings(context, notify, !TextUtils.isEmpty(this.mNotifyHandle) && !this.mSwipe);
			notify.number = mNotifyNumber;
			// Only handled notifications keep state here; transient ones are reachable later only
			// through mCancellationToken.
			if (!TextUtils.isEmpty(this.mNotifyHandle)) {
				this.mID = notificationId;
				this.mPendingIntent = pendingContentIntent;
				this.mNotification = notify;
			}
			// With send false the notification is built and, for handles, stored but not posted,
			// so a later updateNotification shows it.
			if (send) {
				mgr.notify(notificationId, notify);
			} else {
				TraceLog.logDebugIf(backgroundTracing, "hs/schednotf", "Not posting notification: " + this.mNotifyHandle);
			}
		} catch (UnsupportedEncodingException ignored) {
		}
	}

	/**
	 * Return count of actions.
	 *
	 * @return count of actions
	 */
	public int getActionCount() {
		return mActions.size();
	}
	
	@SuppressWarnings("deprecation")
	void releaseIcon() {
		// Recycles the large icon bitmap of the stored notification and clears the reference so it
		// is not recycled twice.
		if (this.mNotification != null && this.mNotification.largeIcon != null) {
			this.mNotification.largeIcon.recycle();
			this.mNotification.largeIcon = null;
		}		
	}
	
	/**
	 * (For internal use)
	 */
	@SuppressWarnings("deprecation")
	void updateNotification(Context context, boolean bkgProcess) {
		try {
			// Needs mID and mPendingIntent from a prior createNotification with a handle; it
			// reposts under the same ID, replacing what is shown.
			NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			int smallIconResId = this.getSmallIconResId(context);

			if (this.mNotifySmallIcon != null) {
				Integer iconId = null;
				if (!TextUtils.isEmpty(this.mNotifySmallIcon)) {
					iconId = ShellService.mSmallIconTable.get(this.mNotifySmallIcon);
				}
				if (iconId != null) {
					smallIconResId = (int)iconId;
				}
			}
			
			Notification.Builder builtNotification = new Notification.Builder(context)
			.setSmallIcon(smallIconResId)				
			.setLargeIcon(this.getLargeIconBitmap2(context))
			.setTicker(mNotifyTicker)
			.setWhen(System.currentTimeMillis());

			if (!TextUtils.isEmpty(mNotifySubText)) {
				builtNotification.setSubText(mNotifySubText);
			}

			if (!TextUtils.isEmpty(mNotifyBigText)) {
				builtNotification.setStyle(new Notification.BigTextStyle().bigText(mNotifyBigText));
			}
			
			// When the caller's background flag differs from mBackground, the old content intent
			// is revoked and rebuilt from the current fields.
			if (bkgProcess != mBackground) {
				mPendingIntent.cancel();
				mPendingIntent = this.createContentIntent(context, mID);
			}
			builtNotification.setContentIntent(mPendingIntent)
			.setContentTitle(mNotifyTitle)
			.setContentText(mNotifyText)
			.setShowWhen(mShowTime);

			// Unlike createNotification, no delete intent or auto-cancel is set here, and actions
			// always go without the ID.
			if (!mSwipe) {
				builtNotification.setProgress(mProgressMax, mProgressCurr, mProgessIndeterminate);
			}
			
			this.attachActions(context, -1, builtNotification);
			this.applyChannel(context, builtNotification);
			// The new build becomes the stored notification that releaseIcon and later updates
			// use.
			mNotification = builtNotification.build();
			this.applyAlertSettings(context, mNotification, !TextUtils.isEmpty(this.mNotifyHandle) && !this.mSwipe);
			mNotification.number = mNotifyNumber;
			mgr.notify(mID, mNotification);
		} catch (UnsupportedEncodingException ignored) {
		}
	}
	
	/**
	 * Nested class that describes a notification action
	 */
	private class NotificationAction implements Serializable
	{
		/**
		 * The whole argument array, sent as an extra when the button is tapped.
		 */
		private String[] mActionArgs;
		private String mIconName;
		private String mButtonText;

		/**
		 * Explicit constructor
		 */
		public NotificationAction(String[] actionArgs) {
			super();
			mActionArgs = actionArgs;
			// Shorter arrays leave the icon name and text null; addAction rejects such arrays
			// before constructing one.
			if (actionArgs.length >= MIN_ACTION_ARGS) {
				mIconName = actionArgs[1];
				mButtonText = actionArgs[2];
			} else {
				TraceLog.warnIf(backgroundTracing, "hs/schednotf", "Too few arguments, no notification action added!");
			}
		}
		
		/**
		 * Create an intent for when the user clicks on the notification action button as defined
		 * by the parent container
		 * @param context
		 * @return pending intent
		 */
		private PendingIntent createActionIntent(Context context, int notifyId, String[] actionArgs) {
			Uri resolvedUri;
			// Load script URI for the action event
			Context appContext = ShellApplication.getGlobalAppContext();
			String baseUri = appContext.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE).getString("notification-actions-script", null);
			if (TextUtils.isEmpty(baseUri)) {
				TraceLog.warnIf(backgroundTracing, "hs/schednotf", "PREF_NOTIF_ACTIONS_SCRIPT_URI not defined! Delete intent NOT created.");
				// A null result reaches Notification.Builder.addAction as the button's intent.
				return null;
			}
			// Each action gets its own URI suffix (@ID and the clock-seeded process-wide counter)
			// because PendingIntents are matched on action, data and component, not extras. With
			// request code 0 everywhere, equal URIs would share one intent and its first set of
			// extras, across notifications, their updates and restores.
			StringBuilder sb = new StringBuilder(64);
			sb.append(baseUri).append("@ID").append(String.valueOf(requestCounter.getAndIncrement()));
			resolvedUri = Uri.parse(sb.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, resolvedUri, context, NotificationService.class);
			// -1 omits the ID extra, so handlers see no notification ID for progress-style or
			// updated notifications.
			if (notifyId != -1) {
				intent.putExtra(ScheduledNotification.BNDL_NOTIFY_ID, notifyId);
			}
			if (actionArgs != null) {
				intent.putExtra(ScheduledNotification.BNDL_NOTIFY_ACTION_ARGS, actionArgs);
			}
			return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}

		/**
		 * Internal helper that builds the notification action
		 * @param context
		 * @param builtNotification
		 */
		public void attachAction(Context context, int notifyId, Notification.Builder builtNotification) {
			int iconResId;
			// The icon name is resolved through ShellService.mSmallIconTable; empty or unknown
			// names use the notification's default small icon.
			if (TextUtils.isEmpty(mIconName)) {
				iconResId = getSmallIconResId(context);
			} else {
				Integer iconId = ShellService.mSmallIconTable.get(mIconName);
				if (iconId != null) {
					iconResId = (int)iconId;
				} else {
					iconResId = getSmallIconResId(context);
				}
			}
			builtNotification.addAction(iconResId, mButtonText, createActionIntent(context, notifyId, this.mActionArgs));
		}
	} /* End nested class */
} /* End main class */
