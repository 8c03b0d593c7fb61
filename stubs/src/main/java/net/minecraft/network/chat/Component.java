// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: contents (literal or translatable), a style, and sibling components appended after it. */
public interface Component extends Message, FormattedText {
    ComponentContents m_214077_();

    Style m_7383_();

    List<Component> m_7360_();

    /** The plain text: contents then siblings, translations rendered from Language. */
    @Override default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().render());
        for (Component c : m_7360_()) b.append(c.getString());
        return b.toString();
    }

    default String m_130668_(int max) {
        String s = getString();
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * Siblings are copied one by one here, where the game's copy reuses the same sibling objects
     * in a new list.
     */
    default MutableComponent m_6879_() { return MutableComponent.m_237204_(m_214077_()).m_6270_(m_7383_()).appendAll(m_7360_()); }

    /**
     * Keeps the style in this stub, while the game's plainCopy keeps only the contents.
     */
    default MutableComponent m_6881_() { return MutableComponent.m_237204_(m_214077_()).m_6270_(m_7383_()); }

    default FormattedCharSequence m_7532_() {
        String s = getString();
        return () -> s;
    }

    static MutableComponent m_237113_(String text) { return MutableComponent.m_237204_(new LiteralContents(text)); }

    static MutableComponent m_237115_(String key) { return MutableComponent.m_237204_(new TranslatableContents(key, null, null)); }

    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.m_237204_(new TranslatableContents(key, null, args)); }

    static MutableComponent m_264568_(String key, String fallback) { return MutableComponent.m_237204_(new TranslatableContents(key, fallback, null)); }

    static MutableComponent m_237119_() { return MutableComponent.m_237204_(ComponentContents.f_237124_); }

    static Component m_130674_(String text) { return text != null ? m_237113_(text) : m_237119_(); }
}
