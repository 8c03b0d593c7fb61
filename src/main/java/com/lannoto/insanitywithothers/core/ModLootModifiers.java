/*
 * Registers the dungeon fragment loot modifier's codec in Forge's global loot modifier serializer
 * registry under the insanitywithothers namespace, so data naming
 * insanitywithothers:dungeon_fragments decodes through it once LOOT_MODIFIERS is registered on the
 * mod event bus.
 */
package com.lannoto.insanitywithothers.core;

import com.mojang.serialization.Codec;
import com.lannoto.insanitywithothers.common.loot.DungeonFragmentModifier;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModLootModifiers {
    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
        DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "insanitywithothers");

    public static final RegistryObject<Codec<DungeonFragmentModifier>> DUNGEON_FRAGMENTS =
        LOOT_MODIFIERS.register("dungeon_fragments", () -> DungeonFragmentModifier.CODEC);
}
