/*
 * Registers as a Simple Voice Chat plugin with id "simplevoiceweb" and passes event registration
 * to the shared AudioBridge instance; initialize does nothing.
 */
package com.dalvarex.svcweb.neoforge.common.voice;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;

public class VoiceWebPlugin implements VoicechatPlugin {
    @Override
    public String getPluginId() {
        return "simplevoiceweb";
    }

    @Override
    public void initialize(VoicechatApi api) {
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        AudioBridge.instance().registerEvents(registration);
    }
}
