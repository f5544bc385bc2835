// Stand-in for the voice chat mod's plugin API: sends encoded audio as if a player spoke it.
package de.maxhenkel.voicechat.api.audiosender;

public interface AudioSender {
    boolean canSend();

    boolean send(byte[] opus);

    /** Ends the current utterance. */
    boolean reset();
}
