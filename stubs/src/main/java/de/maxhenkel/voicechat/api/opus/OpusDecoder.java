// Stand-in for the voice chat mod's plugin API: an Opus decoder, 48 kHz mono.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] opus);

    void close();
}
