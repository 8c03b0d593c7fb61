// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** A kind of block entity, registered under its vanilla id in the "block_entity_type" registry. */
public class BlockEntityType<T extends BlockEntity> {
    private static final Registry<BlockEntityType<?>> REGISTRY = BuiltInRegistries.registry("block_entity_type");

    public static final BlockEntityType<FurnaceBlockEntity> f_58917_ = reg("furnace");
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = reg("chest");
    public static final BlockEntityType<ChestBlockEntity> f_58919_ = reg("trapped_chest");
    public static final BlockEntityType<DispenserBlockEntity> f_58922_ = reg("dispenser");
    public static final BlockEntityType<SignBlockEntity> f_58924_ = reg("sign");
    public static final BlockEntityType<SpawnerBlockEntity> f_58925_ = reg("mob_spawner");
    public static final BlockEntityType<BrewingStandBlockEntity> f_58927_ = reg("brewing_stand");
    public static final BlockEntityType<HopperBlockEntity> f_58933_ = reg("hopper");
    public static final BlockEntityType<BannerBlockEntity> f_58935_ = reg("banner");
    public static final BlockEntityType<ShulkerBoxBlockEntity> f_58939_ = reg("shulker_box");
    public static final BlockEntityType<BarrelBlockEntity> f_58942_ = reg("barrel");
    public static final BlockEntityType<SmokerBlockEntity> f_58943_ = reg("smoker");
    public static final BlockEntityType<BlastFurnaceBlockEntity> f_58944_ = reg("blast_furnace");
    public static final BlockEntityType<CampfireBlockEntity> f_58909_ = reg("campfire");
    public static final BlockEntityType<JukeboxBlockEntity> f_58921_ = reg("jukebox");
    public static final BlockEntityType<ChiseledBookShelfBlockEntity> f_244529_ = reg("chiseled_bookshelf");

    private static <T extends BlockEntity> BlockEntityType<T> reg(String id) {
        // Each type here carries no factory and no set of valid blocks, so nothing ties it to its
        // blocks; the game's types hold both.
        return REGISTRY.register(new ResourceLocation(id), new BlockEntityType<>());
    }

    /** getKey */
    @Nullable public static ResourceLocation m_58954_(BlockEntityType<?> type) { return REGISTRY.m_7981_(type); }

    @Override public String toString() { return "BlockEntityType{" + m_58954_(this) + "}"; }
}
