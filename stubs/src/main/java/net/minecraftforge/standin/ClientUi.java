// Stand-in for the game's host: the launcher's view of the client's screen, HUD and keys.
package net.minecraftforge.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/** What the `screen`, `hud`, `click`, `type`, `close` and `key` inputs do. Each returns the lines to print. */
public final class ClientUi {
    private ClientUi() {}

    /** The open screen: title, the text it draws, then its buttons and boxes. */
    public static List<String> screen() {
        Minecraft mc = Minecraft.m_91087_();
        Screen screen = mc.f_91080_;
        List<String> out = new ArrayList<>();
        if (screen == null) {
            out.add("no screen open");
            return out;
        }
        out.add("screen: " + screen.m_96636_().getString() + " (" + screen.getClass().getSimpleName() + ")");
        GuiGraphics graphics = mc.renderScreen(0.0F);
        if (graphics != null) {
            for (GuiGraphics.Draw draw : graphics.draws()) {
                if (draw.kind().equals("text") || draw.kind().equals("tooltip") || draw.kind().equals("item")) {
                    out.add("  " + draw);
                }
            }
        }
        for (Renderable r : screen.renderables()) {
            if (!(r instanceof AbstractWidget w) || !w.f_93624_) continue;
            if (w instanceof EditBox box) {
                out.add("  [box] " + label(w) + " = \"" + box.m_94155_() + "\"" + (box.m_93696_() ? " (focused)" : ""));
            } else {
                String tip = w.m_278622_() == null ? "" : " - " + w.m_278622_().message().getString();
                out.add("  [button] " + label(w) + (w.f_93623_ ? "" : " (inactive)") + tip);
            }
        }
        return out;
    }

    /** What the overlays drew in a fresh HUD frame. */
    public static List<String> hud() {
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics graphics = mc.renderFrame(0.0F);
        List<String> out = new ArrayList<>();
        out.add("hud:");
        // The camera, when the viewport events moved it off the player's own view.
        float[] cam = mc.lastCamera();
        if (cam != null && mc.f_91074_ != null && (cam[0] != mc.f_91074_.m_146908_() || cam[1] != mc.f_91074_.m_146909_()
                || cam[2] != 0.0F || cam[3] != 70.0F)) {
            out.add(String.format(Locale.ROOT, "  camera yaw %.1f pitch %.1f roll %.1f fov %.1f", cam[0], cam[1], cam[2], cam[3]));
        }
        // The post effect on, the keys held down, the mouse turned upside down,
        // the entities drawn as another type.
        if (mc.f_91063_.currentEffect() != null) out.add("  post effect " + mc.f_91063_.currentEffect());
        for (KeyMapping k : mc.f_91066_.f_92059_) if (k.m_90857_()) out.add("  key held " + k.m_90860_());
        if (mc.f_91066_.m_231820_().m_231551_()) out.add("  mouse inverted");
        mc.lastDrawnAs().forEach(s -> out.add("  " + s));
        for (GuiGraphics.Draw draw : graphics.draws()) out.add("  " + draw);
        return out;
    }

    /** Clicks the visible button with this label (exact, else containing it), else the drawn text or item that matches. */
    public static String click(String label) {
        Minecraft mc = Minecraft.m_91087_();
        Screen screen = mc.f_91080_;
        if (screen == null) return "no screen open";
        String want = label.trim().toLowerCase(Locale.ROOT);
        // "slot N": a container screen's slot by its number in the menu, clicked at its place as a mouse does.
        if (want.matches("slot \\d+") && screen instanceof AbstractContainerScreen<?> container) {
            double[] at = container.slotCentre(Integer.parseInt(want.substring(5)));
            if (at == null) return "no " + want;
            boolean taken = screen.m_6375_(at[0], at[1], 0);
            screen.m_6348_(at[0], at[1], 0);
            return (taken ? "clicked " : "nothing took the click on ") + want;
        }
        AbstractWidget hit = null;
        // An active button before an inactive one of the same label (a tab and an action may share it).
        for (boolean exact : new boolean[] {true, false}) {
            for (boolean active : new boolean[] {true, false}) {
                for (Renderable r : screen.renderables()) {
                    if (hit == null && r instanceof AbstractButton b && b.f_93624_ && (b.f_93623_ || !active)
                            && matches(label(b), want, exact)) hit = b;
                }
            }
        }
        if (hit != null) {
            if (!hit.f_93623_) return "button \"" + label(hit) + "\" is inactive";
            double x = hit.m_252754_() + hit.m_5711_() / 2.0, y = hit.m_252907_() + hit.m_93694_() / 2.0;
            screen.m_6375_(x, y, 0);
            screen.m_6348_(x, y, 0);
            return "clicked \"" + label(hit) + "\"";
        }
        GuiGraphics graphics = mc.renderScreen(0.0F);
        if (graphics != null) {
            for (boolean exact : new boolean[] {true, false}) {
                for (GuiGraphics.Draw draw : graphics.draws()) {
                    // Text by what it says; an item drawn on the screen by its id ("minecraft:apple").
                    if ((draw.kind().equals("text") || draw.kind().equals("item")) && matches(draw.text(), want, exact)) {
                        double x = draw.x() + 1, y = draw.y() + 1;
                        boolean taken = screen.m_6375_(x, y, 0);
                        screen.m_6348_(x, y, 0);
                        return (taken ? "clicked text \"" : "nothing took the click on \"") + draw.text() + "\"";
                    }
                }
            }
        }
        return "no button or text \"" + label + "\"";
    }

    /** Types into the focused edit box (or the first one, which then takes the focus). */
    public static String type(String text) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) return "no screen open";
        if (!(screen.m_7222_() instanceof EditBox)) {
            for (Renderable r : screen.renderables()) {
                if (r instanceof EditBox box && box.f_93624_) {
                    screen.m_7522_(box);
                    break;
                }
            }
        }
        if (!(screen.m_7222_() instanceof EditBox)) return "no text box";
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
        // The screen may have rebuilt its widgets while the text changed: read the box that has the focus now.
        Screen now = Minecraft.m_91087_().f_91080_;
        return now != null && now.m_7222_() instanceof EditBox box ? "typed; box = \"" + box.m_94155_() + "\"" : "typed";
    }

    /** Presses Escape on the open screen. */
    public static String close() {
        Minecraft mc = Minecraft.m_91087_();
        Screen screen = mc.f_91080_;
        if (screen == null) return "no screen open";
        screen.m_7933_(256, 0, 0);
        return mc.f_91080_ == screen ? "the screen stays open" : "closed";
    }

    /** Presses a key mapping, found by its name ("key.insanitywithothers.open_journal"), the name's last part, or its key letter. */
    public static String key(String name) {
        KeyMapping found = KeyMapping.byName(name);
        for (KeyMapping key : KeyMapping.all()) {
            if (found != null) break;
            String n = key.m_90860_();
            if (n.substring(n.lastIndexOf('.') + 1).equalsIgnoreCase(name)) found = key;
        }
        for (KeyMapping key : KeyMapping.all()) {
            if (found != null) break;
            if (name.length() == 1 && key.getDefaultKey() == Character.toUpperCase(name.charAt(0))) found = key;
        }
        if (found == null) return "no key " + name;
        return found.click() ? "pressed " + found.m_90860_() : found.m_90860_() + " is not active here";
    }

    private static String label(AbstractWidget w) {
        return Font.strip(w.m_6035_().getString());
    }

    private static boolean matches(String text, String want, boolean exact) {
        String t = Font.strip(text).trim().toLowerCase(Locale.ROOT);
        return exact ? t.equals(want) : t.contains(want);
    }
}
