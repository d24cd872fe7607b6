/*
 * Keeps process-wide state for the account server in static fields: the account ID and the set of
 * licensed features. initialize loads both from the "pp.prefs" shared preferences, and every
 * change to the feature set is written back there. checkPreconditions2 checks the phone
 * permissions and that a phone number can be read. installAuthenticator makes a java.net
 * Authenticator the process default; it answers the account server's challenges with the verified
 * or entered number and a stored token. The feature queries read only the in-memory set, so until
 * initialize has run they see the empty starting set.
 */
package com.talmelix.hs.client.modules.uscc;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.utils.PhoneUtils;

import app.util.PermissionUtils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for Eras resource handling
 */
public abstract class ErasResourceManager {
	
	static final boolean tracing = Constants.TRACING;
	
	static protected String accountId = null;
	static protected volatile Map licenseCache = new HashMap();
	/**
	 * Feature set consulted by the two has methods. initialize replaces the reference;
	 * clearLicensedFeatures and addLicensedFeatures change it in place and then persist its
	 * toString form.
	 */
	static protected volatile EnumSet<UsccConstants.LicenseFeature> licensedFeatures = 
	    EnumSet.noneOf(UsccConstants.LicenseFeature.class);
	
	/**
	 * Checks whether the preconditions for calling eras have been met.
	 */
	public static boolean checkPreconditions2() 
	{
	    if (tracing) Log.d("hs/eras/res-man", "checkPreconditions()");
        boolean valid = true;
        boolean validPermissions = true;
        boolean validPermission1 = false;
        // Starts true so that below the API level checked next only READ_PHONE_STATE decides the
        // outcome.
        boolean validPermission2 = true;
        boolean validPhoneNumber = true;
        
        Context appCtx = ShellApplication.getGlobalAppContext();
        validPermission1 = PermissionUtils.isPermissionGranted(appCtx, Manifest.permission.READ_PHONE_STATE);
        // READ_PHONE_NUMBERS is also required from API 30 upward.
        if (Build.VERSION.SDK_INT > 29) {
            validPermission2 = PermissionUtils.isPermissionGranted(appCtx, Manifest.permission.READ_PHONE_NUMBERS);
        }
        if (!validPermission1 || !validPermission2) {
            validPermissions = false;
            if ((tracing) && (!validPermission1)) { Log.d("hs/eras/res-man", "checkPreconditions()::: don't have permission = Manifest.permission.READ_PHONE_STATE"); }
            if ((tracing) && (!validPermission2)) { Log.d("hs/eras/res-man", "checkPreconditions()::: don't have permission = Manifest.permission.READ_PHONE_NUMBERS"); }
        }
        // The number is looked up only with both permissions held; otherwise validPhoneNumber
        // stays true, but the result is already false through validPermissions.
        if (validPermissions) {
            String sourcePhoneNumber = PhoneUtils.getMDN(appCtx);
            // getMDN's "UNKNOWN" result counts as no number; any other returned value passes.
            validPhoneNumber = !("UNKNOWN".equals(sourcePhoneNumber));
            if (tracing) Log.d("hs/eras/res-man", "checkPreconditions()::: valid phone number = " + validPhoneNumber);
        }

        // Ensure that the required permissions were granted...
        if (!validPermissions || !validPhoneNumber) {
            valid = false;
        }

        return valid;
	}
	
	/**
	 * Replaces the process-wide java.net default Authenticator. Every later authentication
	 * challenge in the process goes through it; only the account server's are answered.
	 */
	public static void installAuthenticator(final String uid, final String serial) 
	{
	    // Captured so the callback can reach preferences and tokens whenever a challenge arrives.
	    final Context context = ShellApplication.getGlobalAppContext();
		
		Authenticator authenticator = new Authenticator() 
		{
			final AuthUtils.IdHelper idHelper;
			{
				// Built once per installed authenticator from uid and serial, then reused for
				// every challenge it answers.
				idHelper = new AuthUtils.IdHelper(uid, serial);

			}
			@Override
			protected PasswordAuthentication getPasswordAuthentication() 
			{
				String host = getRequestingHost();
				String prompt = getRequestingPrompt();
				if (tracing) Log.d("hs/eras/res-man", "in getPasswordAuthentication() with " + host + " " + prompt);
				// Only the account server's own challenges are answered; other hosts and proxies
				// get no credentials.
				String erasHost = Uri.parse(UsccModule.getErasUrl()).getHost();
				if (getRequestorType() != RequestorType.SERVER || erasHost == null || !erasHost.equalsIgnoreCase(host)) return null;
				// Runs for each answered challenge, storing a token from the host and prompt
				// before the token is read back twice below.
				AuthUtils.storeAuthToken(context, idHelper, host, prompt);
				UsccModule.authenticationChanged2(host, prompt, PhoneUtils.getUsername(context), 
				        AuthUtils.getAuthToken(context).toCharArray());
				// The user name is the verified number if there is one, else the "entered-mdn"
				// preference, else an empty string.
				String mdn = AuthUtils.getVerifiedMdn(context);
				if (TextUtils.isEmpty(mdn)) {
				    SharedPreferences sharedPref = context.getSharedPreferences("pp.prefs", 
	                        Context.MODE_PRIVATE);
				    mdn = sharedPref.getString("entered-mdn", "");
				}
				return new PasswordAuthentication(mdn, AuthUtils.getAuthToken(context).toCharArray());
			}
		};
		
		// Replaces any earlier default, so a second call leaves only the authenticator built with
		// the newest uid and serial.
		Authenticator.setDefault(authenticator);
	}
	/**
	 * check for the presence of the given license feature
	 * @param item
	 * @return true if the current user is licensed for the given feature
	 */
    static public boolean hasLicensedFeature(final UsccConstants.LicenseFeature item) 
    {
        boolean bResponse = licensedFeatures.contains(item);
        if (tracing) Log.d("hs/eras/res-man", "hasLicensedFeature is looking for " + item + 
                " in " + licensedFeatures + " returning " + bResponse);
        return bResponse;
    }
    static public boolean hasAllLicensedFeatures(final EnumSet<UsccConstants.LicenseFeature> set) 
    {
        // An empty argument set yields true even when no feature is licensed.
        boolean bResponse = licensedFeatures.containsAll(set);
        if (tracing) Log.d("hs/eras/res-man", "hasLicensedFeature is looking for the set: " + set +
                " in " + licensedFeatures + " returning " + bResponse);
        return bResponse;
    }
    
