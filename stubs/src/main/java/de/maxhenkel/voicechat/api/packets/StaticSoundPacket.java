// Stand-in for the voice chat mod's plugin API: speech without a position, such as group speech.
package de.maxhenkel.voicechat.api.packets;

public interface StaticSoundPacket extends SoundPacket {
}
