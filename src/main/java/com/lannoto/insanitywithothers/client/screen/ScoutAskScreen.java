/*
 * Lets the player pick a biome or structure id from a tabbed, searchable, paged list, then sends
 * it for the mimic as an ASK_SCOUTED action and closes. Biome rows come from the client's biome
 * registry. Structure rows come from a static cache filled by acceptStructures, which layout
 * requests with ScoutPackets.Ask while the cache is empty and the level allows. Each rebuild
 * recomputes the rows for the current tab and filters them through the shared WorkerList. A tab
 * whose level requirement is not met is disabled and shows no rows.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.ScoutPackets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * Choose what the scout is sent to look for: a biome or a structure.
 *
 * <p>The structure list is asked of the server when the screen is built; it
 * arrives shortly after and refills the open screen.</p>
 */
public class ScoutAskScreen extends Screen
{
    /**
     * The ordinal is sent as the kind in the action packet and also places the tab: 0 on the left,
     * 1 on the right.
     */
    private enum Kind { BIOME, STRUCTURE }

    /**
     * One instance lives across rebuilds, so its query survives tab switches and the structure
     * reply.
     */
    private final WorkerList list = new WorkerList();

    private final int mimicId;
    private final String mimicName;
    private final int level;
    private final Screen parent;
    /**
     * Starts on the biome tab; switching tabs only rebuilds and keeps the query.
     */
    private Kind kind = Kind.BIOME;

    public ScoutAskScreen(int mimicId, String mimicName, int level, Screen parent)
    {
        super(Component.m_237110_("gui.insanitywithothers.scout.title", mimicName));
        this.mimicId = mimicId;
        this.mimicName = mimicName;
        this.level = level;
        this.parent = parent;
    }

    /** Biomes unlock at level 25, structures at level 60. */
    private boolean unlocked(Kind k)
    {
        return k == Kind.STRUCTURE ? level >= 60 : level >= 25;
    }

    /**
     * Builds rows for the current tab, sorted by display name ignoring case; each row's sub keeps
     * the raw id string that is sent to the server. With no world or no biome registry the list is
     * empty.
     */
    private List<WorkerList.Row> rows()
    {
        List<WorkerList.Row> out = new ArrayList<>();
        if (kind == Kind.STRUCTURE)
        {
            for (String id : structures)
            {
                ResourceLocation r = ResourceLocation.m_135820_(id);
                // Ids that yield null are skipped.
                if (r != null) out.add(new WorkerList.Row(0, pretty(r), id));
            }
        }
        else
        {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return out;
            Registry<Biome> reg = mc.f_91073_.m_9598_()
                .m_6632_(Registries.f_256952_).orElse(null);
            if (reg == null) return out;
            for (ResourceLocation id : reg.m_6566_())
                out.add(new WorkerList.Row(0, pretty(id), id.toString()));
        }
        out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }

    /** Structure ids reported by the server. Refilled by {@link #acceptStructures}. */
    private static List<String> structures = new ArrayList<>();

    /**
     * Replaces the cache with a copy and rebuilds any open scout screen, so the structure tab
     * fills without reopening.
     */
    public static void acceptStructures(List<String> ids)
    {
        structures = new ArrayList<>(ids);
        if (Minecraft.m_91087_().f_91080_ instanceof ScoutAskScreen s) s.m_232761_();
    }

    /** Drops the cached structure list, so the next screen asks for it again. */
    public static void forgetStructures()
    {
        structures = new ArrayList<>();
    }

    /** The translated biome name if there is one, else the path with spaces and
     *  its first letter capitalised. */
    private String pretty(ResourceLocation id)
    {
        // Only biomes look up the key "biome.<namespace>.<path>"; if the lookup returns the key
        // unchanged, there is no translation.
        if (kind == Kind.BIOME)
        {
            String key = "biome." + id.m_135827_() + "." + id.m_135815_();
            String s = Component.m_237115_(key).getString();
            if (!s.equals(key)) return s;
        }
        String p = id.m_135815_().replace('_', ' ');
        // Example: an untranslated "dark_forest" becomes "Dark forest"; an empty path falls back
        // to the full id.
        return p.isEmpty() ? id.toString() : Character.toUpperCase(p.charAt(0)) + p.substring(1);
    }

