/*
 * Turns caller lookup results into heads-up notifications and keeps a queue of recently notified
 * numbers for each kind of call in the "ics_prefs" shared preferences. Work enters through
 * enqueue, and onHandleWork routes it by action to the lookup, cleared and permission-reset paths.
 * A lookup result becomes a single-caller notification through createNotification2. Once a second
 * distinct number arrives, it becomes a summary built by updateMultipleNotification or
 * updateMultipleBlockNotification, which write the grown set back under "notification_count" or
 * "notification_block_count". Each notification is posted with a fixed tag and ID, so later posts
 * replace it in place. Its delete intent carries notify_type so that clearNotification2 can cancel
 * it and empty the matching queue.
 */
package com.talmelix.icslib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.TaskStackBuilder;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * As a JobIntentService, each enqueued Intent is handed to onHandleWork on a background worker
 * thread, and items are processed one after another, so the read-modify-write of the preference
 * queues below does not overlap with another work item of this service.
 */
public class NotificationService extends JobIntentService {
    private static final String TAG = "com.talmelix.icslib.NotificationService";
/**
 * Unique job ID for notification part of the library (must be unique for each job within the app)
 */
    private final static int JOB_ID_NOTIFICATION = 2997;
/**
 * Start intent service to handle notification.
 */
    public static void enqueue(Context context, Intent work) {
        // Every enqueue of this class must pass the same job ID; the Intent's action later selects
        // the branch in onHandleWork.
        JobIntentService.enqueueWork(context, NotificationService.class, JOB_ID_NOTIFICATION, work);
    }

