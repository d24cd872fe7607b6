/*
 * Turns the P-Com.NameId-Name-Flags header into typed fields. The header text must split on ':'
 * into exactly two parts; the value is then read as ';'-separated key=value pairs. A fixed set of
 * keys, matched case-insensitively, is stored through setters and recorded with markSeen. Keys
 * from the knownKeys list are gathered into a JSON object that becomes the extras value. All other
 * pairs are only logged.
 */
package app.sip;

import com.talmelix.hs.client.core.Constants;
import javax.sip.header.Header;
import javax.sip.message.Request;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.TraceLog;

/**
 * This object encapsulates the P-Com.NameId-Name-Flags Header.
 */
public class NameFlagsHeader {

    /**
     * Matched case-sensitively by isKnownKey, unlike the named keys in parse, so "URep" would be
     * logged as ignored while "urep" is collected into the JSON extras.
     */
    private static final String [] knownKeys = {"urep", "ucat", "lt", "crn", "csdi", "comment" };

    private static final boolean tracing = Constants.BACKGROUND_TRACING;

    /**
     * Seen flags record that a key appeared at all, separately from its value, since boolean
     * values default to false and string values to null.
     */
    private boolean fnfSeen = false;
    private boolean m2mSeen = false;
    private boolean transientSeen = false;
    private boolean oldserSeen = false;
    private boolean newserSeen = false;
    private boolean rownumSeen = false;
    private boolean extrasSeen = false;

    private boolean fnfValue = false;
    private boolean m2mValue = false;
    private boolean transientValue = false;
    private String oldserValue = null;
    private String newserValue = null;
    /**
     * -1 means either that rownum was absent or that its value could not be decoded; decodeInt
     * returns the same -1 on failure.
     */
    private int rownum = -1;

    private String extrasValue = null;

    private NameFlagsHeader() {
        super();
    }

    public static NameFlagsHeader parse(Request request) {
        Header hdr;

        if (null != (hdr = request.getHeader("P-Com.NameId-Name-Flags"))) {
            JSONObject knownJson = new JSONObject();
            String[] parts = hdr.toString().split(":");
            // A header value containing a colon splits into more than two parts and the whole
            // header is rejected with null.
            if (parts.length == 2) {
                NameFlagsHeader nameFlags = new NameFlagsHeader();
                String[] flags = parts[1].trim().split(";");
                int i = 0;
                for (String flag : flags) {
                    String pair[] = flag.split("=");
                    // Pieces with no '=' or more than one, such as "fnf" or "a=b=c", are skipped
                    // silently; the index i still advances for them.
                    if (pair.length == 2) {
                        String key = pair[0].trim();
                        String val = pair[1].trim();
                        if (key.equalsIgnoreCase("oldser")) {
                            nameFlags.setOldser(val);
                            nameFlags.markSeen("oldser");
                        } else if (key.equalsIgnoreCase("newser")) {
                            nameFlags.setNewser(val);
                            nameFlags.markSeen("newser");
                        } else if (key.equalsIgnoreCase("rownum")) {
                            // Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal,
                            // so "0x1F" gives 31 and "010" gives 8; anything unparsable stores -1.
                            nameFlags.setRownum(decodeInt(val));
                            nameFlags.markSeen("rownum");
                        } else if (key.equalsIgnoreCase("fnf")) {
                            // Boolean.parseBoolean is true only for "true" in any letter case; "1"
                            // or "yes" store false but still mark the flag as seen.
                            nameFlags.setFnf(Boolean.parseBoolean(val));
                            nameFlags.markSeen("fnf");
                        } else if (key.equalsIgnoreCase("m2m")) {
                            nameFlags.setM2m(Boolean.parseBoolean(val));
                            nameFlags.markSeen("m2m");
                        } else if (key.equalsIgnoreCase("transient")) {
                            nameFlags.setTransient(Boolean.parseBoolean(val));
                            nameFlags.markSeen("transient");
                        } else if (key.equalsIgnoreCase("extras")) {
                            nameFlags.setExtras(val);
                            nameFlags.markSeen("extras");
                        } else if (isKnownKey(key)) {
                            try {
                                knownJson.put(key, val);
                            } catch (JSONException ex) {
                                TraceLog.warnIfThrowable(tracing, "hs/flags", "JSON error " + ex + " at index " + i + " in " + flags, ex);
                            }
                        } else { // Unknown keys are logged and ignored.
                            TraceLog.warnIf(tracing, "hs/flags", "Ignored flag: " + key + "=" + val);
                        }
                    }
                    ++i;
                }
                String knownString = knownJson.toString();
                // An empty JSONObject prints as "{}". When at least one known key was collected,
                // this JSON replaces any explicit extras= value, whatever the pair order:
                // "extras=x;urep=3" ends with extras {"urep":"3"}.
                if (!knownString.equals("{}")) {
                    nameFlags.setExtras(knownString);
                    nameFlags.markSeen("extras");
                }
                return nameFlags;
            }
        }
        return null;
    }

    /**
     * Catches every Throwable, including the NullPointerException or NumberFormatException from
     * decode, and maps all failures to -1.
     */
    private static int decodeInt(String number) {
        int result = -1;
        try {
            result = Integer.decode(number);
        } catch (Throwable ignored) {
        }
        return result;
    }

    private static boolean isKnownKey(String key) {
        for (String knownKey : knownKeys) {
            if (key.equals(knownKey)) return true;
        }
        return false;
    }

    public String getExtras() { return extrasValue; }

    public boolean getFnf() {
        return fnfValue;
    }

    public boolean getM2m() {
        return m2mValue;
    }

    public String getNewser() {
        return newserValue;
    }

    public String getOldser() {
        return oldserValue;
    }

    public boolean getTransient() {
        return transientValue;
    }

    public void setExtras(String extrasValue) { this.extrasValue = extrasValue; }

    /**
     * Names are matched case-insensitively; a name outside the seven listed ones changes nothing.
     */
    public void markSeen(String name) {
        if (name.equalsIgnoreCase("oldser")) {
            oldserSeen = true;
        } else if (name.equalsIgnoreCase("newser")) {
            newserSeen = true;
        } else if (name.equalsIgnoreCase("rownum")) {
            rownumSeen = true;
        } else if (name.equalsIgnoreCase("fnf")) {
            fnfSeen = true;
        } else if (name.equalsIgnoreCase("m2m")) {
            m2mSeen = true;
        } else if (name.equalsIgnoreCase("transient")) {
            transientSeen = true;
        } else if (name.equalsIgnoreCase("extras")) {
            extrasSeen = true;
        }
    }

    public void setFnf(boolean fnfValue) {
        this.fnfValue = fnfValue;
    }

    public void setM2m(boolean m2mValue) {
        this.m2mValue = m2mValue;
    }

    public void setNewser(String newserValue) {
        this.newserValue = newserValue;
    }

    public void setOldser(String oldserValue) {
        this.oldserValue = oldserValue;
    }

    public void setRownum(int rownum) {
        this.rownum = rownum;
    }

    public void setTransient(boolean transientValue) {
        this.transientValue = transientValue;
    }

}
