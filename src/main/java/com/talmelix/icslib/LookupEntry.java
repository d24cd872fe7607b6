/*
 * Holds one caller lookup result as mutable fields, which start as empty strings, a reputation
 * sentinel and a default status. Subclasses fill the fields from service JSON through
 * parseNidbData2 and parseBrandedCallerData2, or directly through the setters, and the getters
 * expose them, some with capitalization or trimming applied on read. Both parse methods write to
 * the same fields: each can overwrite reputation and clear mdnFound, and branded parsing can also
 * set callerName and displayName. Neither parse method resets a field whose key the JSON lacks, so
 * values set earlier survive a later parse.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LookupEntry {
	/**
	 * Status values held in status: an entry starts at STATUS_DEFAULT and moves to STATUS_FOUND
	 * when a non-empty caller name is set or a subclass marks a result as found.
	 */
	public static int STATUS_DEFAULT = 0;
	public static int STATUS_FOUND = 1;
	public static int STATUS_NO_RESULT = 2;
	/**
	 * Sentinel held in reputation until a JSON reputation or setReputation replaces it;
	 * hasReputation compares against it ignoring case.
	 */
	public static String DEFAULT_REPUTATION = "-99";

	/**
	 * Set at the very start of parseBrandedCallerData2, before any key is read, so it stays true
	 * even if parsing then throws; parseNidbData2 never touches it.
	 */
	protected boolean parsed = false;

	protected String city = "";
	protected String email = "";
	protected String rawNumber = "";
	protected String logoUrl = "";
	protected String displayName = "";
	protected String state = "";
	protected String tagLine = "";
	protected String organizationType = "";
	protected String enterpriseId = "";
	protected String enterprise = "";
	protected String providerId = "";
	protected String websiteUrl = "";

	/**
	 * Preference key that getBrandedImage looks up; it is filled with the image manager's current
	 * image id after a logo URL is parsed.
	 */
	protected String brandedImagePath = "";
    protected String carrier = "";
    protected String category = ""; // spammer, spoofer, scammer, etc.
    protected boolean valid = true;
    protected String lineType = "";
    protected String number = "";
	/**
	 * Cleared by either parse method on a JSONException; subclass constructors set it when a
	 * result is found.
	 */
	protected boolean mdnFound = false;
	protected String callerName = "";
	protected String reputation = DEFAULT_REPUTATION;
    protected int status = STATUS_DEFAULT;

	/**
	 * Backing JSON for toJsonString; null until a subclass stores one or toJsonString creates an
	 * empty object.
	 */
	protected JSONObject rawJson = null;

	/**
	 * Returns the stored JSON text. If nothing was stored, it creates and keeps an empty object,
	 * so this and every later call return the same empty form and never null.
	 */
	public String toJsonString() {
        if (rawJson != null) {
            return rawJson.toString();
        }

	    rawJson = new JSONObject();
        return rawJson.toString();
    }

    public String getCity() {
		return city;
	}

    public String getEmail() {
		return email;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getState() {
        return state;
    }

    /**
     * Reads the image string from the branded image preferences under brandedImagePath. When that
     * key is not present, it returns the default logo path from BrandedCallerManager instead.
     */
    public String getBrandedImage(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ics_branded_images_prefs", Context.MODE_PRIVATE);
        if (pref.contains(brandedImagePath)) {
            return pref.getString(brandedImagePath, "");
        } else {
            return BrandedCallerManager.getDefaultLogoPath2(context);
        }
    }

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setLineType(String lineType) {
		this.lineType = lineType;
	}

	/**
	 * Ignores null or empty names, so the existing name and status are kept; a non-empty name also
	 * marks the entry STATUS_FOUND.
	 */
	public void setCallerName(String callerName) {
		if (!TextUtils.isEmpty(callerName)){
		    this.callerName = callerName;
		    this.status = STATUS_FOUND;
        }
	}

	public void setReputation(String reputation) {
		this.reputation = reputation;
	}

    /**
     * Maps a raw category by prefix, checked in the order scam, spam, spoo, so any value matching
     * none of these, robo and tele prefixes included, becomes the robocaller label. Example:
     * "spammer-list" yields "spammer", and "telemarketer" yields "non-compliant robocaller". The
     * prefix test is case-sensitive, so "Scammer" also yields the robocaller label, and a null
     * category throws NullPointerException.
     */
    protected String mapCategory(String category) {
        // spammer, scammer, and spoofer have priority over robocallers and telemarketers
        if (category.startsWith("scam")) {
            category = "scammer";
        } else if (category.startsWith("spam")) {
            category = "spammer";
        } else if (category.startsWith("spoo")) {
            category = "spoofer";
        } else if (category.startsWith("robo")) {
            category = "non-compliant robocaller";
        } else if (category.startsWith("tele")) {
            category = "non-compliant robocaller";
        } else {
            category = "non-compliant robocaller";
        }
        return category;
    }
	
	/**
	 * Copies branded-caller fields from the JSON, skipping any key that is absent or JSON null so
	 * that current values remain. When displayName is still empty, it uses the name from
	 * CallerIdService.extractName unless that name equals "Unlisted" in any case. A JSONException
	 * stops parsing at the failing key, leaves the fields already read in place, and clears
	 * mdnFound.
	 */
	protected void parseBrandedCallerData2(Context context, JSONObject jsonObject) {
		parsed = true;
    	if (ICS.debugLogging) {
       		Log.d("com.talmelix.icslib.LookupEntry", "parseBrandedCallerData():::");
    	}
        try {
			if (!jsonObject.isNull("displayName")) {
				displayName = jsonObject.getString("displayName");
			}
			if (TextUtils.isEmpty(displayName)) {
				callerName = CallerIdService.extractName(jsonObject);
				if (!callerName.equalsIgnoreCase("Unlisted")) {
					displayName = callerName;
				}
			}
			if (!jsonObject.isNull("reputation")) {
			    // Read as an int and stored as its decimal string, so a JSON value of -3 becomes
			    // "-3"; a non-numeric value throws and ends parsing.
			    reputation = String.valueOf(jsonObject.getInt("reputation"));
			}
			if (!jsonObject.isNull("organizationType")) {
				organizationType = jsonObject.getString("organizationType");
			}
			if (!jsonObject.isNull("enterpriseId")) {
				enterpriseId = jsonObject.getString("enterpriseId");
			}
			if (!jsonObject.isNull("enterprise")) {
				enterprise = jsonObject.getString("enterprise");
			}
			if (!jsonObject.isNull("providerId")) {
				providerId = jsonObject.getString("providerId");
			}
			if (!jsonObject.isNull("tagLine")) {
				tagLine = jsonObject.getString("tagLine");
			}
			if (!jsonObject.isNull("email")) {
				email = jsonObject.getString("email");
			}
			if (!jsonObject.isNull("websiteUrl")) {
				websiteUrl = jsonObject.getString("websiteUrl");
			}
			if (!jsonObject.isNull("city")) {
				city = jsonObject.getString("city");
			}
			if (!jsonObject.isNull("state")) {
				state = jsonObject.getString("state");
			}
			if (!jsonObject.isNull("logoUrl")) {
            	logoUrl = jsonObject.getString("logoUrl");

        		// The image id, not the URL, becomes brandedImagePath, which is the preference key
        		// getBrandedImage reads later.
        		BrandedCallerManager manager = new BrandedCallerManager(context, logoUrl, "small-logo", "");
        		manager.processImages2();
        		brandedImagePath = manager.getCurrentImageId();
			}
        } catch (JSONException x) {
        	mdnFound = false;
        	if (ICS.debugLogging) {
          		Log.e("com.talmelix.icslib.LookupEntry",
           			"exception in parseBrandedCallerData()::: " + x.toString());
        	}
        }
    }

	/**
	 * Copies reputation, the mapped category, line type and carrier from the JSON; absent or null
	 * keys leave fields unchanged. The line type key is spelled "linetype" in lowercase. A
	 * JSONException, for example from a reputation that is not an integer, stops further reads and
	 * clears mdnFound.
	 */
	protected void parseNidbData2(JSONObject jsonObject) {
    	if (ICS.debugLogging) {
       		Log.d("com.talmelix.icslib.LookupEntry", "parseNidbData():::");
    	}
        try {
        	if (!jsonObject.isNull("reputation")) {
            	reputation = String.valueOf(jsonObject.getInt("reputation"));
			}
			if (!jsonObject.isNull("category")) {
				String name = jsonObject.getString("category");
    			// spammer, scammer, and spoofer have priority over robocallers and telemarketers
    			category = mapCategory(name);
			}
			if (!jsonObject.isNull("linetype")) {
            	lineType = jsonObject.getString("linetype");
			}
			if (!jsonObject.isNull("carrier")) {
           		carrier = jsonObject.getString("carrier");
			}
        } catch (JSONException x) {
        	mdnFound = false;
        	if (ICS.debugLogging) {
          		Log.e("com.talmelix.icslib.LookupEntry",
           			"exception in parseNidbData()::: " + x.toString());
        	}
        }
    }

	public void setStatus(int status) {
		this.status = status;
	}

    public String getTagLine() {
        return tagLine;
    }

    public String getOrganizationType() {
        return organizationType;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public String getEnterprise() {
        return enterprise;
    }

    public String getProviderId() {
        return providerId;
    }

    /**
	 * Gets the carrier.
	 */
    public String getCarrier() {
		// The raw carrier is stored; capitalization through ICSUtils.capitalize is applied on each
		// read.
		return ICSUtils.capitalize(carrier);
	}

	/**
	 * Gets caller category, e.g., spammer, scammer, spoofer.
	 */
    public String getCategory() {
		return category;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Gets carrier line type.
	 */
    public String getLineType() {
		return ICSUtils.capitalize(lineType);
	}
	
	public String getNumber() {
		return number;
	}
	
	public String getCallerName() {
		// Trims on read, so surrounding spaces stored in the field never reach callers.
		return callerName.trim();
	}
	
	public String getReputation() {
		return reputation;
	}

    public int getStatus() {
        return status;
    }

    public boolean isParsed() {
        return parsed;
    }

    public boolean hasReputation() {
        // False only while reputation still equals the -99 sentinel; a null reputation set through
        // setReputation throws NullPointerException here.
        return !reputation.equalsIgnoreCase(DEFAULT_REPUTATION);
    }

    public boolean isMdnFound() {
        return mdnFound;
    }

    public boolean isSpamRisk() {
        // True only for the exact strings -1 through -4; other values such as -5, the -99 sentinel
        // or positive numbers give false, and a null reputation throws.
        return reputation.equalsIgnoreCase("-1") ||
                reputation.equalsIgnoreCase("-2") ||
                reputation.equalsIgnoreCase("-3") ||
                reputation.equalsIgnoreCase("-4");
    }
}
