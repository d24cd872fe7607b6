package app.sip;

import android.util.Log;

import com.talmelix.hs.client.core.Constants;
import javax.sip.PeerUnavailableException;
import javax.sip.message.Request;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses one SIP message. Header-derived fields are only filled for INVITE and UPDATE requests;
 * any failure along the way leaves them null, so every getter here may return null (or 0 for
 * flags).
 */
public class SipRowData {

    private static final boolean tracing = Constants.BACKGROUND_TRACING;

    String pathRemainder;
    String pathPrefix;
    Request request;
    ReputationHeader sessionInfo;
    AssertedIdentityHeader sdpInfo;
    NameFlagsHeader contentInfo;

    public SipRowData (String msg) {
        if (tracing) Log.i("hs/SipRowData", "Sip message length: "+(msg==null?"null":msg.length()));

        javax.sip.message.MessageFactory factory = null;
        try {
            factory = javax.sip.SipFactory.getInstance().createMessageFactory();
        } catch (PeerUnavailableException e) {
            Log.e("hs/SipRowData", "PeerUnavail");
            e.printStackTrace();
        }

        // When the factory could not be created, request stays null and no field below is set.
        if (factory != null) {
            try {
                request = factory.createRequest(msg);
            } catch (ParseException e) {
                Log.e("hs/SipRowData", "Parse Exception "+e);
                e.printStackTrace();
            }
            // Other methods, and requests that failed to parse, leave sdpInfo, contentInfo,
            // sessionInfo, pathPrefix and pathRemainder null.
            if (request != null &&
                    (request.getMethod().equals("INVITE") || request.getMethod().equals("UPDATE") )) {
                sdpInfo = AssertedIdentityHeader.parse(request);
                contentInfo = NameFlagsHeader.parse(request);
                parseRequestUri();
                loadSessionInfo();
            }
        }
    }

    private void parseRequestUri() {
        final PictureHeader mh = PictureHeader.parse(request);
        if (mh == null)
            return;
        URI uri;

        try {
            uri = new URI(mh.getValue());
        } catch (URISyntaxException e) {
            Log.e("hs/SipRowData",e.toString());
            return;
        }
        String path = uri.getPath();

        // Group 1 is the first path segment and group 2 is the rest, starting with its slash:
        // "/abc/def/g" gives "abc" and "/def/g". A one-segment path such as "/abc" does not match,
        // so both path fields stay null.
        Pattern p = Pattern.compile("/(.*?)(/.*)");
        Matcher m = p.matcher(path);
        // Group 2 runs to the end of a path without line breaks, so at most one match is found.
        // This pattern always has two groups.
        while (m.find()) {
            if (m.groupCount() == 2) {
                pathPrefix = m.group(1);
                try {
                    pathRemainder = new URI(uri.getScheme(), uri.getAuthority(), m.group(2), uri.getQuery(), uri.getFragment()).toString();
                } catch (URISyntaxException e) {
                    Log.e("hs/SipRowData",e.toString());
                    return;
                }
            }
        }
    }

    private void loadSessionInfo() {
        sessionInfo = ReputationHeader.parse(request);
    }

    public String getFromUser() {
        final CompanyNameHeader fh = CompanyNameHeader.parse(request);
        if (fh == null) return null;
        return fh.getValue();
    }

    public String getSdpBody() {
        if (sdpInfo == null) return null;
        return sdpInfo.getDisplayName();
    }

    /**
     * sessionInfo takes precedence, and contentInfo extras are only the fallback when sessionInfo
     * is absent.
     */
    public String getContentType() {
        if (sessionInfo == null) {
            if (contentInfo == null) {
                return null;
            } else {
                return contentInfo.getExtras();
            }
        }
        return sessionInfo.getValue();
    }

    public String getViaHeader() {
        final FirstNameHeader vh = FirstNameHeader.parse(request);
        if (vh == null) return null;
        return vh.getValue();
    }

    /**
     * Bit values are 8 for fnf, 1 for m2m and 2 for transient, and 4 is never set. All three true
     * gives 11.
     */
    public byte getFlags() {
        if (contentInfo == null) return 0;
        byte flags = (byte) ((contentInfo.getFnf() ? 8 : 0) |
                (contentInfo.getM2m() ? 1 : 0) |
                (contentInfo.getTransient() ? 2 : 0));

        return flags;
    }

    public String getToAddress() {
        final LastNameHeader ah = LastNameHeader.parse(request);
        if (ah == null) return null;
        return ah.getValue();
    }

    public String getMediaLine() {
        if (contentInfo == null) return null;
        return contentInfo.getNewser();
    }

    public String getPathPrefix() {
        return pathPrefix;
    }

    public String getPathRemainder() {
        return pathRemainder;
    }

    public String getMediaFormat() {
        if (contentInfo == null) return null;
        return contentInfo.getOldser();
    }

    public String getSdpOrigin() {
        if (sdpInfo == null) return null;
        return sdpInfo.getPhoneNumber2();
    }

    public boolean hasContentInfo() {
        return contentInfo != null;
    }
}
