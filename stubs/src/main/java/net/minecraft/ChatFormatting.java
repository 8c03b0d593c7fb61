// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft;

import java.util.regex.Pattern;

public enum ChatFormatting {
    BLACK('0', 0x000000), DARK_BLUE('1', 0x0000AA), DARK_GREEN('2', 0x00AA00), DARK_AQUA('3', 0x00AAAA), DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA), DARK_GRAY('8', 0x555555), BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF), RED('c', 0xFF5555), LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF), OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null),
    ITALIC('o', null), RESET('r', null);

    private static final Pattern STRIP = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");
    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) { this.code = code; this.color = color; }

    public char m_178510_() { return code; }

    public Integer m_126665_() { return color; }

    public boolean m_126664_() { return color != null; }

    public boolean m_126661_() { return color == null && this != RESET; }

    public String m_126666_() { return name().toLowerCase(java.util.Locale.ROOT); }

    public static String m_126649_(String text) { return text == null ? null : STRIP.matcher(text).replaceAll(""); }

    /**
     * Matches the lowercased name exactly; Minecraft also drops non-letters from both sides, so
     * there "darkred" finds DARK_RED, here null.
     */
    public static ChatFormatting m_126657_(String name) {
        for (ChatFormatting f : values()) if (f.m_126666_().equals(name == null ? null : name.toLowerCase(java.util.Locale.ROOT))) return f;
        return null;
    }

    public static ChatFormatting m_126645_(char code) {
        for (ChatFormatting f : values()) if (f.code == Character.toLowerCase(code)) return f;
        return null;
    }

    @Override public String toString() { return "\u00a7" + code; }
}
