// Stand-in for Minecraft's Commands: the server's command dispatcher, and running a typed command through Forge's CommandEvent, for running the mod without the game.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
    }

    // literal
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    // argument
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    // getDispatcher
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    // performPrefixedCommand: a leading slash is dropped
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        return m_242674_(dispatcher.parse(line, source), line);
    }

    // performCommand: Forge's CommandEvent first (a canceled event stops it), then the dispatcher; errors go to the source
    public int m_242674_(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            CommandEvent event = new CommandEvent(parse);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                if (event.getException() != null) {
                    source.m_81352_(Component.m_237113_(String.valueOf(event.getException().getMessage())));
                }
                return 0;
            }
            return dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            Message raw = e.getRawMessage();
            source.m_81352_(raw instanceof Component text ? text : Component.m_237113_(raw.getString()));
            String input = e.getInput();
            int cursor = e.getCursor();
            if (input != null && cursor >= 0) {
                // the ten characters before the error, the rest of the line, then the marker
                int at = Math.min(input.length(), cursor);
                String before = (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at);
                source.m_81352_(Component.m_237113_(before + input.substring(at) + "<--[HERE]"));
            }
            return 0;
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: "
                + (e.getMessage() == null ? e.getClass().getName() : e.getMessage())));
            return 0;
        }
    }
}
