/*
 * Extracts caller identity from every P-Asserted-Identity header of a SIP request, treating tel
 * URIs and sip/sips URIs separately and ignoring any other scheme. The static parse walks the
 * headers in order, and each one overwrites the tel or SIP name and number fields through the
 * setters, which de-quote and clean the values. A verstat value is taken from a URI parameter, or
 * for SIP from the user part, and the first non-null one is kept. Callers then read getDisplayName
 * and getPhoneNumber2, which prefer the tel values and fall back to the SIP ones.
 */
package app.sip;

import android.util.Log;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.utils.PhoneUtils;
import com.talmelix.hs.client.utils.StringUtils;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.TelURL;
import javax.sip.address.URI;
import javax.sip.message.Request;

import gov.nist.javax.sip.address.TelURLImpl;
import gov.nist.javax.sip.header.ims.PAssertedIdentity;

import java.util.ListIterator;

import app.util.TraceLog;

public class AssertedIdentityHeader {

    /**
     * Gates only the informational per-header Log.i output in parse; warnings about conflicting
     * verstat values are logged regardless.
     */
    private static final boolean tracing = Constants.TRACING;

    private String telDisplayName;
    private String telPhoneNumber;
    private String sipDisplayName;
    private String sipUser;
    /**
     * Holds the first non-null verstat seen across all headers, in header order; later values
     * never replace it and only produce a warning when they differ.
     */
    private String verstat = null;

    private AssertedIdentityHeader() {
        super();
    }

    /**
     * Returns null only when getHeaders yields null; otherwise an instance is returned even if no
     * header had a tel or sip scheme, in which case both getters answer null.
     */
    public static AssertedIdentityHeader parse(Request request) {
        AssertedIdentityHeader assertedHeader = null;
        ListIterator headers = request.getHeaders("P-Asserted-Identity");
        if (null != headers) {
            assertedHeader = new AssertedIdentityHeader();
            while (headers.hasNext()) {
                PAssertedIdentity pAssertedIdentity = (PAssertedIdentity) headers.next();
                Address pAssertedAddress = pAssertedIdentity.getAddress();
                URI pAssertedUri = pAssertedAddress.getURI(); /* Tel or SIP */
                String scheme = pAssertedUri.getScheme();
                // For a tel URI the display name is trimmed here and de-quoted by the setter; a
                // second tel header simply overwrites the name and number from the first.
                if ("tel".equalsIgnoreCase(scheme)) {
                    String srcDname = pAssertedAddress.getDisplayName();
                    String dname = (srcDname == null) ? null :
                            srcDname.trim();
                    assertedHeader.setTelDisplayName(dname);

                    String srcTelNumber = ((TelURL)pAssertedUri).getPhoneNumber();

                    // The number is first denormalized from its tel form and then passed through
                    // cleanTelno inside setTelPhoneNumber, so two PhoneUtils steps shape the
                    // stored value.
                    String denormTelno = PhoneUtils.denormalizeTelno(srcTelNumber);
                    assertedHeader.setTelPhoneNumber(denormTelno);

                    String verstat = ((TelURLImpl)pAssertedUri).getParameter("verstat");
                    // First non-null verstat wins. A stored value is compared with each later tel
                    // value, and any mismatch, including a tel header without verstat, is only
                    // logged.
                    if (assertedHeader.getVerstat() == null) {
                        assertedHeader.setVerstat(verstat);
                    } else {
                        if (!assertedHeader.getVerstat().equals(verstat)){
                            Log.w("hs/PAIHeader","Tel verstat: " + verstat + " differs from stored");
                        }
                    }
                    if (tracing) {
                        Log.i("hs/PAIHeader","tel_display_name=" + assertedHeader.telDisplayName);
                        Log.i("hs/PAIHeader","tel_phone_number=" + assertedHeader.telPhoneNumber);
                        Log.i("hs/PAIHeader", "verstat=" + assertedHeader.getVerstat());
                    }
                } else if ("sip".equalsIgnoreCase(scheme) || "sips".equalsIgnoreCase(scheme) ) { /* Otherwise we ignore it */
                    String srcDname = pAssertedAddress.getDisplayName();
                    String dname = (srcDname == null) ? null :
                            srcDname.trim();
                    assertedHeader.setSipDisplayName(dname);

                    SipURI sipURI = (SipURI) pAssertedUri;
                    String verstat = sipURI.getParameter("verstat");
                    String user = sipURI.getUser();
                    // The raw user part, including any ";param" suffix, is stored via setSipUser,
                    // which keeps only the text before the first semicolon.
                    String saveUser = (user == null) ? null : user.trim();
                    assertedHeader.setSipUser(saveUser);

                    /* Parse user value to get verstat, if necessary */
                    if (verstat == null) {
                        // The untrimmed user string is scanned because a verstat can travel as a
                        // ";verstat=" segment inside the user part rather than as a URI parameter.
                        verstat = AssertedIdentityHeader.parseVerstat(user);
                        Log.i("hs/PAIHeader", "verstat parsed from sip_user_field = " + verstat);
                    }
                    if (assertedHeader.getVerstat() == null) {
                        assertedHeader.setVerstat(verstat);
                    } else {
                        // Unlike the tel branch, a SIP header with no verstat at all is not
                        // treated as a conflict.
                        if ((verstat !=null) && !assertedHeader.getVerstat().equals(verstat)){
                            Log.w("hs/PAIHeader","Sip verstat "+ verstat +" not consistant with final value");
                        }
                    }
                    if (tracing) {
                        Log.i("hs/PAIHeader","sip_display_name=" + assertedHeader.sipDisplayName);
                        Log.i("hs/PAIHeader","sip_user=" + assertedHeader.sipUser);
                        Log.i("hs/PAIHeader", "verstat=" + assertedHeader.getVerstat());
                    }
                }
            }
        }
        return assertedHeader;
    }

