// Stand-in for the voice chat mod's Opus codecs, backed by Concentus (pure Java Opus):
// 48 kHz mono, 960-sample frames.
package de.maxhenkel.voicechat.server;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

final class Codec {
    static final int RATE = 48_000;
    static final int FRAME = 960;

    private Codec() {
    }

    static OpusEncoder encoder() {
        try {
            io.github.jaredmdobson.concentus.OpusEncoder encoder = new io.github.jaredmdobson.concentus.OpusEncoder(
                    RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            return new OpusEncoder() {
                @Override
                public byte[] encode(short[] pcm) {
                    byte[] out = new byte[1275];
                    try {
                        int length = encoder.encode(pcm, 0, FRAME, out, 0, out.length);
                        return java.util.Arrays.copyOf(out, length);
                    } catch (OpusException e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public void close() {
                }
            };
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    static OpusDecoder decoder() {
        try {
            io.github.jaredmdobson.concentus.OpusDecoder decoder = new io.github.jaredmdobson.concentus.OpusDecoder(RATE, 1);
            return new OpusDecoder() {
                @Override
                public short[] decode(byte[] opus) {
                    short[] pcm = new short[FRAME];
                    try {
                        int samples = decoder.decode(opus, 0, opus.length, pcm, 0, FRAME, false);
                        return java.util.Arrays.copyOf(pcm, samples);
                    } catch (OpusException e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public void close() {
                }
            };
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }
}
