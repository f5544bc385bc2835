// Stand-in for the voice chat mod's plugin API: the running voice chat server.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiolistener.PlayerAudioListener;
import de.maxhenkel.voicechat.api.audiosender.AudioSender;

import java.util.Collection;
import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    VoicechatConnection getConnectionOf(UUID player);

    PlayerAudioListener.Builder playerAudioListenerBuilder();

    boolean registerAudioListener(PlayerAudioListener listener);

    boolean unregisterAudioListener(PlayerAudioListener listener);

    AudioSender createAudioSender(VoicechatConnection connection);

    boolean registerAudioSender(AudioSender sender);

    boolean unregisterAudioSender(AudioSender sender);

    Group getGroup(UUID id);

    Collection<Group> getGroups();
}
