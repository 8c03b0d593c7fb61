// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Breaks text into lines that fit a width, at spaces where it can. */
public class StringSplitter {
    private final ToIntFunction<String> width;

    public StringSplitter(ToIntFunction<String> width) {
        this.width = width;
    }

    /** splitLines */
    public List<FormattedText> m_92414_(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) out.add(FormattedText.m_130775_(line));
        return out;
    }

    /** The lines of a text: breaks at newlines, then wraps each paragraph at spaces (or mid-word when one word is too long). */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (width.applyAsInt(rest) > maxWidth && rest.length() > 1) {
                int cut = fit(rest, maxWidth);
                int space = rest.lastIndexOf(' ', cut);
                int end = space > 0 ? space : Math.max(cut, 1);
                lines.add(rest.substring(0, end));
                rest = rest.substring(space > 0 ? end + 1 : end);
            }
            lines.add(rest);
        }
        return lines;
    }

    /** How many leading characters of text fit in maxWidth. */
    public int fit(String text, int maxWidth) {
        int n = 0;
        while (n < text.length() && width.applyAsInt(text.substring(0, n + 1)) <= maxWidth) n++;
        return n;
    }
}
