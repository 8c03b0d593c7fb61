// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/** Colour (RGB) and the on/off formats; null means "not set, inherit". */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null);
    private final Integer color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    /** Stand-in: the RGB colour, or null. */
    public Integer rgb() { return color; }

    public boolean m_131154_() { return bold == Boolean.TRUE; }

    public boolean m_131161_() { return italic == Boolean.TRUE; }

    public boolean m_131171_() { return underlined == Boolean.TRUE; }

    public boolean m_131168_() { return strikethrough == Boolean.TRUE; }

    public boolean m_131176_() { return obfuscated == Boolean.TRUE; }

    public boolean m_131179_() { return this.equals(f_131099_); }

    /**
     * A null f, or one failing m_126664_, leaves this style unchanged here, while the game's
     * withColor(ChatFormatting) sets the colour from the format and clears it when the format has
     * none.
     */
    public Style m_131140_(ChatFormatting f) { return f != null && f.m_126664_() ? m_178520_(f.m_126665_()) : this; }

    public Style m_178520_(int rgb) { return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated); }

    public Style m_131136_(Boolean v) { return new Style(color, v, italic, underlined, strikethrough, obfuscated); }

    public Style m_131155_(Boolean v) { return new Style(color, bold, v, underlined, strikethrough, obfuscated); }

    public Style m_131162_(Boolean v) { return new Style(color, bold, italic, v, strikethrough, obfuscated); }

    public Style m_178522_(Boolean v) { return new Style(color, bold, italic, underlined, v, obfuscated); }

    public Style m_178524_(Boolean v) { return new Style(color, bold, italic, underlined, strikethrough, v); }

    /** applyFormat: a colour replaces the colour, a format switches itself on, RESET clears all. */
    public Style m_131157_(ChatFormatting f) {
        return switch (f) {
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case UNDERLINE -> m_131162_(true);
            case STRIKETHROUGH -> m_178522_(true);
            case OBFUSCATED -> m_178524_(true);
            case RESET -> f_131099_;
            default -> m_131140_(f);
        };
    }

    public Style m_131152_(ChatFormatting... fs) {
        Style s = this;
        for (ChatFormatting f : fs) s = s.m_131157_(f);
        return s;
    }

    /** applyTo: this style over a parent; unset values come from the parent. */
    public Style m_131146_(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined, strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated);
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Style s && Objects.equals(s.color, color) && s.bold == bold && s.italic == italic
                && s.underlined == underlined && s.strikethrough == strikethrough && s.obfuscated == obfuscated;
    }

    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated); }

    /**
     * Only colour, bold and italic are printed here, with the colour as a hex string, while the
     * game's Style text names every field.
     */
    @Override public String toString() {
        return "Style{color=" + (color == null ? null : String.format("#%06X", color)) + ", bold=" + bold + ", italic=" + italic + "}";
    }
}
