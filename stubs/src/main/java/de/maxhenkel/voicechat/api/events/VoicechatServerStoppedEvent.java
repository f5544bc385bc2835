// Stand-in for the voice chat mod's plugin API: VoicechatServerStoppedEvent.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStoppedEvent extends ServerEvent {
}
