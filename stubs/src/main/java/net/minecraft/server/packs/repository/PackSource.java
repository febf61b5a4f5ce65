// Stand-in for Minecraft's PackSource: where a pack came from, shown beside its name, for running the mod without the game.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;

public interface PackSource {
    // BUILT_IN
    PackSource f_10528_ = name -> Component.m_237119_().m_7220_(name).m_130946_(" (built-in)");

    // decorate
    Component m_10540_(Component name);
}
