// Stand-in for Minecraft's PauseScreen: the game menu, with a Back to Game button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237113_(showPauseMenu ? "Game Menu" : "Paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void m_7856_() {
        if (showPauseMenu) {
            // Only Back to Game is added; Minecraft's menu adds more buttons.
            m_142416_(Button.m_253074_(Component.m_237113_("Back to Game"), button -> f_96541_.m_91152_(null))
                    .m_252987_(f_96543_ / 2 - 102, f_96544_ / 4 + 8, 204, 20).m_253136_());
        }
    }
}
