// Stand-in for the voice chat mod's plugin API: a packet of a player's speech.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public interface SoundPacket {
    UUID getSender();

    /** Empty at the end of an utterance. */
    byte[] getOpusEncodedData();
}
