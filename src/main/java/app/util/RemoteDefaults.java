package app.util;

import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.MultimediaMessagePdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPart;

import java.nio.charset.StandardCharsets;

/**
 * Decodes an MMS PDU (as carried by a WAP push) into its sender, subject and text body.
 */
public class RemoteDefaults {
    private final byte[] pdu;
    private String from;
    private String subject;
    private String body;

    public RemoteDefaults(byte[] pdu) {
        this.pdu = pdu;
    }

    /**
     * Throws IllegalArgumentException when the bytes are not an MMS PDU.
     */
    public void parse() {
        final GenericPdu msg = new PduParser(pdu).parse();
        if (msg == null) {
            throw new IllegalArgumentException("Not an MMS PDU");
        }
        from = text(msg.getFrom());
        // The address carries its type as in "+15551234567/TYPE=PLMN".
        if (from != null && from.contains("/TYPE=")) {
            from = from.substring(0, from.indexOf("/TYPE="));
        }
        if (msg instanceof NotificationInd) {
            subject = text(((NotificationInd) msg).getSubject());
        } else if (msg instanceof MultimediaMessagePdu) {
            subject = text(((MultimediaMessagePdu) msg).getSubject());
            body = textParts(((MultimediaMessagePdu) msg).getBody());
        }
    }

    public String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    /**
     * A sender given as an e-mail address rather than a phone number.
     */
    public boolean isEmail() {
        return from != null && from.indexOf('@') > 0;
    }

    private static String text(EncodedStringValue value) {
        return (value == null) ? null : value.getString();
    }

    private static String textParts(PduBody parts) {
        if (parts == null) return null;
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.getPartsNum(); ++i) {
            final PduPart part = parts.getPart(i);
            if ("text/plain".equals(new String(part.getContentType(), StandardCharsets.US_ASCII))
                    && part.getData() != null) {
                sb.append(new String(part.getData(), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }
}
