package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;

/**
 * Healing items, and the Alchemist's infirmary stores that the wounded draw from.
 */
public final class Medicine {
    private Medicine() {
    }

    /**
     * Health fraction at or below which someone counts as badly hurt.
     */
    public static final float BADLY_HURT = 0.25f;
    /**
     * Health fraction below which healing is worth it.
     */
    public static final float WORTH_TREATING = 0.60f;

    /**
     * Current health as a fraction of max health; 1 when there is nothing to measure.
     */
    public static float healthFraction(LivingEntity e) {
        // Guards against a null entity and zero max health, which would otherwise divide by zero.
        return e == null || e.m_21233_() <= 0 ? 1f : e.m_21223_() / e.m_21233_();
    }

    /**
     * Stock target for healing potions.
     */
    public static final int STOCK_POTIONS = 8;
    /**
     * Stock target for golden apples.
     */
    public static final int STOCK_APPLES = 4;
    /**
     * Stock target for carrots.
     */
    public static final int STOCK_CARROTS = 8;

    /**
     * Golden apples issued at a time.
     */
    public static final int ISSUE_APPLES = 1;

    /**
     * Potions issued at a time.
     */
    public static final int ISSUE_POTIONS = 2;

    // ── what counts as medicine ──

    /**
     * A fresh potion of healing.
     */
    public static ItemStack healingDraught() {
        // This builds the first potion type in isHealingPotion's list, so the result always passes
        // that check.
        return PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43623_);
    }

    public static boolean isHealingPotion(ItemStack s) {
        if (s == null || s.m_41619_() || !s.m_150930_(Items.f_42589_)) {
            return false;
        }
        Potion pot = PotionUtils.m_43579_(s);
        // Only these potion types count; any other potion on the same item is not medicine.
        return pot == Potions.f_43623_ || pot == Potions.f_43581_ || pot == Potions.f_43587_ || pot == Potions.f_43588_
                || pot == Potions.f_43589_;
    }

    /**
     * Eat-on-the-spot medicine.
     */
    public static boolean isGoldenApple(ItemStack s) {
        return s != null && (s.m_150930_(Items.f_42436_) || s.m_150930_(Items.f_42437_));
    }

    public static boolean isMedicine(ItemStack s) {
        return isHealingPotion(s) || isGoldenApple(s);
    }

    /**
     * Ordinary food: anything edible that isn't a golden apple.
     */
    public static boolean isRation(ItemStack s) {
        // Golden apples are excluded so they count as medicine, never as rations.
        return s != null && !s.m_41619_() && s.m_41720_().m_41472_() && !isGoldenApple(s);
    }

    /**
     * Health this medicine restores; 0 if it isn't medicine.
     */
    public static float healFrom(ItemStack s) {
        if (isGoldenApple(s)) {
            // One golden apple variant heals 20 and the other 8. Among potions, one listed type
            // heals 12 and every other listed type heals 8.
            return s.m_150930_(Items.f_42437_) ? 20f : 8f;
        }
        if (!isHealingPotion(s)) {
            return 0f;
        }
        return PotionUtils.m_43579_(s) == Potions.f_43581_ ? 12f : 8f;
    }

    public static boolean badlyHurt(LivingEntity e) {
        // Uses <= while worthTreating uses <, so an entity at exactly 25% is badly hurt, but one
        // at exactly 60% is not worth treating. Dead entities never count.
        return e != null && e.m_6084_() && e.m_21223_() <= e.m_21233_() * BADLY_HURT;
    }

    /**
     * True for soldiers and for roles that can fight.
     */
    public static boolean fights(PlayerMimic m) {
        // The role is null-checked before canFight is called.
        return m != null && (m.isMilitary() || (m.getRole() != null && m.getRole().canFight()));
    }

    /**
     * Wounded enough to be worth treating, not only badly hurt.
     */
    public static boolean worthTreating(LivingEntity e) {
        return e != null && e.m_6084_() && e.m_21223_() < e.m_21233_() * WORTH_TREATING;
    }

    // ── the infirmary's stores ──

    /**
     * The Alchemist's chest for this faction, or null if there is none.
     */
    public static BlockPos infirmaryChest(ServerLevel level, Faction faction) {
        return faction == null ? null : FactionStores.buildingChest(level, faction, BuildingType.ALCHEMIST);
    }

    /**
     * Where the infirmary is: the Alchemist's chest, else the origin of a built Alchemist plot, else null.
     */
    public static BlockPos infirmary(ServerLevel level, Faction faction) {
        // A chest takes priority. Without one, the first built Alchemist plot in plan order gives
        // its origin.
        BlockPos chest = infirmaryChest(level, faction);
        if (chest != null) {
            return chest;
        }
        // A null faction already made infirmaryChest return null. This check keeps FactionManager
        // from being asked about it.
        if (faction == null) {
            return null;
        }
        // no chest: fall back to a built Alchemist plot
        VillagePlan plan = FactionManager.get(level).getVillagePlan(faction.getId());
        if (plan == null) {
            return null;
        }
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (p.built() && p.type() == BuildingType.ALCHEMIST) {
                return p.origin();
            }
        }
        return null;
    }

    public static int potionsOnShelf(ServerLevel level, BlockPos chest) {
        int total = 0;
        // Sums every chest that chestsAround reports for this position, not just the one given.
        for (BlockPos c : FactionStores.chestsAround(level, chest)) {
            total += FactionStores.countStacks(level, c, Medicine::isHealingPotion);
        }
        return total;
    }

    public static int applesOnShelf(ServerLevel level, BlockPos chest) {
        int total = 0;
        for (BlockPos c : FactionStores.chestsAround(level, chest)) {
            total += FactionStores.countStacks(level, c, Medicine::isGoldenApple);
        }
        return total;
    }

    /**
     * Take one healing potion from the infirmary, chest by chest. Empty when the shelves are bare.
     */
    public static ItemStack drawPotion(ServerLevel level, BlockPos chest) {
        for (BlockPos c : FactionStores.chestsAround(level, chest)) {
            // Asks each chest for one potion and stops at the first that yields one, so later
            // chests are untouched.
            ItemStack got = FactionStores.removeStack(level, c, Medicine::isHealingPotion, 1);
            if (!got.m_41619_()) {
                return got;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Take one golden apple from the infirmary, chest by chest. Empty when the shelves are bare.
     */
    public static ItemStack drawApple(ServerLevel level, BlockPos chest) {
        for (BlockPos c : FactionStores.chestsAround(level, chest)) {
            ItemStack got = FactionStores.removeStack(level, c, Medicine::isGoldenApple, 1);
            if (!got.m_41619_()) {
                return got;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Carrots in the chests around the infirmary.
     */
    public static int carrotsOnShelf(ServerLevel level, BlockPos chest) {
        int total = 0;
        for (BlockPos c : FactionStores.chestsAround(level, chest)) {
            // Matches on the item itself, not on a stack predicate like the potion and apple
            // counts.
            total += FactionStores.countIn(level, c, i -> i == Items.f_42677_);
        }
        return total;
    }
}
