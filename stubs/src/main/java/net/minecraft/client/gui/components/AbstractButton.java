// Stand-in for Minecraft's AbstractButton: a widget that runs onPress when clicked or when Enter or Space is pressed while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    // onPress
    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_ || (key != 257 && key != 32 && key != 335)) return false;
        Minecraft game = Minecraft.m_91087_();
        if (game != null) m_7435_(game.m_91106_());
        m_5691_();
        return true;
    }

    // renderWidget: the label, centred
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the label is drawn here, while Minecraft's button also draws its textured
        // background, so nothing is recorded for that background.
        Minecraft game = Minecraft.m_91087_();
        if (game == null) return;
        String text = m_6035_().getString();
        graphics.m_280056_(game.f_91062_, text, m_252754_() + (f_93618_ - game.f_91062_.m_92895_(text)) / 2,
                m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
