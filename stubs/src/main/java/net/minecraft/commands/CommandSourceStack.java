// Stand-in for the game's CommandSourceStack: who runs a command, their permissions, and where
// its answers go (the player's chat, or the console's output).
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final Consumer<Component> console;

    /** A player's source. */
    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
        this.console = player::sendSystemMessage;
    }

    /** The console's source, at the top level. */
    public CommandSourceStack(Consumer<Component> console) {
        this.player = null;
        this.console = console;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public PermissionSet permissions() {
        return new PermissionSet(player == null ? 4 : player.permissionLevel());
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        console.accept(message.get());
    }

    public void sendFailure(Component message) {
        console.accept(Component.literal("[error] ").append(message));
    }
}
