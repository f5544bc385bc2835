// Stand-in for the voice chat mod's plugin API: a player left voice chat.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface PlayerDisconnectedEvent extends ServerEvent {
    UUID getPlayerUuid();
}
