// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Supplier<Block> block;
    private Block resolved;

    public BlockItem(Block block, Properties properties) {
        this(() -> block, properties);
    }

    /** Stand-in: the block is found when first asked for (Items are made before every block is registered). */
    public BlockItem(Supplier<Block> block, Properties properties) {
        super(properties);
        this.block = block;
        ALL.add(this);
    }

    /** Every block item made, so Item.m_41439_ (byBlock) can resolve their blocks when asked. */
    static final java.util.List<BlockItem> ALL = new java.util.ArrayList<>();

    /** Resolve every block item's block into Item.f_41373_ (BY_BLOCK). */
    static void resolveAll() {
        for (BlockItem item : ALL) item.m_40614_();
    }

    /** getBlock */
    public Block m_40614_() {
        if (resolved == null) {
            resolved = block.get();
            if (resolved != null) Item.f_41373_.put(resolved, this);
        }
        return resolved;
    }

    @Override
    public String m_5524_() { return super.m_5524_().replaceFirst("^item\\.", "block."); }
}
