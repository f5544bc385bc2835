package com.dalvarex.svcweb.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The voice jobs: Alice in the browser, Bob with the voice chat mod. */
class AudioTest {

    @TempDir
    Path dir;
    HostRig rig;
    HostRig.Client alice;

    @BeforeEach
    void aliceOnTheWebBobModded() throws Exception {
        rig = HostRig.start(dir);
        rig.run("join Alice");
        rig.run("join Bob modded");
        rig.run("tp Bob 3 64 0");
        alice = rig.connect("link=" + rig.link("Alice"));
        assertTrue(alice.next("attached").contains("true"));
    }

    @AfterEach
    void stop() {
        rig.close();
    }

    @Test
    void speechFromTheBrowserReachesOtherPlayers() throws Exception {
        OpusEncoder encoder = rig.host.voice().createEncoder();
        for (int frame = 0; frame < 5; frame++) {
            alice.socket.sendBinary(ByteBuffer.wrap(encoder.encode(tone(frame, 8000))), true).join();
        }
        alice.next("speaking", "true");
        alice.socket.sendText("{\"type\":\"end\"}", true).join();
        alice.next("speaking", "false");
        String heard = rig.run("hear Bob");
        assertTrue(heard.matches("Bob heard Alice: 5 frames, peak [1-9]\\d{3,}"), heard);
    }

    @Test
    void nearbySpeechIsMixedIntoStereoPacketsWithPanAndVolume() throws Exception {
        // Alice faces +Z, so Bob at +X stands on her left.
        rig.run("talk Bob 1");
        alice.next("speaker", "\"name\":\"Bob\",\"speaking\":true");
        double[] levels = levels(alice, 20);
        assertTrue(levels[0] > 2 * levels[1], levels[0] + " / " + levels[1]);
        quiet(alice);

        alice.socket.sendText("{\"type\":\"volume\",\"uuid\":\"" + Main.uuid("Bob") + "\",\"volume\":0}", true).join();
        rig.run("talk Bob 1");
        // The first packet still carries the encoder's tail of the earlier speech.
        alice.binary.poll(5, TimeUnit.SECONDS);
        double[] muted = levels(alice, 20);
        assertTrue(muted[0] < levels[0] / 1000, levels[0] + " / " + muted[0]);
    }

    @Test
    void gainFallsWithDistanceAndEndsAtTheRange() throws Exception {
        rig.run("talk Bob 1");
        double near = levels(alice, 20)[0];
        quiet(alice);
        rig.run("tp Bob 30 64 0");
        rig.run("talk Bob 1");
        double far = levels(alice, 20)[0];
        quiet(alice);
        assertTrue(far < 0.7 * near && far > 0, near + " / " + far);
        rig.run("tp Bob 60 64 0");
        rig.run("talk Bob 1");
        assertNull(alice.binary.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    void groupsAreListedJoinedByNameAndLeft() throws Exception {
        rig.run("group create Bob Team");
        rig.run("group create Bob Locked secret");
        String groups = rig.run("as Alice svcweb groups");
        assertTrue(groups.contains("- Team") && groups.contains("- Locked (password)"), groups);
        assertTrue(rig.run("as Alice svcweb group Locked").contains("has a password"));
        assertTrue(rig.run("as Alice svcweb group Nowhere").contains("no voice chat group named Nowhere"));
        rig.run("group join Bob Team");
        assertEquals("<to Alice> Joined group Team.", rig.run("as Alice svcweb group Team"));

        rig.run("tp Bob 500 64 0");
        rig.run("talk Bob 1");
        double[] levels = levels(alice, 10);
        assertEquals(levels[0], levels[1], levels[0] * 0.1);
        quiet(alice);

        assertEquals("<to Alice> Left your voice chat group.", rig.run("as Alice svcweb group leave"));
        rig.run("talk Bob 1");
        assertNull(alice.binary.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    void voiceChatStopDropsAndStartReattachesTheOpenPage() throws Exception {
        rig.run("voicechat stop");
        assertTrue(rig.run("svcweb status").contains("Voice chat: not attached"));
        rig.run("voicechat start");
        rig.run("talk Bob 1");
        assertTrue(levels(alice, 10)[0] > 0);
    }

    /** Waits for the speaker to end and for the mixer to run dry. */
    private static void quiet(HostRig.Client client) throws Exception {
        client.next("speaker", "\"speaking\":false");
        Thread.sleep(300);
        client.binary.clear();
    }

    /** A 440 Hz tone frame. */
    private static short[] tone(int frame, int amplitude) {
        short[] pcm = new short[960];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * (frame * 960 + i) / 48_000.0));
        }
        return pcm;
    }

    /** Decodes the given number of type-3 packets and returns the left and right energy. */
    private double[] levels(HostRig.Client client, int packets) throws Exception {
        OpusDecoder left = rig.host.voice().createDecoder();
        OpusDecoder right = rig.host.voice().createDecoder();
        double[] energy = new double[2];
        for (int i = 0; i < packets; i++) {
            byte[] packet = client.binary.poll(5, TimeUnit.SECONDS);
            ByteBuffer view = ByteBuffer.wrap(packet);
            assertEquals(3, view.get());
            int leftLength = view.getShort() & 0xFFFF;
            int rightLength = view.getShort() & 0xFFFF;
            assertEquals(5 + leftLength + rightLength, packet.length);
            byte[] leftOpus = new byte[leftLength];
            byte[] rightOpus = new byte[rightLength];
            view.get(leftOpus).get(rightOpus);
            for (short sample : left.decode(leftOpus)) {
                energy[0] += sample * (double) sample;
            }
            for (short sample : right.decode(rightOpus)) {
                energy[1] += sample * (double) sample;
            }
        }
        return energy;
    }
}
