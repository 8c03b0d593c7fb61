// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    private final BoundingBox box;

    public StructureStart(BoundingBox box) { this.box = box; }

    /** getBoundingBox */
    public BoundingBox m_73601_() { return box; }
}
