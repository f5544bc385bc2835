/*
 * Feeds WebSocket.handshake hand-built client bytes and captures all that the server writes in a
 * ByteArrayOutputStream. The first test reads a fragmented text message with a ping in between, a
 * binary message and a close, and compares the frames the server wrote back byte for byte. The
 * second checks the 64-bit length form on sending and that a request without upgrade headers gets
 * null.
 */
package com.dalvarex.svcweb.neoforge.common.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class WebSocketTest {

    /**
     * The expected Sec-WebSocket-Accept checked later is derived from this Sec-WebSocket-Key.
     */
    private static final String HEAD = "GET /ws HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\n"
            + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n";

    /** A masked client frame. */
    private static void frame(ByteArrayOutputStream out, int first, byte[] payload) {
        out.write(first);
        if (payload.length < 126) {
            // 0x80 sets the mask bit that client frames carry; a length under 126 fits the 7-bit
            // field.
            out.write(0x80 | payload.length);
        } else {
            // 126 announces a 16-bit big-endian length in the next two bytes: 300 becomes 0x01
            // 0x2C.
            out.write(0x80 | 126);
            out.write(payload.length >> 8);
            out.write(payload.length & 0xFF);
        }
        byte[] mask = {1, 2, 3, 4};
        out.writeBytes(mask);
        for (int i = 0; i < payload.length; i++) {
            // Each byte is XORed with mask[i & 3], which is i mod 4, so the mask repeats every
            // four bytes.
            out.write(payload[i] ^ mask[i & 3]);
        }
    }

    @Test
    void readsFragmentsAnswersPingAndClose() throws Exception {
        ByteArrayOutputStream client = new ByteArrayOutputStream();
        // 0x01 is text without FIN, so "Hel" starts a fragmented message.
        frame(client, 0x01, "Hel".getBytes(StandardCharsets.UTF_8));
        // 0x89 is a final ping between the fragments; the server must answer it before the message
        // is complete.
        frame(client, 0x89, "p".getBytes(StandardCharsets.UTF_8));
        // 0x80 is a final continuation, completing "Hello".
        frame(client, 0x80, "lo".getBytes(StandardCharsets.UTF_8));
        byte[] audio = new byte[300];
        Arrays.fill(audio, (byte) 7);
        // 300 bytes is too long for the 7-bit field, so this frame uses the 16-bit length.
        frame(client, 0x82, audio);
        // Close with status 0x03E8, which is 1000.
        frame(client, 0x88, new byte[] {0x03, (byte) 0xE8});
        ByteArrayOutputStream server = new ByteArrayOutputStream();
        WebSocket socket = WebSocket.handshake(new ByteArrayInputStream(client.toByteArray()), server, HEAD);

        String reply = server.toString(StandardCharsets.ISO_8859_1);
        assertTrue(reply.startsWith("HTTP/1.1 101 ") && reply.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
        // Cleared so the following checks see only frames written after the 101 reply.
        server.reset();
        WebSocket.Message text = socket.read();
        assertTrue(text.text());
        assertEquals("Hello", new String(text.payload(), StandardCharsets.UTF_8));
        // Reading the message also answered the ping: an unmasked pong, 0x8A, length 1, payload
        // 'p'.
        assertArrayEquals(new byte[] {(byte) 0x8A, 1, 'p'}, server.toByteArray());
        WebSocket.Message binary = socket.read();
        assertArrayEquals(audio, binary.payload());
        server.reset();
        // The close frame makes read return null, and the server echoes the close with the same
        // status, unmasked.
        assertNull(socket.read());
        assertArrayEquals(new byte[] {(byte) 0x88, 2, 0x03, (byte) 0xE8}, server.toByteArray());
        assertFalse(socket.isOpen());
    }

    @Test
    void largeFramesUseTheExtendedLengthAndPlainRequestsGetNoUpgrade() throws Exception {
        ByteArrayOutputStream server = new ByteArrayOutputStream();
        WebSocket socket = WebSocket.handshake(new ByteArrayInputStream(new byte[0]), server, HEAD);
        server.reset();
        // 70 000 exceeds 65 535, so the header uses marker 127 and an 8-byte length: 2 + 8 = 10
        // header bytes, with no mask from the server.
        socket.sendBinary(new byte[70_000]);
        byte[] sent = server.toByteArray();
        assertEquals(0x82, sent[0] & 0xFF);
        assertEquals(127, sent[1]);
        assertEquals(10 + 70_000, sent.length);
        // Without Upgrade and Sec-WebSocket-Key headers the request is not upgraded and handshake
        // gives null.
        assertNull(WebSocket.handshake(new ByteArrayInputStream(new byte[0]), server, "GET /ws HTTP/1.1\r\n"));
    }
}
