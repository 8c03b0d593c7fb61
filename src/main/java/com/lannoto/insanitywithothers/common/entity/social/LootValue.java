/*
 * Scores items on a 0 to 5 worth scale for looting and uses it to decide what a PlayerMimic should
 * pick up. worth first looks an item up in a fixed table. Failing that, it falls back through
 * tier, armour material, item tags, a further item check and FactionGoods in a fixed order,
 * stopping at the first match. wantsIt turns away empty stacks and anything worth 0. standard
 * separately scores the gear a mimic already carries on a 1 to 3 scale, using two fixed item
 * groups.
 */
package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;

/**
 * How much each item is worth for looting tier. A hand-tuned table for the useful basics, with fallbacks by tier and
 * item type so mods and new items still get sensible values.
 * <p>
 * Roughly: 5 = the best weapon tiers (and netherite/diamond armour), 3 = iron/gold gear, 2 = chainmail armour and
 * faction wares, 1 = ordinary gear, 0 = nothing of value.
 */
public final class LootValue {
    private LootValue() {
    }

    /**
     * Hand-set scores keyed by item, filled once by the static block below. An entry here always
     * beats every fallback in worth, so an item listed at 0 stays worthless even if its tier or
     * tags would score it higher.
     */
    private static final Map<Item, Integer> WORTH = new HashMap<>();

    static {
        WORTH.put(Items.f_42418_, 5);
        WORTH.put(Items.f_42419_, 5);
        WORTH.put(Items.f_42415_, 5);
        WORTH.put(Items.f_42437_, 5);
        WORTH.put(Items.f_42616_, 4);
        WORTH.put(Items.f_42417_, 4);
        WORTH.put(Items.f_42584_, 4);
        WORTH.put(Items.f_42436_, 4);
        WORTH.put(Items.f_151053_, 4);
        WORTH.put(Items.f_42585_, 4);
        WORTH.put(Items.f_42416_, 3);
        WORTH.put(Items.f_151050_, 3);
        WORTH.put(Items.f_42588_, 3);
        WORTH.put(Items.f_42534_, 3);
        WORTH.put(Items.f_41999_, 3);
        WORTH.put(Items.f_151052_, 2);
        WORTH.put(Items.f_151051_, 2);
        WORTH.put(Items.f_42451_, 2);
        WORTH.put(Items.f_42454_, 2);
        WORTH.put(Items.f_42401_, 2);
        WORTH.put(Items.f_42484_, 2);
        WORTH.put(Items.f_42412_, 2);
        WORTH.put(Items.f_42580_, 2);
        WORTH.put(Items.f_42486_, 2);
        WORTH.put(Items.f_42659_, 2);
        WORTH.put(Items.f_42582_, 2);
        WORTH.put(Items.f_42406_, 2);
        WORTH.put(Items.f_42402_, 2);
        WORTH.put(Items.f_42413_, 1);
        WORTH.put(Items.f_42414_, 1);
        WORTH.put(Items.f_42405_, 1);
        WORTH.put(Items.f_41837_, 1);
        WORTH.put(Items.f_42594_, 1);
        WORTH.put(Items.f_41905_, 1);
        WORTH.put(Items.f_42329_, 0);
        WORTH.put(Items.f_42583_, 0);
        WORTH.put(Items.f_41832_, 0);
        WORTH.put(Items.f_41830_, 0);
        WORTH.put(Items.f_42675_, 0);
    }

    public static int worth(Item item) {
        Integer v = WORTH.get(item);
        if (v != null) {
            return v;
        }
        // Tiered items are scored by tier alone: netherite and diamond give 5, iron and gold give
        // 3, and stone and every other tier give 1. So a gold-tier item missing from the table
        // scores 3.
        if (item instanceof TieredItem tiered) {
            Tier tier = tiered.m_43314_();
            if (tier == Tiers.NETHERITE) {
                return 5;
            }
            if (tier == Tiers.DIAMOND) {
                return 5;
            }
            if (tier == Tiers.IRON || tier == Tiers.GOLD) {
                return 3;
            }
            if (tier == Tiers.STONE) {
                return 1;
            }
            return 1;
        }
        if (item instanceof ArmorItem armor) {
            // Armour falls back on its material's name string. Chainmail gives 2, and any name not
            // listed, such as one from another mod, gives 1.
            String material = armor.m_40401_().m_6082_();
            return switch (material) {
                case "netherite", "diamond" -> 5;
                case "iron", "gold" -> 3;
                case "chainmail" -> 2;
                default -> 1;
            };
        }
        Holder.Reference<Item> holder = item.m_204114_();
        // The first hit wins, so an item in either of these two tags scores 1 even if it would
        // also pass the check below that gives 2.
        if (holder.m_203656_(ItemTags.f_13182_)
                || holder.m_203656_(ItemTags.f_13168_)) {
            return 1;
        }
        if (item.m_41472_()) {
            return 2;
        }
        if (holder.m_203656_(ItemTags.f_13167_)
                || holder.m_203656_(ItemTags.f_13169_)) {
            return 1;
        }
        // This is the last chance before 0: FactionGoods decides whether an otherwise unscored
        // item counts as faction wares.
        if (FactionGoods.isGood(item)) {
            return 2;
        }
        return 0;
    }

    /**
     * What the worker already carries, scored by the best of a few key items: 3 for the top group, 2 for the second,
     * 1 otherwise.
     */
    public static int standard(PlayerMimic n) {
        int best = 0;
        // With no inventory, best stays 0 and the result is 1.
        if (n.getInventory() != null) {
            for (Item tool : new Item[]{Items.f_42393_, Items.f_42388_, Items.f_42391_,
                    Items.f_42473_, Items.f_42472_}) {
                if (n.getInventory().count(tool) > 0) {
                    best = 5;
                    break;
                }
            }
            // The second group is searched only when nothing from the first was found. The values
            // 5 and 3 then map to 3 and 2, so a single item from the first group is enough for 3.
            if (best == 0) {
                for (Item tool : new Item[]{Items.f_42383_, Items.f_42386_, Items.f_42469_, Items.f_42468_}) {
                    if (n.getInventory().count(tool) > 0) {
                        best = 3;
                        break;
                    }
                }
            }
        }
        return switch (best) {
            case 5 -> 3;
            case 3 -> 2;
            default -> 1;
        };
    }

    /**
     * Whether the worker should try to pick this item up at all: anything with some worth.
     */
    public static boolean wantsIt(PlayerMimic n, ItemStack s) {
        // An empty stack is refused before its item is ever looked up in worth.
        if (s.m_41619_()) {
            return false;
        }
        return worth(s.m_41720_()) > 0;
    }

}
