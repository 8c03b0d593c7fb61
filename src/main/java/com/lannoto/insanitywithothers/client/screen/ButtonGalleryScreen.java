/*
 * Lays out every IwoButton look as a pair of buttons, one enabled and one disabled. Below them it
 * adds pager glyphs, a short coloured button, an over-long label, a glitch trigger and a close
 * button. The panel bounds are worked out from that same layout in init and stored in fields that
 * render draws the backing panel from.
 */
package com.lannoto.insanitywithothers.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Every {@link IwoButton} look, enabled and disabled, in one place.
 */
public class ButtonGalleryScreen extends Screen {
    private record Sample(String label, IwoButton.Look look) {}

    /**
     * Array order sets position: the first half, rounded up, fills the left column pair and the
     * rest fills the right pair, so with these 11 samples the left pair holds 6 and the right pair
     * holds 5.
     */
    private static final Sample[] SAMPLES = {
            new Sample("Plain stone", IwoButton.Look.PLAIN),
            new Sample("Pay wages", IwoButton.Look.MONEY),
            new Sample("Give a gift", IwoButton.Look.GIFT),
            new Sample("Accept", IwoButton.Look.YES),
            new Sample("✔ Hand in", IwoButton.Look.GOOD),
            new Sample("Dismiss", IwoButton.Look.NO),
            new Sample("✖ Sure?", IwoButton.Look.DANGER),
            new Sample("Back", IwoButton.Look.BACK),
            new Sample("Orders", IwoButton.Look.ORDERS),
            new Sample("Trade", IwoButton.Look.TRADE),
            new Sample("Say hello", IwoButton.Look.TALK),
    };

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    public ButtonGalleryScreen() {
        super(Component.m_237113_("IwoButton gallery"));
    }

    @Override
    protected void m_7856_() {
        // Two column pairs, each sample shown enabled and then disabled.
        int gap = 4;
        // Four equal columns share the width, with each width clamped to 60..110; for a 480-wide
        // screen (480-20-12)/4 = 112 is clamped to 110, and left = (480-452)/2 = 14 centres the
        // row.
        int w = Math.max(60, Math.min(110, (this.f_96543_ - 20 - gap * 3) / 4));
        int left = (this.f_96543_ - (w * 4 + gap * 3)) / 2;
        int y = 24;

        // Rows per column pair is half the sample count rounded up, so an odd count leaves the
        // right pair one row short.
        int rows = (SAMPLES.length + 1) / 2;
        for (int i = 0; i < SAMPLES.length; i++) {
            Sample s = SAMPLES[i];
            // i / rows is 0 for the first half and 1 for the second, and doubling it gives column
            // 0 or 2, because each sample also fills the next column with its disabled copy; with
            // rows 6, i = 7 lands at column 2, row 1.
            int col = i / rows * 2;
            int row = i % rows;
            int x = left + col * (w + gap);
            int yy = y + row * 22;
            m_142416_(IwoButton.builder(Component.m_237113_(s.label()), b -> {})
                    .look(s.look())
                    .bounds(x, yy, w, 20)
                    .build());
            Button off = IwoButton.builder(Component.m_237113_(s.label()), b -> {})
                    .look(s.look())
                    .bounds(x + w + gap, yy, w, 20)
                    .build();
            // Clearing the active flag gives this copy its disabled look and makes it ignore
            // clicks.
            off.f_93623_ = false;
            m_142416_(off);
        }

        // Glyph-only buttons, as used by pagers.
        int y2 = y + rows * 22 + 6;
        m_142416_(IwoButton.builder(Component.m_237113_("<"), b -> {})
                .bounds(left, y2, 20, 20).build());
        m_142416_(IwoButton.builder(Component.m_237113_(">"), b -> {})
                .bounds(left + 24, y2, 20, 20).build());
        // A coloured label on a shorter button.
        m_142416_(IwoButton.builder(Component.m_237113_("§eShort"), b -> {})
                .bounds(left + 48, y2 + 3, 60, 14).build());
        // A label too long for its button.
        m_142416_(IwoButton.builder(
                        Component.m_237113_("§bA label far too long to fit inside this button"), b -> {})
                .look(IwoButton.Look.MONEY)
                .bounds(left + 112, y2, w * 4 + gap * 3 - 112, 20).build());

        // The last row sits 26 below the glyph row: the 20-pixel button plus a 6-pixel gap.
        int y3 = y2 + 26;
        // Forces the glitch effect onto the next button.
        m_142416_(IwoButton.builder(Component.m_237113_("§dGlitch the next button"),
                        b -> IwoButton.Glitch.force())
                .bounds(left, y3, w * 2 + gap, 20).build());
        m_142416_(IwoButton.builder(Component.m_237113_("Close"), b -> m_7379_())
                .look(IwoButton.Look.BACK)
                .bounds(left + (w + gap) * 2, y3, w * 2 + gap, 20).build());

        // The panel reaches 10 pixels past the button block on each side and ends 9 pixels below
        // the last row, so it has to be recomputed after the buttons are placed.
        panelX = left - 10;
        panelY = 4;
        panelW = w * 4 + gap * 3 + 20;
        panelH = (y3 + 20 + 9) - panelY;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the gallery is open.
        return false;
    }
}
