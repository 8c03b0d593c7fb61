// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(Property<?>... props) { super(props); }
}
