// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

/** One part of a model and its named children. Nothing is drawn, so a part holds only its flags. */
public final class ModelPart {
    /** visible */
    public boolean f_104207_ = true;
    private final Map<String, ModelPart> children = new LinkedHashMap<>();

    public ModelPart() {}

    /** getChild: a part's children are made the first time they are asked for. */
    public ModelPart m_171324_(String name) {
        return children.computeIfAbsent(name, n -> new ModelPart());
    }
}
