package app.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.talmelix.test.AppRunner;

@RunWith(AppRunner.class)
public class SipRowDataTest {
    private static String invite(String... headers) {
        final StringBuilder sb = new StringBuilder("INVITE sip:+12125550123@ims.example;user=phone SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP pcscf.example:5060;branch=z9hG4bK776asdhds\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <tel:+13125550199>;tag=1928301774\r\n"
                + "To: <tel:+12125550123>\r\n"
                + "Call-ID: a84b4c76e66710@pcscf.example\r\n"
                + "CSeq: 314159 INVITE\r\n");
        for (String h : headers) {
            sb.append(h).append("\r\n");
        }
        return sb.append("Content-Length: 0\r\n\r\n").toString();
    }

    @Test
    public void inviteHeadersGiveNameNumberFlagsReputationAndPicture() {
        final SipRowData row = new SipRowData(invite(
                "P-Asserted-Identity: \"ACME Corp\" <tel:+13125550199;verstat=TN-Validation-Passed>",
                "P-Com.NameId-Name-Flags: fnf=true;m2m=false;transient=true;oldser=17;newser=18;urep=spam",
                "P-Com.NameId-Reputation: verstat=TN-Validation-Passed;score=90",
                "P-Com.NameId-Picture: <https://cdn.callerid.example/pics/a/b.png?s=1>",
                "P-Com.NameId-Extended-Name-First: \"John\"",
                "P-Com.NameId-Extended-Name-Last: \"Smith\"",
                "P-Com.NameId-Extended-Name-Company: \"ACME Corp\""));

        assertEquals("ACME Corp", row.getSdpBody());
        assertEquals("3125550199", row.getSdpOrigin());
        assertEquals("TN-Validation-Passed", row.sdpInfo.getVerstat());
        assertEquals(8 | 2, row.getFlags());
        assertEquals("17", row.getMediaFormat());
        assertEquals("18", row.getMediaLine());
        assertEquals("{\"urep\":\"spam\"}", row.contentInfo.getExtras());
        assertEquals("{\"score\":\"90\"}", row.getContentType());
        assertEquals("pics", row.getPathPrefix());
        assertEquals("https://cdn.callerid.example/a/b.png?s=1", row.getPathRemainder());
        assertEquals("John", row.getViaHeader());
        assertEquals("Smith", row.getToAddress());
        assertEquals("ACME Corp", row.getFromUser());
    }

    @Test
    public void sipIdentityGivesUserNumberAndVerstatFromTheUserPart() {
        final SipRowData row = new SipRowData(invite(
                "P-Asserted-Identity: \"Jane\" <sip:+13125550199;verstat=TN-Validation-Failed@ims.example;user=phone>"));
        assertEquals("Jane", row.getSdpBody());
        assertEquals("3125550199", row.getSdpOrigin());
        assertEquals("TN-Validation-Failed", row.sdpInfo.getVerstat());
        assertEquals(0, row.getFlags());
        assertNull(row.getContentType());
    }
}
