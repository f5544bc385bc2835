// Stand-in for the voice chat mod's plugin API: an Opus encoder, 48 kHz mono, 960-sample frames.
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
    byte[] encode(short[] pcm);

    void close();
}
