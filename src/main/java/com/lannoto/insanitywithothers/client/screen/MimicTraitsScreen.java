/*
 * Shows a scrollable panel listing a mimic's traits, built from the fields of a KitPackets.Show
 * packet. m_7856_ turns each known trait name into a coloured title plus wrapped description,
 * picks at most one explanatory note, then sizes the panel and the body band between bodyTop and
 * bodyBottom and adds a back button that returns to parent. m_88315_ draws the note and rows
 * shifted up by scroll, and m_6050_ moves scroll. Both use maxScroll, which depends on the
 * geometry from m_7856_, so layout must run before either.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.KitPackets;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicTrait;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public class MimicTraitsScreen extends Screen {

    private static final int C_HEAD = 0xFFFFD700;
    private static final int C_GOOD = 0xFF90EE90;   // buff
    private static final int C_BAD  = 0xFFFF7A6B;   // flaw
    private static final int C_LABEL = 0xFFAAAAAA;

    private static final int PANEL_MAXW = 320;
    private static final int LINE = 11;

    private final KitPackets.Show data;
    private final Screen parent;

    /**
     * Each row keeps its description already wrapped, so drawing and height counting reuse the
     * same line list.
     */
    private record Row(Component title, int colour, List<FormattedCharSequence> body) {}
    private final List<Row> rows = new ArrayList<>();
    private List<FormattedCharSequence> note = List.of();
    private int panelX, panelY, panelW, panelH, bodyTop, bodyBottom;
    /**
     * Pixel offset into the body, kept between 0 and maxScroll(); it survives a relayout and is
     * clamped there.
     */
    private int scroll = 0;

    public MimicTraitsScreen(KitPackets.Show data, Screen parent) {
        super(Component.m_237110_("gui.insanitywithothers.traits.title", data.mimicName));
        this.data = data;
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Cleared first so running the layout again does not add the rows twice.
        rows.clear();
        panelW = Math.min(PANEL_MAXW, f_96543_ - 20);
        // Text sits 12 px in from each side; bodies are indented 8 px more and wrapped 8 px
        // narrower. A 400 px wide screen gives panelW 320, wrap 296, body width 288.
        int wrap = panelW - 24;

        for (String name : data.traits) {
            MimicTrait t = MimicTrait.byName(name);
            // Names that match no trait are dropped, so they are neither listed nor counted in the
            // header.
            if (t == null) continue;
            // "+" marks a buff, "−" a flaw
            MutableComponent title = Component.m_237113_(t.isBuff() ? "+ " : "\u2212 ")
                    .m_7220_(Component.m_237115_(t.nameKey()));
            // The suffix is added when the trait is not universal or has a military value.
            if (!t.universal() || t.military() != null) {
                title.m_7220_(Component.m_237113_(" "))
                        .m_7220_(Component.m_237110_("gui.insanitywithothers.traits.unique",
                                uniqueTo(t)).m_130940_(ChatFormatting.GOLD));
            }
            rows.add(new Row(title, t.isBuff() ? C_GOOD : C_BAD,
                    f_96547_.m_92923_(Component.m_237115_(t.descKey()), wrap - 8)));
        }

        // Only one note applies, checked in this order: hidden traits with monocle 1, not hired
        // with monocle 0, no rows; otherwise none.
        if (data.monocle == 1 && data.hiddenTraits > 0) {
            note = f_96547_.m_92923_(Component.m_237110_(
                    "gui.insanitywithothers.traits.monocle_iron", data.hiddenTraits), wrap);
        } else if (!data.hired && data.monocle == 0) {
            note = f_96547_.m_92923_(Component.m_237115_("gui.insanitywithothers.traits.not_hired"), wrap);
        } else if (rows.isEmpty()) {
            note = f_96547_.m_92923_(Component.m_237115_("gui.insanitywithothers.traits.none"), wrap);
        } else {
            note = List.of();
        }

        // needed() is content plus 60 (24 header, 8 gap, 20 button, 8 margin), capped at screen
        // height minus 20; the body band ends 28 px above the bottom, leaving room for the button
        // at panelH - 24. For content 100, panelH is 160 and the band 108 px tall, so maxScroll is
        // 0.
        panelH = Math.min(needed(), f_96544_ - 20);
        panelX = (f_96543_ - panelW) / 2;
        panelY = Math.max(4, (f_96544_ - panelH) / 2);
        bodyTop = panelY + 24;
        bodyBottom = panelY + panelH - 28;
        scroll = Math.min(scroll, maxScroll());

        m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.traits.back"),
                        b -> Minecraft.m_91087_().m_91152_(parent))
                .bounds(panelX + 10, panelY + panelH - 24, panelW - 20, 20).build());
    }

    /**
     * Tries the military title, then the viewer's own role if the trait lists it, then the first
     * listed role, then "?". A role string matching no constant leaves own null.
     */
    private Component uniqueTo(MimicTrait t) {
        if (t.military() != null) return Component.m_237115_(t.military().titleKey());
        MimicRole own = null;
        try {
            own = MimicRole.valueOf(data.role);
        } catch (IllegalArgumentException ignored) {}
        if (own != null && t.roles().contains(own)) return Component.m_237115_(own.titleKey());
        for (MimicRole r : t.roles()) return Component.m_237115_(r.titleKey());
        return Component.m_237113_("?");
    }

    private int needed() {
        return 24 + contentH() + 8 + 20 + 8;
    }

    private int contentH() {
        int h = note.size() * LINE;
        // Must match the drawing loop: title line, body lines, then a 3 px gap. Two rows with 3
        // and 1 body lines give 47 + 25 = 72.
        for (Row r : rows) h += LINE + r.body().size() * LINE + 3;
        return h;
    }

    private int maxScroll() {
        return Math.max(0, contentH() - (bodyBottom - bodyTop));
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        int over = maxScroll();
        // Each unit of delta moves 22 px, positive toward the top; the event is reported as
        // handled even when nothing can scroll.
        if (over > 0) scroll = Math.max(0, Math.min(over, scroll - (int) (delta * LINE * 2)));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        g.m_280653_(f_96547_, f_96539_, panelX + panelW / 2, panelY + 8, C_HEAD);
        if (!rows.isEmpty()) {
            String n = String.valueOf(rows.size());
            // The count's x position uses the width of the digits alone, without the formatting
            // prefix.
            g.m_280056_(f_96547_, "\u00a78" + n,
                    panelX + panelW - 8 - f_96547_.m_92895_(n), panelY + 8, C_LABEL, false);
        }

        g.m_280588_(panelX, bodyTop, panelX + panelW, bodyBottom);
        // Drawing starts scroll pixels above the band's top so the visible window follows scroll.
        int y = bodyTop - scroll;
        for (FormattedCharSequence l : note) {
            g.m_280649_(f_96547_, l, panelX + 12, y, C_LABEL, false);
            y += LINE;
        }
        for (Row r : rows) {
            g.m_280614_(f_96547_, r.title(), panelX + 12, y, r.colour(), false);
            y += LINE;
            for (FormattedCharSequence l : r.body()) {
                g.m_280649_(f_96547_, l, panelX + 20, y, C_LABEL, false);
                y += LINE;
            }
            y += 3;
        }
        g.m_280618_();

        int over = maxScroll();
        if (over > 0) {
            // scrollbar: track, then thumb
            int trackH = bodyBottom - bodyTop;
            // Thumb height is proportional to the visible share, at least 12 px: a 100 px track
            // with 50 px over gives 66, and at scroll 25 the thumb top is bodyTop + 34 * 25 / 50 =
            // bodyTop + 17.
            int barH = Math.max(12, trackH * trackH / (trackH + over));
            int barY = bodyTop + (trackH - barH) * scroll / over;
            int barX = panelX + panelW - 8;
            g.m_280509_(barX, bodyTop, barX + 2, bodyBottom, 0x30FFFFFF);
            g.m_280509_(barX, barY, barX + 2, barY + barH, 0xB0FFFFFF);
        }
        // Called last so whatever the superclass draws appears above the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
