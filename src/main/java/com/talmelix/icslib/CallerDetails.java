/*
 * Builds a flat record of caller details from several sources: a user spam entry, location info, a
 * NIDB entry and a caller lookup entry. The constructor copies carrier, line type and reputation,
 * with the lookup entry taking precedence. It sets the spam fields from the first matching case
 * among user-marked spam, a device block, or a spam risk from either source. It then takes
 * category from the lookup entry or the NIDB entry. The display fields come from a found and
 * parsed lookup entry, or else from a parsed NIDB entry. Several fields get values from getters
 * with different names, such as displayName from getCity.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CallerDetails
{
    /**
     * All text fields start empty, and the constructor overwrites only those its sources supply.
     */
    public String displayName = "";
    public String secondaryName = "";
    public String photoUrl = "";
    public String email = "";
    public String website = "";

    public String alternateName = "";
    public String address = "";
    public String zipCode = "";
    public String pictureCategory = "";
    public String city = "";
    public String state = "";
    public String country = "";
    public String companyName = "";
    public String cachedName = "";
    /**
     * Stays true unless a spam branch copies hasReputation from a spam-risk source.
     */
    public boolean verified = true;
    public String label = "";

    public String lookupId = "";

    public String spamCategory = "";
    public String photoRef = "";
    public String phoneNumber = "";

    public String localName = "";

    public int category = LookupEntry.STATUS_DEFAULT;
    public boolean userSpam = false;
    /**
     * True only when the display fields were filled from a parsed source.
     */
    public boolean resolved = false;

    public boolean isResolved() {
        return resolved;
    }

    /**
     * Checks the blocked-number cache first, then the recent calls; a recent entry counts only
     * when is_spam is true and spam_set_time is nonzero. A missing phone_number or label key makes
     * getString throw, and the method then returns null.
     */
    private UserSpamEntry getUserSpamEntry(Context context, String phoneNumber) {
        try {

            JSONObject b = BlockedNumberCache.findEntry(context, phoneNumber);
            if (b != null)
                return new UserSpamEntry(b.getString("phone_number"), b.getString("label"));

            // Check recent calls marked as spam
            JSONObject recent = RecentsManager.getRecent2(context, phoneNumber);
            if (recent != null) {
                long spamSetTime = recent.optLong("spam_set_time", 0);
                if (recent.optBoolean("is_spam", false) && spamSetTime != 0)
                    return new UserSpamEntry(
                            recent.getString("phone_number"),
                            recent.optString("spam_label", "")
                    );
            }

        } catch (JSONException e) {
            if (ICS.debugLogging) Log.d(CallerDetails.class.getName(), "exception in userDesignatedSpam()::: "+e.toString());
        }
        return null;
    }

    public CallerDetails(Context context, String number, PhoneNumberKey locationInfo, NidbLookupEntry nidbEntry, CallerLookupEntry entry) {
        UserSpamEntry userSpamEntry = getUserSpamEntry(context, number);

        // These two values serve later as the fallbacks for displayName and alternateName.
        if (locationInfo != null) {
            this.cachedName = locationInfo.getNormalizedNumber();
            this.localName = locationInfo.getCountryCode();
        }

        if (nidbEntry != null) {
            this.companyName = nidbEntry.getCarrier();
            this.label = nidbEntry.getLineType();

            if (nidbEntry.hasReputation())
                this.photoRef = nidbEntry.getReputation();
        }

        // The lookup entry overrides the NIDB values only where it has a non-empty value or a
        // reputation.
        if (entry != null) {
            if (!TextUtils.isEmpty(entry.getCarrier()))
                this.companyName = entry.getCarrier();

            if (!TextUtils.isEmpty(entry.getLineType()))
                this.label = entry.getLineType();

            if (entry.hasReputation())
                this.photoRef = entry.getReputation();
        }

        // A lookup entry with a reputation and no spam risk discards the NIDB entry for the rest
        // of the constructor, so the NIDB spam flag, status and display data are ignored; the
        // carrier and line type copied above remain.
        if (entry != null && entry.hasReputation() && !entry.isSpamRisk())
            nidbEntry = null;

        //Check user designated number

        if (userSpamEntry != null) {
            userSpam = true;
            // phoneNumber holds the label from the user spam entry.
            this.phoneNumber = userSpamEntry.getLabel();
            this.verified = true;

            if (nidbEntry != null) {
                if (nidbEntry.isSpamRisk()) {
                    this.photoRef = nidbEntry.getReputation();
                    this.spamCategory = nidbEntry.getCategory();
                    this.verified = nidbEntry.hasReputation();
                }
            }

            // Checked after the NIDB entry, so the lookup entry's spam values win when both are
            // spam risks.
            if (entry != null) {
                if (entry.isSpamRisk()) {
                    this.photoRef = entry.getReputation();
                    this.spamCategory = entry.getCategory();
                    this.verified = entry.hasReputation();
                }
            }
        }
        else if (BlockManager.hasBlock(context, number)) {
            //Check device blacklist

            userSpam = false;

            // A device block copies the same spam fields but leaves userSpam false.
            if (nidbEntry != null) {
                if (nidbEntry.isSpamRisk()) {
                    photoRef = nidbEntry.getReputation();
                    spamCategory = nidbEntry.getCategory();
                    verified = nidbEntry.hasReputation();
                }
            }

            if (entry != null) {
                if (entry.isSpamRisk()) {
                    photoRef = entry.getReputation();
                    spamCategory = entry.getCategory();
                    verified = entry.hasReputation();
                }
            }
        } else if ((((nidbEntry != null) && (nidbEntry.isSpamRisk())) || ((entry != null) && (entry.isSpamRisk())))
                && (entry == null || !entry.isParsed())) {
            // Reached only when a source is a spam risk and the lookup entry is absent or
            // unparsed; a parsed lookup entry that is a spam risk leaves userSpam false.
            userSpam = true;

            if (nidbEntry != null) {
                if (nidbEntry.isSpamRisk()) {
                    photoRef = nidbEntry.getReputation();
                    spamCategory = nidbEntry.getCategory();
                    verified = nidbEntry.hasReputation();
                }
            }

            if (entry != null && entry.isSpamRisk()) {
                photoRef = entry.getReputation();
                spamCategory = entry.getCategory();
                verified = entry.hasReputation();
            }
        }

        // The lookup entry's status wins even when it is not STATUS_FOUND; the NIDB status applies
        // only when there is no lookup entry.
        if (entry != null) {
            category = entry.getStatus();
        } else if (nidbEntry != null) {
            category = nidbEntry.getStatus();
        }

        if (entry != null && category == LookupEntry.STATUS_FOUND)
        {
            // A found but unparsed entry keeps only its caller name in lookupId and returns early,
            // with resolved false and the display fields empty.
            if (!entry.isParsed()) {
                lookupId = entry.getCallerName();
                return;
            }

            resolved = true;

            displayName = entry.getCity();

            // Falls back to the normalized number from locationInfo, or stays empty when
            // locationInfo was null.
            if (TextUtils.isEmpty(displayName))
                displayName = cachedName;

            secondaryName = entry.getEmail();
            photoUrl = entry.getBrandedImage(context);

            //logo url
            email = entry.getLogoUrl();
            //branded name
            website = entry.getDisplayName();

            state = entry.getEnterprise();
            city = entry.getEnterpriseId();

            country = entry.getProviderId();
            alternateName = entry.getState();

            // Falls back to the country code from locationInfo.
            if (TextUtils.isEmpty(alternateName))
                alternateName = localName;

            address = entry.getTagLine();
            zipCode = entry.getOrganizationType();
            pictureCategory = entry.getWebsiteUrl();
        }
        else if (nidbEntry != null && nidbEntry.isParsed())
        {
            // Reached when there is no found lookup entry; nidbEntry may already be null from the
            // reputation check above.
            resolved = true;

            displayName = nidbEntry.getCity();

            if (TextUtils.isEmpty(displayName))
                displayName = cachedName;

            secondaryName = nidbEntry.getEmail();
            photoUrl = nidbEntry.getBrandedImage(context);

            //logo url
            email = nidbEntry.getLogoUrl();
            //branded name
            website = nidbEntry.getDisplayName();

            state = nidbEntry.getEnterprise();
            city = nidbEntry.getEnterpriseId();

            country = nidbEntry.getProviderId();
            alternateName = nidbEntry.getState();

            if (TextUtils.isEmpty(alternateName))
                alternateName = localName;

            address = nidbEntry.getTagLine();
            zipCode = nidbEntry.getOrganizationType();
            pictureCategory = nidbEntry.getWebsiteUrl();
        }
    }

}
