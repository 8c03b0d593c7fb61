// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.util;

/** A line of text ready to draw; the stand-in keeps just its plain text. */
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = () -> "";

    /** Stand-in: the plain text of the sequence. */
    String text();

    static FormattedCharSequence m_13714_(String text, net.minecraft.network.chat.Style style) { return () -> text; }
}
