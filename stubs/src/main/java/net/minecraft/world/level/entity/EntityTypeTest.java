// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.entity;

import javax.annotation.Nullable;

/** Picks entities of one kind (EntityType implements it too). */
public interface EntityTypeTest<B, T extends B> {
    /** tryCast */
    @Nullable T m_141992_(B entity);

    /** getBaseClass */
    Class<? extends B> m_142225_();

    /** forClass */
    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> cls) {
        return new EntityTypeTest<>() {
            @Override public T m_141992_(B e) { return cls.isInstance(e) ? cls.cast(e) : null; }
            @Override public Class<? extends B> m_142225_() { return cls; }
        };
    }
}
