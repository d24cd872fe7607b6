package com.talmelix.icslib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * City and state of a number, looked up by its area code and exchange. The table comes from the
 * city-id file that FirebaseService downloads into the files directory: one "NPANXX,City,ST" line
 * per exchange (a 3-digit key covers a whole area code).
 */
public class CityIdCache {
    private static final CityIdCache instance = new CityIdCache();
    private final HashMap<String, String[]> table = new HashMap<>();

    public static CityIdCache getInstance() {
        return instance;
    }

    public synchronized void reload(Context context) {
        table.clear();
        File file = new File(context.getFilesDir(), context.getString(R.string.ics_cityid_file));
        if (!file.exists()) return;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                if (fields.length == 3) table.put(fields[0].trim(), new String[] {fields[1].trim(), fields[2].trim()});
            }
        } catch (IOException e) {
            if (ICS.debugLogging) Log.e("com.talmelix.icslib.CityIdCache", "exception in reload()::: " + e);
        }
    }

    /**
     * index is where the national number starts in number; -1 skips a leading "1" of an 11-digit
     * number. Returns null when neither the exchange nor the area code is known.
     */
    public synchronized PhoneNumberKey getLocation(String number, int index) {
        if (number == null) return null;
        if (index < 0) index = (number.length() == 11 && number.startsWith("1")) ? 1 : 0;
        if (number.length() < index + 6) return null;
        String[] entry = table.get(number.substring(index, index + 6));
        if (entry == null) entry = table.get(number.substring(index, index + 3));
        return entry == null ? null : new PhoneNumberKey(entry[0], entry[1]);
    }
}
