/*
 * Bridges Simple Voice Chat's server API to browser clients, which receive other players' audio
 * and act as the player's microphone. Each subscribed player gets a registered audio listener,
 * whose packets are filtered, attenuated and placed around the head before reaching the player's
 * Sink. Each also gets an audio sender that pushes browser Opus frames into the mixer. All state
 * lives in one singleton: concurrent maps keyed by player UUID plus a volatile API reference that
 * is set when the voice server starts and cleared when it stops. Attach, detach, send and group
 * changes run through SimpleVoiceWeb's server-thread helpers.
 */
package com.dalvarex.svcweb.neoforge.common.voice;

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
 * Turns Simple Voice Chat into a source and sink of encoded audio for the web,
 * through the plugin API's {@code AudioListener} / {@code AudioSender} pair.
 *
 * <p>Every attached browser is bound to its own player audio listener and
 * player audio sender. Outgoing browser frames are handed to
 * {@link AudioSender#send(byte[])} as already-encoded Opus.
 */
public final class AudioBridge {

    /**
     * The constructor is private, so this is the only bridge; every caller shares its maps and API
     * reference.
     */
    private static final AudioBridge INSTANCE = new AudioBridge();

    public static AudioBridge instance() {
        return INSTANCE;
    }

    /** One encoded Opus frame received from another player, plus how to place it. */
    public record AudioFrame(
            UUID speaker,
            String speakerName,
            byte[] opus,
            float gain,
            float pan,
            float elevation,
            boolean rear,
            boolean group,
            boolean whispering
    ) {
        /** A frame with no audio means the speaker has gone quiet. */
        public boolean end() {
            // deliver builds its end-of-speech frames with an empty array, so this check matches
            // them as well as null data.
            return opus == null || opus.length == 0;
        }
    }

    /** Where a subscriber's incoming audio goes. */
    public interface Sink {
        /**
         * Called from the listener's packet callback for each frame that passes deliver's filters,
         * including empty end frames.
         */
        void onAudio(AudioFrame frame);

        /** The player's microphone opened or closed. */
        void onSpeaking(boolean speaking);
    }

    /**
     * Keyed by the subscribing player. Entries outlive a server stop, which lets onServerStarted
     * attach them again; deliver drops packets for any player with no entry here.
     */
    private final Map<UUID, Sink> sinks = new ConcurrentHashMap<>();
    /**
     * attachOnServer keeps this map and senders paired: if a sender can't be registered, the
     * listener is removed again.
     */
    private final Map<UUID, PlayerAudioListener> listeners = new ConcurrentHashMap<>();
    private final Map<UUID, AudioSender> senders = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of the player's last frame accepted by send; the entry is removed on
     * detach.
     */
    private final Map<UUID, Long> lastAudio = new ConcurrentHashMap<>();

    /**
     * Null before the voice server starts and after it stops. Methods copy it into a local once so
     * a concurrent stop can't null it halfway through.
     */
    private volatile VoicechatServerApi api;
    /**
     * Read by deliver for every packet: proximity gates positional packets and groups gates static
     * (group) packets, so changes apply to the next packet.
     */
    private volatile boolean proximity = true;
    private volatile boolean groups = true;
    /**
     * The default resolver shows the raw UUID string; nameOf also falls back to it.
     */
    private volatile Function<UUID, String> nameResolver = uuid -> uuid.toString();

    private AudioBridge() {
    }

    public void setOptions(boolean proximityChat, boolean groupChat) {
        this.proximity = proximityChat;
        this.groups = groupChat;
    }

    public void setNameResolver(Function<UUID, String> resolver) {
        this.nameResolver = resolver;
    }

    public boolean available() {
        return api != null;
    }

    /**
     * Returns null while no API is attached, so callers must check before decoding.
     */
    public synchronized OpusDecoder createDecoder() {
        VoicechatServerApi current = api;
        return current == null ? null : current.createDecoder();
    }

    public synchronized OpusEncoder createEncoder() {
        VoicechatServerApi current = api;
        return current == null ? null : current.createEncoder();
    }

    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onServerStarted);
        registration.registerEvent(VoicechatServerStoppedEvent.class, this::onServerStopped);
        registration.registerEvent(PlayerDisconnectedEvent.class, this::onPlayerDisconnected);
    }

    private void onServerStarted(VoicechatServerStartedEvent event) {
        // The API handle comes from the start event; until this runs, every attach fails with a
        // warning.
        api = event.getVoicechat();
        SimpleVoiceWeb.LOGGER.info("Simple Voice Web attached to the voice chat server");
        // A bridge may have subscribed before the API was ready.
        for (UUID player : sinks.keySet()) {
            attach(player);
        }
    }

    private void onServerStopped(VoicechatServerStoppedEvent event) {
        // The maps are emptied without unregistering, since the API is going away; sinks stay so
        // the next start re-attaches them.
        listeners.clear();
        senders.clear();
        api = null;
    }

    private void onPlayerDisconnected(PlayerDisconnectedEvent event) {
        // Only the listener, sender and timestamp are dropped; the sink stays registered.
        detach(event.getPlayerUuid());
    }

    /**
     * Attaches a player to the voice chat mixer. Requires that the player does
     * NOT run the Simple Voice Chat client: the browser must be the player's
     * microphone, not an addition to it.
     */
    public boolean attach(UUID player) {
        // Attachment changes are made on the server thread.
        return SimpleVoiceWeb.onServer(() -> attachOnServer(player));
    }

    /**
     * Steps: require the API, a connection, and no installed client; register a listener, then a
     * sender; only when both exist mark the connection connected. Calling it again for an attached
     * player skips both registrations and returns true.
     */
    private synchronized boolean attachOnServer(UUID player) {
        VoicechatServerApi server = api;
        if (server == null) {
            SimpleVoiceWeb.LOGGER.warn("Voice chat API is not ready for {}; cannot attach", player);
            return false;
        }
        VoicechatConnection connection = server.getConnectionOf(player);
        if (connection == null) {
            SimpleVoiceWeb.LOGGER.warn(
                    "No voice chat connection or player state for {}; cannot attach",
                    player);
            return false;
        }
        if (connection.isInstalled()) {
            SimpleVoiceWeb.LOGGER.warn(
                    "Player {} has Simple Voice Chat installed - the browser cannot act as their microphone",
                    player);
            return false;
        }

        if (!listeners.containsKey(player)) {
            PlayerAudioListener listener = server.playerAudioListenerBuilder()
                    .setPlayer(player)
                    .setPacketListener(packet -> deliver(player, packet))
                    .build();
            // On failure nothing has been stored yet, so a later attach can retry cleanly.
            if (!server.registerAudioListener(listener)) {
                SimpleVoiceWeb.LOGGER.warn(
                        "Could not register an audio listener for {}", player);
                return false;
            }
            listeners.put(player, listener);
        }

        if (!senders.containsKey(player)) {
            AudioSender sender = server.createAudioSender(connection);
            if (!server.registerAudioSender(sender)) {
                // Keep the listener/sender pair atomic: a receive-only attach
                // is rolled back.
                PlayerAudioListener orphan = listeners.remove(player);
                if (orphan != null) {
                    server.unregisterAudioListener(orphan);
                }
                SimpleVoiceWeb.LOGGER.warn(
                        "Could not register an audio sender for {}", player);
                return false;
            }
            senders.put(player, sender);
        }
        // Mark the player as connected so the browser counts as their voice chat client.
        connection.setConnected(true);
        SimpleVoiceWeb.LOGGER.info("Attached {} to voice chat for web audio", player);
        return true;
    }

    public void detach(UUID player) {
        // Exceptions from scheduling or from detachOnServer are logged at debug level and never
        // reach the caller.
        try {
            SimpleVoiceWeb.runOnServer(() -> detachOnServer(player));
        } catch (RuntimeException exception) {
            // Teardown is best effort.
            SimpleVoiceWeb.LOGGER.debug(
                    "Could not detach {} from voice chat: {}",
                    player, exception.getMessage());
        }
    }

    /**
     * Map entries are always removed, but unregistering only happens while an API exists. After a
     * stop the registrations are already gone with the server.
     */
    private synchronized void detachOnServer(UUID player) {
        VoicechatServerApi server = api;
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
            VoicechatConnection connection = server.getConnectionOf(player);
            // A player running the real client keeps its own connected state; only browser-backed
            // connections are marked disconnected.
            if (connection != null && !connection.isInstalled()) {
                connection.setConnected(false);
            }
        }
    }

    // ------------------------------------------------------------------
    // Sinks: incoming audio
    // ------------------------------------------------------------------

    public boolean subscribe(UUID player, Sink sink) {
        // The sink is stored before attaching and replaces any earlier sink for this player. If
        // attach fails because the API isn't ready, the sink stays and onServerStarted attaches it
        // later.
        sinks.put(player, sink);
        try {
            return attach(player);
        } catch (RuntimeException exception) {
            SimpleVoiceWeb.LOGGER.warn("Could not attach {} to voice chat: {}", player, exception.getMessage());
            return false;
        }
    }

    public void unsubscribe(UUID player, Sink sink) {
        // Two-argument remove only succeeds if this exact sink is still current. A stale
        // subscriber leaving after a newer one subscribed does not tear down the newer one's
        // audio.
        if (sinks.remove(player, sink)) {
            detach(player);
        }
    }

    /**
     * Unlike unsubscribe, removes whatever sink is present and always detaches.
     */
    public void revoke(UUID player) {
        sinks.remove(player);
        detach(player);
    }

    // ------------------------------------------------------------------
    // Source: outgoing audio
    // ------------------------------------------------------------------

    /**
     * Hands one already-encoded Opus frame to the mixer as the player's own
     * microphone.
     *
     * @return whether the voice chat connection accepted it
     */
    public boolean send(UUID player, byte[] opus) {
        // Empty frames and frames over 1275 bytes, the most one Opus packet may carry, are
        // rejected before any server-thread work.
        if (opus == null || opus.length == 0 || opus.length > 1275) {
            return false;
        }
        // Check readiness and update the per-player timestamp on the same thread
        // as attach/detach.
        Boolean sent = SimpleVoiceWeb.onServer(() -> {
            AudioSender sender = senders.get(player);
            if (sender == null || !sender.canSend()) {
                return false;
            }
            // The frame goes to the mixer as the player's own microphone audio.
            boolean ok = sender.send(opus);
            if (ok) {
                lastAudio.put(player, System.currentTimeMillis());
                Sink sink = sinks.get(player);
                if (sink != null) {
                    // Fired on every accepted frame, not only the first, so the sink sees repeated
                    // true values while the player talks.
                    sink.onSpeaking(true);
                }
            }
            return ok;
        });
        // A null result from the task counts as not sent.
        return Boolean.TRUE.equals(sent);
    }

    /**
     * Marks the end of the player's speech and resets their audio sender.
     */
    public void endStream(UUID player) {
        // The sink is told first, on the caller's thread, even when the player has no sender.
        Sink sink = sinks.get(player);
        if (sink != null) {
            sink.onSpeaking(false);
        }
        try {
            SimpleVoiceWeb.runOnServer(() -> {
                AudioSender sender = senders.get(player);
                // A sender that can no longer send is left alone rather than reset.
                if (sender != null && sender.canSend()) {
                    sender.reset();
                }
            });
        } catch (RuntimeException exception) {
            SimpleVoiceWeb.LOGGER.debug(
                    "Could not end the audio stream for {}: {}",
                    player, exception.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Groups
    // ------------------------------------------------------------------

    public boolean joinGroup(UUID player, String id) {
        return SimpleVoiceWeb.onServer(() -> {
            VoicechatServerApi server = api;
            if (server == null) {
                return false;
            }
            VoicechatConnection connection = server.getConnectionOf(player);
            if (connection == null) {
                return false;
            }
            // A malformed id makes UUID.fromString throw inside the task instead of returning
            // false; groups with a password are refused because none is supplied.
            Group group = server.getGroup(UUID.fromString(id));
            if (group == null || group.hasPassword()) {
                return false;
            }
            connection.setGroup(group);
            return true;
        });
    }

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
            // Setting a null group takes the player out of any group.
            connection.setGroup(null);
            return true;
        });
    }

    public List<Group> groups() {
        return SimpleVoiceWeb.onServer(() -> {
            VoicechatServerApi server = api;
            // Copied into a new list so callers get a snapshot; with no API the result is an empty
            // immutable list.
            return server == null ? List.<Group>of() : new ArrayList<>(server.getGroups());
        });
    }

    /**
     * Filter order: unknown listener or null packet, the listener's own voice, empty end frames,
     * static group packets, then positional packets when proximity is on. An end frame is
     * delivered even when both chat options are off.
     */
    private void deliver(UUID listener, SoundPacket packet) {
        Sink sink = sinks.get(listener);
        if (sink == null || packet == null) {
            return;
        }
        byte[] opus = packet.getOpusEncodedData();
        UUID speaker = packet.getSender();
        if (speaker == null || speaker.equals(listener)) {
            return;
        }
        String name = nameOf(speaker);
        if (opus == null || opus.length == 0) {
            // An empty packet means the speaker went quiet.
            sink.onAudio(new AudioFrame(speaker, name, new byte[0], 0, 0, 0, false, false, false));
            return;
        }
        // Static packets are treated as group audio: full gain, centred, group flag set, and the
        // proximity option is not consulted.
        if (packet instanceof StaticSoundPacket) {
            if (groups) {
                sink.onAudio(new AudioFrame(speaker, name, opus, 1, 0, 0, false, true, false));
            }
            return;
        }
        if (!proximity) {
            return;
        }
        float gain = 1f;
        boolean whispering = false;
        if (packet instanceof EntitySoundPacket entityPacket) {
            whispering = entityPacket.isWhispering();
            // Attenuate by the distance between the two players.
            gain = gain(listener, speaker, entityPacket.getDistance());
        }
        // A gain of 0 means the speaker is at or beyond the packet's maximum distance, so the
        // frame is dropped.
        if (gain <= 0f) {
            return;
        }
        Spatial spatial = spatial(listener, speaker);
        sink.onAudio(new AudioFrame(speaker, name, opus, gain, spatial.pan(), spatial.elevation(), spatial.rear(),
                false, whispering));
    }

    /**
     * Linear volume falloff from full at the listener's eye to silent at
     * {@code maxDistance}.
     */
    private float gain(UUID listener, UUID speaker, float maxDistance) {
        // Example: maxDistance 48 and an eye distance of 12 give 1 - 12/48 = 0.75; a distance of
        // 60 is clamped to 48 and gives 0. A non-positive maxDistance and any missing player or
        // exception give full volume.
        if (maxDistance <= 0f) {
            return 1f;
        }
        try {
            VoicechatServerApi server = api;
            if (server == null) {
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
            return (float) (1.0 - (distance / maxDistance));
        } catch (RuntimeException exception) {
            return 1f;
        }
    }

    /** Distance between eye positions, falling back to the voice chat positions. */
    private static double eyeDistance(ServerPlayer listener, ServerPlayer speaker) {
        // Eye positions come from the Minecraft entities when both handles are entities. Otherwise
        // the API positions are used, and with neither the distance is 0, which means full gain.
        try {
            Object listenerHandle = listener.getPlayer();
            Object speakerHandle = speaker.getPlayer();
            if (listenerHandle instanceof Entity listenerEntity && speakerHandle instanceof Entity speakerEntity) {
                return listenerEntity.getEyePosition().distanceTo(speakerEntity.getEyePosition());
            }
        } catch (RuntimeException ignored) {
        }
        Position listenerPosition = listener.getPosition();
        Position speakerPosition = speaker.getPosition();
        if (listenerPosition != null && speakerPosition != null) {
            double dx = listenerPosition.getX() - speakerPosition.getX();
            double dy = listenerPosition.getY() - speakerPosition.getY();
            double dz = listenerPosition.getZ() - speakerPosition.getZ();
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        return 0.0;
    }

    /**
     * Head-relative direction of the speaker.
     */
    private record Spatial(float pan, float elevation, boolean rear) {
        /**
         * Used whenever no direction can be computed: audio is centred, level and in front.
         */
        static final Spatial CENTER = new Spatial(0f, 0f, false);
    }

    /**
     * Example: a listener facing +z has right = (0,0,1) × (0,1,0) = (-1,0,0). A speaker 3 blocks
     * away at offset (-3,0,0) gives direction (-1,0,0), so pan = 1 (fully right), elevation 0, and
     * rear false because the offset is perpendicular to the look.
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
            if (!(listenerHandle instanceof Entity listenerEntity)
                    || !(speakerHandle instanceof Entity speakerEntity)) {
                return Spatial.CENTER;
            }
            Vec3 eye = listenerEntity.getEyePosition();
            Vec3 look = listenerEntity.getLookAngle();
            Vec3 offset = speakerEntity.getEyePosition().subtract(eye);
            double distance = offset.length();
            // Speakers at the listener's eye have no direction.
            if (distance < 1e-5) {
                return Spatial.CENTER;
            }
            // The right axis comes from the horizontal facing; elevation is kept
            // apart from the pan.
            Vec3 flatLook = new Vec3(look.x, 0, look.z);
            // Looking almost straight up or down leaves no horizontal facing to derive the right
            // axis from.
            if (flatLook.lengthSqr() < 1e-6) {
                return Spatial.CENTER;
            }
            Vec3 right = flatLook.normalize().cross(new Vec3(0, 1, 0));
            Vec3 direction = offset.scale(1.0 / distance);
            float pan = (float) Math.max(-1, Math.min(1, direction.dot(right)));
            // Elevation is the vertical part of the unit direction: +1 straight above, -1 straight
            // below.
            float elevation = (float) Math.max(-1, Math.min(1, direction.y));
            // Rear uses the full look vector including pitch, while pan uses only the horizontal
            // facing.
            return new Spatial(pan, elevation, offset.dot(look) < 0);
        } catch (RuntimeException ignored) {
            return Spatial.CENTER;
        }
    }

    /**
     * A null, blank or failing resolver result falls back to the UUID string.
     */
    private String nameOf(UUID uuid) {
        try {
            String name = nameResolver.apply(uuid);
            return name == null || name.isBlank() ? uuid.toString() : name;
        } catch (RuntimeException ignored) {
            return uuid.toString();
        }
    }
}
