/*
 * Builds a scrollable, read-only list of how a mimic gains stats and abilities with level, from
 * the level config values and the mimic's data in KitPackets.Show. The setup method fills rows
 * once through the head, note, pair and pairText builders. It then sizes and centres the panel
 * from the row count and adds a Back button whose action uses the parent screen. Rendering walks
 * the same rows with a pixel scroll offset and draws only those that overlap the body area, while
 * the scroll handler keeps that offset between zero and maxScroll.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.KitPackets;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicLevel;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;
import com.lannoto.insanitywithothers.core.LevelConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Read-only panel listing how a mimic grows with level. Everything is derived from the
 * level config and the mimic's own data.
 */
public class MimicGrowthScreen extends Screen {

    // Palette.
    private static final int C_PANEL   = 0xC0101010;
    private static final int C_OUTLINE = 0xFF6A6A6A;
    private static final int C_STRIP   = 0xE01A1A22;
    private static final int C_RULE    = 0x40FFFFFF;
    private static final int C_HEAD    = 0xFFFFD700;
    private static final int C_LABEL   = 0xFFAAAAAA;
    private static final int C_VALUE   = 0xFFFFFFFF;
    private static final int C_GOOD    = 0xFF90EE90;

    /**
     * The panel is the narrower of this and 20 less than f_96543_; LINE is the pixel height of one
     * row and is used for both layout and scroll steps.
     */
    private static final int PANEL_MAXW = 320;
    private static final int LINE = 11;

    private final KitPackets.Show data;
    private final Screen parent;
    /** Rows are pre-built so the layout is computed once in init. */
    private record Row(String label, String value, int colour, boolean heading) {}
    private final List<Row> rows = new ArrayList<>();

    private int panelX, panelY, panelW, panelH;
    private int bodyTop, bodyBottom;
    /**
     * Pixel offset from the top of the body, kept within 0..maxScroll().
     */
    private int scroll = 0;

    public MimicGrowthScreen(KitPackets.Show data, Screen parent) {
        super(Component.m_237110_("gui.insanitywithothers.growth.title", data.mimicName));
        this.data = data;
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Rows are rebuilt from scratch each time this runs, so a second run does not duplicate
        // them; scroll is kept and clamped again below.
        rows.clear();
        // panelW must be set before any note call, because note wraps text to panelW - 28.
        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);

        // Each tier interval falls back to the shown default when its config value cannot be read.
        int five = cfg(LevelConfig.HEALTH_TIER, 5);
        int ten = cfg(LevelConfig.LOYALTY_TIER, 10);
        int c25 = cfg(LevelConfig.COURAGE_TIER, 25);
        int spec = cfg(LevelConfig.SPECIALTY_TIER, 25);
        int cap = MimicLevel.cap();

        // ---- Next level up -------------------------------------------
        head(tr("gui.insanitywithothers.growth.next"));
        if (data.level >= cap) {
            note(tr("gui.insanitywithothers.level.no_milestone"));
        } else {
            // Next multiple of the health tier strictly above the level, by integer division:
            // level 7 with a tier of 5 gives (1 + 1) * 5 = 10, and level 10 gives 15.
            int next = (data.level / five + 1) * five;
            StringBuilder what = new StringBuilder(tr("gui.insanitywithothers.level.milestone.core"));
            // Suffixes are added only when the milestone is also a multiple of that interval; with
            // the defaults, 10 adds the loyalty text and 50 adds both.
            if (next % ten == 0) what.append(tr("gui.insanitywithothers.level.milestone.ten"));
            if (next % c25 == 0) what.append(tr("gui.insanitywithothers.level.milestone.courage"));
            note(Component.m_237110_("gui.insanitywithothers.level.milestone", next, what.toString()).getString());
        }

        // ---- Every level ---------------------------------------------
        head(tr("gui.insanitywithothers.growth.every_level"));
        // Per-level fractions are shown as signed percentages, so a default of 0.0015 becomes
        // +0.15%.
        pair("gui.insanitywithothers.level.stat.speed", String.format(Locale.ROOT, "%+.2f%%", dbl(LevelConfig.MOVE_SPEED_PER_LEVEL, 0.0015) * 100));
        pair("gui.insanitywithothers.level.stat.work", String.format(Locale.ROOT, "%+.2f%%", dbl(LevelConfig.WORK_SPEED_PER_LEVEL, 0.005) * 100));
        pair("gui.insanitywithothers.level.stat.sanity", String.format(Locale.ROOT, "%+.2f%%", dbl(LevelConfig.SANITY_RESIST_PER_LEVEL, 0.003) * 100));

