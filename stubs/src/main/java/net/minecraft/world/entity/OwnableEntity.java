// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;

/** An entity that can belong to someone. */
public interface OwnableEntity {
    @Nullable UUID m_21805_();
}
