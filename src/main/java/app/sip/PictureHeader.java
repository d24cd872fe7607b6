/*
 * Parses the P-Com.NameId-Picture header into a single string value, returning null when the
 * header is absent or has no colon. Unlike the other name headers, everything after the first
 * colon is kept, and a value wrapped in angle brackets is unwrapped.
 */
package app.sip;

import android.util.Log;

import com.talmelix.hs.client.core.Constants;
import javax.sip.header.Header;
import javax.sip.message.Request;

/**
 * Parses the P-Com.NameId-Picture header; angle brackets around the value are removed.
 */
public class PictureHeader {

    private static final boolean tracing = Constants.BACKGROUND_TRACING;
    private String value;

    private PictureHeader() {
        super();
    }

    public static PictureHeader parse(Request request) {
        Header hdr;
        String val;

        if (null != (hdr = request.getHeader("P-Com.NameId-Picture"))) {
            val = hdr.toString();
            int colon = val.indexOf(':');
            if (colon != -1) {
                PictureHeader picture = new PictureHeader();
                // Only the first colon separates name from value, so colons inside the value
                // survive.
                val = val.substring(colon + 1).trim();
                int len = val.length();
                int so, eo;
                // Unwrapping needs a '<' and a later '>'; for "<img:1>" the result is "img:1".
                // Text outside the brackets is dropped, and a lone or reversed bracket leaves the
                // value as is.
                if (((so = val.indexOf('<')) >= 0) && ((eo = val.indexOf('>')) > so)) {
                    val = val.substring(so + 1, eo).trim();
                    if (tracing) Log.i("hs/PictureHeader", "Removed angle brackets: " + val);
                }
                picture.setValue(val);
                return picture;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
