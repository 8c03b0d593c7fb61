package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import java.util.HashMap;
import java.util.Map;

/**
 * An NPC, standing in their own shop, BAKES the thing the room could not stock:
 * it takes one of each recipe ingredient from the shop into its own inventory,
 * walks the few paces to a bench in its stall, and works there for a while
 * before crafting the item.
 *
 * <p>Everything is read off the RECIPE, not scripted per item: each ingredient
 * adds to the work time, so a dish with more parts takes longer than a simple one.
 *
 * <p>The FINISHED portion is not handed over here — it waits in the baker's own
 * inventory until {@link #take} removes it.
 */
public final class BakeJob {

    public enum State { IDLE, WALKING, WORKING, DONE, FAILED }

    /** Fixed work time plus a little per ingredient, in game ticks. */
    private static final int BASE = 30, PER_PART = 16, MAX = 140;
    /** How close to the bench counts as "at the bench". */
    private static final double AT_BENCH = 2.2;
    /** Ticks to keep trying to get to the bench before just baking where it stands. */
    private static final int LEG_PATIENCE = 400;

    private final String tag;                    // log tag
    private final Approach walk = new Approach();

    private State state = State.IDLE;
    private Recipe<?> recipe = null;
    private Item wanted = null;
    private BlockPos bench = null;               // the stall's bench, as it stood at the order
    private ItemStack made = ItemStack.f_41583_; // the finished portion, until taken

    private int ticks = 0;
    private int total = 0;
    private int legTicks = 0;

    public BakeJob(String tag) { this.tag = tag; }

    public State state() { return state; }
    public Item wanted() { return wanted; }              // the item ordered
    public BlockPos bench() { return bench; }            // the bench chosen at the order, or null
    public ItemStack made() { return made; }

    /** Clear the job back to IDLE — no half-bake carries over. */
    public void reset() {
        walk.reset();
        state = State.IDLE;
        recipe = null;
        wanted = null;
        bench = null;
        made = ItemStack.f_41583_;
        legTicks = 0;
        total = 0;
        ticks = 0;
    }

    /** True when a recipe for {@code want} exists and the shop holds some option for every ingredient, one unit a slot. */
    public static boolean canMake(ServerLevel level, PlayerMimic npc, Item want) {
        Recipe<?> r = MimicCrafting.anyRecipeFor(level, want);
        if (r == null) return false;
        // Each slot claims one unit of the first option still in stock after the earlier slots'
        // claims, just as start takes them. Nothing is reserved in the shop here.
        Map<Item, Integer> used = new HashMap<>();
        for (Ingredient ing : r.m_7527_()) {
            if (ing.m_43947_()) continue;
            boolean have = false;
            for (ItemStack option : ing.m_43908_()) {
                Item it = option.m_41720_();
                int u = used.getOrDefault(it, 0);
                if (ShopStall.available(npc, it) > u) { used.put(it, u + 1); have = true; break; }
            }
            if (!have) return false;                    // a missing ingredient the room can't supply
        }
        return true;
    }

    /**
     * Take the order: move one of each ingredient from the shop into the NPC's
     * inventory, then head for the stall's bench. False (nothing spent) when
     * there is no recipe or an ingredient is missing.
     */
    public boolean start(ServerLevel level, PlayerMimic npc, Item want) {
        // Resetting first means a refused order leaves the job IDLE, with nothing left over from
        // an earlier bake.
        reset();
        Recipe<?> r = MimicCrafting.anyRecipeFor(level, want);
        // The stock check runs before anything is taken, so a refusal spends nothing.
        if (r == null || !canMake(level, npc, want)) return false;
        int parts = 0;
        for (Ingredient ing : r.m_7527_()) {
            if (ing.m_43947_()) continue;
            for (ItemStack option : ing.m_43908_()) {
                // The first option in stock is taken for each slot, and exactly one is moved into
                // the NPC's inventory. parts counts only what was actually moved.
                if (ShopStall.take(npc, option.m_41720_(), 1) > 0) {
                    npc.getInventory().add(option.m_41720_(), 1);
                    parts++;
                    break;
                }
            }
        }
        this.recipe = r;
        this.wanted = want;
        // total is in ticks; the log line divides by 20 to print seconds.
        this.total = npc.scaleWorkTicks(Math.min(MAX, BASE + parts * PER_PART));
        this.ticks = 0;
        this.legTicks = 0;
        this.bench = benchFor(level, npc);
        // Without a bench the job skips WALKING, so the announcement must be made here. The
        // WALKING branch announces on arrival.
        this.state = bench != null ? State.WALKING : State.WORKING;
        if (bench == null) announce(npc);               // nowhere to walk: it bakes in place
        IWOMod.LOGGER.info("[{}] {} is making {} from {} ingredient(s) — {}s at {}",
            tag, npc.getBaseName(), name(want), parts, total / 20,
            bench == null ? "where it stands (no bench in this shop)" : bench.m_123344_());
        return true;
    }

