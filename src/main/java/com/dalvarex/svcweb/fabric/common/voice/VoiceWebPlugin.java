package com.dalvarex.svcweb.fabric.common.voice;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;

/**
 * Voice chat plugin that hands event registration to the {@link AudioBridge} singleton.
 */
public class VoiceWebPlugin implements VoicechatPlugin {
    /**
     * Identifier under which the voice chat API registers this plugin.
     */
    @Override
    public String getPluginId() {
        return "simplevoiceweb";
    }

    /**
     * No work is done at initialization.
     */
    @Override
    public void initialize(VoicechatApi api) {
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // The bridge registers the actual event handlers.
        AudioBridge.instance().registerEvents(registration);
    }
}
