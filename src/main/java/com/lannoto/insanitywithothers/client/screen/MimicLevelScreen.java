/*
 * Builds a mimic's level card from one received snapshot: a progress bar toward the next level, a
 * list of label and value rows, a wrapped specialty line, and a wrapped line of trade edges.
 * Layout first turns the snapshot into those text rows, wraps the long texts to the panel width,
 * then lowers the line height and the block gap until the content fits the window. needed() and
 * the y positions set in layout add up the same parts, so they must change together. The growth
 * and traits screens receive this card as their parent, while back goes to the stored parent, the
 * kit screen, or closes.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.KitPackets;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicLevel;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * A mimic's level card: XP progress, stats, specialty and trade edges, with
 * links to the growth and traits screens.
 */
public class MimicLevelScreen extends Screen {

    private static final int C_STRIP = 0xE01A1A22;
    private static final int C_RULE = 0x40FFFFFF;
    private static final int C_BAR_BG = 0x60000000;
    private static final int C_BAR = 0xFF55CC55;
    private static final int C_LABEL = 0xFFAAAAAA;
    private static final int C_VALUE = 0xFFFFFFFF;
    private static final int C_GOLD = 0xFFFFD700;

    private static final int PANEL_MAXW = 320;
    private static final int LINE = 11;
    private static final int GAP = 6;

    private final KitPackets.Show data;
    /** Screen the back button returns to; when null it opens the mimic's kit,
     *  or closes when data.monocle is positive. */
    private final Screen parent;
    /**
     * Top edges of each block, set during layout from the chosen line and gap values and read when
     * rendering.
     */
    private int panelX, panelY, panelW, panelH, titleY, barY, statsY, specialtyY, hireY, buttonY;
    private int line = LINE; // tiered right-sizing, computed on init
    private int gap = GAP;
    private final List<String[]> stats = new ArrayList<>(); // [label, value]
    private List<FormattedCharSequence> specialtyLines = List.of();
    private List<FormattedCharSequence> hireLines = List.of();
    /**
     * Set when the mimic has no trade edges, which greys out the hire text.
     */
    private boolean noEdges;

    public MimicLevelScreen(KitPackets.Show data) { this(data, null); }

    public MimicLevelScreen(KitPackets.Show data, Screen parent) {
        super(Component.m_237110_("gui.insanitywithothers.level.title", data.mimicName));
        this.data = data;
        this.parent = parent;
    }

    /**
     * When fromRoster is set, the screen open at that moment is kept as the parent, so back
     * returns to it.
     */
    public static void open(KitPackets.Show data) {
        // Roster rows set the flag and become the parent; everything else
        // opens without one.
        Screen from = data.fromRoster ? Minecraft.m_91087_().f_91080_ : null;
        Minecraft.m_91087_().m_91152_(new MimicLevelScreen(data, from));
    }

