package com.talmelix.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the warm-socket (WSP) server, over UDP on this machine. A packet is its MD5
 * signature (tag 1, 16 bytes) and TLVs; the signature covers the TLVs and the lease token of the
 * packet's account (tag 0x0f, 16 bytes). The server knows the accounts and lease tokens it is
 * given, drops packets it cannot verify, records the others as "account message-id", and answers
 * a PING (5) with a signed PING_ACK (6) that carries the ping's nonce and a valid status (tag 0x0e).
 */
public class WarmSocketStandIn {
    private final DatagramSocket socket;
    private final Map<String, byte[]> leaseTokens = new HashMap<String, byte[]>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public WarmSocketStandIn() throws SocketException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final Thread t = new Thread(this::serve, "wsp-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** An account (32 hex digits) and its lease token (32 hex digits). */
    public void addAccount(String account, String leaseToken) {
        leaseTokens.put(account.toLowerCase(), hex(leaseToken));
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    private void serve() {
        final byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                final DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                final byte[] pkt = Arrays.copyOf(p.getData(), p.getLength());
                final Map<Integer, byte[]> tlv = parse(pkt);
                final String account = toHex(tlv.get(0x0f));
                final byte[] lease = leaseTokens.get(account);
                final byte[] header = tlv.get(0x02);
                if (lease == null || header == null || !Arrays.equals(tlv.get(0x01), md5(pkt, lease))) continue;
                received.add(account + " " + header[0]);
                if (header[0] == 5) {
                    final byte[] ack = Arrays.copyOf(header, header.length);
                    ack[0] = 6;
                    final byte[] reply = packet(lease, 0x0f, tlv.get(0x0f), 0x02, ack, 0x0e, new byte[] {0});
                    socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (Exception e) {
                // A malformed packet is dropped; a closed socket ends the loop.
            }
        }
    }

    /** The TLVs of a packet whose tags and lengths fit in one byte each. */
    private static Map<Integer, byte[]> parse(byte[] pkt) {
        final Map<Integer, byte[]> tlv = new HashMap<Integer, byte[]>();
        for (int i = 0; i + 1 < pkt.length; ) {
            final int tag = pkt[i] & 0xff, len = pkt[i + 1] & 0xff;
            tlv.put(tag, Arrays.copyOfRange(pkt, i + 2, i + 2 + len));
            i += 2 + len;
        }
        return tlv;
    }

    private static byte[] packet(byte[] lease, Object... tagsAndValues) throws Exception {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[18]);
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            final byte[] v = (byte[]) tagsAndValues[i + 1];
            out.write((Integer) tagsAndValues[i]);
            out.write(v.length);
            out.write(v);
        }
        final byte[] pkt = out.toByteArray();
        pkt[0] = 0x01;
        pkt[1] = 0x10;
        System.arraycopy(md5(pkt, lease), 0, pkt, 2, 16);
        return pkt;
    }

    /** The signature of a packet: its TLVs after the signature's own 18 bytes, then the lease token. */
    private static byte[] md5(byte[] pkt, byte[] lease) throws Exception {
        final MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(pkt, 18, pkt.length - 18);
        md.update(lease);
        return md.digest();
    }

    private static byte[] hex(String s) {
        final byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; ++i) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String toHex(byte[] b) {
        if (b == null) return null;
        final StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public void stop() {
        socket.close();
    }
}
