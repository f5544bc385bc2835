package com.dalvarex.svcweb.neoforge.common.platform;

import java.nio.file.Path;
import java.util.UUID;

/** What the common code needs from the mod loader and the game server. */
public interface SimpleVoiceWebPlatform {

    String loaderName();

    boolean isDevelopmentEnvironment();

    Path configDir();

    /** Queues the task on the server thread; throws when no server runs. */
    void execute(Runnable task);

    boolean isServerThread();

    /** The online player's name, or null. */
    String playerName(UUID playerUuid);
}
