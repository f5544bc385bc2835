// Stand-in for the game server's ServerPlayer: an entity with a profile, a command permission
// level and the chat lines it has been sent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    private final GameProfile profile;
    private volatile int permissionLevel;
    private final List<Component> chat = new CopyOnWriteArrayList<>();

    public ServerPlayer(GameProfile profile) {
        super(profile.id());
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public int permissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    public void sendSystemMessage(Component message) {
        chat.add(message);
    }

    /** The chat lines received since the last call. */
    public List<Component> takeChat() {
        List<Component> lines = List.copyOf(chat);
        chat.removeAll(lines);
        return lines;
    }
}
