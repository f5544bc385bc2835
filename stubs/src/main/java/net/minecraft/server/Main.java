// Stand-in host program: does the game server's, the mod loader's and the voice chat mod's part for
// the mod and no more. It constructs the classes named on its command line as their loaders would,
// runs the server thread and the stand-in voice chat server, posts their events, and plays the
// players and the server console from lines it reads.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.server.VoiceServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class Main {
    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
    private final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final VoiceServer voice;

    private Main(List<VoicechatPlugin> plugins) {
        voice = new VoiceServer(plugins);
    }

    /** Usage: Main gameDir modOrPluginClass... */
    public static void main(String[] args) throws Exception {
        Main host = start(Path.of(args.length > 0 ? args[0] : "run"), List.of(args).subList(Math.min(1, args.length), args.length));
        System.out.println("Server started. Words: join <name> [modded], leave <name>, op <name>, "
                + "tp <name> <x> <y> <z> [yaw pitch], as <name> <command>, talk <name> [seconds], hear <name>, "
                + "group create|join <name> <group> [password], voicechat stop|start, stop; "
                + "anything else is a console command.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            for (String out : host.run(line.trim())) {
                System.out.println(out);
            }
            if (line.trim().equals("stop")) {
                break;
            }
        }
        host.stop();
        System.exit(0);
    }

    /** Loads the named classes as their loaders would, then starts the server. */
    public static Main start(Path gameDir, List<String> classNames) throws Exception {
        FMLPaths.setGameDir(gameDir);
        List<VoicechatPlugin> plugins = new ArrayList<>();
        for (String name : classNames) {
            Class<?> type = Class.forName(name);
            // Constructed once per JVM, as a loader does, however often a server starts in it.
            if (type.isAnnotationPresent(Mod.class) && LOADED.add(name)) {
                // NeoForge also accepts constructors taking a ModContainer or Dist; only the
                // IEventBus one is found here, and that bus never gets lifecycle events.
                type.getConstructor(net.neoforged.bus.api.IEventBus.class).newInstance(BusBuilder.builder().build());
            }
            if (type.isAnnotationPresent(ForgeVoicechatPlugin.class)) {
                plugins.add((VoicechatPlugin) type.getConstructor().newInstance());
            }
        }
        Main host = new Main(plugins);
        host.onServer(() -> {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(host.dispatcher));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(host.server));
            host.voice.start();
            return null;
        });
        return host;
    }

    public VoiceServer voice() {
        return voice;
    }

    /** Runs one console line and returns what it printed. */
    public List<String> run(String line) {
        String[] words = line.split(" +");
        List<String> out = new ArrayList<>();
        try {
            switch (words[0]) {
                case "join" -> {
                    ServerPlayer player = new ServerPlayer(new GameProfile(uuid(words[1]), words[1]));
                    onServer(() -> {
                        server.getPlayerList().add(player);
                        // No PlayerLoggedInEvent is posted here, unlike the game, which posts one
                        // when a player logs in.
                        voice.join(player, words.length > 2 && words[2].equals("modded"));
                        return null;
                    });
                    out.add(words[1] + " joined the game");
                }
                case "leave" -> {
                    ServerPlayer player = player(words[1]);
                    onServer(() -> {
                        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                        server.getPlayerList().remove(player);
                        voice.leave(player.getUUID());
                        return null;
                    });
                    out.add(words[1] + " left the game");
                }
                case "op" -> {
                    // Level 2 here, where the game's op command grants the configured op
                    // permission level, 4 by default.
                    player(words[1]).setPermissionLevel(2);
                    out.add("Made " + words[1] + " a server operator");
                }
                case "tp" -> {
                    ServerPlayer player = player(words[1]);
                    player.teleportTo(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                            Double.parseDouble(words[4]), words.length > 6 ? Float.parseFloat(words[5]) : 0f,
                            words.length > 6 ? Float.parseFloat(words[6]) : 0f);
                    out.add("Teleported " + words[1] + " to " + player.position());
                }
                case "as" -> {
                    ServerPlayer player = player(words[1]);
                    String[] parts = line.split(" +", 3);
                    String command = parts.length > 2 ? parts[2] : "";
                    out.addAll(command(new CommandSourceStack(player), command));
                    for (Component message : player.takeChat()) {
                        out.add("<to " + words[1] + "> " + render(message));
                    }
                }
                case "talk" -> {
                    UUID speaker = player(words[1]).getUUID();
                    double seconds = words.length > 2 ? Double.parseDouble(words[2]) : 2;
                    Thread talk = new Thread(() -> talk(speaker, seconds), "Voice talk");
                    talk.setDaemon(true);
                    talk.start();
                    out.add(words[1] + " talks for " + seconds + " s");
                }
                case "hear" -> {
                    Map<UUID, VoiceServer.Heard> heard = voice.heard(player(words[1]).getUUID());
                    heard.forEach((speaker, what) -> out.add(words[1] + " heard " + name(speaker) + ": "
                            + what.frames() + " frames, peak " + what.peak()));
                    if (heard.isEmpty()) {
                        out.add(words[1] + " heard nothing");
                    }
                }
                case "group" -> {
                    VoicechatConnection connection = voice.getConnectionOf(player(words[2]).getUUID());
                    String password = words.length > 4 ? words[4] : null;
                    Group group = words[1].equals("create") ? voice.createGroup(words[3], password) : voice.groupNamed(words[3]);
                    if (group == null || !voice.checkPassword(group, password)) {
                        out.add("Can't join group " + words[3]);
                    } else {
                        connection.setGroup(group);
                        out.add(words[2] + " is in group " + words[3]);
                    }
                }
                case "voicechat" -> {
                    onServer(() -> {
                        if (words[1].equals("stop")) {
                            voice.stop();
                        } else {
                            voice.start();
                        }
                        return null;
                    });
                    out.add("Voice chat " + (voice.running() ? "started" : "stopped"));
                }
                case "stop" -> out.add("Stopping the server");
                default -> {
                    if (!line.isEmpty()) {
                        List<Component> printed = new ArrayList<>();
                        out.addAll(command(new CommandSourceStack(printed::add), line));
                        printed.forEach(message -> out.add(render(message)));
                    }
                }
            }
        } catch (RuntimeException e) {
            out.add("Error: " + e);
        }
        return out;
    }

    /** Posts the stopping events and ends the server thread. */
    public void stop() {
        onServer(() -> {
            voice.stop();
            // Only ServerStoppingEvent is posted; the game also logs out the remaining players and
            // then posts ServerStoppedEvent.
            return NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        });
        server.halt();
    }

    private List<String> command(CommandSourceStack source, String command) {
        return onServer(() -> {
            try {
                dispatcher.execute(command, source);
                return List.of();
            } catch (CommandSyntaxException e) {
                return List.of("[error] " + e.getMessage());
            }
        });
    }

    /** A modded player's client speaking a 440 Hz tone, a frame every 20 ms, then the end. */
    private void talk(UUID speaker, double seconds) {
        OpusEncoder encoder = voice.createEncoder();
        long start = System.nanoTime();
        int frames = (int) (seconds * 50);
        for (int frame = 0; frame < frames; frame++) {
            short[] pcm = new short[960];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 960 + i) / 48_000.0));
            }
            voice.speak(speaker, encoder.encode(pcm));
            LockSupport.parkNanos(start + (frame + 1) * 20_000_000L - System.nanoTime());
        }
        voice.speak(speaker, new byte[0]);
    }

    private String name(UUID uuid) {
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        return player == null ? uuid.toString() : player.getGameProfile().name();
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name);
        }
        return player;
    }

    /** Offline-mode UUIDs, so runs repeat. */
    public static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String render(Component message) {
        StringBuilder out = new StringBuilder(message.text());
        if (message.getStyle().getClickEvent() instanceof ClickEvent.OpenUrl open) {
            out.append(" (click opens ").append(open.uri()).append(")");
        }
        for (Component sibling : message.getSiblings()) {
            out.append(render(sibling));
        }
        return out.toString();
    }

    private <T> T onServer(Supplier<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        server.execute(() -> {
            try {
                result.complete(task.get());
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
        });
        return result.join();
    }
}
