/*
 * Holds the type-length-value elements exchanged in WSP messages, builds and checks the MD5-signed
 * packets that carry them, and renders them as text for tracing. A caller builds Tuple objects,
 * often through the header and account factory methods, and passes them to format, which prepends
 * a checksum element. The receiving side calls parse, which decodes every element and then checks
 * that checksum against the bytes and payload it was given. findElement and findStringElement then
 * pick values out of the decoded array. Tracing output from toString, prettyPrint and
 * messageFromHeader is only detailed when Constants.TRACING is set.
 */
package com.talmelix.hs.client.wsp;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.utils.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * WSP Tuple utility class.
 */
public final class Tuple {

    /**
     * A header value is one message-ID byte followed by this many nonce bytes, so createHeaderIE
     * builds 9-byte values and toString treats anything shorter than 9 bytes as malformed.
     */
    public static final int WSP_NONCE_LEN = 8;

    /** Successfully acknowledged. */
    public static final byte WSP_ACK_STATUS_VALID = 0;
    /** Server encountered an error. */
    public static final byte WSP_ACK_STATUS_ERROR = 1;
    /** Challenge supplied. */
    public static final byte WSP_ACK_STATUS_CHALLENGE = 2;

    /** Select mobile traffic. */
    public static final byte WSP_PATH_MOBILE = (byte)0x00;
    /** Select any traffic. */
    public static final byte WSP_PATH_ANY = (byte)0x01;

    /** Message IDs */
    public static final byte WSP_MSG_CLOSE = (byte)0x08;
    /**
     * Each ID is written as the first byte of a TLV_HEADER value, and messageFromHeader maps these
     * exact values back to names, so they must stay distinct.
     */
    public static final byte WSP_MSG_PING = (byte)0x05;
    public static final byte WSP_MSG_PING_ACK = (byte)0x06;
    public static final byte WSP_MSG_ROW_DATA_ACK = (byte)0x07;
    public static final byte WSP_MSG_ROW_PUSH = (byte)0x04;
    public static final byte WSP_MSG_EXEC_SCRIPT = (byte)0x14;
    public static final byte WSP_MSG_FETCH_PARAMS = (byte)0x15;

    /** Row flags */
    public static final byte ROW_FLAG_IN_NETWORK = (byte)0x01;  // Otherwise out of network
    public static final byte ROW_FLAG_TRANSIENT = (byte)0x02;
    public static final byte ROW_FLAG_ANCILLARY_DATA = (byte)0x04;
    public static final byte ROW_FLAG_FNF = (byte)0x08;

    /** TLV IDs */
    /** MD5 checksum of packet. */
    public static final int TLV_MD5SUM = 0x01;
    /* Value is the message header structure. */
    public static final int TLV_HEADER = 0x02;
    /** token for HTTP authentication. */
    public static final int TLV_HTTP_TOKEN = 0x03;
    /* Value is subnet ID(byte), IP(4 bytes), port(2 bytes). */
    public static final int TLV_SERVER = 0x04;
    /** Value is the cache ID. */
    public static final int TLV_CACHE_ID = 0x06;
    /** Value is the cache row contents. */
    public static final int TLV_CACHE_ROW = 0x07;
    /** Value is the caller name. */
    public static final int TLV_CALLER_NAME = 0x08;
    /** Value is the persons first name. */
    public static final int TLV_FIRST_NAME = 0x09;
    /** Value is the persons last name. */
    public static final int TLV_LAST_NAME = 0x0a;
    /** Value is the business name. */
    public static final int TLV_BIZ_NAME = 0x0b;
    /** Value is the image. */
    public static final int TLV_PICTURE = 0x0c;
    /**
     * toString decodes this value as UTF-8 text, while the _BIN form below must be exactly 16 raw
     * bytes and is shown in 8-4-4-4-12 dashed groups.
     */
    public static final int TLV_CAS_ACCNT = 0x0d;
    /**
     * The value is one status byte (a WSP_ACK_STATUS_* value), optionally followed by an 8-byte
     * nonce, so only lengths 1 and 9 are accepted when printed.
     */
    public static final int TLV_ACK_STATUS = 0x0e;
    public static final int TLV_CAS_ACCNT_BIN = 0x0f;
    /** Value is the NIDB category. */
    public static final int TLV_NIDB_CATEGORY = 0x11;
    /** Value is the NIDB reputation. */
    public static final int TLV_NIDB_REP = 0x12;
    /** Value is the NIDB carrier. */
    public static final int TLV_NIDB_CARRIER = 0x14;
    /** Value is the NIDB Crowd Source Data*/
    public static final int TLV_NIDB_CROWD = 0x15;
    /**
     * The value is a WSP_PATH_* selector byte followed by the URL in UTF-8; toString needs at
     * least 2 bytes.
     */
    public static final int TLV_SCRIPT_URL = 77;


