/*
 * Reads the P-Com.NameId-Extended-Name-Company header from a request and keeps its de-quoted,
 * trimmed value, returning null when the header is missing or its text does not split into exactly
 * a name and a value.
 */
package app.sip;

import com.talmelix.hs.client.utils.StringUtils;
import javax.sip.header.Header;
import javax.sip.message.Request;

public class CompanyNameHeader {

    private String value;

    private CompanyNameHeader() {
        super();
    }

    public static CompanyNameHeader parse(Request request) {
        Header hdr;

        // The header text is split on ':', so a value that itself contains a colon gives more than
        // two parts and is rejected.
        if ((null != (hdr = request.getHeader("P-Com.NameId-Extended-Name-Company"))) &&
                (hdr.toString().split(":").length == 2)) {
            CompanyNameHeader companyVal = new CompanyNameHeader();
            String[] allVals = hdr.toString().split(":");
            companyVal.setValue(allVals[1].trim());
            return companyVal;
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