    /** One tick of the job: walk to the bench, then bake for the allotted time. */
    public State tick(ServerLevel level, PlayerMimic npc) {
        switch (state) {
            case WALKING -> {
                // Arriving within AT_BENCH (2.2 blocks) stops the walk, faces the bench and
                // restarts the work count from 0.
                if (bench == null || npc.m_20183_().m_123314_(bench, AT_BENCH)) {
                    npc.m_21573_().m_26573_();
                    if (bench != null) npc.m_21563_().m_24964_(Vec3.m_82512_(bench));
                    state = State.WORKING;
                    ticks = 0;
                    announce(npc);
                    break;
                }
                walk.to(level, npc, bench, 1.0D, 1.5D);
                // The walk ends when the walker gives up or LEG_PATIENCE (400 ticks, 20 s) runs
                // out. Either way the NPC works where it stands.
                if (walk.gaveUp() || ++legTicks > LEG_PATIENCE) {
                    bench = null;                       // can't reach the bench: bake where it stands
                    state = State.WORKING;
                    ticks = 0;
                    announce(npc);
                }
            }
            case WORKING -> work(level, npc);
            // IDLE, DONE and FAILED do nothing. The caller reads the returned state to move on.
            default -> { }
        }
        return state;
    }

    /** Hand over the finished portion (off DONE). False if nothing was made. */
    public boolean take(PlayerMimic npc) {
        // One of the made item is removed from the baker's inventory. made itself is not cleared
        // here; only reset empties it.
        if (made.m_41619_() || npc.getInventory() == null) return false;
        return npc.getInventory().consume(made.m_41720_(), 1) > 0;
    }

    /** Work at the bench, swing the hands a little, then craft the dish. */
    private void work(ServerLevel level, PlayerMimic npc) {
        npc.m_21573_().m_26573_();
        if (bench != null) npc.m_21563_().m_24964_(Vec3.m_82512_(bench));
        // The hands swing every 8 ticks. Over a 78-tick bake that is 10 swings and sounds, at
        // ticks 0, 8, …, 72.
        if (ticks % 8 == 0) {                           // hands busy
            npc.m_6674_(InteractionHand.MAIN_HAND);
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11907_,
                SoundSource.BLOCKS, 0.5F, 1.1F);
        }
        // The craft happens on the call that brings ticks up to total. With total 78, that is the
        // 78th work tick.
        if (++ticks < total) return;

        // recipe is cleared after the attempt, so a FAILED job cannot finish without a new start.
        made = MimicCrafting.craft(npc.getInventory(), recipe, level, npc);
        recipe = null;
        if (made.m_41619_()) {                          // crafting failed
            IWOMod.LOGGER.info("[{}] {} could not finish the bake", tag, npc.getBaseName());
            state = State.FAILED;
            return;
        }
        if (npc.traitCookSanity() != 0) npc.addSanity((float) npc.traitCookSanity());
        IWOMod.LOGGER.info("[{}] {} BAKED {} from the store room's ingredients",
            tag, npc.getBaseName(), name(made.m_41720_()));
        // A cook may roll for a SECOND portion, added alongside the first.
        if (npc.getRole() == MimicRole.COOK
                && MimicSpecialty.roll(npc, 0.0D, npc.traitYieldChance())) {
            // The second portion is a copy of the first, added straight to the inventory. take
            // still hands over one at a time.
            npc.getInventory().m_19173_(made.m_41777_());
            IWOMod.LOGGER.info("[{}] {} plated up a SECOND {}", tag, npc.getBaseName(), name(made.m_41720_()));
        }
        state = State.DONE;
    }

    /** The line that lets the room know the bake is under way. */
    private void announce(PlayerMimic npc) {
        npc.speak(Component.m_237110_("speech.insanitywithothers.serve.baking_fresh",
            new Object[]{new ItemStack(wanted).m_41786_()}));
    }

    /** The closest bench in the stall this NPC works, or null without a stall. */
    private static BlockPos benchFor(ServerLevel level, PlayerMimic npc) {
        ShopStall.Stall s = ShopStall.stallOf(npc);
        if (s == null) return null;
        return findBench(level, s.origin(), s.type(), npc.m_20183_());
    }

    public static BlockPos findBench(ServerLevel level, BlockPos origin, BuildingType type, BlockPos from) {
        if (origin == null || type == null) return null;
        int[] size = BuildingGenerator.worldSpanFor(origin, type);
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // x and z run up to but not including size[0] and size[1], while y includes size[2]. Only
        // a strictly closer bench replaces best, so ties keep the first in x, y, z scan order.
        for (int dx = 0; dx < size[0]; dx++)
            for (int dy = 0; dy <= size[2]; dy++)
                for (int dz = 0; dz < size[1]; dz++) {
                    BlockPos p = origin.m_7918_(dx, dy, dz);
                    BlockState st = level.m_8055_(p);
                    if (st.m_60713_(Blocks.f_50091_) || st.m_60713_(Blocks.f_50619_) || st.m_60713_(Blocks.f_50094_)) {
                        double d = p.m_123331_(from);
                        if (d < bestDist) { bestDist = d; best = p; }
                    }
                }
        return best;
    }

    private static String name(Item i) {
        // This gives the registry path with underscores turned to spaces, for log lines only.
        return BuiltInRegistries.f_257033_.m_7981_(i).m_135815_().replace('_', ' ');
    }
}
