// Stand-in for the voice chat mod's plugin API: VoicechatServerStartedEvent.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStartedEvent extends ServerEvent {
}