    /**
     * Handle onHandleWork intent object for jobs.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent and an intent without an action both fall into the logging branch below;
        // an action that matches none of the three ICS constants is ignored without any log.
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            if(ICS.debugLogging) Log.d(TAG, "onHandleWork(action=" + action + ")");

            /**
             * Handle each action
             */
            if(action.equals(ICS.notifyAction)) {
                handleLookupResult(intent);
            }
            else if(action.equals(ICS.notificationClearedAction)) {
                handleNotificationCleared2(intent);
            }
            else if(action.equals(ICS.notifyPermissionAutoResetAction)) {
                showPermissionAutoResetNotification();
            }
        }
        else {
            if(ICS.debugLogging) Log.w(TAG, "onHandleWork()::: Intent is null or intent has no action");
        }
    }

    /**
     * Process the caller ID info received from caller ID lookup library
     * @param intent the work intent
     */
    private void handleLookupResult(Intent intent) {
        /**
         * If the intent has callerID result
         */
        if (intent.hasExtra("phone_number")) {

            // The extra is only the lookup key for RecentsManager.getRecent2; the queue checks
            // below compare against the phone_number stored inside the returned record, which is
            // also the value createNotification2 writes into the queue.
            String numberLookedUp = intent.getStringExtra("phone_number");
            // Stored lookup result for the number.  Includes metadata such as name or block_name
            JSONObject result = RecentsManager.getRecent2(this, numberLookedUp);

            /**
             * Notification for blocked caller
             */
            if(result.optBoolean("is_blocked", false)) {
                // Worked example of the block queue: the first blocked call from A finds no key,
                // posts a single notification and stores {A}; a second call from A sees a
                // one-element set holding A and reposts the single notification; B grows the set
                // to {A,B} and switches to the summary with count 2; C makes {A,B,C}; a repeat of
                // A or B while the set holds several numbers posts nothing.
                String phoneNumberInResult = result.optString("phone_number", "");
                SharedPreferences sharedPref = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
                // contains is checked first because getStringSet is called with a null default,
                // and copying null into a new HashSet would throw.
                if(sharedPref.contains("notification_block_count")) {
                    // Get the set of blocked phone numbers from lookup result (sharedPref)
                    HashSet<String> blockNotificationSet = new HashSet<String>(sharedPref
                            .getStringSet("notification_block_count", null));
                    // Only a set of exactly one number equal to this one refreshes the single
                    // notification; a one-element set holding a different number falls through to
                    // the else branch and becomes a two-number summary.
                    if( blockNotificationSet.size() == 1 && blockNotificationSet.contains(phoneNumberInResult)) {
                        /**
                         * The previous notification has the same number
                         */
                        createNotification2(result);
                    }
                    else {
                        /**
                         * Multiple unique numbers in notification queue
                         */
                        if(!blockNotificationSet.contains(phoneNumberInResult)) {
                            // The set is a copy, so adding here changes nothing on disk;
                            // updateMultipleBlockNotification saves it only after the summary is
                            // posted, so a failure there leaves the stored queue as it was.
                            blockNotificationSet.add(phoneNumberInResult);
                            updateMultipleBlockNotification(result, blockNotificationSet);
                        }
                    }
                }
                else {
                    /**
                     * No previous block call ID notification, create one
                     */
                    createNotification2(result);
                }
            }
            /**
             * Non-blocked call lookup results
             */
            else {
                String phoneNumberInResult = result.optString("phone_number", "");
                SharedPreferences sharedPref = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
                // Mirrors the blocked branch but uses the separate notification_count key, so
                // blocked and non-blocked calls keep independent queues and notifications (IDs
                // 2062641908 and 2062641909).
                if(sharedPref.contains("notification_count")) {
                    // Get the set of phone numbers from lookup result (sharedPref) to compare with current lookup
                    HashSet<String> callerIdNotificationSet = new HashSet<String>(sharedPref.getStringSet("notification_count", null));
                    if(callerIdNotificationSet.size() == 1 && callerIdNotificationSet.contains(phoneNumberInResult)) {
                        /**
                         * The previous notification has the same number
                         */
                        createNotification2(result);
                    }
                    else {
                        /**
                         * Multiple unique numbers in notification queue
                         */
                        if(!callerIdNotificationSet.contains(phoneNumberInResult)) {
                            callerIdNotificationSet.add(phoneNumberInResult);
                            // The summary's count is the size of this grown set, so it includes
                            // the newest number.
                            updateMultipleNotification(result, callerIdNotificationSet);
                        }
                    }
                }
                else {
                    /**
                     * No previous (non block call ID) notification, create one
                     */
                    createNotification2(result);
                }
            }
        }
    }

    /**
     * Create heads up notification
     */
    private void createNotification2(JSONObject recentsJsonObject) {
        // The notification avatar
        Bitmap largeIcon = null;

        // The text message in the notification
        String infoMessage = null;
        // Short description of info message (larger bold text in notification)
        String shortDesc = null;
        // The notification id: 2062641909 for call ID and 2062641908 for block call
        int notificationID = 0;
        // Whether the call could not be blocked
        boolean cannotBlockCallerId = false;

        // Everything, including posting and the queue reset, sits in one try: getString for
        // formatted_phone_number and getLong for time_received throw when the record lacks them,
        // and the catch only logs, so no notification appears and the stored queue is left
        // unchanged.
        try {
            // extract variables from lookup data
            String blockLabel = recentsJsonObject.optString("block_label", "");
            String blockName = recentsJsonObject.optString("block_name", "");
            boolean blockByFilter = recentsJsonObject.optBoolean("block_by_filter", false);
            boolean blockBySpoofFilter = recentsJsonObject.optBoolean("block_by_spoof_filter", false);
            String brandedLogoUrl = recentsJsonObject.optString("branded_caller_logo_path", "");
            String brandedName = recentsJsonObject.optString("branded_caller_name", "");
            String brandedTagline = recentsJsonObject.optString("branded_caller_tagline", "");
            String formattedPhone = recentsJsonObject.getString("formatted_phone_number");
            boolean isBlocked = recentsJsonObject.optBoolean("is_blocked", false);
            boolean isBrandedCaller = recentsJsonObject.optBoolean("is_branded_caller", false);
            boolean isSpam = recentsJsonObject.optBoolean("is_spam", false);
            String name = recentsJsonObject.optString("name", "");
            String nidbRiskLevel = recentsJsonObject.optString("nidb_risk_level", "");
            String phoneNum = recentsJsonObject.optString("phone_number", "");
            String spamCategory = recentsJsonObject.optString("spam_category", "");
            String spamLabel = recentsJsonObject.optString("spam_label", "");
            long timeReceivedMillis = recentsJsonObject.getLong("time_received");
            // could_not_block is tested before the filter flags, so a blocked record that could
            // not be blocked gets the cannot-block wording even when a filter caused the block.
            cannotBlockCallerId = recentsJsonObject.optBoolean("could_not_block", false);

            // Text and icon are chosen in up to three levels: blocked or not, then user spam label
            // or none, then the caller_id config flag for full or partial identification. Every
            // leaf sets the title and message; branded leaves may leave largeIcon null.
            if (isBlocked) {
                // Handle content for blocked calls.
                if (cannotBlockCallerId) {
                    // Unable to block but still identified
                    if (!TextUtils.isEmpty(blockName)) {
                        // The cannot-block title prefers block_name, then name, then the
                        // phone-only string.
                        shortDesc = getString(R.string.ics_heads_up_cannot_block_line1, blockName, formattedPhone);
                    } else if (!TextUtils.isEmpty(name)) {
                        shortDesc = getString(R.string.ics_heads_up_cannot_block_line1, name, formattedPhone);
                    } else {
                        shortDesc = getString(R.string.ics_heads_up_cannot_block_line1_phone, formattedPhone);
                    }
                    infoMessage = getString(R.string.ics_heads_up_cannot_block_line2);
                    // For example, a filter block that could not be completed shows the scaled
                    // filter avatar, while a user block in the same situation shows
                    // ics_notify_avatar_block.
                    if (blockByFilter) {
                        largeIcon = loadResourceIcon(R.drawable.ics_notify_avatar_block_by_filter);
                    } else {
                        largeIcon = drawableToBitmap(getResources().getDrawable(R.drawable.ics_notify_avatar_block));
                    }
                } else if (blockByFilter || blockBySpoofFilter) {
                    // Block by filter
                    String riskLevel;
                    // blockByFilter wins when both filter flags are set, so the spoof branch runs
                    // only for a spoof-filter block on its own.
                    if (blockByFilter) {
                        riskLevel = getString(R.string.ics_heads_up_risk_low);

                        // The risk label starts as low and is raised only for the two
                        // nidb_risk_level values compared here; any other value, including an
                        // empty string, keeps the low label.
                        if (nidbRiskLevel.equalsIgnoreCase("-4")) {
                            // RISK_HIGH
                            riskLevel = getString(R.string.ics_heads_up_risk_high);
                        } else if (nidbRiskLevel.equalsIgnoreCase("-3")) {
                            // RISK_MED
                            riskLevel = getString(R.string.ics_heads_up_risk_med);
                        }

                        shortDesc = getString(R.string.ics_heads_up_risk, riskLevel);
                        // The second line names the spam category when present, otherwise only the
                        // number.
                        if (!TextUtils.isEmpty(spamCategory)) {
                            infoMessage = getString(R.string.ics_heads_up_filter_block_line2, spamCategory, formattedPhone);
                        } else {
                            infoMessage = getString(R.string.ics_heads_up_filter_block_line2_phone, formattedPhone);
                        }
                    } else if (blockBySpoofFilter) {
                        riskLevel = getString(R.string.ics_heads_up_risk_med);
                        shortDesc = getString(R.string.ics_heads_up_risk, riskLevel);
                        infoMessage = getString(R.string.ics_heads_up_neighbor_spoof_line2, formattedPhone);
                    }

                    // Both filter cases use loadResourceIcon, which rescales the bitmap to the
                    // large-icon size, while user blocks below go through drawableToBitmap, which
                    // returns a bitmap drawable at its own size.
                    largeIcon = loadResourceIcon(R.drawable.ics_notify_avatar_block_by_filter);
                } else {
                    // User block
                    shortDesc = getString(R.string.ics_heads_up_block_line1);
                    // Display name order for a user block is block_label, block_name,
                    // branded_caller_name, name, and finally the phone-only message.
                    if (!TextUtils.isEmpty(blockLabel)) {
                        infoMessage = getString(R.string.ics_heads_up_block_line2, blockLabel, formattedPhone);
                    } else if (!TextUtils.isEmpty(blockName)) {
                        infoMessage = getString(R.string.ics_heads_up_block_line2, blockName, formattedPhone);
                    } else if (!TextUtils.isEmpty(brandedName)) {
                        infoMessage = getString(R.string.ics_heads_up_block_line2, brandedName, formattedPhone);
                    } else if (!TextUtils.isEmpty(name)) {
                        infoMessage = getString(R.string.ics_heads_up_block_line2, name, formattedPhone);
                    } else {
                        infoMessage = getString(R.string.ics_heads_up_block_line2_phone, formattedPhone);
                    }

                    largeIcon = drawableToBitmap(getResources().getDrawable(R.drawable.ics_notify_avatar_block));
                }

            } else {
                // Handle content for identified but not blocked callers

                if (TextUtils.isEmpty(spamLabel)) {
                    // Not user spam
                    if (IcsConfig.getInstance(this).getBoolean("caller_id", Boolean.FALSE)) {
                        // Full caller ID

                        if (isSpam) {
                            // System spam
                            String spamCat = spamCategory;
                            // Full-mode system spam puts spam_category into the title as given; an
                            // absent category arrives here as an empty string.
                            shortDesc = getString(R.string.ics_heads_up_spam_line1, spamCat);

                            if (!TextUtils.isEmpty(brandedName)) {
                                infoMessage = getString(R.string.ics_heads_up_spam_line2, brandedName, formattedPhone, spamCat);
                            } else if (!TextUtils.isEmpty(name)) {
                                infoMessage = getString(R.string.ics_heads_up_spam_line2, name, formattedPhone, spamCat);
                            } else {
                                infoMessage = getString(R.string.ics_heads_up_spam_line2_alt, formattedPhone, spamCat);
                            }

                            // NidbManager supplies a risk-specific icon for nidb_risk_level, and a
                            // null result falls back to the bundled spam avatar. A non-null icon
                            // goes through scaleDrawableToIcon, which casts to BitmapDrawable, so
                            // any other drawable type throws and the outer catch drops the whole
                            // notification.
                            Drawable alertIcon = NidbManager.getSpamRiskIcon(this, nidbRiskLevel);
                            if (alertIcon == null) {
                                alertIcon = getResources().getDrawable(R.drawable.ics_notify_avatar_spam);
                                largeIcon = drawableToBitmap(alertIcon);
                            } else {
                                largeIcon = scaleDrawableToIcon(alertIcon);
                            }
                        } else if (!isBrandedCaller) {
                            // Generic caller

                            if (TextUtils.isEmpty(name)) {
                                // An empty name is replaced with the formatted number, so the
                                // title shows the number instead of a blank name.
                                name = formattedPhone;
                            }

                            shortDesc = getString(R.string.ics_heads_up_caller_line1, name);

                            // The second line is picked by whether hasPermission2 reports
                            // READ_CONTACTS as granted.
                            if (ICSUtils.hasPermission2(this, "android.permission.READ_CONTACTS")) {
                                infoMessage = getString(R.string.ics_heads_up_caller_line2);
                            } else {
                                infoMessage = getString(R.string.ics_heads_up_caller_no_contacts_line2);
                            }
                            largeIcon = drawableToBitmap(getResources().getDrawable(R.drawable.ics_notify_avatar_normal));
                        } else {
                            // Branded caller

                            if (!TextUtils.isEmpty(brandedName)) {
                                // Branded titles are built by plain concatenation rather than a
                                // string resource, with the literal Business as the last fallback
                                // when both names are empty.
                                shortDesc = brandedName + " - " + formattedPhone;
                            } else {
                                if (!TextUtils.isEmpty(name)) {
                                    shortDesc = name + " - " + formattedPhone;
                                } else {
                                    shortDesc = "Business - " + formattedPhone;
                                }
                            }

                            if (!TextUtils.isEmpty(brandedTagline)) {
                                infoMessage = getString(R.string.ics_heads_up_branded_caller_line2, brandedTagline);
                            } else {
                                infoMessage = getString(R.string.ics_heads_up_branded_caller_line2_alt);
                            }

                            // An empty logo path leaves largeIcon null, and the notification is
                            // then posted without a large icon. A path containing the configured
                            // default logo file name is shown from the bundled default drawable
                            // instead of being read from disk.
                            if (!TextUtils.isEmpty(brandedLogoUrl)) {
                                if (brandedLogoUrl.contains(getString(R.string.ics_default_logo_file_name))) {
                                    // Default Logo
                                    largeIcon = drawableToBitmap(androidx.core.content.res.ResourcesCompat.getDrawable(
                                            getResources(), R.drawable.ics_avatar_business_default, null));
                                } else {
                                    // custom logo
                                    try {
                                        // Decoding errors are caught right here, so a broken logo
                                        // costs only the icon and the notification is still
                                        // posted; a file BitmapFactory cannot decode yields null
                                        // without an exception and has the same effect.
                                        largeIcon = decodeLargeIcon(brandedLogoUrl);
                                    } catch (Exception e) {
                                        if (ICS.debugLogging)
                                            Log.e(TAG, "exception in drawing large icon for business::: " + e.toString());
                                    }
                                }
                            }
                        }
                    } else {
                        // Partial caller ID
                        if (isSpam) {
                            // System spam
                            shortDesc = getString(R.string.ics_heads_up_spam_partial_line1);
                            // Partial-mode system spam shows only the number in the message, with
                            // no name or category.
                            infoMessage = getString(R.string.ics_heads_up_spam_partial_line2, formattedPhone);
                            largeIcon = drawableToBitmap(getResources().getDrawable(R.drawable.ics_notify_avatar_spam));
                        } else if (!isBrandedCaller) {
                            // Generic caller
                            shortDesc = getString(R.string.ics_heads_up_caller_partial_line1);
                            // The generic partial message names ics_premium_app_name alongside the
                            // number.
                            String premiumAppName = getString(R.string.ics_premium_app_name);

                            infoMessage = getString(R.string.ics_heads_up_caller_partial_line2, formattedPhone, premiumAppName);
                            largeIcon = drawableToBitmap(getResources().getDrawable(R.drawable.ics_notify_avatar_identifiable));
                        } else {
                            // Branded caller
                            if (!TextUtils.isEmpty(brandedName)) {
                                // This branded leaf matches the full-mode branded leaf, so a
                                // branded caller without a user spam label looks the same whatever
                                // caller_id says.
                                shortDesc = brandedName + " - " + formattedPhone;
                            } else {
                                if (!TextUtils.isEmpty(name)) {
                                    shortDesc = name + " - " + formattedPhone;
                                } else {
                                    shortDesc = "Business - " + formattedPhone;
                                }
                            }

                            if (!TextUtils.isEmpty(brandedTagline)) {
                                infoMessage = getString(R.string.ics_heads_up_branded_caller_line2, brandedTagline);
                            } else {
                                infoMessage = getString(R.string.ics_heads_up_branded_caller_line2_alt);
                            }

                            if (!TextUtils.isEmpty(brandedLogoUrl)) {
                                if (brandedLogoUrl.contains(getString(R.string.ics_default_logo_file_name))) {
                                    // Default Logo
                                    largeIcon = drawableToBitmap(androidx.core.content.res.ResourcesCompat.getDrawable(
                                            getResources(), R.drawable.ics_avatar_business_default, null));
                                } else {
                                    // custom logo
                                    try {
                                        largeIcon = decodeLargeIcon(brandedLogoUrl);
                                    } catch (Exception e) {
                                        if (ICS.debugLogging)
                                            Log.e(TAG, "exception in drawing large icon for business::: " + e.toString());
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // User spam
                    if (IcsConfig.getInstance(this).getBoolean("caller_id", Boolean.FALSE)) {
                        // Full caller ID
                        if (spamLabel.equalsIgnoreCase("spam")) {
                            // A spam_label equal to spam in any letter case gets the fixed
                            // user-spam title; any other label is inserted into the title, for
                            // example a label Telemarketer formats ics_heads_up_user_spam_line1
                            // with that word.
                            shortDesc = getString(R.string.ics_heads_up_user_spam);
                        } else {
                            shortDesc = getString(R.string.ics_heads_up_user_spam_line1, spamLabel);
                        }

                        // Branded callers fall back to the literal Business when both names are
                        // empty; non-branded callers fall back to the phone-only message.
                        if (isBrandedCaller) {
                            if (!TextUtils.isEmpty(brandedName)) {
                                infoMessage = getString(R.string.ics_heads_up_user_spam_line2, brandedName, formattedPhone);
                            } else {
                                if (!TextUtils.isEmpty(name)) {
                                    infoMessage = getString(R.string.ics_heads_up_user_spam_line2, name, formattedPhone);
                                } else {
                                    infoMessage = getString(R.string.ics_heads_up_user_spam_line2, "Business", formattedPhone);
                                }
                            }
                        } else {
                            if (!TextUtils.isEmpty(name)) {
                                infoMessage = getString(R.string.ics_heads_up_user_spam_line2, name, formattedPhone);
                            } else {
                                infoMessage = getString(R.string.ics_heads_up_user_spam_line2_phone, formattedPhone);
                            }
                        }

                        // Same icon choice as for system spam: the risk-specific icon when
                        // NidbManager has one, otherwise the bundled spam avatar.
                        Drawable alertIcon = NidbManager.getSpamRiskIcon(this, nidbRiskLevel);
                        if (alertIcon == null) {
                            alertIcon = getResources().getDrawable(R.drawable.ics_notify_avatar_spam);
                            largeIcon = drawableToBitmap(alertIcon);
                        } else {
                            largeIcon = scaleDrawableToIcon(alertIcon);
                        }
                    } else {
                        // Partial caller ID
                        if (spamLabel.equalsIgnoreCase("spam")) {
                            shortDesc = getString(R.string.ics_heads_up_user_spam_partial);
                        } else {
                            shortDesc = getString(R.string.ics_heads_up_user_spam_line1, spamLabel);
                        }

                        // Partial user spam shows only the number and the bundled spam avatar,
                        // whatever the risk level.
                        infoMessage = getString(R.string.ics_heads_up_user_spam_line2_phone, formattedPhone);
                        largeIcon = drawableToBitmap(getResources().getDrawable(R.drawable.ics_notify_avatar_spam));
                    }
                }

            }

            /* Create notification bar (heads up) */
            String NOTIFICATION_CHANNEL_ID = "ics_notification_call_activity_channel_id";
            Notification.Builder builder;
            // buildNotificationChannel2 is given a config key, not a channel ID; it resolves the
            // real ID through IcsConfig and creates the channel on first use before the builder
            // refers to it.
            builder = new Notification.Builder(this, buildNotificationChannel2(NOTIFICATION_CHANNEL_ID));
            builder.setWhen(timeReceivedMillis);
            /**
             * time received needs to be above content title to prevent it from popping below
             */
            builder.setContentTitle(shortDesc);
            // With an empty infoMessage only the title is shown and no expanded text is set.
            if (!TextUtils.isEmpty(infoMessage)) {
                builder.setStyle(new Notification.BigTextStyle().bigText(infoMessage));
                builder.setContentText(infoMessage);
            }

            // largeIcon stays null for branded callers without a usable logo, and the builder is
            // then left without a large icon.
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon); // This is the notification picture icon
            }
            builder.setSmallIcon(R.drawable.ics_notify_small_icon);
            builder.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.ics_small_icon_background_color));
            builder.setShowWhen(true);

            // Priority is still set from a resource string, but on channels (required by this
            // Builder constructor) the channel's importance decides how the notification alerts.
            setNotificationPriority(getString(R.string.ics_robo_notify_priority), builder);
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            // With setOnlyAlertOnce(false), each repost under the same tag and ID sounds and
            // vibrates again instead of updating silently.
            builder.setOnlyAlertOnce(false);

            String clickAction = "ICSNotification";

            // ID and tag go together: blocked calls use 2062641908 with tag ICSNotificationBlock,
            // others use 2062641909 with ICSNotification. clearNotification2 maps the same pairs
            // back, so changing one side alone would leave notifications it cannot cancel and
            // queues it never empties.
            if (isBlocked) {
                notificationID = 2062641908;
                clickAction = "ICSNotificationBlock";
            } else {
                notificationID = 2062641909;
            }

            // The click opens ICSActivity on the identified page for this number; the source path
            // is the asset path, a slash, the page name and the query mdn and n, so with number
            // 5551234 it ends in page?mdn=5551234&n=y.
            Intent clickIntent = new Intent(this, ICSActivity.class);
            clickIntent.setAction(clickAction)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    .putExtra("ics_source_file", getString(R.string.ics_asset_path) + "/" + getString(R.string.ics_identified_page) + "?mdn=" + phoneNum + "&n=y")
                    .putExtra("notify_type", notificationID)
                    .putExtra("mdn", phoneNum);

            // Broadcast intent for when user clears the notification
            Intent removeNotificationIntent = new Intent(this, ICSBroadcastReceiver.class);
            // The delete intent goes to ICSBroadcastReceiver with the cleared action; when that
            // action reaches onHandleWork, handleNotificationCleared2 reads notify_type to pick
            // which notification and queue to clear.
            removeNotificationIntent.setAction(ICS.notificationClearedAction)
                    .putExtra("notify_type", notificationID)
                    .putExtra("mdn", phoneNum);

            // Using the notification ID as request code keeps the block and non-block delete
            // intents apart; FLAG_ONE_SHOT lets each be sent only once.
            builder.setDeleteIntent(PendingIntent.getBroadcast(this, notificationID, removeNotificationIntent,
                 PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

            TaskStackBuilder stackBuilder;
                stackBuilder = TaskStackBuilder.create(this);

            // addParentStack adds the parent activities declared for ICSActivity, so Back from the
            // opened screen follows that chain.
            stackBuilder.addParentStack(ICSActivity.class);
            stackBuilder.addNextIntent(clickIntent);

            // All content intents in this class use request code 0; they stay separate only
            // because their actions differ (PendingIntent matching ignores extras), and
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same action, so
            // the latest mdn and page are used.
            PendingIntent pi0Notification = stackBuilder
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pi0Notification);

            // Builds the notification and issues it.
            NotificationManager notifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Build and issue notification from building a new notification content
            notifyMgr.notify(clickAction, notificationID, builder.build());

            // After a single notification is posted, the queue is reset to just this number, which
            // lets handleLookupResult recognise a repeat call from the same number. The write
            // happens only after notify returned, and commit writes synchronously on this worker
            // thread.
            HashSet<String> set = new HashSet<>();
            set.add(phoneNum);
            if (notificationID == 2062641908) {
                SharedPreferences sharedPref = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
                sharedPref.edit().putStringSet("notification_block_count", set).commit();
            } else if (notificationID == 2062641909) {
                SharedPreferences sharedPref = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
                sharedPref.edit().putStringSet("notification_count", set).commit();
            }
        } catch (Exception jsonErr) {
            if (ICS.debugLogging)
                Log.d(TAG, "exception in createNotification()::: " + jsonErr.toString());
        }

    }

    /**
     * Create/Prepare a notification channel for android O.  This replaces the deprecated notify priority
     */
    private String buildNotificationChannel2(String key) {
        IcsConfig shared = IcsConfig.getInstance(this);
        String NOTIFICATION_CHANNEL_ID = shared.getString(key);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when none exists under the resolved ID, so its name,
        // description and importance are fixed at first creation; resetNotificationState deletes
        // the call-activity channel so that it is rebuilt here with current config values.
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            NotificationChannel notificationChannel;

            String name;
            String description = "";
            // The switch is on the config key, not the resolved ID; any other key yields a channel
            // with an empty name and description.
            switch(key) {
                case "ics_notification_system_channel_id":
                    name = shared.getString("ics_notification_system_channel_name");

                    description = shared.getString("ics_notification_system_channel_description");
                    break;
                case "ics_notification_call_activity_channel_id":
                    name = shared.getString("ics_notification_call_activity_channel_name");

                    description = shared.getString("ics_notification_call_activity_channel_description");
                    break;
                default:
                    name = "";
                    break;
            }
            // The importance for the notification channel.
            /**
             * IMPORTANCE_HIGH makes a sound and appears as a heads-up notification
             */
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            notificationChannel.setDescription(description);
            notificationManager.createNotificationChannel(notificationChannel);
            if (ICS.debugLogging)
                Log.d(TAG, "buildNotificationChannel()::: ICS notification channel " + NOTIFICATION_CHANNEL_ID + " created");
        } else {
            if (ICS.debugLogging)
                Log.d(TAG, "buildNotificationChannel()::: ICS notification channel " + NOTIFICATION_CHANNEL_ID + " exists");
        }

        // The resolved ID is returned in both branches, so callers pass it straight to
        // Notification.Builder.
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Create bitmap of large icon in the notification
     * @param brandedLogoFilePath - path to the large icon image
     */
    private Bitmap decodeLargeIcon(String brandedLogoFilePath) {
        Bitmap b = null;

        // getDimensionPixelSize gives the platform large-icon size in whole pixels, and this is
        // the box the logo is fitted into.
        int AVATAR_SCALE_WIDTH = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);

        int AVATAR_SCALE_HEIGHT = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

        // decodeFile returns null for a file it cannot decode, and fitBitmapCentered then returns
        // that null unchanged.
        b = BitmapFactory.decodeFile(brandedLogoFilePath);
        b = fitBitmapCentered(b, AVATAR_SCALE_WIDTH, AVATAR_SCALE_HEIGHT);

        return b;
    }

    /**
     * Scale and center the drawable image
     * @param source image to reformat
     * @param targetWidth new desired width
     * @param targetHeight new desired height
     */
    private Bitmap fitBitmapCentered(Bitmap source, int targetWidth, int targetHeight) {
        // The source is returned untouched when there is no target area or no image.
        if (targetHeight <= 0 || targetWidth <= 0 || source == null) {
            return source;
        }

        int bitmapWidth = source.getWidth();
        int bitmapHeight = source.getHeight();
        float widthScale = (float) targetWidth / (float) bitmapWidth;
        float heightScale = (float) targetHeight / (float) bitmapHeight;
        // Width scale is tried first and height scale only if the result overflows, so the whole
        // image fits inside the target. With a 64x64 target, a 128x64 logo scales by 0.5 to 64x32,
        // which fits; a 64x128 logo gives 64x128 by width, overflows, and is rescaled by 0.5 to
        // 32x64.
        float bitmapScale = widthScale;
        int uncroppedWidth = (int) Math.floor((float) bitmapWidth * bitmapScale);
        int uncroppedHeight = (int) Math.floor((float) bitmapHeight * bitmapScale);
        if (uncroppedWidth > targetWidth || uncroppedHeight > targetHeight) {
            bitmapScale = heightScale;
            uncroppedWidth = (int) Math.floor((float) bitmapWidth * bitmapScale);
            uncroppedHeight = (int) Math.floor((float) bitmapHeight * bitmapScale);
        }
        // The scaled image is drawn into a new ARGB_8888 bitmap of exactly the target size, and
        // the fill uses a fully transparent colour, so uncovered margins stay transparent.
        Bitmap uncroppedBitmap = Bitmap.createScaledBitmap(source, uncroppedWidth, uncroppedHeight, true);
        Bitmap centeredBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas workCanvas = new Canvas(centeredBitmap);
        Paint maskPaint = new Paint();
        maskPaint.setColor(0x00000000);
        maskPaint.setStyle(Paint.Style.FILL);
        workCanvas.drawRect(0, 0, workCanvas.getWidth(), workCanvas.getHeight(), maskPaint);
        float xOffset = 0;
        float yOffset = 0;
        float targetAspectRatio = (float) targetWidth / (float) targetHeight;
        float uncroppedBitmapAspectRatio = (float) uncroppedWidth / (float) uncroppedHeight;
        // Only one axis is offset: an image narrower in ratio than the target is centred
        // horizontally, otherwise vertically. Continuing the example, 64x32 (ratio 2 against 1)
        // gets yOffset 16, and 32x64 (ratio 0.5) gets xOffset 16.
        if (uncroppedBitmapAspectRatio < targetAspectRatio) {
            xOffset = (float) (targetWidth - uncroppedWidth) / 2.0f;
        } else {
            yOffset = (float) (targetHeight - uncroppedHeight) / 2.0f;
        }

        workCanvas.drawBitmap(uncroppedBitmap, xOffset, yOffset, null);
        return centeredBitmap;
    }

    /**
     * Update the block call ID notification queue.  This changes the heads up notification to include the
     * block call IDs in the queue and prompts the user to go to the block list to see all call IDs
     * @param mostRecentLookup the latest call ID result received from library
     * @param blockNotificationSet a set of blocked number waiting to be put in the notification
     */
    private void updateMultipleBlockNotification(JSONObject mostRecentLookup, HashSet blockNotificationSet) {
        // Posts under the same tag and ID as the single blocked-call notification, so it replaces
        // that notification in place.
        int notificationID = 2062641908;

        // queueSize already includes the newest number, e.g. 3 for {A,B,C}; the text names the
        // newest caller and counts queueSize - 1 others.
        int queueSize = blockNotificationSet.size();
        try {
            // gather variables from call ID object
            boolean blockByFilter = mostRecentLookup.optBoolean("block_by_filter", false);
            String blockLabel = mostRecentLookup.optString("block_label", "");
            String blockName = mostRecentLookup.optString("block_name", "");
            String brandedName = mostRecentLookup.optString("branded_caller_name", "");
            String formattedPhone = mostRecentLookup.getString("formatted_phone_number");
            boolean isBrandedCaller = mostRecentLookup.optBoolean("is_branded_caller", false);
            String name = mostRecentLookup.optString("name", "");
            String spamCategory = mostRecentLookup.optString("spam_category", "");

            String NOTIFICATION_CHANNEL_ID = "ics_notification_call_activity_channel_id";
            Notification.Builder builder;
            builder = new Notification.Builder(this, buildNotificationChannel2(NOTIFICATION_CHANNEL_ID));

            // build common heads up notification fields
            builder.setContentTitle(getString(R.string.ics_heads_up_multiple_block_line1, queueSize))
                    .setLargeIcon(drawableToBitmap(getResources().getDrawable(R.drawable.ics_notify_avatar_block)))
                    .setSmallIcon(R.drawable.ics_notify_small_icon)
                    .setColor(androidx.core.content.ContextCompat.getColor(this, R.color.ics_small_icon_background_color))
                    .setWhen(mostRecentLookup.getLong("time_received"))
                    .setOnlyAlertOnce(false)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

            // Name shown for the newest caller: spam_category when a filter blocked it, even if
            // empty; otherwise block_label, block_name, branded_caller_name, name, or an empty
            // string.
            String shownName = "";
            if (blockByFilter) {
                shownName = spamCategory;
            } else if (!TextUtils.isEmpty(blockLabel)) {
                shownName = blockLabel;
            } else if (!TextUtils.isEmpty(blockName)) {
                shownName = blockName;
            } else if (!TextUtils.isEmpty(brandedName)) {
                shownName = brandedName;
            } else if (!TextUtils.isEmpty(name)) {
                shownName = name;
            }

            String others;
            // The singular ics_other is used only when exactly one other number is queued
            // (queueSize 2); larger queues use ics_others.
            if (queueSize == 2)
                others = getString(R.string.ics_other);
            else
                others = getString(R.string.ics_others);
            String text = getString(R.string.ics_heads_up_multiple_block_line2, shownName, formattedPhone, queueSize - 1, others);

            builder
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentText(text);

            setNotificationPriority(getString(R.string.ics_robo_notify_priority), builder);

            Intent clickIntent = new Intent(this, ICSActivity.class);
            // A tap opens the recent blocked calls page rather than one number's page, and no mdn
            // extra is attached.
            clickIntent.setAction("ICSNotificationBlock").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    .putExtra("ics_source_file", getString(R.string.ics_asset_path) + "/" + getString(R.string.ics_recent_block_page)).putExtra("notify_type", notificationID);

            // Broadcast intent for when user clears the notification
            Intent removeNotificationIntent = new Intent(this, ICSBroadcastReceiver.class);
            // The delete intent carries only notify_type 2062641908, so clearing the summary
            // empties the whole block queue.
            removeNotificationIntent.setAction(ICS.notificationClearedAction).putExtra("notify_type", notificationID);
            builder.setDeleteIntent(PendingIntent.getBroadcast(this, notificationID, removeNotificationIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

            TaskStackBuilder stackBuilder;
            stackBuilder = TaskStackBuilder.create(this);

            // head to Recents Activity
            stackBuilder.addParentStack(ICSActivity.class);
            stackBuilder.addNextIntent(clickIntent);
            PendingIntent pi0Notification = stackBuilder
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pi0Notification);

            // Builds the notification and issues it.
            NotificationManager notifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Build and issue notification from building a new notification content
            notifyMgr.notify("ICSNotificationBlock", notificationID, builder.build());

            SharedPreferences sharedPref = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            // The grown set is saved only after the summary is posted; it is stored as a String
            // set, which holds because only phone_number strings are ever added to it.
            sharedPref.edit().putStringSet("notification_block_count", blockNotificationSet).commit();
        } catch (Exception e) {
            if (ICS.debugLogging) Log.d(TAG, "exception in updateNotificationToMultipleBlock()::: " + e.toString());
        }
    }

    /**
     * Reset the state of the heads up notification queue.
     * @param context - Context object
     */
    public static void resetNotificationState(Context context) {
        // Both queues are dropped, so the next lookup of either kind starts with a single-caller
        // notification.
        SharedPreferences sharedPref = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        sharedPref.edit().remove("notification_count").remove("notification_block_count").commit();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String buildString = "ics_notification_call_activity_channel_id";
        // The call-activity channel is deleted by its resolved ID, and buildNotificationChannel2
        // recreates it on the next post; the system channel is left in place.
        notificationManager.deleteNotificationChannel(IcsConfig.getInstance(context).getString(buildString));
    }

    /**
     * Close heads up notification
     * @param context - Context of the activity or receiver requesting
     * @param requestCode - the id type of the notification.  Can be call ID notification (2062641909),
     *      block call ID notification (2062641908) or the notification for resetting the permission
     *      of the app (2062641910)
     */
    public static void clearNotification2(Context context, int requestCode) {
        if (ICS.debugLogging)
            Log.d(TAG, "clearNotification(notify_type=" + requestCode);
        String tag = "";
        // Get an instance of the NotificationManager service
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each known ID maps to the tag it was posted with; any other ID, including 0 from an
        // intent without notify_type, leaves the tag empty, so nothing is cancelled or cleared.
        switch(requestCode) {
            // call ID notification
            case 2062641909:
                tag = "ICSNotification";
                SharedPreferences prefs = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
                // Emptying the queue here is what makes the next lookup start over with a
                // single-caller notification.
                prefs.edit().remove("notification_count").commit();
                break;
            // block call notification
            case 2062641908:
                tag = "ICSNotificationBlock";
                SharedPreferences sharedPref = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
                sharedPref.edit().remove("notification_block_count").commit();
                break;
            // permission app reset heads up notification
            case 2062641910:
                // The permission notification has no queue, so only the notification itself is
                // cancelled.
                tag = "ICSNotificationPermissionAutoReset";
                break;
        }
        if(!tag.isEmpty())
            notificationManager.cancel(tag, requestCode);
    }

    /**
     * Handle the receipt of an intent marking that the user cleared the notification
     * @param intent - the received intent
     */
    private void handleNotificationCleared2(Intent intent) {
        if (ICS.debugLogging) Log.d(TAG, "handleNotificationCleared()::: user cleared the notification");

        // A missing extra reads as 0, which clearNotification2 ignores.
        int notify_type = intent.getIntExtra("notify_type", 0);

        NotificationService.clearNotification2(this, notify_type);
    }

    /**
     * Set the notification priority or heads up display nature
     * @param priority - the priority level string
     * @param notificationBuilder - the builder being used to create the notification
     */
    private void setNotificationPriority(String priority,
                                         Notification.Builder notificationBuilder) {
        // Prepare notification channel parameters
        int priorityLevel = 0;

        // Matching ignores letter case; an unrecognised string keeps 0, which is the value of
        // PRIORITY_DEFAULT.
        if(priority.equalsIgnoreCase("max"))
            priorityLevel = Notification.PRIORITY_MAX;
        else if(priority.equalsIgnoreCase("high"))
            priorityLevel = Notification.PRIORITY_HIGH;
        else if(priority.equalsIgnoreCase("default"))
            priorityLevel = Notification.PRIORITY_DEFAULT;
        else if(priority.equalsIgnoreCase("low"))
            priorityLevel = Notification.PRIORITY_LOW;
        else if(priority.equalsIgnoreCase("min"))
            priorityLevel = Notification.PRIORITY_MIN;

        notificationBuilder.setPriority(priorityLevel);
    }

    /**
     * Update the call ID notification queue.  This changes the heads up notification to include
     * call IDs in the queue and prompts the user to go to the call ID lookup list to see all call
     * IDs.
     * @param mostRecentLookup the latest call ID result received from library
     * @param callerIdNotificationSet a set of call IDs waiting to be put in the notification
     */
    private void updateMultipleNotification(JSONObject mostRecentLookup, HashSet callerIdNotificationSet) {
        // Posts under the same tag and ID as the single non-blocked notification, so it replaces
        // that notification in place.
        int notificationID = 2062641909;

        int queueSize = callerIdNotificationSet.size();
        try {
            // gather variables from call ID result
            String brandedName = mostRecentLookup.optString("branded_caller_name", "");
            String formattedPhone = mostRecentLookup.getString("formatted_phone_number");
            boolean isBrandedCaller = mostRecentLookup.optBoolean("is_branded_caller", false);
            boolean isSpam = mostRecentLookup.optBoolean("is_spam", false);
            String name = mostRecentLookup.optString("name", "");
            String spamCategory = mostRecentLookup.optString("spam_category", "");
            String spamLabel = mostRecentLookup.optString("spam_label", "");

            // get app name for aesthetics
            String appName = getString(R.string.ics_premium_app_name);

            String others;
            if (queueSize == 2)
                others = getString(R.string.ics_other);
            else
                others = getString(R.string.ics_others);
            String shortDesc = getString(R.string.ics_heads_up_multiple_line1, queueSize);
            // Branded callers are handled before the caller_id mode check, so they get the same
            // text in full and partial mode, with the literal Business when both names are empty.
            String text = null;

            // build some of the information that will be shown in the notification (queue part)
            if (isBrandedCaller) {
                // Branded Caller
                if (!TextUtils.isEmpty(brandedName)) {
                    text = getString(R.string.ics_heads_up_multiple_branded_line2, brandedName, formattedPhone, queueSize - 1, others);
                } else if (!TextUtils.isEmpty(name)) {
                    text = getString(R.string.ics_heads_up_multiple_branded_line2, name, formattedPhone, queueSize - 1, others);
                } else {
                    text = getString(R.string.ics_heads_up_multiple_branded_line2, "Business", formattedPhone, queueSize - 1, others);
                }

            } else {
                // Not a branded caller
                if (!IcsConfig.getInstance(this).getBoolean("caller_id", Boolean.FALSE)) {
                    // Partial Mode
                    if (TextUtils.isEmpty(spamLabel) && !isSpam) {
                        // Partial mode only tells plain callers from spam: an empty spam_label
                        // with is_spam false gives the caller text with the app name, anything
                        // else gives the spam text, both showing only the number.
                        text = getString(R.string.ics_heads_up_multiple_partial_caller_line2, formattedPhone, queueSize - 1, others, appName);
                    } else {
                        text = getString(R.string.ics_heads_up_multiple_partial_spam_line2, formattedPhone, queueSize - 1, others);    // Spam
                    }
                } else {
                    // Full Caller ID Active Mode
                    if (!TextUtils.isEmpty(spamLabel)) {
                        // has a spam label
                        text = getString(R.string.ics_heads_up_mulitple_user_spam_line2, spamLabel, formattedPhone, queueSize - 1, others);
                    } else if (isSpam) {
                        // user's call is labeled as spam
                        // has a category from the spam list
                        if (!TextUtils.isEmpty(spamCategory)) {
                            // In full mode a user spam_label outranks is_spam, and is_spam
                            // outranks a plain name; spam_category is used only when present.
                            text = getString(R.string.ics_heads_up_multiple_spam_line2, spamCategory, formattedPhone, queueSize - 1, others);
                        } else {
                            text = getString(R.string.ics_heads_up_multiple_spam_line2_phone, formattedPhone, queueSize - 1, others);
                        }

                    } else {
                        // either no spam label or spam property
                        if (!TextUtils.isEmpty(name)) {
                            // has a name
                            text = getString(R.string.ics_heads_up_multiple_caller_line2, name, formattedPhone, queueSize - 1, others);
                        } else {
                            text = getString(R.string.ics_heads_up_multiple_caller_line2_phone, formattedPhone, queueSize - 1, others);
                        }
                    }
                }
            }

            String NOTIFICATION_CHANNEL_ID = "ics_notification_call_activity_channel_id";
            Notification.Builder builder;
            builder = new Notification.Builder(this, buildNotificationChannel2(NOTIFICATION_CHANNEL_ID));

            // build heads up notification for queue mode
            builder.setContentTitle(shortDesc)
                    .setWhen(mostRecentLookup.getLong("time_received"));

            builder
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentText(text);

            Bitmap largeIcon = null;
            // The icon follows ICS.currentMode, not the caller_id config that chose the text
            // above.
            if (ICS.currentMode == ICS.OperatingMode.PARTIAL_FEATURE) {
                largeIcon = drawableToBitmap(getResources().getDrawable(R.drawable.ics_notify_avatar_identifiable_multi));
            } else {
                largeIcon = drawableToBitmap(getResources().getDrawable(R.drawable.ics_notify_avatar_normal_multi));
            }
            builder.setLargeIcon(largeIcon);
            builder.setSmallIcon(R.drawable.ics_notify_small_icon);
            builder.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.ics_small_icon_background_color));
            builder.setShowWhen(true);

            setNotificationPriority(getString(R.string.ics_robo_notify_priority), builder);
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            builder.setOnlyAlertOnce(false);

            Intent clickIntent = new Intent(this, ICSActivity.class);
            // A tap opens the recents page listing the looked-up calls rather than one number's
            // page.
            clickIntent.setAction("ICSNotification").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    .putExtra("ics_source_file", getString(R.string.ics_asset_path) + "/" + getString(R.string.ics_recents_page)).putExtra("notify_type", notificationID);

            // Broadcast intent for when user clears the notification
            Intent removeNotificationIntent = new Intent(this, ICSBroadcastReceiver.class);
            removeNotificationIntent.setAction(ICS.notificationClearedAction).putExtra("notify_type", notificationID);
            builder.setDeleteIntent(PendingIntent.getBroadcast(this, notificationID, removeNotificationIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

            TaskStackBuilder stackBuilder;
            stackBuilder = TaskStackBuilder.create(this);

            // head to Recents Activity
            stackBuilder.addParentStack(ICSActivity.class);
            stackBuilder.addNextIntent(clickIntent);
            PendingIntent pi0Notification = stackBuilder
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pi0Notification);

            // Builds the notification and issues it.
            NotificationManager notifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Build and issue notification from building a new notification content
            notifyMgr.notify("ICSNotification", notificationID, builder.build());

            SharedPreferences sharedPref = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            // Saved after posting, so the next distinct number grows this set further.
            sharedPref.edit().putStringSet("notification_count", callerIdNotificationSet).commit();
        } catch (Exception e) {
            if (ICS.debugLogging) Log.d(TAG, "exception in updateNotificationToMultiple()::: " + e.toString());
        }
    }

    /**
     * Get an image resource from resource ID, scaled to the notification large icon size
     * @param resourceId - id of your resource
     */
    private Bitmap loadResourceIcon(int resourceId) {
        Bitmap ret;

        // The drawable must be a BitmapDrawable; the cast throws otherwise, and in
        // createNotification2 that exception reaches the outer catch and no notification is
        // posted.
        Drawable d = androidx.core.content.ContextCompat.getDrawable(this, resourceId);
        int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
        // The size comes from getDimension truncated by the int cast, and filter false selects
        // nearest-neighbour scaling.
        ret = Bitmap.createScaledBitmap(((BitmapDrawable) d).getBitmap(), width, height, false);
        return ret;
    }
    /**
     * Converts a drawable to bitmap.
     *
     * A BitmapDrawable gives its bitmap directly; any other drawable is drawn on a canvas backed
     * by a new bitmap of the notification large icon size.
     *
     * @param drawable The drawable to convert
     * @return The drawable as bitmap
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap ret;
        // A BitmapDrawable's own bitmap is returned at its natural size, without scaling.
        if (drawable instanceof BitmapDrawable) {
            ret = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Other drawables, such as vector drawables, are rendered at the large-icon size onto
            // a new transparent ARGB_8888 bitmap.
            int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
            ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ret);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return ret;
    }

    /**
     * Scales a drawable to the large-icon size without filtering; only BitmapDrawable is accepted,
     * since the cast throws for other types, whereas drawableToBitmap renders any drawable.
     */
    private Bitmap scaleDrawableToIcon(Drawable drawable) {
        int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);

        Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), width, height, false);

        return bitmap;
    }

    /**
     * Shows a notification telling the user that the app's permissions were automatically reset.
     */
    private void showPermissionAutoResetNotification() {
        try {
            // Uses the system channel key rather than the call-activity one, so this notification
            // does not depend on the channel that resetNotificationState deletes.
            String NOTIFICATION_CHANNEL_ID = "ics_notification_system_channel_id";
            Notification.Builder builder;
            builder = new Notification.Builder(this, buildNotificationChannel2(NOTIFICATION_CHANNEL_ID));

            String shortDesc = getString(R.string.ics_permission_auto_reset_title);
            String text = getString(R.string.ics_permission_auto_reset_text, getString(R.string.ics_app_name));

            builder
                    .setContentTitle(shortDesc);
            builder
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentText(text);
            builder.setShowWhen(true);
            builder.setSmallIcon(R.drawable.ics_notify_small_icon);
            builder.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.ics_small_icon_background_color));

            setNotificationPriority(getString(R.string.ics_permission_auto_reset_notify_priority), builder);

            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            // Tapping dismisses it; no delete intent is set, so a swipe does not come back through
            // clearNotification2.
            builder.setAutoCancel(true);
            builder.setOnlyAlertOnce(false);

            IcsConfig shared = IcsConfig.getInstance(this);
            // The target activity's class name is read from config with an empty default and
            // combined with this app's package name to build the click target.
            String autoResetUserInitiatedActivityName = shared.getString("ics_permission_auto_reset_activity", "");
            ComponentName userInitiatedActivity = new ComponentName(
                    getPackageName(),
                    autoResetUserInitiatedActivityName);

            Intent clickIntent = new Intent();
            clickIntent.setComponent(userInitiatedActivity)
                    .setAction("ICSNotificationPermissionAutoReset")
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    .putExtra("ics_source_file", getString(R.string.ics_asset_path) + "/" + getString(R.string.ics_recents_page))
                    .putExtra("notify_type", 2062641910);

            TaskStackBuilder stackBuilder;
            stackBuilder = TaskStackBuilder.create(this);

            // head to Recents Activity
            stackBuilder.addParentStack(ICSActivity.class);
            // The parent stack comes from ICSActivity's declared parents, while the top intent
            // targets the configured activity.
            stackBuilder.addNextIntent(clickIntent);
            PendingIntent pi0Notification = stackBuilder
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pi0Notification);

            // Builds the notification and issues it.
            NotificationManager notifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Build and issue notification from building a new notification content
            notifyMgr.notify("ICSNotificationPermissionAutoReset", 2062641910, builder.build());
        } catch(Throwable e) {
            // Throwable is caught, so any exception or error while building or posting is only
            // logged when debug logging is on, and the work item ends normally.
            if (ICS.debugLogging) {
                Log.e(TAG,"exception in handleNotifyPermissionAutoReset()::: some other error happened! " + e,e);
            }
        }
    }
}
