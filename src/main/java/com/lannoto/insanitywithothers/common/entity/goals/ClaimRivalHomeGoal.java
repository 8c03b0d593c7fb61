/*
 * Drives a mimic through three phases against its rival: walk to the rival's bed and break it over
 * several ticks, sweep up item entities near where the rival stood, then empty the unnamed storage
 * blocks around the taken house. The phase field picks which tick branch runs and which
 * continuation test applies; claim moves BREAK to LOOT, and beginChests moves LOOT to CHESTS. The
 * bed and chest phases both measure progress toward their target with bestDist and noGain, which
 * are reset for each new target. Coins become purse value through earn, and other items go into
 * the mimic's inventory.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.item.CoinItem;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.Nameable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A mimic with a rival walks up to the rival's bed and breaks it, then takes the rival's house as an
 * extra home. Afterwards it gathers what lies on the ground where the rival was, then goes through the
 * chests in the taken house (named storage is left alone) and takes the goods for itself: coins into
 * its purse, everything else into its inventory.
 */
public class ClaimRivalHomeGoal extends Goal {

    /**
     * Counted in ticks of no progress, where progress means getting at least two whole blocks
     * closer than the best distance so far.
     */
    private static final int NO_GAIN = 400;   // ~20 s without closing on the target → give up
    private static final double REACH = 2.4;

    // The looting window.
    private static final int LOOT_TICKS = 200;      // ~10 s sweeping what the loser dropped
    /**
     * Half-width of the box around lootAt that is searched for item entities.
     */
    private static final double LOOT_RADIUS = 8.0;
    /**
     * Compared squared (2.56) against the squared distance to the item, so pickup happens within
     * 1.6 blocks.
     */
    private static final double GRAB = 1.6;
    /**
     * The sweep ends once this many consecutive scans plus one (41) find nothing.
     */
    private static final int BARE_TICKS = 40;       // ~2 s of nothing lying around ends the sweep
    private static final int CHEST_TICKS = 1200;    // ~1 min going through their chests
    /**
     * Horizontal half-width of the chest search box around the taken house; vertically the box
     * runs from 2 below to 5 above.
     */
    private static final int HOUSE_REACH = 6;
    private static final int KEEP_FREE = 3;         // never take the last few inventory slots

    /**
     * BREAK walks to and breaks the bed, LOOT picks up items nearby, CHESTS empties storage in the
     * taken house, always in that order.
     */
    private enum Phase { BREAK, LOOT, CHESTS }

    private final PlayerMimic npc;
    private final Approach walk = new Approach();
    private Phase phase = Phase.BREAK;
    /**
     * Shared by BREAK and CHESTS; reset whenever a new walking target is chosen so an old best
     * cannot block the no-progress count.
     */
    private int bestDist = Integer.MAX_VALUE;
    private int noGain = 0;
    private int breakTimer = 0;

    // LOOT — sweep the ground around where the loser was.
    private int lootLeft = 0;
    private int bare = 0;
    /**
     * Null makes the next LOOT tick go straight to the chest phase.
     */
    private BlockPos lootAt = null;
    private int looted = 0;

    // CHESTS — where the loser lived (their home at the moment it was taken).
    private BlockPos taken = null;
    /**
     * Kept after clearRivalClaim so the end-of-goal log can still name the rival.
     */
    private String loser = "?";
    /**
     * Queue of storage positions to visit; the head is the chest currently being walked to or
     * emptied.
     */
    private final ArrayDeque<BlockPos> chests = new ArrayDeque<>();
    /**
     * Tick budget for the whole chest phase, decremented once per CHESTS tick.
     */
    private int chestLeft = 0;
    private int chestGained = 0;

