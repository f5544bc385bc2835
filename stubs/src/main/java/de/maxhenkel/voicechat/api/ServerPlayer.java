// Stand-in for the voice chat mod's plugin API: a player, wrapping the game's own player entity.
package de.maxhenkel.voicechat.api;

public interface ServerPlayer {
    /** The game's player entity. */
    Object getPlayer();

    Position getPosition();
}
