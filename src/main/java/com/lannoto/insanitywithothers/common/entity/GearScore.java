package com.lannoto.insanitywithothers.common.entity;

import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;

import java.util.Collection;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * One number for a player mimic's kit: every combat attribute a piece grants is
 * poured into a single score, and the class taste bends how much defence, offence
 * and health count. The same armour scores higher for a Warrior than for an Archer,
 * the same weapon higher for the Archer than for the Warrior.
 *
 * <p>A piece with no enchantments and no attributes lands at ~1. Attribute modifiers
 * are summed whether their operation is flat or scaling, with scaling ones weighted
 * by 10.
 */
public final class GearScore {
    private GearScore() {}

    /** Who gear is tasted for. Mapped from a {@link MilitaryClass}. */
    public enum Taste { NEUTRAL, DEFENSIVE, OFFENSIVE, RESILIENT }

    /**
     * The taste for a military class: WARRIOR is DEFENSIVE, ARCHER OFFENSIVE,
     * SHAMAN RESILIENT, and NONE (or no class) NEUTRAL.
     */
    public static Taste tasteOf(MilitaryClass cls) {
        if (cls == null) return Taste.NEUTRAL;
        // A switch expression over an enum must be exhaustive, so a new MilitaryClass constant
        // will not compile until it is mapped here.
        return switch (cls) {
            case WARRIOR -> Taste.DEFENSIVE;
            case ARCHER -> Taste.OFFENSIVE;
            case SHAMAN -> Taste.RESILIENT;
            case NONE -> Taste.NEUTRAL;
        };
    }

    public static Taste tasteOf(PlayerMimic npc) {
        return npc == null ? Taste.NEUTRAL : tasteOf(npc.getMilitaryClass());
    }

    /**
     * Combat score of one piece of armour, tasted. 0 for an empty or non-armour
     * stack; otherwise at least about 1.
     */
    public static int armor(ItemStack stack, Taste taste) {
        if (stack == null || stack.m_41619_()) return 0;
        if (!(stack.m_41720_() instanceof ArmorItem armor)) return 0;
        // Modifiers are read only for the armour's own slot. Modifiers granted for other slots add
        // nothing.
        EquipmentSlot slot = armor.m_40402_();
        double armorVal = sum(stack, slot, Attributes.f_22284_);
        double toughness = sum(stack, slot, Attributes.f_22285_);
        double maxHealth = sum(stack, slot, Attributes.f_22276_);
        double knockResist = sum(stack, slot, Attributes.f_22278_);
        double damageBonus = sum(stack, slot, Attributes.f_22281_);
        double speed = sum(stack, slot, Attributes.f_22279_);
        // The four enchantment levels are summed into one count and weighted by the defence taste.
        int enchants = EnchantmentHelper.m_44843_(Enchantments.f_44965_, stack)
            + EnchantmentHelper.m_44843_(Enchantments.f_44966_, stack)
            + EnchantmentHelper.m_44843_(Enchantments.f_44968_, stack)
            + EnchantmentHelper.m_44843_(Enchantments.f_44969_, stack);
        // Neutral taste, flat armour 2 and nothing else: 1 + 2*4 = 9 before the last term.
        // DEFENSIVE raises the armour part to 12. Knockback resistance is never tasted.
        double score = 1
            + armorVal * 4 * weightDefence(taste)
            + toughness * 2 * weightDefence(taste)
            + maxHealth * 3 * weightHealth(taste)
            + knockResist * 8
            + damageBonus * 4 * weightOffence(taste)
            + speed * 80 * weightOffence(taste)
            + enchants * 2 * weightDefence(taste)
            + stack.m_41776_() / 50.0;
        // Math.round rounds halves up before the cast to int.
        return (int) Math.round(score);
    }

    /** The neutral read. */
    public static int armor(ItemStack stack) {
        return armor(stack, Taste.NEUTRAL);
    }

    public static int armor(Item item) {
        // A fresh one-count stack carries no enchantments, so this read scores base attributes
        // only.
        return item == null ? 0 : armor(new ItemStack(item), Taste.NEUTRAL);
    }

    /** Combat score of one tiered weapon or tool, tasted. 0 for an empty or
     *  non-tiered stack. */
    public static int weapon(ItemStack stack, Taste taste) {
        if (stack == null || stack.m_41619_()) return 0;
        if (!(stack.m_41720_() instanceof TieredItem tiered)) return 0;
        // Weapons are always read for the main hand, whatever slot they sit in.
        double attack = sum(stack, EquipmentSlot.MAINHAND, Attributes.f_22281_);
        double attackSpeed = sum(stack, EquipmentSlot.MAINHAND, Attributes.f_22283_);
        double maxHealth = sum(stack, EquipmentSlot.MAINHAND, Attributes.f_22276_);
        double armor = sum(stack, EquipmentSlot.MAINHAND, Attributes.f_22284_);
        float sharpness = EnchantmentHelper.m_44833_(stack, MobType.f_21640_);
        double score = 1
            + attack * 4 * weightOffence(taste)
            + sharpness * 3.0F * weightOffence(taste)
            + attackSpeed * 4 * weightOffence(taste)
            + maxHealth * 3 * weightHealth(taste)
            + armor * 4 * weightDefence(taste)
            + tiered.m_43314_().m_6604_() * 2.0
            + tiered.m_43314_().m_6609_() / 200.0;
        return (int) Math.round(score);
    }

    public static int weapon(ItemStack stack) {
        return weapon(stack, Taste.NEUTRAL);
    }

    public static int weapon(Item item) {
        return item == null ? 0 : weapon(new ItemStack(item), Taste.NEUTRAL);
    }

    /** Sums one attribute's value for a slot, counting flat ADDITION by 1.0 and any
     *  other operation by 10.0. */
    private static double sum(ItemStack stack, EquipmentSlot slot, Attribute attr) {
        Collection<AttributeModifier> mods = stack.m_41638_(slot).get(attr);
        // An attribute the stack does not grant contributes 0.
        if (mods == null || mods.isEmpty()) return 0.0;
        double total = 0.0;
        for (AttributeModifier m : mods) {
            // A scaling modifier of 0.1 counts as 1.0, the same as a flat +1.
            total += m.m_22217_() == AttributeModifier.Operation.ADDITION
                ? m.m_22218_()
                : m.m_22218_() * 10.0;
        }
        return total;
    }

    // Per-taste multipliers for the defence, offence and health parts of a score.
    private static double weightDefence(Taste t) {
        // DEFENSIVE 1.5 against OFFENSIVE 0.6 makes the same armour part 2.5 times larger for a
        // Warrior.
        return switch (t) {
            case DEFENSIVE -> 1.5;
            case OFFENSIVE -> 0.6;
            case RESILIENT -> 1.0;
            case NEUTRAL -> 1.0;
        };
    }

    private static double weightOffence(Taste t) {
        return switch (t) {
            case DEFENSIVE -> 0.7;
            case OFFENSIVE -> 1.6;
            case RESILIENT -> 0.8;
            case NEUTRAL -> 1.0;
        };
    }

    private static double weightHealth(Taste t) {
        return switch (t) {
            case DEFENSIVE -> 1.5;
            case OFFENSIVE -> 0.7;
            case RESILIENT -> 1.6;
            case NEUTRAL -> 1.0;
        };
    }
}
