/*
 * Builds the /svcweb command tree and turns each subcommand into a call on the current
 * VoiceWebService, then sends the resulting text back to the sender. Each handler reads the
 * service through the supplier at run time and sends a failure when it is null. The link, revoke,
 * group and group leave handlers also fail for sources that are not players, such as the console.
 * Handlers return 1 on success and 0 otherwise, and Brigadier passes that on as the command
 * result.
 */
package com.dalvarex.svcweb.neoforge;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.dalvarex.svcweb.neoforge.common.VoiceWebCommands;
import com.dalvarex.svcweb.neoforge.common.VoiceWebService;

import java.net.URI;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;

final class VoiceWebCommand {

    private VoiceWebCommand() {
    }

    /**
     * The supplier lets this tree outlive any one service instance. The group argument uses
     * StringArgumentType.string(), which takes one word or a quoted phrase, so a group name with
     * spaces must be typed in quotes.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                         Supplier<VoiceWebService> service) {
        // The gate reads the live config. With no service, or with command_requires_op false,
        // anyone may use the command; otherwise the source needs the gamemasters command level.
        dispatcher.register(Commands.literal("svcweb")
                .requires(src -> {
                    VoiceWebService current = service.get();
                    return current == null || !current.config().commandRequiresOp
                            || src.permissions().hasPermission(
                            new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS));
                })
                .then(Commands.literal("link").executes(c -> link(c, service)))
                .then(Commands.literal("status").executes(c -> status(c, service)))
                .then(Commands.literal("revoke").executes(c -> revoke(c, service)))
                .then(Commands.literal("groups").executes(c -> groups(c, service)))
                .then(Commands.literal("group")
                        .then(Commands.literal("leave").executes(c -> leaveGroup(c, service)))
                        .then(Commands.argument("name", StringArgumentType.string())
                                .executes(c -> joinGroup(c, service))))
        );
    }

    private static int link(CommandContext<CommandSourceStack> ctx,
                            Supplier<VoiceWebService> serviceSupplier) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("This command is for players."));
            return 0;
        }
        VoiceWebService service = serviceSupplier.get();
        if (service == null) {
            ctx.getSource().sendFailure(Component.literal("Simple Voice Web is not running."));
            return 0;
        }
        String message = new VoiceWebCommands(service).link(player.getUUID());
        int urlStart = message.indexOf("http");
        // A reason such as "public_url must start with https:// ..." names a scheme but is no URL.
        if (urlStart < 0 || message.indexOf(' ', urlStart) >= 0) {
            ctx.getSource().sendSuccess(() -> Component.literal(message), false);
            // Returns 0 because the service gave a reason instead of a link; the reason is still
            // shown as plain chat text.
            return 0;
        }
        // The space check above ensures the tail is a single token; trim() only removes trailing
        // whitespace such as a newline.
        String url = message.substring(urlStart).trim();
        Component line = Component.literal(message.substring(0, urlStart))
                .append(Component.literal(url)
                        .withStyle(Style.EMPTY
                                .withClickEvent(new ClickEvent.OpenUrl(
                                        URI.create(url)))
                                .withUnderlined(true)));
        ctx.getSource().sendSuccess(() -> line, false);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx,
                              Supplier<VoiceWebService> serviceSupplier) {
        VoiceWebService service = serviceSupplier.get();
        if (service == null) {
            ctx.getSource().sendFailure(Component.literal("Simple Voice Web is not running."));
            return 0;
        }
        String text = new VoiceWebCommands(service).status();
        // Each line becomes its own chat message, so the status text may span several lines.
        for (String line : text.split("\n")) {
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    private static int groups(CommandContext<CommandSourceStack> ctx,
                              Supplier<VoiceWebService> serviceSupplier) {
        VoiceWebService service = serviceSupplier.get();
        if (service == null) {
            ctx.getSource().sendFailure(Component.literal("Simple Voice Web is not running."));
            return 0;
        }
        // Sends lines one at a time, as status does; listGroups returns its listing as one
        // newline-separated string.
        for (String line : service.listGroups().split("\n")) {
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    private static int joinGroup(CommandContext<CommandSourceStack> ctx,
                                 Supplier<VoiceWebService> serviceSupplier) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("This command is for players."));
            return 0;
        }
        VoiceWebService service = serviceSupplier.get();
        if (service == null) {
            ctx.getSource().sendFailure(Component.literal("Simple Voice Web is not running."));
            return 0;
        }
        // The argument is read only after both checks and is passed to joinGroup unchanged; the
        // service's reply is shown as is.
        String name = StringArgumentType.getString(ctx, "name");
        String result = service.joinGroup(player.getUUID(), name);
        ctx.getSource().sendSuccess(() -> Component.literal(result), false);
        return 1;
    }

    private static int leaveGroup(CommandContext<CommandSourceStack> ctx,
                                  Supplier<VoiceWebService> serviceSupplier) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("This command is for players."));
            return 0;
        }
        VoiceWebService service = serviceSupplier.get();
        if (service == null) {
            ctx.getSource().sendFailure(Component.literal("Simple Voice Web is not running."));
            return 0;
        }
        // Returns 1 whenever the service answers; any refusal is carried only in the reply text.
        String result = service.leaveGroup(player.getUUID());
        ctx.getSource().sendSuccess(() -> Component.literal(result), false);
        return 1;
    }

    private static int revoke(CommandContext<CommandSourceStack> ctx,
                              Supplier<VoiceWebService> serviceSupplier) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("This command is for players."));
            return 0;
        }
        VoiceWebService service = serviceSupplier.get();
        if (service == null) {
            ctx.getSource().sendFailure(Component.literal("Simple Voice Web is not running."));
            return 0;
        }
        // Revokes only the sender's links; the same call runs automatically when a player logs
        // out.
        service.revoke(player.getUUID());
        ctx.getSource().sendSuccess(
                () -> Component.literal("Revoked your voice links and sessions."), false);
        return 1;
    }
}
