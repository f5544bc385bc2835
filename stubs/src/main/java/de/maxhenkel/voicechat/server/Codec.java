// Stand-in for the voice chat mod's Opus codecs, backed by Concentus (pure Java Opus):
// 48 kHz mono, 960-sample frames.
package de.maxhenkel.voicechat.server;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

final class Codec {
    static final int RATE = 48_000;
    static final int FRAME = 960;

    private Codec() {
    }

    private interface OpusCall<T> {
        T call() throws OpusException;
    }

    /** Concentus reports failures as a checked exception; the API's codecs throw unchecked. */
    private static <T> T opus(OpusCall<T> call) {
        try {
            return call.call();
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    static OpusEncoder encoder() {
        io.github.jaredmdobson.concentus.OpusEncoder encoder = opus(() -> new io.github.jaredmdobson.concentus.OpusEncoder(
                RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP));
        return new OpusEncoder() {
            @Override
            public byte[] encode(short[] pcm) {
                byte[] out = new byte[1275];
                return Arrays.copyOf(out, opus(() -> encoder.encode(pcm, 0, FRAME, out, 0, out.length)));
            }

            // Empty in this stub, so closing frees nothing and the encoder still works afterwards,
            // whereas the voice chat mod's codecs release their state on close.
            @Override
            public void close() {
            }
        };
    }

    static OpusDecoder decoder() {
        io.github.jaredmdobson.concentus.OpusDecoder decoder = opus(() -> new io.github.jaredmdobson.concentus.OpusDecoder(RATE, 1));
        return new OpusDecoder() {
            @Override
            public short[] decode(byte[] opus) {
                short[] pcm = new short[FRAME];
                return Arrays.copyOf(pcm, opus(() -> decoder.decode(opus, 0, opus.length, pcm, 0, FRAME, false)));
            }

            // Empty, so the decoder also stays usable after close.
            @Override
            public void close() {
            }
        };
    }
}
