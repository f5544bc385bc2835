/*
 * Adapts the NeoForge server to the SimpleVoiceWebPlatform interface. It reports the loader name,
 * the development flag and the config directory from FML. Tasks and player lookups go through the
 * server passed to setServer, which is null whenever no server is running.
 */
package com.dalvarex.svcweb.neoforge;

import com.dalvarex.svcweb.neoforge.common.platform.SimpleVoiceWebPlatform;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

final class NeoForgePlatform implements SimpleVoiceWebPlatform {

    /**
     * Volatile so that calls from other threads see each start and stop. Every method copies it
     * into a local once, so a concurrent clear cannot make an already checked value null.
     */
    private volatile MinecraftServer server;

    void setServer(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public String loaderName() {
        return "NeoForge";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return !FMLEnvironment.isProduction();
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public void execute(Runnable task) {
        MinecraftServer current = server;
        if (current == null) {
            throw new IllegalStateException("the server is not running");
        }
        current.execute(task);
    }

    @Override
    public boolean isServerThread() {
        MinecraftServer current = server;
        return current != null && current.isSameThread();
    }

    @Override
    public String playerName(UUID playerUuid) {
        MinecraftServer current = server;
        if (current == null) {
            return null;
        }
        ServerPlayer player = current.getPlayerList().getPlayer(playerUuid);
        return player == null ? null : player.getGameProfile().name();
    }
}
