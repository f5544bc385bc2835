/*
 * Registers the shared VoiceWebPlugin with Simple Voice Chat through the Forge plugin annotation.
 */
package com.dalvarex.svcweb.neoforge;

import com.dalvarex.svcweb.neoforge.common.voice.VoiceWebPlugin;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;

@ForgeVoicechatPlugin
public final class NeoForgeVoiceWebPlugin extends VoiceWebPlugin {
}
