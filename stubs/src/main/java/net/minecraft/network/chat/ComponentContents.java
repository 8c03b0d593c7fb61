// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.network.chat;

/** What a component shows before its siblings: literal text or a translation. */
public interface ComponentContents {
    ComponentContents f_237124_ = new net.minecraft.network.chat.contents.LiteralContents("");

    /** Stand-in: the text these contents render to. */
    String render();
}
