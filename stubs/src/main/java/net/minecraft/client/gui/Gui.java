// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;

/** The in-game HUD: draws each overlay in order, posting Forge's overlay events around each one. */
public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** getChat */
    public ChatComponent m_93076_() { return chat; }

    /** render: nothing when the HUD is hidden. The vanilla overlays themselves draw nothing but the F3 text. */
    public void m_280421_(GuiGraphics graphics, float partialTick) {
        if (minecraft.f_91066_.f_92062_) return;
        // Walks only the vanilla overlays; Forge also draws mod-registered overlays in this loop.
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            if (overlay == VanillaGuiOverlay.DEBUG_TEXT && !minecraft.f_91066_.f_92063_) continue;
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(minecraft.m_91268_(), graphics, partialTick,
                    overlay.type()))) {
                continue;
            }
            if (overlay == VanillaGuiOverlay.HOTBAR) renderHotbar(graphics);
            if (overlay == VanillaGuiOverlay.DEBUG_TEXT) renderDebugText(graphics, partialTick);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(minecraft.m_91268_(), graphics, partialTick,
                    overlay.type()));
        }
    }

    /** The hotbar: its nine stacks, centred at the bottom. */
    private void renderHotbar(GuiGraphics graphics) {
        // Only the nine stacks are drawn; Minecraft's hotbar also draws its background, the
        // selection frame, the offhand item and the stack counts.
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) return;
        int x = graphics.m_280182_() / 2 - 91;
        int y = graphics.m_280206_() - 19;
        for (int i = 0; i < 9; i++) {
            graphics.m_280480_(player.m_150109_().f_35974_.get(i), x + i * 20 + 3, y);
        }
    }

    private void renderDebugText(GuiGraphics graphics, float partialTick) {
        ArrayList<String> left = new ArrayList<>();
        ArrayList<String> right = new ArrayList<>();
        // Only these few left lines; Minecraft's F3 screen adds many more on both sides and draws
        // a grey backdrop behind each line.
        left.add("Minecraft 1.20.1 (stand-in)");
        LocalPlayer player = minecraft.f_91074_;
        if (player != null) {
            double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
            int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
            left.add(String.format(Locale.ROOT, "XYZ: %.3f / %.5f / %.3f", x, y, z));
            left.add(String.format(Locale.ROOT, "Block: %d %d %d [%d %d %d]", bx, by, bz, bx & 15, by & 15, bz & 15));
            int cx = bx >> 4, cz = bz >> 4;
            left.add(String.format(Locale.ROOT, "Chunk: %d %d %d [%d %d in r.%d.%d.mca]",
                    cx, by >> 4, cz, cx & 31, cz & 31, cx >> 5, cz >> 5));
        }
        CustomizeGuiOverlayEvent.DebugText event =
                new CustomizeGuiOverlayEvent.DebugText(minecraft.m_91268_(), graphics, partialTick, left, right);
        MinecraftForge.EVENT_BUS.post(event);
        Font font = minecraft.f_91062_;
        for (int i = 0; i < left.size(); i++) {
            graphics.m_280056_(font, left.get(i), 2, 2 + i * font.f_92710_, 0xE0E0E0, false);
        }
        for (int i = 0; i < right.size(); i++) {
            String line = right.get(i);
            graphics.m_280056_(font, line, graphics.m_280182_() - 2 - font.m_92895_(line), 2 + i * font.f_92710_,
                    0xE0E0E0, false);
        }
    }
}