        // ---- Health tier (default every 5 levels) --------------------
        head(every(five));
        pair("gui.insanitywithothers.level.stat.health", String.format(Locale.ROOT, "%+.0f", dbl(LevelConfig.HEALTH_PER_TIER, 1)));
        pair("gui.insanitywithothers.level.stat.damage", String.format(Locale.ROOT, "%+.2f", dbl(LevelConfig.DAMAGE_PER_TIER, 0.15)));
        pair("gui.insanitywithothers.level.stat.hire", String.format(Locale.ROOT, "%+d", cfg(LevelConfig.HIRE_COST_PER_TIER, 1)));

        // ---- Loyalty tier (default every 10 levels) ------------------
        head(every(ten));
        // The to_cap text gets the inventory cap by a direct replacement of %s and is appended
        // after the signed per-tier amount.
        pair("gui.insanitywithothers.level.stat.pack", String.format(Locale.ROOT, "%+d", cfg(LevelConfig.INVENTORY_PER_TIER, 1))
                + tr("gui.insanitywithothers.growth.to_cap").replace("%s", String.valueOf(cfg(LevelConfig.INVENTORY_MAX_BONUS, 9))));
        pair("gui.insanitywithothers.level.stat.loyalty", String.format(Locale.ROOT, "%+d", cfg(LevelConfig.LOYALTY_PER_TIER, 1)));

        // ---- Courage tier (default every 25 levels) ------------------
        head(every(c25));
        pair("gui.insanitywithothers.level.stat.courage", String.format(Locale.ROOT, "%+d", cfg(LevelConfig.COURAGE_PER_TIER, 1)));

        // ---- Specialty -----------------------------------------------
        head(tr("gui.insanitywithothers.growth.specialty"));
        MimicRole role = role();
        // A specialty is shown only when the role name parses and a specialty string is present;
        // otherwise the none message is shown.
        if (role != null && !data.specialty.isEmpty()) {
            note(Component.m_237110_(role.specialtyKey(), data.specialty).getString(), C_GOOD);
            note(Component.m_237110_("gui.insanitywithothers.growth.specialty_tier", spec).getString());
        } else {
            note(tr("level.insanitywithothers.specialty.none"));
        }

        // ---- How this role works with others -------------------------
        List<MimicTradeBonus.Edge> edges = MimicTradeBonus.edges(
                new MimicTradeBonus.Who(role(), data.level, data.hired, military()));
        head(tr("gui.insanitywithothers.growth.trade"));
        if (edges.isEmpty()) {
            note(tr("gui.insanitywithothers.growth.trade_none"));
        } else {
            for (MimicTradeBonus.Edge e : edges) {
                // The common value follows in parentheses, greyed by the §8 formatting code.
                pairText(tr(e.labelKey()), e.yours() + "  §8(" + e.common() + ")");
            }
        }
        List<String> abil = MimicTradeBonus.abilities(
                new MimicTradeBonus.Who(role(), data.level, data.hired, military()));
        // The abilities heading appears only when there is at least one ability.
        if (!abil.isEmpty()) {
            head(tr("gui.insanitywithothers.growth.abilities"));
            for (String a : abil) note(tr(a), C_GOOD);
        }

        // ---- Experience ----------------------------------------------
        head(tr("gui.insanitywithothers.growth.experience"));
        note(Component.m_237110_("gui.insanitywithothers.growth.curve",
                cfg(LevelConfig.XP_CURVE_FACTOR, 35)).getString());
        // Sample levels above the cap are skipped; XP is rounded and grouped under Locale.ROOT,
        // e.g. 12,345.
        for (int lv : new int[]{10, 25, 50, 100}) {
            if (lv <= cap) {
                pairText(Component.m_237110_("gui.insanitywithothers.growth.to_level", lv).getString(),
                        String.format(Locale.ROOT, "%,d", Math.round(MimicLevel.cumulativeXpFor(lv)))
                                + tr("gui.insanitywithothers.growth.xp_suffix"));
            }
        }
        note(tr("gui.insanitywithothers.growth.sources"));