    /**
     * Splits on ';' and then on '=', returning the first segment whose key is exactly "verstat"
     * (case-sensitive, untrimmed) with a non-empty trimmed value. For "5551234;verstat=abc" the
     * pieces are "5551234" (no '=', skipped) and "verstat=abc", giving "abc"; "verstat=" or
     * "verstat=a=b" yield null.
     */
    static String parseVerstat(String sipUser) {
        if (sipUser == null) {
            return null;
        }

        String parts[] = sipUser.split(";");

        for (String i: parts) {
            String pair[] = i.split("=");
            if (pair.length == 2 && "verstat".equals(pair[0])) {
                String val = pair[1].trim();
                if (!val.isEmpty()) {
                    return val;
                }
            }
        }
        return null;
    }

    /**
     * Tel display name wins over the SIP one; an empty string is treated like a missing value, so
     * the result is either non-empty or null.
     */
    public String getDisplayName() {
        return ((null != telDisplayName) && (!telDisplayName.isEmpty())) ? telDisplayName :
            ((null != sipDisplayName) && (!sipDisplayName.isEmpty())) ? sipDisplayName : null;
    }

    /**
     * Same precedence as getDisplayName: the cleaned tel number if present, otherwise the cleaned
     * SIP user, otherwise null.
     */
    public String getPhoneNumber2() {
        return ((null != telPhoneNumber) && (!telPhoneNumber.isEmpty())) ? telPhoneNumber :
            ((null != sipUser) && (!sipUser.isEmpty())) ? sipUser : null;
    }

    String getVerstat() {
        return verstat;
    }

    public void setSipDisplayName(String name) {
        sipDisplayName = ((null != name) && (!name.isEmpty())) ? StringUtils.deQuote(name) : null;
    }

    public void setSipUser(String sipUser) {
        if ((null != sipUser) && (!sipUser.isEmpty())) {
            // Only the part before the first ';' is kept, e.g. "5551234;verstat=abc" becomes
            // "5551234" before cleaning. A string made only of semicolons, such as ";;", splits to
            // an empty array, which is why the length check exists.
            String [] strParts = sipUser.split(";");
            if (0 < strParts.length) {
                this.sipUser = PhoneUtils.cleanTelno(strParts[0]);
                TraceLog.debug("hs/PAIHeader", "Cleaned SIP user (telno); was: " + strParts[0] + " and is now: " + this.sipUser);
            } else {
                this.sipUser = null;
            }
        } else {
            this.sipUser = null;
        }
    }

    public void setTelDisplayName(String name) {
        telDisplayName = ((null != name) && (!name.isEmpty())) ? StringUtils.deQuote(name) : null;
    }

    /**
     * Null and empty both clear the field; anything else is stored after cleanTelno, with the
     * before and after values traced.
     */
    public void setTelPhoneNumber(String telPhoneNumber) {
        if ((null != telPhoneNumber) && (!telPhoneNumber.isEmpty())) {
            String rawNumber = telPhoneNumber;
            this.telPhoneNumber = PhoneUtils.cleanTelno(telPhoneNumber);
            TraceLog.debug("hs/PAIHeader", "Cleaned SIP phone number; was: " + rawNumber + " and is now: " + this.telPhoneNumber);
        } else {
            this.telPhoneNumber = null;
        }
    }

    void setVerstat(String verstat) {
        this.verstat = verstat;
    }
}
