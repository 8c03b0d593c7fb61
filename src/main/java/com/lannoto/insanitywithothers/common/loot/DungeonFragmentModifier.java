/*
 * Adds fragment items to chest loot: when one of the tables in TARGETS is rolled, doApply makes
 * two separate random rolls against CHANCE, one for stability fragments and one for cursed
 * fragments, and appends a stack for each hit to the generated loot. CODEC builds the modifier
 * from its loot conditions, and codec() hands that same codec back to Forge's global loot modifier
 * system.
 */
package com.lannoto.insanitywithothers.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.lannoto.insanitywithothers.common.item.ModItems;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

/**
 * Adds stability and cursed fragments to a set of nether and end chest loot tables.
 */
public class DungeonFragmentModifier extends LootModifier {
    /** Chest loot tables that can receive fragments */
    private static final Set<ResourceLocation> TARGETS = Set.of(
            new ResourceLocation("minecraft", "chests/bastion_treasure"),
            new ResourceLocation("minecraft", "chests/bastion_other"),
            new ResourceLocation("minecraft", "chests/bastion_bridge"),
            new ResourceLocation("minecraft", "chests/bastion_hoglin_stable"),
            new ResourceLocation("minecraft", "chests/nether_bridge"),
            new ResourceLocation("minecraft", "chests/ruined_portal"),
            new ResourceLocation("minecraft", "chests/end_city_treasure"));

    /** Chance, rolled separately per fragment type, for a chest to get that fragment */
    private static final float CHANCE = 0.35f;

    /**
     * Only the inherited conditions are serialized; the modifier has no settings of its own, so
     * the codec maps codecStart's conditions straight to the constructor.
     */
    public static final Codec<DungeonFragmentModifier> CODEC = RecordCodecBuilder.create(inst -> codecStart(inst)
            .apply(inst, DungeonFragmentModifier::new));

    public DungeonFragmentModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        ResourceLocation table = context.getQueriedLootTableId();
        // Any table not in TARGETS passes through unchanged, so the modifier can be registered
        // globally without touching other loot.
        if (!TARGETS.contains(table)) return loot;

        RandomSource rng = context.m_230907_();
        // The two rolls don't depend on each other: with CHANCE at 0.35 a chest gets both
        // fragments about 12% of the time (0.35 × 0.35) and neither about 42% (0.65 × 0.65).
        if (rng.m_188501_() < CHANCE) {
            // The stack size is 1 plus a draw below 2, so each hit adds one or two fragments.
            loot.add(new ItemStack(ModItems.STABILITY_FRAGMENT.get(), 1 + rng.m_188503_(2)));
        }
        if (rng.m_188501_() < CHANCE) {
            loot.add(new ItemStack(ModItems.CURSED_FRAGMENT.get(), 1 + rng.m_188503_(2)));
        }
        // The incoming list is changed in place and returned.
        return loot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
