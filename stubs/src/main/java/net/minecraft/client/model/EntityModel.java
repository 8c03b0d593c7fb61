// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** Base of the entity models. */
public abstract class EntityModel<T extends Entity> {
    protected EntityModel() {}
}
