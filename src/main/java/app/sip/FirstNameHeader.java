/*
 * Reads the P-Com.NameId-Extended-Name-First header from a request and keeps its de-quoted,
 * trimmed value, returning null when the header is absent or its text does not split on ':' into
 * exactly two parts.
 */
package app.sip;

import com.talmelix.hs.client.utils.StringUtils;
import javax.sip.header.Header;
import javax.sip.message.Request;

public class FirstNameHeader {

    private String value;

    private FirstNameHeader() {
        super();
    }

    public static FirstNameHeader parse(Request request) {
        Header hdr;

        // Any colon inside the value makes the split longer than two, so such a header produces
        // null rather than a truncated name.
        if ((null != (hdr = request.getHeader("P-Com.NameId-Extended-Name-First"))) &&
                (hdr.toString().split(":").length == 2)) {
            FirstNameHeader firstName = new FirstNameHeader();
            String[] allVals = hdr.toString().split(":");
            firstName.setValue(allVals[1].trim());
            return firstName;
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
