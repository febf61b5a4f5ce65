// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with what permission, and where its replies go, for running the mod without the game.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    // ERROR_NOT_PLAYER
    public static final SimpleCommandExceptionType f_81286_ = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission, String textName,
                              Component displayName, MinecraftServer server, Entity entity) {
        this(source, position, level, permission, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission, String textName,
                               Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    // a player's own source: replies go to the player's chat
    public static CommandSourceStack forPlayer(ServerPlayer player, int permission) {
        CommandSource toPlayer = new CommandSource() {
            @Override
            public void m_213846_(Component message) {
                player.m_213846_(message);
            }

            @Override
            public boolean m_6999_() {
                // Always true in this stub. In Minecraft, a player accepts success messages only
                // while the sendCommandFeedback game rule is on, so here feedback reaches the chat
                // even where the game would hide it.
                return true;
            }

            @Override
            public boolean m_7028_() {
                return true;
            }
        };
        String name = player.m_36316_().getName();
        return new CommandSourceStack(toPlayer, player.m_20182_(), player.m_284548_(), permission, name,
            Component.m_237113_(name), player.f_8924_, player);
    }

    // withPermission
    public CommandSourceStack m_81325_(int permission) {
        return new CommandSourceStack(source, position, level, permission, textName, displayName, server, entity, silent);
    }

    // hasPermission
    @Override
    public boolean m_6761_(int level) {
        return permission >= level;
    }

    // getPosition
    public Vec3 m_81371_() {
        return position;
    }

    // getLevel
    public ServerLevel m_81372_() {
        return level;
    }

    // getServer
    public MinecraftServer m_81377_() {
        return server;
    }

    // getEntity: null for the console
    public Entity m_81373_() {
        return entity;
    }

    // getPlayerOrException
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw f_81286_.create();
    }

    // sendSuccess: the text is only made when someone will read it
    public void m_288197_(Supplier<Component> message, boolean informAdmins) {
        // informAdmins is ignored in this stub. In Minecraft, a true value also relays the message
        // to operators.
        if (!silent && source.m_6999_()) source.m_213846_(message.get());
    }

    // sendFailure: in red
    public void m_81352_(Component message) {
        if (!silent && source.m_7028_()) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
