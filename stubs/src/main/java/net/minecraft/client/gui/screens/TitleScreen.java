// Stand-in for Minecraft's TitleScreen: the menu the game opens at its start, from which the world is entered.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237113_("Minecraft"));
    }
}
