/*
 * Decides when to ask the user to rate the app and records prompts and ratings. Its state lives in
 * the ics_prefs preferences: an app_rated flag, the next allowed prompt time, a prompt counter and
 * the last trigger key. shouldPromptForRating reads and advances the next prompt time,
 * recordRatingPrompt increments the counter and logs the prompt, and logAppRating2 packs events
 * into an intent queued on FirebaseService. openStoreListing and markAppRated handle the rating
 * itself.
 */
package com.talmelix.icslib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public abstract class RatingsManager {

    /**
     * Each constant maps to a snake_case name in getTriggerName; RECENTLY_BLOCK_VIEWED becomes
     * block_recents_viewed rather than its own spelling.
     */
    public enum RatingTrigger {
        RECENTS_VIEWED,
        BLOCK_FILTER_TURNED_ON,
        MANUAL_BLOCK,
        NUMBER_REPORTED,
        RECENTLY_BLOCK_VIEWED,
        RATE_APP_PROMPT_COUNT
    }

    /**
     * Return true if should prompt for rating. Will return false if there is either a max count
     * or a minimum interval between prompts.
     */
    public static boolean shouldPromptForRating(Context context) {
        // Locked on the class, so two threads cannot both pass the time check before the next
        // prompt time is written.
        synchronized (RatingsManager.class) {
            if (isAppRated(context)) {
                return false;
            }

            long next_app_rate_prompt = context.getSharedPreferences("ics_prefs",
                    Context.MODE_PRIVATE).getLong("next_app_rate_prompt", 0);
            // The default of 0 is always in the past, so the first call passes this check.
            if (System.currentTimeMillis() < next_app_rate_prompt) {
                // too soon! wait for the next prompt time
                return false;
            }

            // set the next prompt time
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "ics_prefs", Context.MODE_PRIVATE);
            int frequencyHour = IcsConfig.getInstance(context).getInt(
                    "ics_frequency_app_rating_prompt");

            // The next time is moved forward before the count check, so even a call that returns
            // false because the maximum was reached still delays the next check. Example: a
            // frequency of 24 hours adds 86,400,000 ms. The long cast keeps large hour values from
            // overflowing int arithmetic.
            sharedPreferences.edit().putLong(
                    "next_app_rate_prompt",
                    System.currentTimeMillis() + ((long) frequencyHour * 3600 * 1000)).commit();

            int count = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getInt(
                    "app_rating_prompt_count", 0);
            int maxPromptCount = IcsConfig.getInstance(context).getInt("ics_max_app_rating_prompt");

            // The count is only read here; it grows only when recordRatingPrompt is called, so
            // without that call prompts continue at every interval.
            return count < maxPromptCount;
        }
    }

    /**
     * Return trigger key stored in shared preferences
     *
     * @return trigger key, or "unknown" if none is stored
     */
    public static String getRatingTrigger(Context context) {
        return context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getString(
                "rating_trigger", "unknown");
    }

    /**
     * Increments the counter for the app rating prompts and then logs an event.
     */
    public static void recordRatingPrompt(final Context context, String source) {
        // Reads, increments and commits the counter outside the class lock, then logs a trigger
        // such as rate_app_prompt_count_3 for the third prompt, with source as the reason and no
        // rating.
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "ics_prefs", Context.MODE_PRIVATE);

        int count = sharedPrefs.getInt("app_rating_prompt_count", 0);
        sharedPrefs.edit()
                .putInt("app_rating_prompt_count", ++count)
                .commit();
        final long timeMillis = System.currentTimeMillis();
        String trigger = getTriggerName(RatingTrigger.RATE_APP_PROMPT_COUNT) + "_" +
                String.valueOf(count);
        logAppRating2(context, ICS.currentMode, trigger, null, source, timeMillis);
    }

    /**
     * Save trigger key to shared preferences
     */
    public static void setRatingTrigger(Context context, String trigger) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "ics_prefs", Context.MODE_PRIVATE);
        sharedPrefs.edit()
                .putString("rating_trigger", trigger)
                .commit();
    }

    /**
     * Does nothing when trigger is null, and adds rating and reason only when they are non-null.
     * Any error, from enqueueWork or elsewhere, is caught and logged only when debug logging is
     * on, so callers never see a failure.
     */
    public static void logAppRating2(
            Context context,
            ICS.OperatingMode mode,
            String trigger,
            String rating,
            String reason,
            long timeMillis
    ) {
        // queue the event on FirebaseService
        try {
            if (trigger != null) {
                String localMode = getModeName(mode);
                Intent intent = new Intent(ICS.ratingAction);
                intent = intent
                        .putExtra("rating_trigger", trigger)
                        .putExtra("rating_mode", localMode)
                        .putExtra("rating_timestamp", timeMillis);
                if (rating != null) {
                    intent = intent.putExtra("rating", rating);
                }
                if (reason != null) {
                    intent = intent.putExtra("rating_reason", reason);
                }

                FirebaseService.enqueueWork(context, intent);
            }
        } catch (IllegalArgumentException e) {
            if (ICS.debugLogging) {
                Log.e("com.talmelix.icslib.RatingsManager",
                        "exception in logAppRating()::: " + "enqueueWork failed, " + e);
            }
        } catch (Throwable t) {
            // catch-all for other errors
            if (ICS.debugLogging) {
                Log.e("com.talmelix.icslib.RatingsManager",
                        "exception in logAppRating()::: " + "some other error happened! " + t, t);
            }
        }
    }

    /**
     * Maps full feature to subscription, partial feature to freemium and trial to freetrial; any
     * other mode gives unknown. A null mode makes the switch throw NullPointerException, which
     * logAppRating2 catches.
     */
    private static String getModeName(ICS.OperatingMode mode) {
        String localMode;
        switch (mode) {
            case FULL_FEATURE:
                localMode = "subscription";
                break;
            case PARTIAL_FEATURE:
                localMode = "freemium";
                break;
            case TRIAL:
                localMode = "freetrial";
                break;
            default:
                localMode = "unknown";
                break;
        }
        return localMode;
    }

    private static String getTriggerName(RatingTrigger trigger) {
        String triggerName;
        switch (trigger) {
            case RECENTS_VIEWED:
                triggerName = "recents_viewed";
                break;
            case BLOCK_FILTER_TURNED_ON:
                triggerName = "block_filter_turned_on";
                break;
            case MANUAL_BLOCK:
                triggerName = "manual_block";
                break;
            case NUMBER_REPORTED:
                triggerName = "number_reported";
                break;
            case RECENTLY_BLOCK_VIEWED:
                triggerName = "block_recents_viewed";
                break;
            case RATE_APP_PROMPT_COUNT:
                triggerName = "rate_app_prompt_count";
                break;
            default:
                triggerName = "unknown";
        }
        return triggerName;
    }

    private static boolean isAppRated(Context context) {
        return context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getBoolean(
                "app_rated", false);
    }

    /**
     * Tries the store app's market scheme first and falls back to the web store page if no
     * activity handles it. Both intents set NEW_TASK, so a non-activity context can start them.
     */
    public static void openStoreListing(Context context) {
        final String appPackageName = context.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + appPackageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Once this flag is set, shouldPromptForRating returns false from then on, since no method
     * here clears it.
     */
    public static void markAppRated(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ics_prefs",
                Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("app_rated", true).commit();
    }
}
