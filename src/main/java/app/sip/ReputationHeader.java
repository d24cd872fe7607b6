/*
 * Parses the P-Com.NameId-Reputation header, whose text must split on ':' into exactly two parts,
 * into ';'-separated key=value pairs. The verstat pair is kept apart through setExtras; every
 * other pair goes into a JSON object whose text becomes the value. A parsed header is always
 * marked as having extras, and anything else yields null.
 */
package app.sip;

import android.util.Log;

import com.talmelix.hs.client.core.Constants;
import javax.sip.header.Header;
import javax.sip.message.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ReputationHeader {

    private static final boolean tracing = Constants.BACKGROUND_TRACING;

    private boolean extrasSeen = false;

    private String extras = null;

    private String value = null;

    private ReputationHeader() {
        super();
    }

    public static ReputationHeader parse(Request request) {
        Header hdr;

        if (null != (hdr = request.getHeader("P-Com.NameId-Reputation"))) {
            ReputationHeader reputation = null;
            JSONObject knownJson = new JSONObject();
            String[] parts = hdr.toString().split(":");
            // A colon inside the value breaks this check, leaving reputation null so the method
            // returns null below.
            if (parts.length == 2) {
                reputation = new ReputationHeader();
                String[] flags = parts[1].trim().split(";");

                int i = 0;
                for (String flag : flags) {
                    String pair[] = flag.split("=");
                    if (pair.length == 2) {
                        String key = pair[0].trim();
                        String val = pair[1].trim();
                        // The key match is case-sensitive; a repeated verstat keeps the last one,
                        // and "Verstat" would land in the JSON instead.
                        if ("verstat".equals(key)) {
                            Log.i("hs/Reputation", "verstat:"+val +" saved ");
                            reputation.setExtras(val);
                        } else {
                            // All other values go into the JSON value.
                            try {
                                knownJson.put(key, val);
                            } catch (JSONException ex) {
                                Log.w("hs/Reputation", "JSON error " + ex + " at index " + i + " in " + hdr);
                            }
                        }
                    }
                    ++i;
                }
            }
            // Reached with null only when the two-part split failed, so no JSON is ever stored for
            // a malformed header.
            if (reputation == null) {
                return null;
            }
            // With no usable pairs the value is "{}". For "a=1;verstat=v" the value becomes
            // {"a":"1"} and the extras "v".
            reputation.setValue(knownJson.toString());
            reputation.markExtrasSeen("extras");
            return reputation;
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public void setValue (String value){
        this.value = value;
    }

    public void markExtrasSeen(String name) {
        if (name.equalsIgnoreCase("extras")) {
            extrasSeen = true;
        }
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

}