    /** Value is the NIDB line type. */
    public static final int TLV_NIDB_LINETYPE = 0x13;

    /**
     * Maps each 4-bit value 0 to 15 to a dial character, with 10, 11 and 12 giving '#', '*' and
     * '+' and the top three giving 'X'; toString passes it to hexDump for the digits of a cache
     * row.
     */
    public static final char[] TELNO_BCD = {'0', '1', '2', '3', '4', '5', '6', '7',
                                            '8', '9', '#', '*', '+', 'X', 'X', 'X'};

    /**
     * Tag values up to 0xfe take one byte on the wire; larger ones use an 0xff escape and two
     * big-endian bytes.
     */
    public final int mTag;
    /**
     * The constructor stores the caller's array as is, so later changes to that array change this
     * tuple.
     */
    public final byte[] mData;

    public static String tupleString(Tuple tuple) {
        return new String(tuple.mData, ShellApplication.UTF8_CHARSET);
    }

    /**
     * Decodes the value from byte offset start to the end; a start equal to the length gives an
     * empty string, and a larger start throws.
     */
    public static String tupleString(Tuple tuple, int start) {
        if (tuple.mData.length < start) {
            throw new RuntimeException("Tuple to short: " + tuple);
        }
        return new String(tuple.mData,
                          start,
                          tuple.mData.length - start,
                          ShellApplication.UTF8_CHARSET);
    }

    public Tuple(int tag, byte[] data) {
        mData = data;
        mTag = tag;
    }

    /**
     * The account bytes are stored by reference; toString expects 16 of them for the dashed
     * layout.
     */
    public static Tuple createCasAccountIE(byte[] accnt) {
        return new Tuple(TLV_CAS_ACCNT_BIN, accnt);
    }

    /**
     * nonce needs at least WSP_NONCE_LEN bytes or arraycopy throws, and any bytes beyond the first
     * eight are ignored.
     */
    public static Tuple createHeaderIE(byte msgId, byte[] nonce) {
        byte[] t = new byte[1 + WSP_NONCE_LEN];
        t[0] = msgId;
        System.arraycopy(nonce, 0, t, 1, WSP_NONCE_LEN);
        return new Tuple(TLV_HEADER, t);
    }

