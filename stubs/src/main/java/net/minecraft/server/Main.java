// Stand-in host program: does the game server's and the mod loader's part for the mod and no
// more. It constructs the @Mod classes named on its command line, runs the server thread, posts
// the server events, and plays the players and the server console from lines it reads.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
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

    private Main() {
    }

    /** Usage: Main gameDir modOrPluginClass... */
    public static void main(String[] args) throws Exception {
        Main host = start(Path.of(args.length > 0 ? args[0] : "run"), List.of(args).subList(Math.min(1, args.length), args.length));
        System.out.println("Server started. Words: join <name> [modded], leave <name>, op <name>, "
                + "tp <name> <x> <y> <z> [yaw pitch], as <name> <command>, stop; anything else is a console command.");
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
        for (String name : classNames) {
            Class<?> type = Class.forName(name);
            // Constructed once per JVM, as a loader does, however often a server starts in it.
            if (type.isAnnotationPresent(Mod.class) && LOADED.add(name)) {
                type.getConstructor(net.neoforged.bus.api.IEventBus.class).newInstance(BusBuilder.builder().build());
            }
        }
        Main host = new Main();
        host.onServer(() -> {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(host.dispatcher));
            return NeoForge.EVENT_BUS.post(new ServerStartedEvent(host.server));
        });
        return host;
    }

    public MinecraftServer server() {
        return server;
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
                        return null;
                    });
                    out.add(words[1] + " joined the game");
                }
                case "leave" -> {
                    ServerPlayer player = player(words[1]);
                    onServer(() -> {
                        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                        server.getPlayerList().remove(player);
                        return null;
                    });
                    out.add(words[1] + " left the game");
                }
                case "op" -> {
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
                    String command = line.substring(line.indexOf(words[1]) + words[1].length()).trim();
                    out.addAll(command(new CommandSourceStack(player), command));
                    for (Component message : player.takeChat()) {
                        out.add("<to " + words[1] + "> " + render(message));
                    }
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

    /** Posts the stopping event and ends the server thread. */
    public void stop() {
        onServer(() -> NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)));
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