    @Override
    protected void m_7856_() {
        // Layout can run more than once, so the rows are rebuilt from scratch rather than added
        // to.
        this.stats.clear();
        this.panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        int wrap = panelW - 20;

        // Health is rounded with no sign, while the bonus rows always carry one: a damage bonus of
        // 1.5 plus a trait bonus of 0.25 gives "+1.75".
        stats.add(new String[]{tr("gui.insanitywithothers.level.stat.health"),
                String.format(Locale.ROOT, "%.0f", data.maxHealth)});
        /* Damage and speed include the trait contribution. */
        stats.add(new String[]{tr("gui.insanitywithothers.level.stat.damage"),
                String.format(Locale.ROOT, "%+.2f", data.damageBonus + data.traitDamage)});
        // The speed bonuses are fractions turned into percent: 0.05 + 0.02 shows as "+7.0%".
        stats.add(new String[]{tr("gui.insanitywithothers.level.stat.speed"),
                String.format(Locale.ROOT, "%+.1f%%", (data.moveSpeedBonus + data.traitSpeed) * 100.0)});
        /* Work runs faster (workTimeFactor < 1) — show it as a plain bonus. */
        stats.add(new String[]{tr("gui.insanitywithothers.level.stat.work"),
                String.format(Locale.ROOT, "%+.0f%%", (1.0 - data.workTimeFactor) * 100.0)});
        // Shown as the share of sanity loss that is avoided, with no sign: a factor of 0.75 shows
        // "25%".
        stats.add(new String[]{tr("gui.insanitywithothers.level.stat.sanity"),
                String.format(Locale.ROOT, "%.0f%%", (1.0 - data.sanityLossFactor) * 100.0)});
        stats.add(new String[]{tr("gui.insanitywithothers.level.stat.courage"),
                data.courage + "/10"});
        stats.add(new String[]{tr("gui.insanitywithothers.level.stat.pack"),
                String.valueOf(data.packSlots)});
        stats.add(new String[]{tr("gui.insanitywithothers.level.stat.hire"),
                String.format(Locale.ROOT, "+%d", data.hireCostBonus)});
        stats.add(new String[]{tr("gui.insanitywithothers.level.stat.loyalty"),
                String.format(Locale.ROOT, "+%d", data.loyaltyCushion)});

        this.specialtyLines = this.f_96547_.m_92923_(specialtyText(), wrap);

        // Trade edges depend on role, level, whether the mimic is hired, and military class; an
        // unknown role is passed as null.
        List<MimicTradeBonus.Edge> edges = MimicTradeBonus.edges(
                new MimicTradeBonus.Who(
                        role(), data.level, data.hired,
                        this.military()));
        this.noEdges = edges.isEmpty();
        // Joins the heading and every edge into one string, separated by spaces, so it wraps as a
        // single paragraph.
        StringBuilder sb = new StringBuilder(edges.isEmpty()
                ? Component.m_237115_("gui.insanitywithothers.level.no_edge").getString()
                : Component.m_237115_("gui.insanitywithothers.level.edges").getString());
        for (MimicTradeBonus.Edge e : edges) {
            sb.append(' ').append(Component.m_237110_("gui.insanitywithothers.level.edge",
                    Component.m_237115_(e.labelKey()).getString(), e.yours(), e.common()).getString());
        }
        this.hireLines = this.f_96547_.m_92923_(Component.m_237113_(sb.toString()), wrap);

        // Tiered shrink: reduce the line height first, then the inter-block
        // gap, so the card still fits smaller windows.
        this.line = LINE;
        this.gap = GAP;
        while (this.line > 8 && needed() > this.f_96544_ - 20) this.line--;
        while (this.gap > 2 && needed() > this.f_96544_ - 20) this.gap--;

        this.panelH = Math.min(needed(), this.f_96544_ - 20);
        this.panelX = (this.f_96543_ - panelW) / 2;
        this.panelY = Math.max(4, (this.f_96544_ - panelH) / 2);

        this.titleY = panelY + 7;
        // The XP text is drawn at panelY + 24 + gap, one line above the bar.
        this.barY = panelY + 24 + gap + line;
        this.statsY = barY + 8 + gap;
        this.specialtyY = statsY + stats.size() * line + gap + gap;
        this.hireY = specialtyY + specialtyLines.size() * line + gap;
        this.buttonY = hireY + hireLines.size() * line + gap + 4;

        // The third button takes whatever width is left over, so its right edge lands exactly at
        // panelX + panelW - 10.
        int bw = (panelW - 28) / 3;
        /* Bottom row: growth, traits, and back. */
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.growth.button"),
                b -> Minecraft.m_91087_().m_91152_(new MimicGrowthScreen(data, this)))
                .bounds(panelX + 10, buttonY, bw, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.growth.button_tip")))
                .build());
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.traits.button"),
                b -> Minecraft.m_91087_().m_91152_(new MimicTraitsScreen(data, this)))
                .bounds(panelX + 14 + bw, buttonY, bw, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.traits.button_tip")))
                .build());
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.level.back"),
                b -> Minecraft.m_91087_().m_91152_(parent != null ? parent
                        : (data.monocle > 0 ? null : new MimicKitScreen(data))))
                .bounds(panelX + 18 + bw * 2, buttonY, panelW - 28 - bw * 2, 20)
                .build());
    }

    /**
     * Adds the title band, the XP text and bar, the stat rows, the specialty lines, the hire
     * lines, the button row and the margins, in the same order the layout uses.
     */
    private int needed() {
        return (24 + gap + line) + (8 + gap)
                + stats.size() * line
                + gap + gap + specialtyLines.size() * line
                + gap + hireLines.size() * line
                + gap + 4 + 20 + 8;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        IwoPanel.strip(g, panelX, panelY, panelW, 24, C_STRIP);

        g.m_280137_(this.f_96547_,
                Component.m_237110_("gui.insanitywithothers.level.header",
                        data.mimicName, roleName(), data.level).getString(),
                panelX + panelW / 2, titleY, C_GOLD);

        // At the level cap the text says so and the bar is drawn full.
        boolean capped = data.level >= MimicLevel.cap();
        String xpLine = capped
                ? tr("gui.insanitywithothers.level.capped")
                : Component.m_237110_("gui.insanitywithothers.level.xp",
                        num(data.xp), num(data.xp + data.xpToNext), data.level + 1).getString();
        g.m_280488_(this.f_96547_, xpLine, panelX + 10, panelY + 24 + gap, C_LABEL);

        int barW = panelW - 20;
        double total = data.xp + data.xpToNext;
        // Guards against a non-positive total and caps the fill at full: 150 XP with 50 to go
        // gives 0.75, or 225 pixels of a 300-pixel bar.
        double frac = capped ? 1.0 : (total <= 0 ? 0 : Math.min(1.0, data.xp / total));
        g.m_280509_(panelX + 10, barY, panelX + 10 + barW, barY + 8, C_BAR_BG);
        if (frac > 0) g.m_280509_(panelX + 10, barY, panelX + 10 + (int) (barW * frac), barY + 8, C_BAR);

        int y = statsY;
        for (String[] row : stats) {
            g.m_280488_(this.f_96547_, row[0], panelX + 10, y, C_LABEL);
            // Right-aligns each value by subtracting its rendered width from the inner right edge.
            g.m_280488_(this.f_96547_, row[1], panelX + panelW - 10 - this.f_96547_.m_92895_(row[1]), y, C_VALUE);
            y += line;
        }
        // One-pixel rule 3 pixels below the last stat row, inside the gap that separates the stats
        // from the specialty.
        g.m_280509_(panelX + 8, statsY + stats.size() * line + 3, panelX + panelW - 8, statsY + stats.size() * line + 4, C_RULE);

        y = specialtyY;
        for (FormattedCharSequence l : specialtyLines) { g.m_280648_(this.f_96547_, l, panelX + 10, y, 0xFF90EE90); y += line; }

        y = hireY;
        for (FormattedCharSequence l : hireLines) { g.m_280648_(this.f_96547_, l, panelX + 10, y, noEdges ? 0xFF888888 : C_GOLD); y += line; }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private Component specialtyText() {
        MimicRole role = role();
        // A role that cannot be resolved, or an empty specialty, falls back to the generic "none"
        // text.
        if (role == null || data.specialty.isEmpty()) {
            return Component.m_237115_("level.insanitywithothers.specialty.none");
        }
        return Component.m_237110_(role.specialtyKey(), data.specialty);
    }

    /** Military class parsed from the trained name; the first class when unknown. */
    private MilitaryClass military() {
        // valueOf throws for an unknown name and for null; either case is caught here.
        try { return MilitaryClass.valueOf(data.trained); }
        catch (Exception e) { return MilitaryClass.values()[0]; }
    }

    private MimicRole role() {
        try { return MimicRole.valueOf(data.role); }
        catch (Exception e) { return null; }
    }

    private String roleName() {
        MimicRole r = role();
        return r == null ? "-" : Component.m_237115_(r.titleKey()).getString();
    }

    /** Config read that falls back when the value cannot be read. */
    private static int cfgTier(ForgeConfigSpec.IntValue v, int fallback) {
        try { return v.get(); } catch (Exception e) { return fallback; }
    }

    private static String num(double d) {
        // Rounds to the nearest whole number and groups the thousands with commas: 12345.6 becomes
        // "12,346".
        return String.format(Locale.ROOT, "%,d", Math.round(d));
    }

    /**
     * Looks up a translation key and returns its text in the current language.
     */
    private static String tr(String key) {
        return Component.m_237115_(key).getString();
    }

    @Override public boolean m_7043_() { return false; }
}