    /**
     * Linear scan that returns the first tuple with the tag, so duplicates after it are never
     * seen; returns null when none matches.
     */
    public static Tuple findElement(Tuple[] tuples, int tag) {
        for (final Tuple e : tuples) {
            if (e.mTag == tag) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns null for a missing tag, otherwise the whole value decoded as UTF-8.
     */
    public static String findStringElement(Tuple[] tuples, int tag) {
        Tuple t =  findElement(tuples, tag);
        if (t == null) return null;
        return tupleString(t);
    }

    /**
     * The 18 bytes reserved at the front hold the checksum element this method writes itself, so
     * the tuples array carries only the other elements. Returns null if MD5 is unavailable.
     */
    public static byte[] format(Tuple[] tuples, byte[] payload) {
        // Compute the packet size
        int pktSize = 2 + 16;
        // Each element costs 1 or 3 bytes for the tag, 1 or 3 for the length, plus its data. For
        // example, tag 0x02 with 9 data bytes takes 11 bytes, while 300 data bytes take 1 + 3
        // (0xff, 0x01, 0x2c) + 300 = 304.
        for (final Tuple t : tuples) {
            pktSize += t.mData.length;
            pktSize += t.mTag <= 0xfe ? 1 : 3;
            pktSize += t.mData.length <= 0xfe ? 1 : 3;
        }
        byte[] pkt = new byte[pktSize];
        int index = 2 + 16;

        // Encode each tuple
        for (final Tuple t : tuples) {
            if (t.mTag <= 0xfe) {
                pkt[index++] = (byte)t.mTag;
            } else {
                pkt[index++] = (byte)0xff;
                pkt[index++] = (byte)(t.mTag >> 8);
                pkt[index++] = (byte)t.mTag;
            }
            if (t.mData.length <= 0xfe) {
                pkt[index++] = (byte)t.mData.length;
            } else {
                pkt[index++] = (byte)0xff;
                pkt[index++] = (byte)(t.mData.length >> 8);
                pkt[index++] = (byte)t.mData.length;
            }
            System.arraycopy(t.mData, 0, pkt, index, t.mData.length);
            index += t.mData.length;
        }

        // Compute the signature.
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException e) {
            return null;
        }
        // The digest covers only the encoded elements after the checksum slot, followed by the
        // payload, which never goes into pkt. parse repeats exactly this order to verify.
        md.update(pkt, 2 + 16, pktSize - (2 + 16));
        md.update(payload);
        byte[] signature = md.digest();
        // Writes the checksum element's own header: tag TLV_MD5SUM and length 16. The 16-byte
        // digest that follows fills the reserved slot.
        pkt[0] = 0x01;
        pkt[1] = 0x10;
        System.arraycopy(signature, 0, pkt, 2, signature.length);

        return pkt;
    }

    /**
     * Reads two bytes big-endian; for example, bytes 0x1f, 0x90 give 8080.
     */
    public static int getU16(byte[] data, int offset) {
        return ((data[offset + 0] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /**
     * Combines two big-endian halves; when the first byte is 0x80 or above, the int result is
     * negative.
     */
    public static int getU32(byte[] data, int offset) {
        return (getU16(data, offset + 0) << 16) | getU16(data, offset + 2);
    }

    /**
     * Without tracing every ID maps to the same "MSG", so the result cannot be used to tell
     * messages apart.
     */
    public static String messageFromHeader(byte header) {
        if (Constants.TRACING) {
            switch (header) {
            case WSP_MSG_CLOSE:
                return "CLOSE";
            case WSP_MSG_PING:
                return "PING";
            case WSP_MSG_PING_ACK:
                return "PING_ACK";
            case WSP_MSG_ROW_DATA_ACK:
                return "DATA_ACK";
            case WSP_MSG_ROW_PUSH:
                return "ROW_PUSH";
            case WSP_MSG_EXEC_SCRIPT:
                return "EXEC_SCRIPT";
            case WSP_MSG_FETCH_PARAMS:
                return "FETCH_PARAMS";
            default:
                return "???";
            }
        } else {
            return "MSG";
        }
    }

    /**
     * Only the first pktSize bytes of packet are decoded, which lets a larger receive buffer be
     * passed. Elements use the same 0xff escape for tag and length as format.
     */
    public static Tuple[] parse(byte[] packet, int pktSize, byte[] payload) {
        List<Tuple> tuples = new ArrayList<Tuple>();
        int offset = 0;
        while (offset < pktSize) {
            int tag = packet[offset++] & 0xff;
            if (tag == 0xff) {
                tag = ((packet[offset++] & 0xff) << 8) | (packet[offset++] & 0xff);
            }
            int size = packet[offset++] & 0xff;
            if (size == 0xff) {
                size = ((packet[offset++] & 0xff) << 8) | (packet[offset++] & 0xff);
            }
            Tuple e = new Tuple(tag, new byte[size]);
            System.arraycopy(packet, offset, e.mData, 0, e.mData.length);
            offset += size;
            tuples.add(e);
        }

        final Tuple[] elements = tuples.toArray(new Tuple[tuples.size()]);
        // Since a 16-byte MD5SUM tag and length each fit in one byte, this check means the first
        // element takes exactly the 18 bytes that the digest below skips. A packet holding only
        // the checksum is rejected because it has fewer than two elements.
        if ((elements.length < 2) ||
            (elements[0].mTag != TLV_MD5SUM) ||
            (elements[0].mData.length != 16)) {
            throw new RuntimeException("Invalid structure of packet");
        }

        // Verify the signature on the packet
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        // Recomputes the digest in the same order format used, so the caller must pass the same
        // payload the sender signed. Any mismatch throws instead of returning.
        md.update(packet, 2 + 16, pktSize - (2 + 16));
        md.update(payload);
        if (!Arrays.equals(elements[0].mData, md.digest())) {
            throw new RuntimeException("Invalid signature on packet");
        }

        return elements;
    }

    /**
     * Prints one element per line through toString; with tracing off it returns a fixed
     * placeholder and never reads the array.
     */
    public static String prettyPrint(Tuple[] tuples) {
        if (Constants.TRACING) {
            StringBuilder sb = new StringBuilder();
            sb.append("Packet:\n");
            for (Tuple t : tuples) {
                sb.append("  ");
                sb.append(t.toString());
                sb.append('\n');
            }
            sb.append('\n');
            return sb.toString();
        }
        else {
            return "Tuples";
        }
    }

    @Override
    public String toString() {
        // Value contents are only rendered when tracing is on.
        if (!Constants.TRACING) return "Tuple";

        switch (mTag) {
        case TLV_MD5SUM:
            return "MD5SUM: " + StringUtils.hexDump(mData);
        case TLV_HEADER:
            if (mData.length < 9) {
                return "HEADER: (Malformed) " + StringUtils.hexDump(mData);
            }
            // Bytes past the nonce are shown as routing, so longer headers are still accepted
            // here.
            String msg = String.format("HEADER: msg=$%02X (%s) nonce=%s",
                                       mData[0],
                                       messageFromHeader(mData[0]),
                                       StringUtils.hexDump(mData, 1, 8));
            if (mData.length > 9) {
                msg += " routing=" + StringUtils.hexDump(mData, 9, mData.length - 9);
            }
            return msg;
        case TLV_HTTP_TOKEN:
            return "HTTP TOKEN: " + new String(mData, ShellApplication.UTF8_CHARSET);
        case TLV_SERVER:
            // The layout is 1 subnet byte, 4 address bytes printed as a dotted quad, and a 2-byte
            // big-endian port.
            if (mData.length != 7) {
                return "SERVER: (Malformed) " + StringUtils.hexDump(mData);
            }
            return String.format("SERVER: subnet=$%02X host=%d.%d.%d.%d port=%d",
                                 ((int)mData[0] & 0xff), ((int)mData[1] & 0xff), ((int)mData[2] & 0xff),
                                 ((int)mData[3] & 0xff), ((int)mData[4] & 0xff), getU16(mData, 5));
        case TLV_CACHE_ID:
            if (mData.length != 8) {
                return "CACHE ID: (Malformed) " + StringUtils.hexDump(mData);
            }
            // The two big-endian 32-bit words are printed in hex as the previous and next cache
            // IDs.
            return String.format("CACHE ID: prev=%x next=%x",
                                 getU32(mData, 0),
                                 getU32(mData, 4));
        case TLV_CACHE_ROW:
            if (mData.length < 4) {
                return "CACHE ROW: (Malformed) " + StringUtils.hexDump(mData);
            }
            // The value is a 2-byte row number, a flag byte, then packed digits shown through
            // TELNO_BCD. %02X prints a negative flag byte as its unsigned hex form.
            return String.format("CACHE ROW: row=%d flags=$%02X digits=%s",
                                 getU16(mData, 0),
                                 mData[2],
                                 StringUtils.hexDump(mData, 3, mData.length - 3, TELNO_BCD));
        case TLV_CALLER_NAME:
            return "CALLER NAME: " + new String(mData, ShellApplication.UTF8_CHARSET);
        case TLV_FIRST_NAME:
            return "FIRST NAME: " + new String(mData, ShellApplication.UTF8_CHARSET);
        case TLV_LAST_NAME:
            return "LAST NAME: " + new String(mData, ShellApplication.UTF8_CHARSET);
        case TLV_BIZ_NAME:
            return "BUSINESS NAME: " + new String(mData, ShellApplication.UTF8_CHARSET);
        case TLV_PICTURE:
            return "PICTURE: " + StringUtils.hexDump(mData);
        case TLV_CAS_ACCNT:
            return "CAS ACCOUNT: " + new String(mData, ShellApplication.UTF8_CHARSET);
        case TLV_ACK_STATUS:
            if (mData.length != 1 && mData.length != 9) {
                return "ACK STATUS: " + "(Malformed) " + StringUtils.hexDump(mData);
            }
            String s;
            switch (mData[0]) {
            case WSP_ACK_STATUS_VALID:
                s = "VALID"; break;
            case WSP_ACK_STATUS_ERROR:
                s = "ERROR"; break;
            case WSP_ACK_STATUS_CHALLENGE:
                s = "CHALLENGE"; break;
            default:
                s = String.format("INVALID($%02X)", mData[0]); break;
            }
            if (mData.length == 9) {
                s += " nonce=" + StringUtils.hexDump(mData, 1, 8);
            }
            return "ACK STATUS: " + s;
        case TLV_CAS_ACCNT_BIN:
            final String ascii = StringUtils.hexDump(mData);
            if (mData.length != 16) {
                return "CAS ACCOUNT (BIN/INVALID): " + ascii;
            }
            int index = 0;
            final StringBuilder sb = new StringBuilder();
            sb.append("CAS ACCOUNT (BIN): ");
            // 32 hex digits plus 4 dashes in UUID layout
            for (int i = 0; i < 32 + 4; i++) {
                // Writes dashes at output positions 8, 13, 18 and 23, giving an 8-4-4-4-12 layout
                // while index walks through all 32 hex characters.
                if (i != 8 && i != 13 && i != 18 && i != 23) {
                    sb.append(ascii.charAt(index++));
                } else {
                    sb.append('-');
                }
            }
            return sb.toString();
        case TLV_NIDB_CATEGORY:
            return "NIDB Category: " + new String(mData, ShellApplication.UTF8_CHARSET);
        case TLV_NIDB_REP:
            return "NIDB Reputation: " + new String(mData, ShellApplication.UTF8_CHARSET);
        case TLV_NIDB_LINETYPE:
            return "NIDB Line Type: " + new String(mData, ShellApplication.UTF8_CHARSET);
        case TLV_NIDB_CARRIER:
            return "NIDB Carrier: " + new String(mData, ShellApplication.UTF8_CHARSET);
        case TLV_NIDB_CROWD:
            return "NIDB Crowd Source Data: " + new String(mData, ShellApplication.UTF8_CHARSET);
        case TLV_SCRIPT_URL: {
            if (mData.length < 2) {
                return "SCRIPT URL: (invalid) " + StringUtils.hexDump(mData);
            }
            String route;
            // An unknown selector is still printed in hex rather than rejected, and the URL is
            // decoded from byte 1 to the end.
            switch (mData[0]) {
            case WSP_PATH_MOBILE:
                route = "VIA MOBILE"; break;
            case WSP_PATH_ANY:
                route = "VIA ANY"; break;
            default:
                route = String.format("??? $%02X", mData[0]);
            }
            return "SCRIPT URL: (" + route + ") " +
                    new String(mData, 1, mData.length - 1, ShellApplication.UTF8_CHARSET);
        }
        default:
            // Tags without a case above are printed as a hex tag and a raw hex dump.
            return String.format("Tuple $%02X: %s", mTag, StringUtils.hexDump(mData));
        }
    }
}
