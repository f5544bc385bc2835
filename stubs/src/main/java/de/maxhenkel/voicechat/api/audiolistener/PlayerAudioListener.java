// Stand-in for the voice chat mod's plugin API: receives the sound packets a player hears.
package de.maxhenkel.voicechat.api.audiolistener;

import de.maxhenkel.voicechat.api.packets.SoundPacket;

import java.util.UUID;
import java.util.function.Consumer;

public interface PlayerAudioListener {
    UUID getPlayerUuid();

    interface Builder {
        Builder setPlayer(UUID player);

        Builder setPacketListener(Consumer<SoundPacket> listener);

        PlayerAudioListener build();
    }
}
