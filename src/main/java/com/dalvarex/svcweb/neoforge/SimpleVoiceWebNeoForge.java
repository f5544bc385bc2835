/*
 * Connects the shared code to NeoForge. The constructor installs the platform and the player-name
 * resolver, then adds game-bus listeners. These create and start the VoiceWebService when the
 * server starts, stop and drop it when the server stops, register the /svcweb command, and revoke
 * a player's links when that player logs out.
 */
package com.dalvarex.svcweb.neoforge;

import com.dalvarex.svcweb.neoforge.common.SimpleVoiceWeb;
import com.dalvarex.svcweb.neoforge.common.VoiceWebService;
import com.dalvarex.svcweb.neoforge.common.voice.AudioBridge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@Mod("simplevoiceweb")
public class SimpleVoiceWebNeoForge {

    private static final NeoForgePlatform PLATFORM = new NeoForgePlatform();
    /**
     * Volatile because the command supplier and the event handlers read it; it is null before
     * start, after stop, and when creation fails.
     */
    private static volatile VoiceWebService service;

    public SimpleVoiceWebNeoForge(IEventBus modBus) {
        SimpleVoiceWeb.setPlatform(PLATFORM);
        AudioBridge.instance().setNameResolver(PLATFORM::playerName);

        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
    }

    private void onServerStarted(ServerStartedEvent event) {
        // The server is set before the service is created. The field keeps the new service even if
        // start() throws, so onServerStopping still calls stop() on it.
        PLATFORM.setServer(event.getServer());
        try {
            VoiceWebService created = VoiceWebService.create(PLATFORM.configDir());
            service = created;
            created.start();
        } catch (Exception e) {
            SimpleVoiceWeb.LOGGER.error("Simple Voice Web failed to start", e);
        }
    }

    private void onServerStopping(ServerStoppingEvent event) {
        VoiceWebService current = service;
        if (current != null) {
            current.stop();
            service = null;
        }
        PLATFORM.setServer(null);
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        // Passes a supplier rather than the service, so each command reads whichever service is
        // current when it runs.
        VoiceWebCommand.register(event.getDispatcher(), () -> service);
    }

    private void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        VoiceWebService current = service;
        if (current != null) {
            current.revoke(event.getEntity().getUUID());
        }
    }
}
