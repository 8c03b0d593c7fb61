// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** A translation key with arguments, rendered through Language (missing key: the key itself). */
public class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String m_237508_() { return key; }

    public String m_264577_() { return fallback; }

    public Object[] m_237523_() { return args; }

    @Override public String render() {
        Language lang = Language.m_128107_();
        String template = fallback != null ? lang.m_118919_(key, fallback) : lang.m_6834_(key);
        return format(template, args);
    }

    /** The game's format: %s and %N$s take arguments in turn or by number, %% is a percent sign; one with no argument stays as written. */
    public static String format(String template, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != '%' || i + 1 >= template.length()) { out.append(c); continue; }
            char d = template.charAt(i + 1);
            if (d == '%') { out.append('%'); i++; continue; }
            int j = i + 1, index = -1, at = i;
            while (j < template.length() && Character.isDigit(template.charAt(j))) j++;
            if (j > i + 1 && j + 1 < template.length() && template.charAt(j) == '$' && template.charAt(j + 1) == 's') {
                index = Integer.parseInt(template.substring(i + 1, j)) - 1;
                i = j + 1;
            } else if (d == 's') {
                index = next++;
                i++;
            } else { out.append(c); continue; }
            // A placeholder with no argument, or one the format does not know such as %d, stays as
            // written here while the rest is still filled in; the game instead fails the whole
            // format and shows the template with nothing filled in.
            out.append(index >= 0 && index < args.length ? text(args[index]) : template.substring(at, i + 1));
        }
        return out.toString();
    }

    private static String text(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }

    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
