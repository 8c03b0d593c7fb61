// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;

/** One side of a sign: four lines. Immutable: each change returns a new copy. */
public class SignText {
    private final Component[] messages;

    public SignText() { this(new Component[] { Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_() }); }

    private SignText(Component[] messages) { this.messages = messages; }

    /** getMessage(line, filtered) */
    public Component m_276945_(int line, boolean filtered) { return messages[line]; }

    /** setMessage */
    public SignText m_276913_(int line, Component text) {
        Component[] next = Arrays.copyOf(messages, 4);
        next[line] = text;
        return new SignText(next);
    }

    /** hasMessage(player): any line with text */
    public boolean hasAnyText() {
        for (Component c : messages) if (!c.getString().isEmpty()) return true;
        return false;
    }
}
