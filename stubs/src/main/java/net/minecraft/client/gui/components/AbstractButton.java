// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A widget that does something when pressed (click, Enter or Space). */
public abstract class AbstractButton extends AbstractWidget {
    protected static final ResourceLocation WIDGETS_LOCATION = new ResourceLocation("minecraft", "textures/gui/widgets.png");

    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        this.m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!this.f_93623_ || !this.f_93624_) return false;
        // No click sound is played here, unlike the game; 257, 32 and 335 are GLFW's Enter, Space
        // and keypad Enter.
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            this.m_5691_();
            return true;
        }
        return false;
    }

    /** renderWidget: the face and the label. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280027_(WIDGETS_LOCATION, this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_(),
                20, 4, 200, 20, 0, 46 + (this.f_93623_ ? this.m_198029_() ? 2 : 1 : 0) * 20);
        m_280138_(graphics, Minecraft.m_91087_().f_91062_, this.m_6035_(), this.m_252754_() + 2, this.m_252907_(),
                this.m_252754_() + this.m_5711_() - 2, this.m_252907_() + this.m_93694_(),
                this.getFGColor() | 0xFF000000);
    }
}
