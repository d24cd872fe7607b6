/*
 * Reads the device call log through the ContentResolver and turns rows into JSON objects. The
 * filter methods store a SQL selection and close any open cursor. open2 then queries lazily, only
 * when no cursor is held, sorts newest first and records the column indexes the readers use.
 * getUniqueCallLogNumbers2 walks the cursor and keeps the first row for each number.
 * getCallLogEntry2 reads one row by position and can relabel it as blocked when its date falls
 * near a time in blockedTimes. The cursor and column indexes are shared instance state, so the
 * needed order is filter, open2, read, then close; open2, close and getCallLogEntry2 are
 * synchronized on the instance.
 */
package com.talmelix.icslib;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogHelper
{
    private Context context;
    /**
     * Passed to the provider as QUERY_ARG_LIMIT when open2 runs; the one-argument constructor
     * leaves it at 0.
     */
    private int limit;

    /**
     * Call timestamps in milliseconds; getCallLogEntry2 marks a row blocked when its date is
     * within two seconds of any of them.
     */
    private JSONArray blockedTimes = null;

    //call log

    private Cursor cursor;
    /**
     * Column indexes of the current cursor, set by open2 and valid only until close or the next
     * query.
     */
    private int numberColumn;
    private int dateColumn;
    private int typeColumn;
    private int durationColumn;
    private int newColumn;
    private int nameColumn;
    private int numberTypeColumn;
    private int numberLabelColumn;

    /**
     * Set by filterByNumber or filterByTypes and read by open2; the selection is null until a
     * filter is applied.
     */
    private String selection;
    private String[] selectionArgs;

    //-------------------------------------------------------------------------

    public CallLogHelper(Context context) {
        this.context = context;

        //limit the number of rows
        limit = 0;
    }

    //-------------------------------------------------------------------------

    // This is an alternate constructor to limit the number of rows by providing limit
    public CallLogHelper(Context context, int limit) {
        this.context = context;

        this.limit = limit;
    }

    //-------------------------------------------------------------------------

    public ArrayList getUniqueCallLogNumbers2(int[] types, int limit)
    {
        // limit also sizes the list, so a negative value throws before any query runs.
        ArrayList<JSONObject> numbers = new ArrayList(limit);

        // filterByTypes closes the old cursor, so open2 runs a fresh query with these types and
        // the new limit, and iteration starts before the first row.
        filterByTypes(types);
        this.limit = limit;
        open2();

        HashMap<String, Boolean> uniqueNumbers = new HashMap<String, Boolean>();
        // open2 leaves the cursor null when the permission is missing or the query fails, and the
        // result is then an empty list.
        if ((cursor == null))
        {
            return numbers;
        }

        while (cursor.moveToNext())
        {
            String callerId = cursor.getString(numberColumn);

            // skip special caller IDs
            if (callerId.equals("-1"))
                continue;

            if (callerId.equals("-2"))
                continue;

            if (callerId.equals("-3"))
                continue;

            // Rows come newest first, so the row kept for a number carries its latest call. The
            // check uses the raw string, before trimming and prefix removal, so +15551234567 and
            // 15551234567 give two entries with the same output number.
            if (uniqueNumbers.containsKey(callerId))
                continue;

            // Add the new number to the unique list.
            uniqueNumbers.put(callerId, true);
            JSONObject json = new JSONObject();

            try {
                // With a calling code of 1, both +15551234567 and 15551234567 become 5551234567;
                // other numbers are kept as trimmed.
                String defaultCountryCallingCode = IcsConfig.getInstance(context).getString("ics_default_country_calling_code");
                callerId = callerId.trim();
                if (callerId.startsWith("+" + defaultCountryCallingCode))
                    callerId = callerId.substring(("+" + defaultCountryCallingCode).length());
                else if (callerId.startsWith(defaultCountryCallingCode))
                    callerId = callerId.substring((defaultCountryCallingCode).length());

                json.put("number", callerId)
                        .put("type", typeLabel(cursor.getInt(typeColumn)))
                        .put("date", cursor.getLong(dateColumn));

                numbers.add(json);
            }
            catch (JSONException e) {
                if (ICS.debugLogging) Log.e("com.talmelix.icslib.CallLog", "JSON exception in getUniqueCallLogNumbers()::: " + e.toString());
            }
        }
        // The cursor stays open after this returns; close releases it.
        return numbers;
    }

    //-------------------------------------------------------------------------

    public synchronized int open2() {

        // Either call log permission is enough to attempt the query; a SecurityException is still
        // caught below.
        if (ICSUtils.checkAppPermission(context, Manifest.permission.READ_CALL_LOG) || ICSUtils.checkAppPermission(context, Manifest.permission.WRITE_CALL_LOG)) {

            // An open cursor is reused without a query and the method then returns 0, so the
            // return value is a row count only after a fresh query.
            if (cursor == null) {
                try {
                    if (ICS.debugLogging)
                        Log.d("com.talmelix.icslib.CallLog", "open()::: start call log query time = " + ICSUtils.formatReadableTime(System.currentTimeMillis()));

                    String[] sortColumns = {Calls.DATE};

                    // The selection, sort and limit go into a query Bundle; sorting the date
                    // column descending puts the newest call first.
                    Bundle queryArgs = new Bundle();
                    queryArgs.putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                    queryArgs.putStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                    queryArgs.putStringArray(android.content.ContentResolver.QUERY_ARG_SORT_COLUMNS, sortColumns);
                    queryArgs.putInt(android.content.ContentResolver.QUERY_ARG_SORT_DIRECTION, android.content.ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                    queryArgs.putInt(android.content.ContentResolver.QUERY_ARG_LIMIT, limit);
                    // A null projection returns every column, so each getColumnIndex call below
                    // can find its column.
                    cursor = context.getContentResolver().query(Calls.CONTENT_URI, null, queryArgs, null);

                    if (ICS.debugLogging)
                        Log.d("com.talmelix.icslib.CallLog", "open()::: end call log query time = " + ICSUtils.formatReadableTime(System.currentTimeMillis()));

                } catch (SecurityException e) {
                    if (ICS.debugLogging)
                        Log.e("com.talmelix.icslib.CallLog", "exception in open()::: permission checking did not work, " + e);

                } catch (Exception e) {
                    if (ICS.debugLogging)
                        Log.e("com.talmelix.icslib.CallLog", "exception in open()::: " + e);
                }

                // Both exception paths leave cursor null, and the provider may also return null;
                // in each case the method returns 0.
                if (cursor == null)
                {
                    if (ICS.debugLogging) Log.w("com.talmelix.icslib.CallLog", "open()::: can't run query for call log");
                    return 0;
                }

                int numCallLogLookups = cursor.getCount();

                if (ICS.debugLogging)
                    Log.d("com.talmelix.icslib.CallLog","CallLog.open()::: total call log entries returned = " + numCallLogLookups);

                // getColumnIndex returns -1 for a column the provider does not supply.
                numberColumn = cursor.getColumnIndex(Calls.NUMBER);
                dateColumn = cursor.getColumnIndex(Calls.DATE);
                typeColumn = cursor.getColumnIndex(Calls.TYPE);
                durationColumn = cursor.getColumnIndex(Calls.DURATION);
                newColumn = cursor.getColumnIndex(Calls.NEW);
                nameColumn = cursor.getColumnIndex(Calls.CACHED_NAME);
                numberTypeColumn = cursor.getColumnIndex(Calls.CACHED_NUMBER_TYPE);
                numberLabelColumn = cursor.getColumnIndex(Calls.CACHED_NUMBER_LABEL);

                return numCallLogLookups;
            }

        } else if (ICS.debugLogging) Log.w("com.talmelix.icslib.CallLog", "open()::: can't access call log don't have READ_CALL_LOG permission.");

        return 0;
    }

    //-------------------------------------------------------------------------

    public synchronized void close() {
        // Setting the field to null makes the next open2 run the query again.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Maps CallLog type codes to short labels; any other code, such as voicemail, gives ?.
     */
    private String typeLabel(int type) {
        switch (type) {
            case Calls.OUTGOING_TYPE:
                return "out";

            case Calls.INCOMING_TYPE:
                return "in";

            case Calls.MISSED_TYPE:
                return "missed";

            case Calls.REJECTED_TYPE:
                return "rejected";

            case Calls.BLOCKED_TYPE:
                return "blocked";

            default:
                return "?";
        }
    }

    //-------------------------------------------------------------------------

    public void setBlockedTimes(JSONArray blockedTimes) {
        this.blockedTimes = blockedTimes;
    }

    //-------------------------------------------------------------------------

    public synchronized JSONObject getCallLogEntry2(int position) {

        // With no open cursor, or a position outside the rows, the result is an empty object.
        if (cursor == null)
            return emptyJson();

        if (!cursor.moveToPosition(position))
            return emptyJson();

        String callerId = cursor.getString(numberColumn);

        // special caller IDs are left unchanged
        if (!callerId.equals("-1") && !callerId.equals("-2")) {
            callerId.equals("-3");
        }

        String type = typeLabel(cursor.getInt(typeColumn));

        JSONObject json = new JSONObject();

        try
        {
            // Example: an entry at 10000 ms and a blocked time of 11500 ms differ by 1500, inside
            // the open two-second window, so type becomes blocked; times exactly 2000 apart do not
            // match.
            if (blockedTimes != null)
            {
                long entryDate = cursor.getLong(dateColumn);
                for (int i = 0; i < blockedTimes.length(); ++i) {
                    long blockedDate = blockedTimes.getLong(i);
                    long millisGap = 2 * 1000L;
                    if ((entryDate > blockedDate - millisGap) && (entryDate < blockedDate + millisGap)) {
                        type = "blocked";
                        break;
                    }
                }
            }

            // org.json drops a key whose value is null, so cached_name is absent when the provider
            // has no cached name.
            json.put("type", type).put("date", cursor.getLong(dateColumn)).put("cached_name", cursor.getString(nameColumn));

        } catch (JSONException e) {
            if (ICS.debugLogging) Log.e("com.talmelix.icslib.CallLog", "JSON exception in getCallLogEntry()::: " + e.toString());
        }

        return json;
    }

    //-------------------------------------------------------------------------

    private JSONObject emptyJson() {
        return new JSONObject();
    }

    //-------------------------------------------------------------------------

    public void startCallLog() {
        try {
            // Asks the system to show the call log; when no app handles the intent, the failure is
            // only logged.
            Intent callLog = new Intent(Intent.ACTION_VIEW);
            callLog.setDataAndType(CallLog.Calls.CONTENT_URI, CallLog.Calls.CONTENT_TYPE);
            context.startActivity(callLog);

        } catch (ActivityNotFoundException e) {
            if (ICS.debugLogging) Log.d("com.talmelix.icslib.CallLog","startCallLog::: intent does not resolve to available application");
        }
    }

    //-------------------------------------------------------------------------

    public void filterByNumber(String number) {
        // Matches any number that contains the text, and % or _ inside it act as LIKE wildcards.
        // Closing the cursor makes the next open2 use this filter.
        selection = CallLog.Calls.NUMBER + " LIKE ?";
        selectionArgs = new String[] {"%" + number + "%"};
        close();
    }

    //-------------------------------------------------------------------------

    public void filterByTypes(int[] types) {
        // For types {1, 3} the selection becomes type = 1 OR type = 3; an empty array gives an
        // empty selection.
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<types.length; i++) {
            if (i > 0)
                sb.append(" OR ");
            sb.append(CallLog.Calls.TYPE + " = " + types[i]);
        }
        selection = sb.toString();
        // The types are written into the SQL, so no arguments are bound.
        selectionArgs = null;
        close();
    }
}