        // ---- Size + the Back button ----------------------------------
        int h = 24 + rows.size() * LINE + 8 + 20 + 10;
        panelH = Math.min(h, this.f_96544_ - 20);
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = Math.max(4, (this.f_96544_ - panelH) / 2);
        // The body starts 4 pixels below the title strip and ends 32 above the panel bottom,
        // leaving room for the button placed 28 above it.
        bodyTop = panelY + 24 + 4;
        bodyBottom = panelY + panelH - 32;
        // Clamped again because a rebuild can shrink the rows or the body and leave the old offset
        // past the end.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));

        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("gui.insanitywithothers.level.back"),
                        b -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(panelX + 10, panelY + panelH - 28, panelW - 20, 20).m_253136_());
    }

    private int maxScroll() {
        // Content height minus body height, never negative: 30 rows (330 pixels) in a 160-pixel
        // body allow 170 pixels of scroll.
        return Math.max(0, rows.size() * LINE - (bodyBottom - bodyTop));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, C_PANEL);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + 24, C_STRIP);
        g.m_280637_(panelX, panelY, panelW, panelH, C_OUTLINE);
        g.m_280137_(this.f_96547_,
                Component.m_237110_("gui.insanitywithothers.growth.title", data.mimicName).getString(),
                panelX + panelW / 2, panelY + 7, C_HEAD);

        g.m_280588_(panelX + 1, bodyTop, panelX + panelW - 1, bodyBottom);
        // Every row advances y by LINE whether drawn or not, so positions stay aligned with the
        // scroll offset.
        int y = bodyTop - scroll;
        for (Row r : rows) {
            // A row passes if any part overlaps the body, so rows at either edge show as they
            // scroll in.
            if (y + LINE >= bodyTop && y <= bodyBottom) {
                if (r.heading()) {
                    g.m_280488_(this.f_96547_, r.label(), panelX + 10, y, C_HEAD);
                    int ry = y + LINE - 2;
                    g.m_280509_(panelX + 10, ry, panelX + panelW - 10, ry + 1, C_RULE);
                } else if (r.value().isEmpty()) {
                    // An empty value marks a note, drawn in its own colour; pairs draw a grey
                    // label and a value right-aligned 10 pixels from the panel edge.
                    g.m_280488_(this.f_96547_, r.label(), panelX + 14, y, r.colour());
                } else {
                    g.m_280488_(this.f_96547_, r.label(), panelX + 14, y, C_LABEL);
                    g.m_280488_(this.f_96547_, r.value(),
                            panelX + panelW - 10 - this.f_96547_.m_92895_(r.value()), y, C_VALUE);
                }
            }
            y += LINE;
        }
        g.m_280618_();
        if (maxScroll() > 0) {
            // The arrow appears only when content overflows: up once scrolled to the end, down
            // otherwise.
            String more = scroll >= maxScroll() ? "▲" : "▼";
            g.m_280488_(this.f_96547_, more, panelX + panelW - 12, bodyBottom - 2, C_LABEL);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // One step moves two rows (22 pixels); a positive delta scrolls toward the top, and the
        // event is always reported as handled.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (delta * LINE * 2)));
        return true;
    }

    // --- row builders ---------------------------------------------------
    private void head(String text) { rows.add(new Row(text, "", C_HEAD, true)); }
    private void note(String text) { note(text, C_LABEL); }

    /** Wrap long notes to the panel so they never run off the right edge on small resolutions. */
    private void note(String text, int colour) {
        // Each wrapped line becomes its own row in the same colour, so long notes take several
        // rows and count toward the panel height.
        for (FormattedText l : this.f_96547_.m_92865_().m_92414_(Component.m_237113_(text), panelW - 28, Style.f_131099_)) {
            rows.add(new Row(l.getString(), "", colour, false));
        }
    }
    private void pair(String labelKey, String value) { rows.add(new Row(tr(labelKey), value, C_VALUE, false)); }
    private void pairText(String label, String value) { rows.add(new Row(label, value, C_VALUE, false)); }

    private String every(int n) { return Component.m_237110_("gui.insanitywithothers.growth.every_n", n).getString(); }

    private MilitaryClass military() {
        // An unknown or null trained name falls back to the first MilitaryClass constant.
        try { return MilitaryClass.valueOf(data.trained); } catch (Exception e) { return MilitaryClass.values()[0]; }
    }

    private MimicRole role() {
        // null means no role, which the specialty section shows as none.
        try { return MimicRole.valueOf(data.role); } catch (Exception e) { return null; }
    }

    private static String tr(String key) { return Component.m_237115_(key).getString(); }
    private static int cfg(ForgeConfigSpec.IntValue v, int fallback) {
        // Any exception while reading the value yields the fallback, so the screen still builds.
        try { return v.get(); } catch (Exception e) { return fallback; }
    }
    private static double dbl(ForgeConfigSpec.DoubleValue v, double fallback) {
        try { return v.get(); } catch (Exception e) { return fallback; }
    }

    @Override
    public boolean m_7043_() { return false; }
}