    public ClaimRivalHomeGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claims the MOVE and LOOK flags so goals needing either of them do not run alongside this
        // one.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // True only with a rival bed set, the mimic not captive, m_5448_ returning null and a
        // server-side level, since every tick branch needs a ServerLevel.
        return this.npc.getRivalBed() != null && !this.npc.isCaptive()
                && this.npc.m_5448_() == null && this.npc.m_9236_() instanceof ServerLevel;
    }

    @Override
    public boolean m_8045_() {
        // Being made captive or getting an m_5448_ value ends any phase, including looting.
        if (this.npc.isCaptive() || this.npc.m_5448_() != null) return false;
        // LOOT never ends here; tickLoot hands over to CHESTS itself, and CHESTS then applies its
        // own test.
        if (this.phase == Phase.LOOT) return true;
        // Ends when the chest tick budget runs out or the queue empties, e.g. a null taken house
        // leaves the queue empty and stops the goal on the next check.
        if (this.phase == Phase.CHESTS) return this.chestLeft > 0 && !this.chests.isEmpty();
        // In BREAK, more than NO_GAIN ticks without progress ends the goal, and m_8041_ then drops
        // the feud.
        return this.npc.getRivalBed() != null && this.noGain <= NO_GAIN;
    }

    @Override
    public void m_8056_() {
        // Every field is reset because the same goal instance runs again for later rivals.
        this.phase = Phase.BREAK;
        this.bestDist = Integer.MAX_VALUE;
        this.noGain = 0;
        this.breakTimer = 0;
        this.lootLeft = 0;
        this.bare = 0;
        this.lootAt = null;
        this.looted = 0;
        this.taken = null;
        this.chests.clear();
        this.chestLeft = 0;
        this.chestGained = 0;
        this.walk.reset();
        IWOMod.LOGGER.info("[Rival] {} sets off to break {}'s bed at {}",
                this.npc.getLogName(), this.npc.getRivalName(), this.npc.getRivalBed().m_123344_());
    }

    @Override
    public void m_8041_() {
        this.npc.m_21573_().m_26573_();
        BlockPos rb = this.npc.getRivalBed();
        if (rb != null && this.npc.m_9236_() instanceof ServerLevel sl) {
            // Clears any crack overlay left on the bed by the mimic's entity id; -1 removes
            // block-break progress.
            sl.m_6801_(this.npc.m_19879_(), rb, -1);
        }
        // Only a stalled walk to the bed clears the rival claim; the chest phase resets noGain, so
        // an unreachable chest never reaches this branch.
        if (this.phase == Phase.BREAK && this.noGain > NO_GAIN) {
            IWOMod.LOGGER.info("[Rival] {} could not get at {}'s bed — letting the feud go",
                    this.npc.getLogName(), this.npc.getRivalName());
            this.npc.clearRivalClaim();
        }
        if (this.phase == Phase.LOOT || this.phase == Phase.CHESTS) {
            IWOMod.LOGGER.info("[Rival] {} is done with {}'s things — {} stack(s) off the ground, {} out of its chests{}",
                    this.npc.getLogName(), this.loser, this.looted, this.chestGained,
                    this.chests.isEmpty() ? "" : " (" + this.chests.size() + " chest(s) left unopened)");
        }
        // Returns to BREAK so the next run starts with the bed again.
        this.phase = Phase.BREAK;
        this.chests.clear();
    }

    @Override
    public void m_8037_() {
        if (!(this.npc.m_9236_() instanceof ServerLevel sl)) return;
        if (this.phase == Phase.LOOT) { tickLoot(sl); return; }
        if (this.phase == Phase.CHESTS) { tickChests(sl); return; }
        BlockPos bedPos = this.npc.getRivalBed();
        if (bedPos == null) return;
        BlockState bed = sl.m_8055_(bedPos);
        // If the block at the bed position no longer carries the bed tag, the home is claimed
        // without breaking anything.
        if (!bed.m_204336_(BlockTags.f_13038_)) {
            claim(sl);   // already gone
            return;
        }
        double d2 = this.npc.m_20183_().m_123331_(bedPos);
        // 6.76 is 2.6 squared, so the mimic walks until it is within 2.6 blocks of the bed.
        if (d2 > 6.76) {
            int d = (int) Math.sqrt(d2);
            // Integer distance must drop by at least two: with bestDist 10, d 9 counts as no gain,
            // while d 8 resets the count.
            if (d < this.bestDist - 1) { this.bestDist = d; this.noGain = 0; } else { this.noGain++; }
            this.walk.to(sl, this.npc, bedPos, 1.0, REACH);
            // Leaving range restarts the break from zero.
            this.breakTimer = 0;
            return;
        }
        this.npc.m_21573_().m_26573_();
        this.npc.m_21563_().m_24946_(bedPos.m_123341_() + 0.5, bedPos.m_123342_() + 0.5, bedPos.m_123343_() + 0.5);
        // At least one tick, so the crack stage below never divides by zero.
        int need = Math.max(1, BuilderHelpers.breakTicks(sl, bedPos, bed, this.npc.m_21205_(), this.npc));
        this.breakTimer++;
        // Swings the arm on break ticks 1, 6, 11 and so on.
        if (this.breakTimer % 5 == 1) this.npc.m_6674_(InteractionHand.MAIN_HAND);
        // Crack stage scales with progress and caps at 9, e.g. need 40 and breakTimer 20 gives
        // stage 5.
        sl.m_6801_(this.npc.m_19879_(), bedPos, Math.min(9, this.breakTimer * 10 / need));
        if (this.breakTimer < need) return;
        // Clears the overlay before the block is destroyed; the true argument drops the bed as an
        // item.
        sl.m_6801_(this.npc.m_19879_(), bedPos, -1);
        sl.m_46953_(bedPos, true, this.npc);
        claim(sl);
    }

    /** The bed is gone — take the home, then start on the loser's stuff. */
    private void claim(ServerLevel sl) {
        BlockPos house = this.npc.getRivalHouse();
        BlockPos bedPos = this.npc.getRivalBed();
        UUID rid = this.npc.getRivalId();
        String rname = this.npc.getRivalName() == null ? "?" : this.npc.getRivalName();
        // Where their stuff lies: the loser's position if it is still around, otherwise the bed.
        BlockPos fell = bedPos;
        // Looked up by UUID in this level; the victim is moved and told only when it is a
        // PlayerMimic.
        if (rid != null && sl.m_8791_(rid) instanceof PlayerMimic victim) {
            fell = victim.m_20183_();
            victim.loseHomeTo(this.npc);
        }
        if (house != null) this.npc.addExtraHouse(house);
        this.npc.speak(Component.m_237110_("speech.insanitywithothers.rival.took_home", rname));
        IWOMod.LOGGER.info("[Rival] {} broke {}'s bed and took its house at {} as an extra home",
                this.npc.getLogName(), rname, house == null ? "?" : house.m_123344_());
        this.taken = house;
        this.loser = rname;
        // The rival's house and name were read above because the claim is cleared here; phase is
        // set to LOOT before the next continuation check, so the goal no longer depends on the
        // rival bed.
        this.npc.clearRivalClaim();
        // Sweep the ground first, then the chests.
        this.phase = Phase.LOOT;
        this.lootAt = fell;
        this.lootLeft = LOOT_TICKS;
        this.bare = 0;
        this.looted = 0;
    }

    // ─── looting what fell ───────────────────────────────────────────────────────

    private void tickLoot(ServerLevel sl) {
        // Pre-decrement, so the sweep gets at most 199 scanning ticks before chests.
        if (--this.lootLeft <= 0 || this.lootAt == null) { beginChests(sl); return; }
        // Pick up the nearest loot item near where the loser was.
        ItemEntity best = null;
        double bestD2 = Double.MAX_VALUE;
        // Among live item entities in the box, the one nearest the mimic (by squared distance)
        // wins; the box stays centred on lootAt, not on the mimic.
        for (ItemEntity e : sl.m_6443_(ItemEntity.class,
                new AABB(this.lootAt).m_82400_(LOOT_RADIUS), Entity::m_6084_)) {
            double d = this.npc.m_20280_(e);
            if (d < bestD2) { bestD2 = d; best = e; }
        }
        if (best == null) {
            // Nothing left lying around: after a moment's patience, go through the chests instead.
            if (++this.bare > BARE_TICKS) beginChests(sl);
            return;
        }
        // Any item found resets the idle count, so the sweep lasts until the area is empty or the
        // tick budget runs out.
        this.bare = 0;
        if (bestD2 > GRAB * GRAB) {
            if (!this.npc.m_21573_().m_26572_()) this.npc.m_21573_().m_5624_(best, 1.1);
            return;
        }
        ItemStack stack = best.m_32055_();
        // A coin stack is worth its value times its count, e.g. value 5 and 12 coins earns 60, and
        // the whole entity is removed.
        if (stack.m_41720_() instanceof CoinItem coin) {
            this.npc.earn(coin.getValue() * stack.m_41613_());
            best.m_146870_();
        } else {
            // A copy is offered so the item entity keeps its own stack; whatever does not fit,
            // e.g. 24 of 64, stays on the ground as the smaller stack.
            ItemStack left = this.npc.getInventory().m_19173_(stack.m_41777_());
            if (left.m_41619_()) best.m_146870_();
            else best.m_32045_(left);
        }
        // Counts pickups, including partial ones, not items.
        this.looted++;
        sl.m_5594_(null, this.npc.m_20183_(), SoundEvents.f_12019_,
                SoundSource.NEUTRAL, 0.3f, 1.0f);
    }

    // ─── going through their chests ──────────────────────────────────────────────

    private void beginChests(ServerLevel sl) {
        this.phase = Phase.CHESTS;
        this.chests.clear();
        this.chestLeft = CHEST_TICKS;
        this.bestDist = Integer.MAX_VALUE;
        this.noGain = 0;
        this.walk.reset();
        if (this.taken != null) {
            for (BlockPos p : BlockPos.m_121940_(
                    this.taken.m_7918_(-HOUSE_REACH, -2, -HOUSE_REACH),
                    this.taken.m_7918_(HOUSE_REACH, 5, HOUSE_REACH))) {
                if (!sl.m_46749_(p) || BuilderHelpers.storageAt(sl, p) == null) continue;
                // Storage whose block entity has a custom name is skipped.
                if (sl.m_7702_(p) instanceof Nameable n && n.m_8077_()) continue;   // named storage is left alone
                // Copied with m_7949_ because the iterator from m_121940_ reuses one mutable
                // position.
                this.chests.add(p.m_7949_());
            }
        }
        IWOMod.LOGGER.info("[Rival] {} picked up {} stack(s) where {} fell; {} chest(s) in its house",
                this.npc.getLogName(), this.looted, this.loser, this.chests.size());
    }

    /**
     * Walks to the chest at the head of the queue and empties it in a single tick once it is
     * within 2.6 blocks and canTouch allows it.
     */
    private void tickChests(ServerLevel sl) {
        this.chestLeft--;
        BlockPos at = this.chests.peek();
        if (at == null) return;
        // A chest that has gone since it was queued is simply dropped.
        if (BuilderHelpers.storageAt(sl, at) == null) { nextChest(); return; }
        if (this.npc.m_20183_().m_123331_(at) > 6.76
                || !BuilderHelpers.canTouch(sl, this.npc, at)) {
            int d = (int) Math.sqrt(this.npc.m_20183_().m_123331_(at));
            if (d < this.bestDist - 1) { this.bestDist = d; this.noGain = 0; }
            else if (++this.noGain > NO_GAIN) {   // can't reach this one
                IWOMod.LOGGER.info("[Rival] {} could not reach the chest at {} — leaving it",
                        this.npc.getLogName(), at.m_123344_());
                nextChest();
                return;
            }
            this.walk.to(sl, this.npc, at, 1.0, REACH);
            return;
        }
        this.npc.m_21573_().m_26573_();
        this.npc.m_21563_().m_24946_(at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5);
        this.npc.m_6674_(InteractionHand.MAIN_HAND);
        // The chest is emptied in one go and then removed from the queue, even if the inventory
        // could take only part of it.
        int took = emptyInto(sl, at);
        this.chestGained += took;
        IWOMod.LOGGER.info("[Rival] {} went through {}'s chest at {} — took {} stack(s)",
                this.npc.getLogName(), this.loser, at.m_123344_(), took);
        nextChest();
    }

    /**
     * Moves to the next chest and clears progress tracking so the next walk is judged fresh.
     */
    private void nextChest() {
        this.chests.poll();
        this.bestDist = Integer.MAX_VALUE;
        this.noGain = 0;
        this.walk.reset();
    }

    /** Take everything (coins into the purse, the rest into the inventory) out of one chest. Returns stacks gained. */
    private int emptyInto(ServerLevel sl, BlockPos at) {
        Container c = BuilderHelpers.storageAt(sl, at);
        if (c == null) return 0;
        MimicInventory inv = this.npc.getInventory();
        int gained = 0;
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack in = c.m_8020_(i);
            if (in.m_41619_()) continue;
            if (in.m_41720_() instanceof CoinItem coin) {
                // Coin slots are taken whole, since they go into the purse and need no inventory
                // room.
                ItemStack got = c.m_7407_(i, in.m_41613_());
                // gained counts slots taken from, not items.
                if (!got.m_41619_()) { this.npc.earn(coin.getValue() * got.m_41613_()); gained++; }
                continue;
            }
            // Take only what the inventory can hold; the rest stays in the chest.
            int room = roomFor(inv, in);
            if (room <= 0) continue;
            // A partial take leaves the rest in the slot, e.g. room 18 from a stack of 40 leaves
            // 22.
            ItemStack got = c.m_7407_(i, Math.min(room, in.m_41613_()));
            if (got.m_41619_()) continue;
            this.npc.stow(got);
            gained++;
        }
        // Marks the container changed after its slots were altered.
        c.m_6596_();
        if (gained > 0) sl.m_5594_(null, at, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5f, 1.0f);
        return gained;
    }

    /** How much of this stack fits in the inventory, leaving {@link #KEEP_FREE} slots empty. */
    private static int roomFor(MimicInventory inv, ItemStack in) {
        // Per-slot capacity is the smaller of the inventory's stack limit and the item's own
        // limit.
        int max = Math.min(inv.m_6893_(), in.m_41741_());
        int room = 0, empty = 0;
        for (int i = 0; i < inv.usable(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) empty++;
            else if (ItemStack.m_150942_(s, in)) room += Math.max(0, max - s.m_41613_());
        }
        // Example with max 64: partial matching stacks of 50 and 60 give 14 + 4 = 18, and 5 empty
        // slots add (5 - 3) × 64 = 128, for 146; with 3 or fewer empty slots only topping up
        // counts.
        return room + Math.max(0, empty - KEEP_FREE) * max;
    }
}
