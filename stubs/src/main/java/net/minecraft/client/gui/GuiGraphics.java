// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Draws nothing: every fill, text, texture and item asked for is recorded (in screen coordinates, after the pose)
 * so the launcher can print what a screen or the HUD shows. Draws outside an active scissor are clipped away.
 */
public class GuiGraphics {
    /** One recorded draw. kind: fill, outline, text, blit, item, tooltip. */
    public record Draw(String kind, int x, int y, int w, int h, int color, String text, ResourceLocation texture) {
        @Override
        public String toString() {
            return switch (kind) {
                case "text", "tooltip" -> kind + " " + x + "," + y + " \"" + text + "\"";
                case "item" -> "item " + x + "," + y + " " + text;
                case "blit" -> "blit " + x + "," + y + " " + w + "x" + h + " " + texture;
                default -> kind + " " + x + "," + y + " " + w + "x" + h + String.format(" #%08X", color);
            };
        }
    }

    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final List<Draw> draws = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    /** Everything drawn so far, in order. */
    public List<Draw> draws() { return new ArrayList<>(draws); }

    /** The text drawn so far (text and tooltips), in order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Draw d : draws) if (d.text() != null && !d.kind().equals("item")) out.add(d.text());
        return out;
    }

    /** guiWidth */
    public int m_280182_() { return guiWidth; }

    /** guiHeight */
    public int m_280206_() { return guiHeight; }

    /** pose */
    public PoseStack m_280168_() { return pose; }

    /** setColor */
    public void m_280246_(float r, float g, float b, float a) {
        // The colour is only stored and tints no recorded draw, whereas the game passes it to the
        // shader colour for everything drawn after it.
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    /** enableScissor */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        int[] p1 = at(x1, y1), p2 = at(x2, y2);
        int[] box = {Math.min(p1[0], p2[0]), Math.min(p1[1], p2[1]), Math.max(p1[0], p2[0]), Math.max(p1[1], p2[1])};
        int[] outer = scissors.peekLast();
        if (outer != null) {
            box = new int[] {Math.max(box[0], outer[0]), Math.max(box[1], outer[1]),
                    Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
        }
        scissors.addLast(box);
    }

    /** disableScissor */
    public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        record("fill", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color, null, null);
    }

    /** renderOutline */
    public void m_280637_(int x, int y, int width, int height, int color) {
        record("outline", x, y, width, height, color, null, null);
    }

    // Text. Each returns the x after the text, as the game's do.

    /** drawString */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** drawString */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        if (!text.isEmpty()) record("text", x, y, font.m_92895_(text), font.f_92710_, color, Font.strip(text), null);
        return x + font.m_92895_(text) + (dropShadow ? 1 : 0);
    }

    /** drawString */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    /** drawString */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return m_280056_(font, text.getString(), x, y, color, dropShadow);
    }

    /** drawString */
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280649_(font, text, x, y, color, true);
    }

    /** drawString */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return m_280056_(font, text.text(), x, y, color, dropShadow);
    }

    /** drawCenteredString */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280488_(font, text, x - font.m_92895_(text) / 2, y, color);
    }

    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /** drawCenteredString */
    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {
        m_280137_(font, text.text(), x, y, color);
    }

    /** drawWordWrap */
    public void m_280554_(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, width)) {
            m_280649_(font, line, x, y, color, false);
            y += font.f_92710_;
        }
    }

    // Textures.

    /** blit: a w x h region of a 256x256 texture */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        // Only the position, size and texture are recorded; u and v are ignored, whereas the game
        // samples that region of the texture.
        record("blit", x, y, width, height, 0, null, texture);
    }

    /** blit: a region of a texture of the given size */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
        record("blit", x, y, width, height, 0, null, texture);
    }

    /** blitNineSliced */
    public void m_280027_(ResourceLocation texture, int x, int y, int width, int height, int sliceWidth,
                          int sliceHeight, int uWidth, int vHeight, int u, int v) {
        // The nine slices are recorded as one blit of the whole box, and the slice sizes and
        // texture offsets are ignored.
        record("blit", x, y, width, height, 0, null, texture);
    }

    // Items.

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) {
        item(stack, x, y);
    }

    /** renderFakeItem */
    public void m_280203_(ItemStack stack, int x, int y) {
        item(stack, x, y);
    }

    /** renderItemDecorations: the count when above one. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        // Only the count is recorded; the game also draws the durability bar and the cooldown
        // overlay here.
        if (stack.m_41619_() || stack.m_41613_() == 1) return;
        String count = String.valueOf(stack.m_41613_());
        record("text", x + 19 - 2 - font.m_92895_(count), y + 9, font.m_92895_(count), font.f_92710_, 0xFFFFFF,
                count, null);
    }

    /** renderTooltip of an item: its name. */
    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        // Only the item's name is recorded, at the given point; the game lists all the tooltip
        // lines and moves the box off the mouse and inside the screen.
        record("tooltip", x, y, 0, 0, 0, stack.m_41786_().getString(), null);
    }

    /** renderComponentTooltip */
    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        List<String> text = new ArrayList<>();
        for (Component line : lines) text.add(line.getString());
        record("tooltip", x, y, 0, 0, 0, String.join(" / ", text), null);
    }

    private void item(ItemStack stack, int x, int y) {
        if (stack.m_41619_()) return;
        String id = String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
        record("item", x, y, 16, 16, 0, stack.m_41613_() == 1 ? id : id + " x" + stack.m_41613_(), null);
    }

    private int[] at(int x, int y) {
        Vector3f p = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0F));
        return new int[] {Math.round(p.x()), Math.round(p.y())};
    }

    private void record(String kind, int x, int y, int w, int h, int color, String text, ResourceLocation texture) {
        int[] p = at(x, y);
        int[] clip = scissors.peekLast();
        // A draw is kept or dropped whole by its transformed top-left corner, unlike the game's
        // per-pixel scissor, so a fill that starts inside but runs past the box is kept in full.
        if (clip != null && (p[0] < clip[0] || p[1] < clip[1] || p[0] >= clip[2] || p[1] >= clip[3])) return;
        draws.add(new Draw(kind, p[0], p[1], w, h, color, text, texture));
    }
}
