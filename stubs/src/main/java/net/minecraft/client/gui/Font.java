// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** The text font: every visible character is CHAR_WIDTH pixels wide; formatting codes take no room. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    /** lineHeight */
    public final int f_92710_ = 9;
    private final StringSplitter splitter = new StringSplitter(this::m_92895_);

    public Font() {}

    /** width of a string */
    public int m_92895_(String text) {
        return text == null ? 0 : strip(text).length() * CHAR_WIDTH;
    }

    /** width of a text */
    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    /** width of a character sequence */
    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(text.text());
    }

    /** plainSubstrByWidth: the longest start of the text that fits. */
    public String m_92834_(String text, int maxWidth) {
        return text.substring(0, splitter.fit(text, maxWidth));
    }

    /** split: the text wrapped to lines of at most maxWidth. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : splitter.wrap(text.getString(), maxWidth)) out.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
        return out;
    }

    /** getSplitter */
    public StringSplitter m_92865_() { return splitter; }

    /** drawInBatch (world text): nothing is drawn; returns the x after the text. */
    public int m_272077_(Component text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                         MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + m_92852_(text);
    }

    /** The text without its formatting codes (a section sign and the character after it). */
    public static String strip(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
