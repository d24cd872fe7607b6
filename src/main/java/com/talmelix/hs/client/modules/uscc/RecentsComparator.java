/*
 * Sorts JSON objects by a long field named at construction, newest first. A pair where either
 * object lacks a readable long in that field compares as equal.
 */
package com.talmelix.hs.client.modules.uscc;

import android.util.Log;

import com.talmelix.hs.client.core.Constants;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentsComparator implements Comparator {
    private final boolean tracing = Constants.TRACING;
    private final String logTag = "hs/modules/uscc/comparator";
    private String fieldName;

    public RecentsComparator(String field){
        fieldName = field;
    }

    /**
     * Compares obj2 against obj1 so that larger values, such as 2000 vs 1000, sort first.
     */
    public int compareField(JSONObject obj1, JSONObject obj2){
        int retVal = 0;

        try{
            Long datetime1 = obj1.getLong(fieldName);

            Long datetime2 = obj2.getLong(fieldName);

            // descending order: newest first
            retVal = datetime2.compareTo(datetime1);

        } catch(JSONException e){
            if(tracing) Log.e(logTag, "exception in RecentsComparator.compare()::: " + e.toString());
        }

        return retVal;
    }

    /**
     * Raw Comparator: any element that is not a JSONObject throws ClassCastException here.
     */
    @Override
    public int compare(Object obj1, Object obj2) {
        return compareField((JSONObject)obj1, (JSONObject)obj2);
    }
}
