// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed characters go in at the cursor; the responder hears every change. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue */
    public void m_94144_(String text) {
        // No filter is checked and no selection is kept, unlike the game's box, which tests its
        // filter first and moves the highlight along with the cursor.
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursorPos = this.value.length();
        this.onValueChange();
    }

    /** getValue */
    public String m_94155_() { return value; }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    /** setMaxLength */
    public void m_94199_(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            onValueChange();
        }
    }

    /** moveCursorTo */
    public void m_94192_(int pos) {
        this.cursorPos = Math.max(0, Math.min(pos, value.length()));
    }

    /** getCursorPosition */
    public int m_94207_() { return cursorPos; }

    /** setHint */
    public void m_257771_(Component hint) { this.hint = hint; }

    /** insertText: at the cursor, cut to the maximum length. */
    public void m_94164_(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        String add = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, cursorPos) + add + value.substring(cursorPos);
        cursorPos += add.length();
        onValueChange();
    }

    /** deleteChars: count characters from the cursor (negative: before it). */
    public void m_94180_(int count) {
        if (value.isEmpty()) return;
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        value = value.substring(0, from) + value.substring(to);
        cursorPos = from;
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!this.f_93623_ || !this.m_93696_() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        this.m_94164_(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!this.f_93623_ || !this.m_93696_()) return false;
        // Only these six keys are handled; the game's box also does select-all, copy, cut and
        // paste, Shift selection and Ctrl word moves.
        switch (keyCode) {
            case 259 -> m_94180_(-1);                        // backspace
            case 261 -> m_94180_(1);                         // delete
            case 263 -> m_94192_(cursorPos - 1);             // left
            case 262 -> m_94192_(cursorPos + 1);             // right
            case 268 -> m_94192_(0);                         // home
            case 269 -> m_94192_(value.length());            // end
            default -> { return false; }
        }
        return true;
    }

    /** mouseClicked: a click inside focuses the box. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!this.f_93624_ || !this.m_5953_(mouseX, mouseY)) return false;
        this.m_93692_(true);
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = this.m_252754_(), y = this.m_252907_();
        graphics.m_280509_(x - 1, y - 1, x + this.f_93618_ + 1, y + this.f_93619_ + 1, this.m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(x, y, x + this.f_93618_, y + this.f_93619_, 0xFF000000);
        int textY = y + (this.f_93619_ - 8) / 2;
        if (value.isEmpty() && hint != null && !this.m_93696_()) {
            graphics.m_280614_(font, hint, x + 4, textY, 0x707070, true);
        } else {
            // No cursor or highlight is drawn, and the whole value is drawn from x + 4, without
            // the game's scrolling or its cut to the box's inner width.
            graphics.m_280056_(font, value, x + 4, textY, this.f_93623_ ? 0xE0E0E0 : 0x707070, true);
        }
    }
}
