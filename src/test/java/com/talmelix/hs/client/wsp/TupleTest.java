package com.talmelix.hs.client.wsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TupleTest {
    private static final byte[] LEASE = "lease-token".getBytes(StandardCharsets.UTF_8);

    @Test
    public void formattedPacketParsesBackWithItsChecksum() {
        final byte[] account = new byte[16];
        account[15] = 7;
        final byte[] picture = new byte[300];
        picture[299] = 9;
        final byte[] packet = Tuple.format(new Tuple[] {Tuple.createCasAccountIE(account),
                Tuple.createHeaderIE(Tuple.WSP_MSG_PING, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}),
                new Tuple(0x1234, picture)}, LEASE);

        final Tuple[] tuples = Tuple.parse(packet, packet.length, LEASE);
        assertEquals(4, tuples.length);
        assertEquals(Tuple.TLV_MD5SUM, tuples[0].mTag);
        assertEquals(Tuple.TLV_CAS_ACCNT_BIN, tuples[1].mTag);
        assertArrayEquals(account, tuples[1].mData);
        assertArrayEquals(new byte[] {Tuple.WSP_MSG_PING, 1, 2, 3, 4, 5, 6, 7, 8},
                Tuple.findElement(tuples, Tuple.TLV_HEADER).mData);
        assertArrayEquals(picture, Tuple.findElement(tuples, 0x1234).mData);
    }

    @Test
    public void packetSignedWithAnotherLeaseTokenIsRefused() {
        final byte[] packet = Tuple.format(new Tuple[] {Tuple.createCasAccountIE(new byte[16])}, LEASE);
        try {
            Tuple.parse(packet, packet.length, "other".getBytes(StandardCharsets.UTF_8));
            fail("wrong lease token accepted");
        } catch (RuntimeException expected) {
            assertEquals("Invalid signature on packet", expected.getMessage());
        }
    }
}
