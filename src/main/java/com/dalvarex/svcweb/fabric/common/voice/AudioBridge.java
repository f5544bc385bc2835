package com.dalvarex.svcweb.fabric.common.voice;

import com.dalvarex.svcweb.neoforge.common.SimpleVoiceWeb;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiolistener.PlayerAudioListener;
import de.maxhenkel.voicechat.api.audiosender.AudioSender;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side bridge between the web clients and the voice chat server.
 *
 * <p>Each player can be attached to voice chat through a {@link PlayerAudioListener} (to
 * receive what other players say) and an {@link AudioSender} (the player's microphone).
 * Incoming audio is handed to the consumers registered through {@link #subscribe}.
 */
public final class AudioBridge {

    private static final AudioBridge INSTANCE = new AudioBridge();

    public static AudioBridge instance() {
        return INSTANCE;
    }

    private AudioBridge() {}

    /**
     * One piece of remote speech, still in Opus form, annotated with enough state for a web
     * client to run its own spatialisation: per-speaker volume, stereo pan, elevation and
     * whether the speaker is behind the listener.
     *
     * <p>A frame with an empty {@code opus} array is an end-of-stream marker, so the listener
     * knows to close the current utterance.
     *
     * @param speaker      the talking player
     * @param speakerName  their resolved name, or their UUID when no name is known
     * @param opus         the encoded frame, or empty for an end-of-stream marker
     * @param gain         clamped 0..1 distance attenuation (1 when close, 0 at max distance)
     * @param pan          -1 (full left) .. 1 (full right) relative to the listener's view
     * @param elevation    -1 (speaker below the listener) .. 1 (above)
     * @param rear         whether the speaker is behind the listener
     * @param group        true for group-call audio (which has no position, so no spatial fields)
     * @param whispering   whether the speaker is whispering
     */
    public record AudioFrame(
            UUID speaker,
            String speakerName,
            byte[] opus,
            float gain,
            float pan,
            float elevation,
            boolean rear,
            boolean group,
            boolean whispering) {

        /** True for the end-of-stream marker rather than a real frame. */
        public boolean end() {
            // A null array counts as an end marker as well as an empty one.
            return opus == null || opus.length == 0;
        }
    }

    /**
     * Receives remote speech for one listener.
     *
     * <p>Implementations must do no blocking or heavy work in these callbacks.
     */
    public interface Sink {
        void onAudio(AudioFrame frame);

        /** Speaking started/stopped. */
        void onSpeaking(boolean speaking);
    }

    /**
     * At most one sink per player. Entries survive a server stop.
     */
    private final Map<UUID, Sink> sinks = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerAudioListener> listeners = new ConcurrentHashMap<>();
    private final Map<UUID, AudioSender> senders = new ConcurrentHashMap<>();
    /** When each player last pushed audio. */
    private final Map<UUID, Long> lastAudio = new ConcurrentHashMap<>();
    /**
     * Set when the voice chat server starts and cleared when it stops; null means the bridge is
     * unavailable.
     */
    private volatile VoicechatServerApi api;
    private volatile boolean proximity = true;
    private volatile boolean groups = true;
    /**
     * By default a UUID stands in for the name until a resolver is set.
     */
    private volatile Function<UUID, String> nameResolver = UUID::toString;

    /** Configures which audio routes are bridged. */
    public void setOptions(boolean proximity, boolean groups) {
        this.proximity = proximity;
        this.groups = groups;
    }

    /** Resolves a speaker's name for outgoing frames. */
    public void setNameResolver(Function<UUID, String> resolver) {
        this.nameResolver = resolver;
    }

    /** Whether the voice chat server is running. */
    public boolean available() {
        return api != null;
    }

    /** Creates an Opus decoder from the live API, or null before startup. */
    public synchronized OpusDecoder createDecoder() {
        // The volatile field is read once into a local, so a stop between the check and the call
        // cannot cause a null dereference.
        VoicechatServerApi current = api;
        return current == null ? null : current.createDecoder();
    }

    /** Creates an Opus encoder for a browser stream, or null before startup. */
    public synchronized OpusEncoder createEncoder() {
        VoicechatServerApi current = api;
        return current == null ? null : current.createEncoder();
    }

    /** Registers server event handlers. */
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onServerStarted);
        registration.registerEvent(VoicechatServerStoppedEvent.class, this::onServerStopped);
        registration.registerEvent(PlayerDisconnectedEvent.class, this::onPlayerDisconnected);
    }

    private void onServerStarted(VoicechatServerStartedEvent event) {
        api = event.getVoicechat();
        SimpleVoiceWeb.LOGGER.info("Simple Voice Web attached to the voice chat server");
        // Web users that asked for audio before startup still get it.
        for (UUID player : sinks.keySet()) {
            attach(player);
        }
    }

    private void onServerStopped(VoicechatServerStoppedEvent event) {
        // The server is gone, so listeners and senders are dropped without being unregistered.
        // Sinks are kept so the next start can reattach their players.
        listeners.clear();
        senders.clear();
        api = null;
    }

    private void onPlayerDisconnected(PlayerDisconnectedEvent event) {
        detach(event.getPlayerUuid());
    }

    /**
     * Attaches a player to voice chat so their audio can flow to the bridge.
     *
     * @return true if the player was attached
     */
    public boolean attach(UUID player) {
        // Registration runs on the server thread.
        return SimpleVoiceWeb.onServer(() -> attachOnServer(player));
    }

    /**
     * This is synchronized together with detachOnServer, so an attach and a detach for the same
     * player never interleave their map updates.
     */
    private synchronized boolean attachOnServer(UUID player) {
        VoicechatServerApi server = api;
        if (server == null) {
            SimpleVoiceWeb.LOGGER.warn("Voice chat API is not ready for {}; cannot attach", player);
            return false;
        }
        VoicechatConnection connection = server.getConnectionOf(player);
        if (connection == null) {
            SimpleVoiceWeb.LOGGER.warn("No voice chat connection or player state for {}; cannot attach", player);
            return false;
        }
        if (connection.isInstalled()) {
            // The player has the desktop client installed.
            SimpleVoiceWeb.LOGGER.warn("Player {} has Simple Voice Chat installed - the browser cannot act as their microphone", player);
            return false;
        }
        // Attaching is idempotent. A listener or sender that already exists is reused, so a retry
        // after a partial failure registers only what is missing.
        if (!listeners.containsKey(player)) {
            PlayerAudioListener listener = server.playerAudioListenerBuilder()
                    .setPlayer(player)
                    .setPacketListener(packet -> deliver(player, packet))
                    .build();
            if (!server.registerAudioListener(listener)) {
                SimpleVoiceWeb.LOGGER.warn("Could not register an audio listener for {}", player);
                return false;
            }
            listeners.put(player, listener);
        }
        if (!senders.containsKey(player)) {
            AudioSender sender = server.createAudioSender(connection);
            // Only publish the sender once the server has accepted it.
            if (!server.registerAudioSender(sender)) {
                // Undo the listener so it does not leak.
                PlayerAudioListener orphan = listeners.remove(player);
                if (orphan != null) {
                    server.unregisterAudioListener(orphan);
                }
                SimpleVoiceWeb.LOGGER.warn("Could not register an audio sender for {}", player);
                return false;
            }
            senders.put(player, sender);
        }
        // A browser-only player has no desktop client to report connectivity, so flag it
        // explicitly.
        connection.setConnected(true);
        SimpleVoiceWeb.LOGGER.info("Attached {} to voice chat for web audio", player);
        return true;
    }

    /** Detaches a player and releases their listener and sender. */
    public void detach(UUID player) {
        // Runs on the server thread.
        try {
            SimpleVoiceWeb.runOnServer(() -> detachOnServer(player));
        } catch (RuntimeException e) {
            // Failures are only logged, so a disconnect handler or unsubscribe never throws.
            SimpleVoiceWeb.LOGGER.debug("Could not detach {} from voice chat: {}", player, e.getMessage());
        }
    }

    private synchronized void detachOnServer(UUID player) {
        VoicechatServerApi server = api;
        // Map entries are removed even when the API is gone, so a later attach starts fresh.
        PlayerAudioListener listener = listeners.remove(player);
        if (server != null && listener != null) {
            server.unregisterAudioListener(listener);
        }
        AudioSender sender = senders.remove(player);
        if (server != null && sender != null) {
            server.unregisterAudioSender(sender);
        }
        lastAudio.remove(player);
        if (server != null) {
            // Installed clients keep managing their own connection state.
            VoicechatConnection connection = server.getConnectionOf(player);
            // Only connections this bridge marked as connected are cleared.
            if (connection != null && !connection.isInstalled()) {
                connection.setConnected(false);
            }
        }
    }

    /** Subscribes a consumer to a listener's incoming audio, attaching them if needed. */
    public boolean subscribe(UUID player, Sink sink) {
        // The sink is stored before attaching and stays stored if attaching fails. onServerStarted
        // then retries it once the API appears. A second subscribe for the same player replaces
        // the earlier sink.
        sinks.put(player, sink);
        try {
            return attach(player);
        } catch (RuntimeException e) {
            SimpleVoiceWeb.LOGGER.warn("Could not attach {} to voice chat: {}", player, e.getMessage());
            return false;
        }
    }

    /**
     * Removes a consumer. Only detaches the player when this consumer is still the current
     * one, so a departing sink does not detach a different, live consumer.
     */
    public void unsubscribe(UUID player, Sink sink) {
        // The two-argument remove only succeeds while this exact sink is mapped. That makes the
        // check and the removal a single atomic step.
        if (sinks.remove(player, sink)) {
            detach(player);
        }
    }

    /** Drops the player's subscriber, whichever it is, and detaches them from voice chat. */
    public void revoke(UUID player) {
        sinks.remove(player);
        detach(player);
    }

    /**
     * Pushes Opus audio from a player into their microphone channel. The push runs inside
     * {@link SimpleVoiceWeb#onServer}.
     *
     * @return whether voice chat accepted the frame
     */
    public boolean send(UUID player, byte[] opus) {
        // Reject empty frames and frames larger than the Opus maximum of 1275 bytes.
        if (opus == null || opus.length == 0 || opus.length > 1275) {
            return false;
        }
        Boolean sent = SimpleVoiceWeb.onServer(() -> {
            AudioSender sender = senders.get(player);
            if (sender != null && sender.canSend()) {
                boolean ok = sender.send(opus);
                if (ok) {
                    // Wall-clock milliseconds of the last accepted frame. Frames that are rejected
                    // do not update it.
                    lastAudio.put(player, System.currentTimeMillis());
                    // Tell the player's own sink that they are speaking.
                    Sink sink = sinks.get(player);
                    if (sink != null) {
                        sink.onSpeaking(true);
                    }
                }
                return ok;
            }
            return Boolean.FALSE;
        });
        // Comparing against TRUE also treats a null result from onServer as not sent.
        return Boolean.TRUE.equals(sent);
    }

    /** Ends a player's audio stream: resets the sender so the next push opens a fresh stream. */
    public void endStream(UUID player) {
        // The speaking flag is cleared on the calling thread, before the server-side reset and
        // whether or not a sender exists.
        Sink sink = sinks.get(player);
        if (sink != null) {
            sink.onSpeaking(false);
        }
        try {
            SimpleVoiceWeb.runOnServer(() -> {
                AudioSender sender = senders.get(player);
                if (sender != null && sender.canSend()) {
                    sender.reset();
                }
            });
        } catch (RuntimeException e) {
            // Failures are logged at debug level and not rethrown.
            SimpleVoiceWeb.LOGGER.debug("Could not end the audio stream for {}: {}", player, e.getMessage());
        }
    }

    // --- Groups ---

    /** Moves a player into a voice chat group. Runs on the server thread. */
    public boolean joinGroup(UUID player, String groupId) {
        return SimpleVoiceWeb.onServer(() -> {
            VoicechatServerApi server = api;
            if (server == null) {
                return false;
            }
            VoicechatConnection connection = server.getConnectionOf(player);
            if (connection == null) {
                return false;
            }
            Group group;
            try {
                group = server.getGroup(UUID.fromString(groupId));
            } catch (IllegalArgumentException e) {
                return false;
            }
            if (group == null) {
                return false;
            }
            connection.setGroup(group);
            return true;
        });
    }

    /** Removes a player from their current voice chat group. */
    public boolean leaveGroup(UUID player) {
        return SimpleVoiceWeb.onServer(() -> {
            VoicechatServerApi server = api;
            if (server == null) {
                return false;
            }
            VoicechatConnection connection = server.getConnectionOf(player);
            if (connection == null) {
                return false;
            }
            // Passing null clears the player's group.
            connection.setGroup(null);
            return true;
        });
    }

    /** Live voice chat groups, for the browser's group picker. */
    public List<Group> groups() {
        return SimpleVoiceWeb.onServer(() -> {
            VoicechatServerApi server = api;
            // The result is copied into a new list. With no API, an empty immutable list is
            // returned.
            return server == null ? List.of() : new ArrayList<>(server.getGroups());
        });
    }

    private void deliver(UUID listener, SoundPacket packet) {
        Sink sink = sinks.get(listener);
        // Frames for a listener with no sink are discarded.
        if (sink == null || packet == null) {
            return;
        }
        byte[] opus = packet.getOpusEncodedData();
        UUID speaker = packet.getSender();
        // A player never hears their own voice echoed back.
        if (speaker == null || speaker.equals(listener)) {
            return;
        }
        String name = nameOf(speaker);

        // End-of-stream markers go out before the group and proximity filters. A sink always
        // learns that an utterance closed, even on a route that is switched off.
        if (opus == null || opus.length == 0) {
            sink.onAudio(new AudioFrame(speaker, name, new byte[0], 0f, 0f, 0f, false, false, false));
            return;
        }
        // Static packets are sent as group frames at full gain with centred spatial fields. They
        // are dropped entirely when group routing is off.
        if (packet instanceof StaticSoundPacket) {
            if (groups) {
                sink.onAudio(new AudioFrame(speaker, name, opus, 1f, 0f, 0f, false, true, false));
            }
            return;
        }
        if (!proximity) {
            return;
        }
        // Positional packets that are not EntitySoundPacket keep gain 1 and are never marked
        // whispering.
        float gain = 1f;
        boolean whisper = false;
        if (packet instanceof EntitySoundPacket entity) {
            whisper = entity.isWhispering();
            gain = gain(listener, speaker, entity.getDistance());
        }
        if (gain <= 0f) {
            return;
        }
        Spatial spatial = spatial(listener, speaker);
        sink.onAudio(new AudioFrame(speaker, name, opus, gain, spatial.pan(), spatial.elevation(), spatial.rear(), false, whisper));
    }

    /** Where the speaker sits relative to the listener's view. */
    private record Spatial(float pan, float elevation, boolean rear) {
        /**
         * This is the neutral result returned whenever the listener's view frame cannot be
         * computed.
         */
        static final Spatial CENTER = new Spatial(0f, 0f, false);
    }

    /**
     * Projects the speaker onto the listener's view frame.
     *
     * <p>Pan is the component of the direction along the listener's "right" axis (derived on
     * the horizontal plane, so a head tilt does not flip left and right); elevation is the
     * vertical component; rear is whether the direction opposes the look vector.
     */
    private Spatial spatial(UUID listener, UUID speaker) {
        try {
            VoicechatServerApi server = api;
            if (server == null) {
                return Spatial.CENTER;
            }
            VoicechatConnection listenerConnection = server.getConnectionOf(listener);
            VoicechatConnection speakerConnection = server.getConnectionOf(speaker);
            if (listenerConnection == null || speakerConnection == null) {
                return Spatial.CENTER;
            }
            ServerPlayer listenerPlayer = listenerConnection.getPlayer();
            ServerPlayer speakerPlayer = speakerConnection.getPlayer();
            if (listenerPlayer == null || speakerPlayer == null) {
                return Spatial.CENTER;
            }
            Object listenerHandle = listenerPlayer.getPlayer();
            Object speakerHandle = speakerPlayer.getPlayer();
            // getPlayer returns Object, so anything that is not a Minecraft entity gets centred
            // output.
            if (!(listenerHandle instanceof Entity listenerEntity)
                    || !(speakerHandle instanceof Entity speakerEntity)) {
                return Spatial.CENTER;
            }
            Vec3 eye = listenerEntity.getEyePosition();
            Vec3 look = listenerEntity.getLookAngle();
            Vec3 delta = speakerEntity.getEyePosition().subtract(eye);
            double distance = delta.length();
            // Coincident eyes would make the scale below divide by zero, so they are treated as
            // centred.
            if (distance < 1.0e-5) {
                return Spatial.CENTER;
            }
            // Listener's right axis on the ground plane (+Y is up in Minecraft).
            Vec3 up = new Vec3(0, 1, 0);
            Vec3 flat = new Vec3(look.x, 0, look.z);
            // A squared length under 1e-6 means the horizontal look is shorter than 0.001.
            // Normalising it would give no usable right axis.
            if (flat.lengthSqr() < 1.0e-6) {
                return Spatial.CENTER; // looking straight up/down: no horizontal frame
            }
            // With the look vector flat on the ground, crossing it with up gives the right axis.
            // Facing +Z, flat (0,0,1) × up (0,1,0) gives right (-1,0,0), so a speaker 3 blocks
            // toward -X at the same eye height has dir (-1,0,0) and pan 1.
            Vec3 right = flat.normalize().cross(up);
            Vec3 dir = delta.scale(1.0 / distance);
            // Rounding can push a dot product of unit vectors slightly past ±1, so pan is clamped.
            // A speaker 45° to the right on level ground gives a pan of about 0.71.
            float pan = (float) Math.max(-1, Math.min(1, dir.dot(right)));
            // dir is a unit vector, so its Y component is the sine of the elevation angle. A
            // speaker straight above gives 1 and one level with the listener gives 0.
            float elevation = (float) Math.max(-1, Math.min(1, dir.y));
            // Only the sign matters, so the unnormalised delta works here. The full look vector is
            // used, including its vertical part.
            boolean rear = delta.dot(look) < 0;
            return new Spatial(pan, elevation, rear);
        } catch (RuntimeException e) {
            return Spatial.CENTER;
        }
    }

    /** Linear falloff: 1 - eyeDistance / maxDistance, with the distance capped at maxDistance. */
    private float gain(UUID listener, UUID speaker, float maxDistance) {
        // A non-positive range would divide by zero or flip the sign, so full volume is used
        // instead.
        if (maxDistance <= 0f) {
            return 1f;
        }
        try {
            VoicechatServerApi server = api;
            if (server == null) {
                // Every fallback returns full volume, so a frame is never dropped just because
                // positions are unknown.
                return 1f;
            }
            VoicechatConnection listenerConnection = server.getConnectionOf(listener);
            VoicechatConnection speakerConnection = server.getConnectionOf(speaker);
            if (listenerConnection == null || speakerConnection == null) {
                return 1f;
            }
            ServerPlayer listenerPlayer = listenerConnection.getPlayer();
            ServerPlayer speakerPlayer = speakerConnection.getPlayer();
            if (listenerPlayer == null || speakerPlayer == null) {
                return 1f;
            }
            double distance = eyeDistance(listenerPlayer, speakerPlayer);
            distance = Math.min(distance, maxDistance);
            // Worked example: with maxDistance 48, a speaker 12 blocks away gets 1 - 12/48 = 0.75.
            // At 60 blocks the distance is capped to 48, giving 0, and deliver drops the frame.
            return (float) (1.0 - distance / maxDistance);
        } catch (RuntimeException e) {
            return 1f;
        }
    }

    /** Eye-to-eye distance via the live entities, falling back to the API's positions. */
    private static double eyeDistance(ServerPlayer listener, ServerPlayer speaker) {
        try {
            Object listenerHandle = listener.getPlayer();
            Object speakerHandle = speaker.getPlayer();
            if (listenerHandle instanceof Entity listenerEntity
                    && speakerHandle instanceof Entity speakerEntity) {
                return listenerEntity.getEyePosition().distanceTo(speakerEntity.getEyePosition());
            }
        } catch (RuntimeException ignored) {
            // Fall through to the API positions.
        }
        Position listenerPosition = listener.getPosition();
        Position speakerPosition = speaker.getPosition();
        if (listenerPosition == null || speakerPosition == null) {
            // Unknown positions count as distance 0, which gain turns into full volume.
            return 0;
        }
        double dx = listenerPosition.getX() - speakerPosition.getX();
        double dy = listenerPosition.getY() - speakerPosition.getY();
        double dz = listenerPosition.getZ() - speakerPosition.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The player's resolved name, or their UUID when the resolver gives none or fails. */
    private String nameOf(UUID player) {
        try {
            String name = nameResolver.apply(player);
            // A null or blank resolved name falls back to the UUID string.
            return name == null || name.isBlank() ? player.toString() : name;
        } catch (RuntimeException e) {
            return player.toString();
        }
    }
}
