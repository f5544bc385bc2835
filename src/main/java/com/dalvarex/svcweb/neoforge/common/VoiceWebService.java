package com.dalvarex.svcweb.neoforge.common;

import com.dalvarex.svcweb.neoforge.common.tls.AcmeClient;
import com.dalvarex.svcweb.neoforge.common.tls.TlsContext;
import com.dalvarex.svcweb.neoforge.common.voice.AudioBridge;
import com.dalvarex.svcweb.neoforge.common.web.LinkRegistry;
import com.dalvarex.svcweb.neoforge.common.web.SessionRegistry;
import com.dalvarex.svcweb.neoforge.common.web.WebServer;

import de.maxhenkel.voicechat.api.Group;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * The mod's running state: its settings, the link and session registries and the web listener.
 */
public final class VoiceWebService {

    private final Path configDir;
    private final Config config;
    private volatile LinkRegistry links;
    private volatile SessionRegistry sessions;
    private volatile WebServer server;
    /** The listener's TLS context, or null for plain HTTP. */
    private volatile SSLContext tls;
    private ScheduledExecutorService renewal;
    /** Why the listener is off, or null while it runs. */
    private volatile String problem = "not started";

    private VoiceWebService(Path configDir, Config config) {
        this.configDir = configDir;
        this.config = config;
    }

    public static VoiceWebService create(Path configDir) throws IOException {
        return new VoiceWebService(configDir, Config.load(configDir));
    }

    public void start() {
        String invalid = config.validationError();
        if (invalid != null) {
            fail(invalid);
            return;
        }
        try {
            if (config.tlsMode == Config.TlsMode.MANUAL) {
                tls = TlsContext.load(config.certificatePath(configDir), config.privateKeyPath(configDir));
            } else if (config.tlsMode == Config.TlsMode.ACME) {
                AcmeClient acme = new AcmeClient(config, configDir);
                tls = acme.current();
                renewal = Executors.newSingleThreadScheduledExecutor(task -> {
                    Thread thread = new Thread(task, "SimpleVoiceWeb-Renewal");
                    thread.setDaemon(true);
                    return thread;
                });
                renewal.scheduleAtFixedRate(() -> renew(acme), 1, 1, TimeUnit.DAYS);
            }
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            fail("could not set up TLS (" + e + ")");
            return;
        }
        AudioBridge.instance().setOptions(config.audioProximity, config.audioGroups);
        links = new LinkRegistry(config.linkTtlSeconds * 1000L, config.maxLinksPerPlayer);
        sessions = new SessionRegistry(config.sessionTtlMinutes * 60_000L);
        WebServer created = new WebServer(links, sessions, config.redirectUrl, () -> tls);
        try {
            created.start(config.bindAddress, config.port);
        } catch (IOException e) {
            fail("could not listen on " + config.bindAddress + ":" + config.port + ": " + e.getMessage());
            return;
        }
        server = created;
        problem = null;
        SimpleVoiceWeb.LOGGER.info("Simple Voice Web listening on {}:{} for {}",
                config.bindAddress, created.port(), config.publicUrl);
    }

    /** The daily check: a certificate due for renewal is replaced, a failure keeps the old one. */
    private void renew(AcmeClient acme) {
        try {
            tls = acme.current();
        } catch (IOException | GeneralSecurityException | InterruptedException | RuntimeException e) {
            SimpleVoiceWeb.LOGGER.error("Could not renew the certificate for {}; keeping the old one: {}",
                    config.acmeDomain, e.toString());
        }
    }

    private void fail(String reason) {
        problem = reason;
        SimpleVoiceWeb.LOGGER.error("Simple Voice Web is not starting: {}", reason);
    }

    public void stop() {
        WebServer current = server;
        server = null;
        if (renewal != null) {
            renewal.shutdownNow();
        }
        problem = "stopped";
        if (current != null) {
            current.stop();
        }
        if (links != null) {
            links.clear();
            sessions.clear();
        }
    }

    /** Ends the player's links, resume tokens and open pages, and drops their voice attachment. */
    public void revoke(UUID player) {
        if (links != null) {
            links.revoke(player);
            sessions.revoke(player);
            sessions.closeAll(player, "Your web voice session has ended. Run /svcweb link in game for a new link.");
        }
        AudioBridge.instance().revoke(player);
    }

    public Config config() {
        return config;
    }

    /** Why the web listener is off, or null while it runs. */
    public String problem() {
        return problem;
    }

    public LinkRegistry links() {
        return links;
    }

    public SessionRegistry sessions() {
        return sessions;
    }

    public String listGroups() {
        if (!AudioBridge.instance().available()) {
            return "Voice chat is not running.";
        }
        List<Group> groups = AudioBridge.instance().groups();
        if (groups.isEmpty()) {
            return "There are no voice chat groups.";
        }
        StringBuilder text = new StringBuilder("Voice chat groups:");
        for (Group group : groups) {
            text.append("\n- ").append(group.getName()).append(group.hasPassword() ? " (password)" : "");
        }
        return text.toString();
    }

    public String joinGroup(UUID player, String name) {
        for (Group group : AudioBridge.instance().groups()) {
            if (group.getName().equals(name)) {
                if (group.hasPassword()) {
                    return "Group " + name + " has a password and can't be joined from here.";
                }
                return AudioBridge.instance().joinGroup(player, group.getId().toString())
                        ? "Joined group " + name + "." : "Could not join group " + name + ".";
            }
        }
        return "There is no voice chat group named " + name + ".";
    }

    public String leaveGroup(UUID player) {
        return AudioBridge.instance().leaveGroup(player)
                ? "Left your voice chat group." : "Could not leave the group: voice chat is not running.";
    }
}
