/*
 * Reads the P-Com.NameId-Extended-Name-Last header from a request and keeps its de-quoted, trimmed
 * value, returning null when the header is absent or its text does not split on ':' into exactly
 * two parts.
 */
package app.sip;

import com.talmelix.hs.client.utils.StringUtils;
import javax.sip.header.Header;
import javax.sip.message.Request;

public class LastNameHeader {

    private String value;

    private LastNameHeader() {
        super();
    }

    public static LastNameHeader parse(Request request) {
        Header hdr;

        // Any colon inside the value makes the split longer than two, so such a header produces
        // null rather than a truncated name.
        if ((null != (hdr = request.getHeader("P-Com.NameId-Extended-Name-Last"))) &&
                (hdr.toString().split(":").length == 2)) {
            LastNameHeader lastName = new LastNameHeader();
            String[] allVals = hdr.toString().split(":");
            lastName.setValue(allVals[1].trim());
            return lastName;
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = StringUtils.deQuote(value);
    }
}
