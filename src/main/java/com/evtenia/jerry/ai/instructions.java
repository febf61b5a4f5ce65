/*
 * Writes command help to chat: line shows the command in aqua with a hover hint and a gray
 * description after it, and a click puts the command in the chat box; note sends plain text.
 */
package com.evtenia.jerry.ai;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

public final class instructions {
    private instructions() {}

    /**
     * Clicking only suggests the command, so the player can edit it before sending.
     */
    public static void line(CommandSourceStack source, String command, String description) {
        source.m_288197_(() -> Component.m_237113_(command)
                .m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Click to put this command in chat"))))
                .m_7220_(Component.m_237113_(" — " + description)
                        .m_130940_(ChatFormatting.GRAY)), false);
    }

    public static void note(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text), false);
    }
}
