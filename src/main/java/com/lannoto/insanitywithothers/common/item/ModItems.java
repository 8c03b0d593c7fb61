/*
 * Declares every item of the mod in one Forge DeferredRegister, binding each registry name to a
 * factory. The static RegistryObject fields are handles that other code reads once Forge has run
 * the registration. Factories are passed as suppliers, so loading this class does not build any
 * item. Forge creates the items only after ITEMS is registered on the mod event bus.
 */
package com.lannoto.insanitywithothers.common.item;

import com.lannoto.insanitywithothers.IWOMod;

import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    /**
     * Every name below gets this namespace, giving ids such as insanitywithothers:iron_coin.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "insanitywithothers");
        /**
         * Each name must be unique within ITEMS, because DeferredRegister rejects a duplicate
         * registration.
         */
        public static final RegistryObject<Item> STABILITY_FRAGMENT = ITEMS.register("stability_fragment", StabilityFragmentItem::new);
        public static final RegistryObject<Item> CALMING_TOTEM = ITEMS.register("calming_totem", CalmingTotemItem::new);
        public static final RegistryObject<Item> CURSED_FRAGMENT = ITEMS.register("cursed_fragment", CursedFragmentItem::new);
        public static final RegistryObject<Item> CURSED_TOTEM = ITEMS.register("cursed_totem", CursedTotemItem::new);
        // Debug tool (right-click a mimic → dump its data)
        public static final RegistryObject<Item> MIMIC_DEBUG_STICK =
                ITEMS.register("mimic_debug_stick", MimicDebugStickItem::new);
        public static final RegistryObject<Item> MIMIC_COMMAND_WAND =
                ITEMS.register("mimic_command_wand", MimicCommandWandItem::new);
        // Spawn egg for a neutral mimic
        public static final RegistryObject<Item> NEUTRAL_MIMIC_SPAWN_EGG =
                ITEMS.register("neutral_mimic_spawn_egg", () -> new ForgeSpawnEggItem(
                        IWOMod.NEUTRAL_MIMIC, 0x8b6347, 0xf0c060, new Item.Properties()));

        // The purse (8 slots) and its loose coins.
        public static final RegistryObject<Item> COIN_PURSE =
                ITEMS.register("coin_purse", () -> new PurseItem(PurseItem.defaultProperties()));
        // Monocles: reveal a mimic's traits, more of them at higher tiers
        public static final RegistryObject<Item> IRON_MONOCLE = ITEMS.register("iron_monocle", () -> new MonocleItem(1));
        /**
         * The tiers 1, 2 and 3 equal MonocleItem's IRON, GOLD and DIAMOND constants. From tier 2
         * up, every trait is named.
         */
        public static final RegistryObject<Item> GOLD_MONOCLE = ITEMS.register("gold_monocle", () -> new MonocleItem(2));
        public static final RegistryObject<Item> DIAMOND_MONOCLE = ITEMS.register("diamond_monocle", () -> new MonocleItem(3));
        /**
         * PurseContents.coinValue adds up getValue() times the stack count, so these denominations
         * set what a purse's coins are worth.
         */
        public static final RegistryObject<Item> IRON_COIN = ITEMS.register("iron_coin", () -> new CoinItem(CoinItem.Denomination.IRON, new Item.Properties()));
        public static final RegistryObject<Item> GOLD_COIN = ITEMS.register("gold_coin", () -> new CoinItem(CoinItem.Denomination.GOLD, new Item.Properties()));
        public static final RegistryObject<Item> DIAMOND_COIN = ITEMS.register("diamond_coin", () -> new CoinItem(CoinItem.Denomination.DIAMOND, new Item.Properties()));}
