// Stand-in for the voice chat mod's plugin API: one player's voice chat state.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    /** Whether the player's client has the voice chat mod. */
    boolean isInstalled();

    void setConnected(boolean connected);

    /** Null leaves the group. */
    void setGroup(Group group);

    ServerPlayer getPlayer();
}