    @Override
    protected void m_7856_()
{
    // Ask for the structure list; it refills the screen when it arrives.
    if (structures.isEmpty() && level >= 60)
        SanityNetwork.CHANNEL.sendToServer(
            new ScoutPackets.Ask());

        int gap = 4;
        int bh = 20;
        this.panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        this.panelX = (this.f_96543_ - panelW) / 2;
        int x = panelX + 10;
        int w = panelW - 20;

        // A locked tab gets no rows, so both the search and the list stay empty.
        List<WorkerList.Row> all = unlocked(kind) ? rows() : List.of();
        List<WorkerList.Row> matched = list.matching(all);

        // Header space covers the title, hint and tab row; the footer covers the back button.
        int headerH = 8 + LINE + 3 + LINE + 6 + bh + gap;
        int footerH = gap + bh + 8;
        int freeH = Math.max(bh, this.f_96544_ - 20 - headerH - footerH);
        // Example: freeH 200 fits (200 + 4) / 24 = 8 rows.
        int fits = Math.max(1, (freeH + gap) / (bh + gap));
        // Paging mode, with a search box and pager, turns on when rows overflow or a query is set,
        // so the box stays while results shrink under a query.
        boolean paging = !list.query().isBlank() || matched.size() > fits;
        // The search box and pager take two row slots. Example: 8 slots and 30 rows give 6 rows
        // per page.
        int perPage = Math.max(1, paging ? fits - 2 : fits);
        // Example: 6 rows plus 2 paging slots give 8 × 24 = 192 pixels.
        int rowsH = (Math.max(1, Math.min(matched.size(), perPage))
            + (paging ? 2 : 0)) * (bh + gap);
        this.panelH = Math.min(this.f_96544_ - 20, headerH + rowsH + footerH);
        this.panelY = Math.max(4, (this.f_96544_ - panelH) / 2);
        this.titleY = panelY + 8;
        this.hintY = titleY + LINE + 3;
        int y = hintY + LINE + 6;

        int half = (w - gap) / 2;
        for (Kind k : Kind.values())
        {
            Button b = IwoButton.builder(Component.m_237113_((kind == k ? "\u00a7e"
                    : (unlocked(k) ? "\u00a7f" : "\u00a78"))
                    + Component.m_237115_(k == Kind.BIOME
                        ? "gui.insanitywithothers.scout.tab_land"
                        : "gui.insanitywithothers.scout.tab_built").getString()),
                    btn -> { kind = k; m_232761_(); })
                .bounds(x + k.ordinal() * (half + gap), y, half, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(unlocked(k)
                    ? "gui.insanitywithothers.scout.can"
                    : (k == Kind.STRUCTURE ? "gui.insanitywithothers.scout.locked_structure"
                        : "gui.insanitywithothers.scout.locked_biome"))))
                .build();
            // A locked tab is still drawn, in grey, but cannot be clicked.
            b.f_93623_ = unlocked(k);
            m_142416_(b);
        }
        y += bh + gap;

        if (paging)
        {
            m_142416_(list.searchBox(this.f_96547_, x, y, w,
                this, s -> m_232761_()));
            y += bh + gap;
        }

        for (WorkerList.Row r : list.visible(matched, perPage))
        {
            // Captured per row; the tab's kind is read when the click happens.
            String id = r.sub();
            m_142416_(IwoButton.builder(Component.m_237113_("\u00a7f" + r.name()),
                    btn ->
                    {
                        SanityNetwork.CHANNEL.sendToServer(new MimicMenuPackets.DoAction(
                            mimicId, MimicMenuPackets.Action.ASK_SCOUTED, kind.ordinal(), id));
                        m_7379_();
                    })
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237113_("\u00a78" + id))).build());
            y += bh + gap;
        }
        if (paging) for (Button b : list.pager(x, y, w, bh, matched.size(), perPage,
            () -> m_232761_())) m_142416_(b);

        // Back opens the parent screen directly rather than going through close.
        m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.level.back"),
                btn -> Minecraft.m_91087_().m_91152_(parent))
            .bounds(x, panelY + panelH - bh - 8, w, bh).build());
    }

    /**
     * Set during layout and read by the draw method.
     */
    private int panelX, panelY, panelW, panelH, titleY, hintY;
    private static final int C_STRIP = 0xE01A1A22;
    private static final int PANEL_MAXW = 320;
    private static final int LINE = 11;

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial)
    {
        m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        IwoPanel.strip(g, panelX, panelY, panelW, 22, C_STRIP);
        g.m_280137_(this.f_96547_,
            Component.m_237110_("gui.insanitywithothers.scout.title", mimicName).getString(),
            panelX + panelW / 2, titleY, 0xFFD700);
        g.m_280137_(this.f_96547_,
            Component.m_237110_("gui.insanitywithothers.scout.hint", level).getString(),
            panelX + panelW / 2, hintY, 0xFF9AA3B2);
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_7043_()
    {
        return false;
    }
}
