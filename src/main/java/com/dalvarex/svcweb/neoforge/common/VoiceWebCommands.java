package com.dalvarex.svcweb.neoforge.common;

import com.dalvarex.svcweb.neoforge.common.voice.AudioBridge;
import com.dalvarex.svcweb.neoforge.common.web.LinkRegistry;
import com.dalvarex.svcweb.neoforge.common.web.SessionRegistry;

import java.util.Locale;
import java.util.UUID;

/** The texts that /svcweb answers with, apart from the loader's command wiring. */
public final class VoiceWebCommands {

    private final VoiceWebService service;

    public VoiceWebCommands(VoiceWebService service) {
        this.service = service;
    }

    /** One line ending in the player's new link, or the reason there is none. */
    public String link(UUID player) {
        // The registries are in place whenever no problem is recorded.
        String problem = service.problem();
        if (problem != null) {
            return "Simple Voice Web is not running: " + problem;
        }
        String token = service.links().issue(player);
        return "Your voice link (one use, valid " + service.config().linkTtlSeconds + " s): "
                + service.config().publicUrl + "/join/" + token;
    }

    public String status() {
        Config config = service.config();
        String problem = service.problem();
        LinkRegistry links = service.links();
        SessionRegistry sessions = service.sessions();
        return "Simple Voice Web on " + SimpleVoiceWeb.platform().loaderName() + ": "
                + (problem == null ? "running" : "not running (" + problem + ")")
                + "\nURL: " + (config.publicUrl.isEmpty() ? "(not set)" : config.publicUrl)
                + "\nTLS mode: " + config.tlsMode.name().toLowerCase(Locale.ROOT)
                + "\nVoice chat: " + (AudioBridge.instance().available() ? "attached" : "not attached")
                + "\nOpen links: " + (links == null ? 0 : links.size())
                + ", sessions: " + (sessions == null ? 0 : sessions.size());
    }
}
