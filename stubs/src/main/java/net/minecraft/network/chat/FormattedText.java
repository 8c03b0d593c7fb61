// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText f_130760_ = () -> "";

    String getString();

    static FormattedText m_130775_(String text) { return () -> text; }
}
