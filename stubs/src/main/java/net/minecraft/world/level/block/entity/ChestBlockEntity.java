// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** A chest; one that names a loot table ("LootTable") fills from it the first time its slots are used (opened, taken from, broken). */
public class ChestBlockEntity extends BaseContainerBlockEntity {
    @Nullable private ResourceLocation lootTable;

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58918_, pos, state, 27); }

    /** unpackLootTable: the table is rolled once (LootTable.m_287195_, with Forge's global loot modifiers) into random free slots */
    public void m_59640_(@Nullable Player player) {
        if (lootTable == null || !(f_58857_ instanceof ServerLevel level)) return;
        ResourceLocation id = lootTable;
        lootTable = null;
        Map<LootContextParam<?>, Object> params = new HashMap<>();
        params.put(LootContextParams.f_81460_, Vec3.m_82512_(f_58858_));
        if (player != null) params.put(LootContextParams.f_81455_, player);
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < items.length; i++) if (items[i].m_41619_()) free.add(i);
        // Luck is always 0 and each stack lands whole in one random free slot; the game takes the
        // player's luck, uses the chest's saved seed and splits stacks across empty slots.
        for (ItemStack s : level.m_7654_().m_278653_().m_278676_(id).m_287195_(new LootParams(level, params, 0.0F))) {
            if (free.isEmpty()) break;
            items[free.remove(level.f_46441_.m_188503_(free.size()))] = s;
        }
        m_6596_();
    }

    @Override public boolean m_7983_() { m_59640_(null); return super.m_7983_(); }
    @Override public ItemStack m_8020_(int slot) { m_59640_(null); return super.m_8020_(slot); }
    @Override public ItemStack m_7407_(int slot, int count) { m_59640_(null); return super.m_7407_(slot, count); }
    @Override public ItemStack m_8016_(int slot) { m_59640_(null); return super.m_8016_(slot); }
    @Override public void m_6836_(int slot, ItemStack stack) { m_59640_(null); super.m_6836_(slot, stack); }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Only "LootTable" is read and written here; the game also stores a "LootTableSeed".
        lootTable = tag.m_128425_("LootTable", net.minecraft.nbt.Tag.f_178201_) ? new ResourceLocation(tag.m_128461_("LootTable")) : null;
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (lootTable != null) tag.m_128359_("LootTable", lootTable.toString());
    }
}
