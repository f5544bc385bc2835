// Stand-in for the voice chat mod's plugin API: speech that comes from a player's position.
package de.maxhenkel.voicechat.api.packets;

public interface EntitySoundPacket extends SoundPacket {
    boolean isWhispering();

    float getDistance();
}
