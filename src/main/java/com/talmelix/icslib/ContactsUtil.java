/*
 * Reads the device contacts for a phone number and builds JSON that other managers use. All
 * lookups return a false, null or empty result when READ_CONTACTS is not granted. getContactsInfo2
 * joins the contact name and photo with the spam record from BlockedNumberCache and the block
 * record from BlockManager. setContactsInfo2 sends only the number, name and photo to
 * RecentsManager.
 */
package com.talmelix.icslib;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains routines for reading the Contacts database.
 */
public abstract class ContactsUtil {
    private static final String TAG = "com.talmelix.icslib.Contacts";

    /**
     * True when the phone filter query returns at least one row; false without permission or when
     * the query returns no cursor.
     */
    static boolean hasContact(Context context, String number) {
        boolean hasContact = false;
        if (ICSUtils.checkAppPermission(context, Manifest.permission.READ_CONTACTS)) {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));
            String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup.DISPLAY_NAME};
            Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);

            if (cur != null) {
                hasContact = cur.moveToFirst();
                cur.close();
            }
        }

        return hasContact;
    }

    /**
     * Uses the PhoneLookup filter URI, unlike the other lookups here; returns null without
     * permission, with no matching row, or when the last matching contact has no thumbnail.
     */
    static String getPhotoThumbUri(Context context, String number) {
        String thumbUri = null;

        // define the columns we want the query to return
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
        };

        // encode the phone number and build the filter URI
        Uri contactUri = null;
        ContentResolver contentResolver = context.getContentResolver();

        if (ICSUtils.checkAppPermission(context, Manifest.permission.READ_CONTACTS)) {
            contactUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));

            // query time
            Cursor c = contentResolver.query(contactUri, projection, null, null, null);

            // walk all results; the last one wins
            if (c != null) {
                while (c.moveToNext()) {
                    thumbUri = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                }
                c.close();
            }
        }

        return thumbUri;
    }

    /**
     * Returns "" rather than null when permission is missing or nothing matches; if several
     * contacts match, only the first row's display name is used.
     */
    static String getContactName(Context context, String number) {
        String contactName = "";

        if (ICSUtils.checkAppPermission(context, Manifest.permission.READ_CONTACTS)) {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                    Uri.encode(number));

            String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup.DISPLAY_NAME};
            Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);

            if (cur != null) {
                int nameFieldColumnIndex = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                if (cur.moveToFirst()) {
                    contactName = cur.getString(nameFieldColumnIndex);
                }
                cur.close();
            }
        }

        return contactName;
    }

    /**
     * Keys are added only when their source has a value: contact_name, image, the spam keys when
     * the number is in BlockedNumberCache, and the block keys when BlockManager has an entry. On a
     * JSONException the partly filled object is still returned.
     */
    static JSONObject getContactsInfo2(Context ctx, String callToNumber) {
        JSONObject contactInfo = null;
        try {
            contactInfo = new JSONObject();
            String name = getContactName(ctx, callToNumber);
            if (!TextUtils.isEmpty(name))
                contactInfo.put("contact_name", name);
            String image = ContactsUtil.getPhotoThumbUri(ctx, callToNumber);
            if (!TextUtils.isEmpty(image))
                contactInfo.put("image", image);
            JSONObject reportedSpamEntry = BlockedNumberCache.findEntry(ctx, callToNumber);
            if (reportedSpamEntry != null) {
                contactInfo.put("reported", true);
                contactInfo.put("is_spam", true);
                if (!reportedSpamEntry.isNull("label"))
                    contactInfo.put("spam_label", reportedSpamEntry.getString("label"));
                if (!reportedSpamEntry.isNull("added")) {
                    contactInfo.put("spam_set_time", reportedSpamEntry.getString("added"));
                    contactInfo.put("time_updated", reportedSpamEntry.getString("added"));
                }
            }
            // The block section runs after the spam section, so when both entries carry an added
            // value, time_updated ends up holding the block's time.
            JSONObject blockedEntry = BlockManager.getBlock2(ctx, callToNumber);
            if (blockedEntry != null) {
                contactInfo.put("is_blocked", true);
                if (!blockedEntry.isNull("name"))
                    contactInfo.put("block_name", blockedEntry.getString("name"));
                if (!blockedEntry.isNull("name")) {
                    if (!TextUtils.isEmpty(blockedEntry.getString("name")))
                        contactInfo.put("block_name", blockedEntry.getString("name"));
                }
                if (!blockedEntry.isNull("label")) {
                    if (!TextUtils.isEmpty(blockedEntry.getString("label")))
                        contactInfo.put("block_label", blockedEntry.getString("label"));
                }
                if (!blockedEntry.isNull("added")) {
                    contactInfo.put("block_set_time", blockedEntry.getString("added"));
                    contactInfo.put("time_updated", blockedEntry.getString("added"));
                }
            }
        } catch (JSONException exc) {
            if (ICS.debugLogging)
                Log.e(TAG, "exception in getContactsInfo()::: " + exc.toString());
        }

        return contactInfo;
    }

    /**
     * Collects the contact name and photo for the number and passes them to the recents.
     *
     * @param context
     * @param number
     */
    static void setContactsInfo2(Context context, String number) {
        try {
            JSONObject contactInfo = new JSONObject();
            contactInfo.put("phone_number", number);
            String name = getContactName(context, number);
            if (!TextUtils.isEmpty(name))
                contactInfo.put("contact_name", name);
            String image = ContactsUtil.getPhotoThumbUri(context, number);
            if (!TextUtils.isEmpty(image))
                contactInfo.put("image", image);
            RecentsManager.updateRecents2(context, contactInfo);
        } catch (JSONException exc) {
            if (ICS.debugLogging)
                Log.e(TAG, "exception in setContactsInfo()::: " + exc.toString());
        }
    }
}
