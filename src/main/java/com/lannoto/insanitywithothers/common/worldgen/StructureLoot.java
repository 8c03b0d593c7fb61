/*
 * Maps a building type to a loot theme, then fills the block entities at the given positions.
 * Furnaces get an input stack in slot 0 and fuel in slot 1. Other containers get a few themed
 * stacks from drawFor, plus junk for ruins, placed into shuffled slots. The ruin flag runs through
 * every step, raising the chance of empty results and shrinking counts. Every random choice comes
 * from the caller's RandomSource, so the same source state gives the same loot.
 */
package com.lannoto.insanitywithothers.common.worldgen;

import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.core.WorldGenConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Fills the containers a freshly stamped structure contains — with loot
 * appropriate to the building's theme (or, for ruins, loot considerably
 * poorer and more battered).
 */
public final class StructureLoot {
    private StructureLoot() {}

    /**
     * Each theme selects one item pool in drawFor and one input rule in fillFurnace; several
     * building types can share a theme.
     */
    public enum Theme { HOME, FORGE, KITCHEN, LIBRARY, ALCHEMY, MINE, MARKET, TAVERN, STABLE, GUARD }

    /** Loot theme for a settlement building type. */
    public static Theme themeFor(BuildingType type) {
        // Every type not listed here falls to HOME, so a new building type gets home loot until it
        // is added.
        return switch (type) {
            case SMITHY -> Theme.FORGE;
            case BAKERY, RESTAURANT -> Theme.KITCHEN;
            case LIBRARY -> Theme.LIBRARY;
            case ALCHEMIST -> Theme.ALCHEMY;
            case MINE -> Theme.MINE;
            case MARKET, INN -> Theme.MARKET;
            case TAVERN -> Theme.TAVERN;
            case STABLES, FARM_PLOT, ANIMAL_PEN_LARGE, TREE_FARM -> Theme.STABLE;
            case WATCHTOWER, BARRACKS, JAIL, GATE_HOUSE, CASTLE, TOWN_HALL -> Theme.GUARD;
            default -> Theme.HOME;
        };
    }

