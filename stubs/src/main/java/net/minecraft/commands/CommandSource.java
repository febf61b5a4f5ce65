// Stand-in for Minecraft's CommandSource: whoever receives a command's replies, for running the mod without the game.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    // sendSystemMessage
    void m_213846_(Component message);

    // acceptsSuccess
    boolean m_6999_();

    // acceptsFailure
    boolean m_7028_();
}