    public static void clearLicensedFeatures() {
    	// Persists as "[]", which initialize later parses back to an empty set.
    	licensedFeatures.clear();
    	persistLicensedFeatures();
    }
    
    public static void addLicensedFeatures(final EnumSet<UsccConstants.LicenseFeature> set) {
    	if (tracing) Log.d("hs/eras/res-man", "entering addLicensedFeatures: " + set + 
    			" before: " + licensedFeatures);
    	// Features already present are left as they are, so repeating a call changes nothing but
    	// rewrites the preference.
    	licensedFeatures.addAll(set);
    	persistLicensedFeatures();
    	if (tracing) Log.d("hs/eras/res-man", "entering addLicensedFeatures: " + set + 
    			" after: " + licensedFeatures);
    }
    
    
    /**
     * do the operations needed to initialize the ERAS resources: loads the
     * account ID and the licensed features from the preferences.
     * @param context
     * @return true if an existing account ID was found
     */
	public static boolean initialize(final Context context)
	{
		boolean processInit = false;
		final SharedPreferences sharedPref = context.getSharedPreferences
				("pp.prefs", Context.MODE_PRIVATE);
		
		// A missing key leaves accountId null, which selects the branch that starts with no
		// features.
		accountId = sharedPref.getString("accountId", null);
		if (accountId != null)
		{
			if (tracing) Log.d("hs/eras/res-man", "initializeErasResources - we have an existing account ID");
			processInit = true;
			String featureStr = sharedPref.getString("uscc-licensed-features", 
					EnumSet.noneOf(UsccConstants.LicenseFeature.class).toString());
			// Plain substring test on the stored text: a value such as "[ICSPartial]" matches, and
			// the whole stored list is discarded and overwritten with "[]".
			if (featureStr.contains("ICSFull") || 
					featureStr.contains("ICSPartial")) 
			{
				// a feature list still holding the old ICS items is reset
				licensedFeatures = EnumSet.noneOf(UsccConstants.LicenseFeature.class);
				persistLicensedFeatures();
			}
			else
			{
				// Parses the same toString form that persistLicensedFeatures writes; if the key is
				// absent the default "[]" gives an empty set.
				licensedFeatures = AuthUtils.parseEnumSet(UsccConstants.LicenseFeature.class, 
						sharedPref.getString("uscc-licensed-features", 
									EnumSet.noneOf(UsccConstants.LicenseFeature.class).toString()));
			}	
		}
		else
		{
			if (tracing) Log.d("hs/eras/res-man", "initializeErasResources - no existing account ID! - initializing");
			// The empty set is only held in memory here; whatever is stored in the preference is
			// left untouched.
			licensedFeatures = EnumSet.noneOf(UsccConstants.LicenseFeature.class);

		}
		
		return processInit;
	}
	   
	private static EnumSet<UsccConstants.LicenseFeature> persistLicensedFeatures() 
	{
        SharedPreferences sharedPref = ShellApplication.getGlobalAppContext().getSharedPreferences(
                "pp.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        // Stored as the EnumSet's toString text, the bracketed, comma-separated form that
        // initialize reads back.
        ed.putString("uscc-licensed-features", licensedFeatures.toString());
        // apply writes asynchronously, so the preference may lag the in-memory set briefly. The
        // returned reference is the live field, not a copy.
        ed.apply();
        return licensedFeatures;
    }
}