    /** Fills every container in {@code positions} (absolute). */
    public static void fill(ServerLevel level, Iterable<BlockPos> positions,
                            Theme theme, boolean ruin, RandomSource rng) {
        for (BlockPos pos : positions) {
            // Furnaces are tested first because a furnace block entity is also a container and
            // would otherwise take the chest path; positions with no block entity, or one that is
            // neither, are passed over.
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof AbstractFurnaceBlockEntity furnace) {
                fillFurnace(furnace, theme, ruin, rng);
            } else if (be instanceof Container container) {
                fillContainer(container, theme, ruin, rng);
            }
        }
    }

    private static void fillContainer(Container c, Theme theme, boolean ruin, RandomSource rng) {
        // A float draw below 0.35 (0.55 for ruins) returns before any slot is written.
        if (rng.m_188501_() < (ruin ? 0.55f : 0.35f)) return; // plenty of empty chests
        List<ItemStack> stacks = new ArrayList<>();
        // Ruins take 1 plus a draw bounded by 2, others 1 plus a draw bounded by 3, so ruins get
        // fewer themed stacks.
        int draws = ruin ? 1 + rng.m_188503_(2) : 1 + rng.m_188503_(3);
        for (int i = 0; i < draws; i++) {
            ItemStack s = drawFor(theme, ruin, rng);
            // Empty stacks from drawFor are dropped so they never take up a slot.
            if (!s.m_41619_()) stacks.add(s);
        }
        // On a boolean draw, a ruin also gets one junk stack, which the loot-amount config does
        // not scale.
        if (ruin && rng.m_188499_()) stacks.add(junkStack(rng));
        int size = c.m_6643_();
        // A container with no slots gets nothing, but the draws above have already been consumed
        // from rng either way.
        if (size <= 0) return;
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < size; i++) slots.add(i);
        // The slot order is shuffled with a java.util.Random seeded from rng, so stacks land in
        // scattered slots yet stay reproducible from the same source state.
        Collections.shuffle(slots, new Random(rng.m_188505_()));
        int si = 0;
        for (ItemStack stack : stacks) {
            // If there are more stacks than slots, the extras are discarded.
            if (si >= slots.size()) break;
            c.m_6836_(slots.get(si++), stack);
        }
        c.m_6596_();
    }

    private static void fillFurnace(AbstractFurnaceBlockEntity f, Theme theme, boolean ruin,
                                    RandomSource rng) {
        // Half of ruin furnaces (float draw below 0.5) are left as they are.
        if (ruin && rng.m_188501_() < 0.5f) return; // cold ruin hearth
        // FORGE and MINE choose between one pair of inputs, KITCHEN and TAVERN between another,
        // and every other theme between a third pair.
        Item input = switch (theme) {
            case FORGE, MINE -> rng.m_188499_() ? Items.f_151050_ : Items.f_42594_;
            case KITCHEN, TAVERN -> rng.m_188499_() ? Items.f_42620_ : Items.f_42579_;
            default -> rng.m_188499_() ? Items.f_151050_ : Items.f_42620_;
        };
        // Non-ruins always get an input stack of 1 plus a draw bounded by 3; ruins get one only on
        // a boolean draw, with 1 plus a draw bounded by 1.
        if (!ruin || rng.m_188499_()) {
            f.m_6836_(0, new ItemStack(input, 1 + rng.m_188503_(ruin ? 1 : 3)));
        }
        // Once past the ruin gate, slot 1 is always filled with the same count rule as the input.
        f.m_6836_(1, new ItemStack(Items.f_42413_, 1 + rng.m_188503_(ruin ? 1 : 3)));
        f.m_6596_();
    }

    private static ItemStack junkStack(RandomSource rng) {
        // One of five fixed junk items is picked, with a count of 1 plus a draw bounded by 4.
        Item[] junk = {Items.f_42583_, Items.f_42500_, Items.f_42401_, Items.f_42398_, Items.f_42484_};
        return new ItemStack(junk[rng.m_188503_(junk.length)], 1 + rng.m_188503_(4));
    }

    // ── themed pools ──────────────────────────────────────────────────────────

    private static ItemStack drawFor(Theme theme, boolean ruin, RandomSource rng) {
        // Each case sets item from its own pool and maxCount, the theme's unscaled stack ceiling
        // before the ruin or non-ruin cut below.
        Item item;
        int maxCount;
        switch (theme) {
            case FORGE -> {
                Item[] pool = {Items.f_42416_, Items.f_42413_, Items.f_151050_, Items.f_42749_,
                        Items.f_42427_, Items.f_42383_, Items.f_42740_, Items.f_42146_};
                item = pool[rng.m_188503_(pool.length)];
                maxCount = 6;
            }
            case MINE -> {
                Item[] pool = {Items.f_42413_, Items.f_151050_, Items.f_151051_, Items.f_42594_,
                        Items.f_42000_, Items.f_42427_, Items.f_42385_, Items.f_41963_};
                item = pool[rng.m_188503_(pool.length)];
                maxCount = 12;
            }
            case KITCHEN -> {
                Item[] pool = {Items.f_42406_, Items.f_42405_, Items.f_42620_, Items.f_42619_, Items.f_42521_,
                        Items.f_42501_, Items.f_42502_, Items.f_42687_, Items.f_42572_};
                item = pool[rng.m_188503_(pool.length)];
                maxCount = 8;
            }
            case TAVERN -> {
                Item[] pool = {Items.f_42406_, Items.f_42580_, Items.f_42589_, Items.f_42590_, Items.f_42501_,
                        Items.f_42410_, Items.f_42399_, Items.f_42400_};
                item = pool[rng.m_188503_(pool.length)];
                maxCount = 6;
            }
            case LIBRARY -> {
                Item[] pool = {Items.f_42517_, Items.f_42516_, Items.f_42614_, Items.f_42532_, Items.f_42402_,
                        Items.f_41997_, Items.f_42534_};
                item = pool[rng.m_188503_(pool.length)];
                maxCount = 6;
            }
            case ALCHEMY -> {
                Item[] pool = {Items.f_42590_, Items.f_42588_, Items.f_42591_, Items.f_42501_,
                        Items.f_42593_, Items.f_42525_, Items.f_42451_, Items.f_42677_,
                        Items.f_42546_, Items.f_42575_};
                item = pool[rng.m_188503_(pool.length)];
                maxCount = 5;
            }
            case MARKET -> {
                Item[] pool = {Items.f_42616_, Items.f_42587_, Items.f_42406_, Items.f_42454_, Items.f_42405_,
                        Items.f_42401_, Items.f_42516_, Items.f_42410_};
                item = pool[rng.m_188503_(pool.length)];
                maxCount = 8;
            }
            case STABLE -> {
                Item[] pool = {Items.f_42129_, Items.f_42405_, Items.f_42454_, Items.f_42450_, Items.f_42404_,
                        Items.f_42619_, Items.f_42655_, Items.f_42499_};
                item = pool[rng.m_188503_(pool.length)];
                maxCount = 8;
            }
            case GUARD -> {
                Item[] pool = {Items.f_42412_, Items.f_42411_, Items.f_42740_, Items.f_42383_, Items.f_42408_,
                        Items.f_42468_, Items.f_42000_, Items.f_42406_};
                item = pool[rng.m_188503_(pool.length)];
                maxCount = 10;
            }
            default -> { // HOME / unknown
                Item[] pool = {Items.f_42406_, Items.f_41837_, Items.f_42594_, Items.f_42000_, Items.f_42410_,
                        Items.f_42423_, Items.f_42422_, Items.f_42454_, Items.f_42404_, Items.f_42399_,
                        Items.f_42398_, Items.f_42413_};
                item = pool[rng.m_188503_(pool.length)];
                maxCount = 10;
            }
        }
        // Ruins cap at a third of maxCount and others at half, never below 1: maxCount 10 gives 3
        // and 5, maxCount 5 gives 1 and 2.
        int cap = ruin ? Math.max(1, maxCount / 3) : Math.max(1, maxCount / 2);
        // The scaling below uses integer division: count 3 at a setting of 50 becomes 1, count 1
        // at 50 becomes 0 and is lifted back to 1, and a setting of 200 turns 3 into 6.
        int count = 1 + rng.m_188503_(cap);
        // The configured percentage scales stack counts; at least one item remains.
        count = Math.max(1, count * WorldGenConfig.WGEN_LOOT_AMOUNT.get() / 100);
        ItemStack stack = new ItemStack(item, count);
        // Ruin stacks that pass this check are battered: a value is set to (40 + a draw bounded by
        // 50) percent of the stack's maximum for it, so a maximum of 100 with a draw of 20 gives
        // 60.
        if (ruin && stack.m_41763_()) {
            stack.m_41721_(stack.m_41776_() * (40 + rng.m_188503_(50)) / 100);
        }
        return stack;
    }
}
