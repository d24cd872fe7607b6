package com.talmelix.icslib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the cloud-backup list (private_lists/<uid>/spam_list/<number>), built from the JSON
 * of ICS.getStorelistItemJson2. The public fields are the stored keys, which the sync reads back.
 */
public class FirebaseStoredlistEntry {
    public int callCategory;
    public String number;
    public String dateAddedToUserSpamList;
    public String dateUserMarkedAsNotSpam;
    public String dateBlocked;
    public String dateReported;
    public boolean hasBeenReported;
    public boolean isFilterBlocked;
    public boolean isUserBlocked;
    public boolean isUserMarkedAsNotSpam;
    public boolean isUserMarkedSpam;
    public int reputation;
    public String updated;

    public FirebaseStoredlistEntry(String json) throws JSONException {
        JSONObject item = new JSONObject(json);
        callCategory = item.getInt("callCategory");
        number = item.getString("number");
        dateAddedToUserSpamList = item.optString("dateAddedToUserSpamList", null);
        dateUserMarkedAsNotSpam = item.optString("dateUserMarkedAsNotSpam", null);
        dateBlocked = item.optString("dateBlocked", null);
        dateReported = item.optString("dateReported", null);
        hasBeenReported = item.getBoolean("hasBeenReported");
        isFilterBlocked = item.getBoolean("isFilterBlocked");
        isUserBlocked = item.getBoolean("isUserBlocked");
        isUserMarkedAsNotSpam = item.getBoolean("isUserMarkedAsNotSpam");
        isUserMarkedSpam = item.getBoolean("isUserMarkedSpam");
        reputation = item.getInt("reputation");
        updated = item.optString("updated", null);
    }
}
