// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    /**
     * The given siblings are copied into this object's own list, whereas the game's constructor
     * keeps the very list it is handed, so later changes to that list show in the component there.
     */
    public MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings.addAll(siblings);
        this.style = style;
    }

    public static MutableComponent m_237204_(ComponentContents contents) { return new MutableComponent(contents, List.of(), Style.f_131099_); }

    @Override public ComponentContents m_214077_() { return contents; }

    @Override public Style m_7383_() { return style; }

    @Override public List<Component> m_7360_() { return siblings; }

    public MutableComponent m_6270_(Style s) { this.style = s; return this; }

    public MutableComponent m_7220_(Component c) { siblings.add(c); return this; }

    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }

    MutableComponent appendAll(List<Component> cs) { for (Component c : cs) siblings.add(c.m_6879_()); return this; }

    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }

    public MutableComponent m_130948_(Style s) { return m_6270_(s.m_131146_(style)); }

    public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131157_(f)); }

    public MutableComponent m_130944_(ChatFormatting... fs) { return m_6270_(style.m_131152_(fs)); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
    }

    @Override public int hashCode() { return (contents.hashCode() * 31 + style.hashCode()) * 31 + siblings.hashCode(); }

    @Override public String toString() { return "Component{" + contents + ", style=" + style + ", siblings=" + siblings + "}"; }
}
