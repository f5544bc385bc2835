// Stand-in for the voice chat mod's server: a plain working server behind the plugin API that
// the mod calls. It keeps a connection per joined player, groups, audio listeners and senders,
// and routes each spoken frame as the voice chat server does: to the speaker's group members as
// static packets when the speaker is in a group, else to players within 48 blocks as entity
// packets. Players with the mod (modded) keep a log of what their client received.
package de.maxhenkel.voicechat.server;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiolistener.PlayerAudioListener;
import de.maxhenkel.voicechat.api.audiosender.AudioSender;
import de.maxhenkel.voicechat.api.events.Event;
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
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

public final class VoiceServer implements VoicechatServerApi {
    /**
     * The mod reads this distance from its server config, 48 blocks by default; here it is fixed.
     */
    static final float DISTANCE = 48f;

    private final Map<Class<?>, List<Consumer<Object>>> handlers = new ConcurrentHashMap<>();
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private final Map<UUID, GroupImpl> groups = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<UUID, Sender> senders = new ConcurrentHashMap<>();
    private volatile boolean running;

    /** Plugs the plugins in as the voice chat mod does. */
    public VoiceServer(List<VoicechatPlugin> plugins) {
        EventRegistration registration = new EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> type, Consumer<T> handler) {
                handlers.computeIfAbsent(type, ignored -> new CopyOnWriteArrayList<>()).add(event -> handler.accept(type.cast(event)));
            }
        };
        for (VoicechatPlugin plugin : plugins) {
            plugin.initialize(this);
            plugin.registerEvents(registration);
        }
    }

    private void post(Class<?> type, Object event) {
        for (Consumer<Object> handler : handlers.getOrDefault(type, List.of())) {
            handler.accept(event);
        }
    }

    public boolean running() {
        return running;
    }

    public void start() {
        running = true;
        post(VoicechatServerStartedEvent.class, (VoicechatServerStartedEvent) () -> this);
    }

    public void stop() {
        running = false;
        listeners.clear();
        senders.clear();
        post(VoicechatServerStoppedEvent.class, (VoicechatServerStoppedEvent) () -> this);
    }

    public void join(ServerPlayer player, boolean installed) {
        connections.put(player.getUUID(), new Connection(player, installed));
    }

    public void leave(UUID player) {
        post(PlayerDisconnectedEvent.class, new PlayerDisconnectedEvent() {
            @Override
            public UUID getPlayerUuid() {
                return player;
            }

            @Override
            public VoicechatServerApi getVoicechat() {
                return VoiceServer.this;
            }
        });
        connections.remove(player);
        listeners.removeIf(listener -> listener.player.equals(player));
        senders.remove(player);
    }

    public Group createGroup(String name, String password) {
        GroupImpl group = new GroupImpl(UUID.randomUUID(), name, password == null ? "" : password);
        groups.put(group.id, group);
        return group;
    }

    /** Whether the password matches the group's; a group without one takes any. */
    public boolean checkPassword(Group group, String password) {
        String expected = ((GroupImpl) group).password;
        return expected.isEmpty() || expected.equals(password);
    }

    public Group groupNamed(String name) {
        for (GroupImpl group : groups.values()) {
            if (group.name.equals(name)) {
                return group;
            }
        }
        return null;
    }

    /** What the player's own voice chat client has received, by speaker. */
    public Map<UUID, Heard> heard(UUID player) {
        Connection connection = connections.get(player);
        return connection == null ? Map.of() : connection.heard;
    }

    /** Routes one frame, or the end of speech when opus is empty, from the speaker. */
    public void speak(UUID speaker, byte[] opus) {
        Connection from = connections.get(speaker);
        if (!running || from == null) {
            return;
        }
        for (Connection to : connections.values()) {
            if (to == from) {
                continue;
            }
            SoundPacket packet;
            if (from.group != null) {
                if (!from.group.equals(to.group)) {
                    continue;
                }
                packet = new StaticPacket(speaker, opus);
            } else {
                // Packets built here never mark whispering and always report 48 blocks, whereas
                // the mod marks whispered speech.
                double distance = from.player.getEyePosition().distanceTo(to.player.getEyePosition());
                if (distance > DISTANCE) {
                    continue;
                }
                packet = new EntityPacket(speaker, opus, false, DISTANCE);
            }
            for (Listener listener : listeners) {
                if (listener.player.equals(to.player.getUUID())) {
                    listener.packets.accept(packet);
                }
            }
            if (to.installed) {
                to.heard.computeIfAbsent(speaker, ignored -> new Heard()).receive(opus);
            }
        }
    }

    @Override
    public OpusEncoder createEncoder() {
        return Codec.encoder();
    }

    @Override
    public OpusDecoder createDecoder() {
        return Codec.decoder();
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID player) {
        return connections.get(player);
    }

    @Override
    public PlayerAudioListener.Builder playerAudioListenerBuilder() {
        return new PlayerAudioListener.Builder() {
            private UUID player;
            private Consumer<SoundPacket> packets;

            @Override
            public PlayerAudioListener.Builder setPlayer(UUID value) {
                player = value;
                return this;
            }

            @Override
            public PlayerAudioListener.Builder setPacketListener(Consumer<SoundPacket> value) {
                packets = value;
                return this;
            }

            @Override
            public PlayerAudioListener build() {
                return new Listener(player, packets);
            }
        };
    }

    @Override
    public boolean registerAudioListener(PlayerAudioListener listener) {
        return running && listeners.add((Listener) listener);
    }

    @Override
    public boolean unregisterAudioListener(PlayerAudioListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public AudioSender createAudioSender(VoicechatConnection connection) {
        return new Sender(((Connection) connection).player.getUUID());
    }

    @Override
    public boolean registerAudioSender(AudioSender sender) {
        return running && senders.putIfAbsent(((Sender) sender).player, (Sender) sender) == null;
    }

    @Override
    public boolean unregisterAudioSender(AudioSender sender) {
        return senders.remove(((Sender) sender).player, sender);
    }

    @Override
    public Group getGroup(UUID id) {
        return groups.get(id);
    }

    @Override
    public Collection<Group> getGroups() {
        return new ArrayList<>(groups.values());
    }

    /** Frames and the loudest decoded sample from one speaker. */
    public static final class Heard {
        private final OpusDecoder decoder = Codec.decoder();
        private int frames;
        private int peak;

        synchronized void receive(byte[] opus) {
            if (opus.length == 0) {
                return;
            }
            frames++;
            for (short sample : decoder.decode(opus)) {
                peak = Math.max(peak, Math.abs(sample));
            }
        }

        public synchronized int frames() {
            return frames;
        }

        public synchronized int peak() {
            return peak;
        }
    }

    private static final class Connection implements VoicechatConnection {
        private final ServerPlayer player;
        private final boolean installed;
        private final Map<UUID, Heard> heard = new ConcurrentHashMap<>();
        /**
         * Stored but never read here, so setConnected(false) doesn't stop this player speaking or
         * hearing, unlike in the mod.
         */
        private volatile boolean connected;
        private volatile Group group;

        Connection(ServerPlayer player, boolean installed) {
            this.player = player;
            this.installed = installed;
            this.connected = installed;
        }

        @Override
        public boolean isInstalled() {
            return installed;
        }

        @Override
        public void setConnected(boolean value) {
            connected = value;
        }

        @Override
        public void setGroup(Group value) {
            group = value;
        }

        @Override
        public de.maxhenkel.voicechat.api.ServerPlayer getPlayer() {
            return new de.maxhenkel.voicechat.api.ServerPlayer() {
                @Override
                public Object getPlayer() {
                    return player;
                }

                @Override
                public Position getPosition() {
                    net.minecraft.world.phys.Vec3 at = player.position();
                    return new Position() {
                        @Override
                        public double getX() {
                            return at.x;
                        }

                        @Override
                        public double getY() {
                            return at.y;
                        }

                        @Override
                        public double getZ() {
                            return at.z;
                        }
                    };
                }
            };
        }
    }

    private record GroupImpl(UUID id, String name, String password) implements Group {
        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPassword() {
            return !password.isEmpty();
        }
    }

    private record Listener(UUID player, Consumer<SoundPacket> packets) implements PlayerAudioListener {
        @Override
        public UUID getPlayerUuid() {
            return player;
        }
    }

    private final class Sender implements AudioSender {
        private final UUID player;

        Sender(UUID player) {
            this.player = player;
        }

        @Override
        public boolean canSend() {
            return running && senders.get(player) == this;
        }

        @Override
        public boolean send(byte[] opus) {
            if (!canSend()) {
                return false;
            }
            speak(player, opus);
            return true;
        }

        @Override
        public boolean reset() {
            speak(player, new byte[0]);
            return true;
        }
    }

    private record StaticPacket(UUID getSender, byte[] getOpusEncodedData) implements StaticSoundPacket {
    }

    private record EntityPacket(UUID getSender, byte[] getOpusEncodedData, boolean isWhispering, float getDistance)
            implements EntitySoundPacket {
    }
}
