package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicBobber;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Fishing — the NPC walks to a spot beside open (or frozen) water,
 * casts a float, waits and rolls the fishing loot table.  Fish go to
 * its food pool, other loot to its inventory.
 *
 * Fishers (MimicRole.FISHER) keep fishing until they carry
 * `TRADE_STOCK` food; everyone else needs a house and stops at
 * `MIN_FOOD_ITEMS`.
 *
 * Two-phase loop: walk to water, then stand facing it and cast.
 */
public class FishGoal extends Goal {

    // ── Constants ─────────────────────────────────────────────────────
    private static final int    SEARCH_RADIUS    = 24;
    private static final int    MIN_FOOD_ITEMS   = 12;
    private static final int    MIN_WAIT_TICKS   = 60;     // ~3s
    private static final int    MAX_WAIT_TICKS   = 200;    // ~10s
    private static final int    FISH_COOLDOWN    = 2400;
    private static final int    TRADE_COOLDOWN   = 100;    // ~5s — keep fishing near-continuously
    private static final int    MAX_FISH_PER_SESSION  = 5; // own personal supply
    private static final int    TRADE_FISH_PER_SESSION = 64; // a job-lot to carry off and sell
    private static final double ARRIVED_SQ       = 4.0;     // ~2 blocks
    private static final int    STUCK_TICKS      = 120;     // ~6s of walking without arriving → pick another spot

    // ── State ─────────────────────────────────────────────────────────
    private final PlayerMimic npc;
    private BlockPos  fishPos      = null;   // standing spot at water's edge
    private int       waitTicks    = 0;
    private int       waitMax      = 0;
    private int       fishCount    = 0;
    private int       cooldown     = 0;
    private boolean   atWater      = false;
    private int       walking      = 0;
    private int       gripe        = 0;     // throttle for the "nothing in reach" message
    private boolean        bobbing      = false;
    private Vec3           bobber       = null;   // where the line sits
    private MimicBobber    floatBobber  = null;   // the float entity
    /** Food count a fisher gathers before it stops to go and sell. */
    private static final int TRADE_STOCK = 32;

    // ── Constructor ───────────────────────────────────────────────────
    public FishGoal(PlayerMimic npc) {
        this.npc = npc;
        // The goal claims both movement and looking, so goals needing either cannot run alongside
        // it.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    // ── Motivation ────────────────────────────────────────────────────

    /** Fishers gather for the trade lot; everyone else stops at feeding
     *  themselves.  Gated on role. */
    private boolean fishesForTrade() {
        return npc.getRole() == MimicRole.FISHER;
    }

    /** Does the current hour suit going out to work?  Fishers follow
     *  their gathering hours; everyone else rests at night. */
    private boolean hoursAllow() {
        // Off a server level this returns false, so the goal never runs there.
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return false;
        if (fishesForTrade()) return WorkHours.isHourFor(npc, WorkHours.Duty.GATHER);
        return !isNight(sl);
    }

    private boolean satisfied() {
        // The threshold is 32 for fishers and 12 for others. At or above it the goal neither
        // starts nor continues.
        return npc.getFoodCount() >= (fishesForTrade() ? TRADE_STOCK : MIN_FOOD_ITEMS);
    }

    // ── canUse ────────────────────────────────────────────────────────
    @Override
    public boolean m_8036_() {
        // The cooldown only counts down while canUse is polled, one step per poll. So 2400 or 100
        // is a number of checks, not a fixed stretch of time.
        if (cooldown > 0) { cooldown--; return false; }
        // Non-fishers need a house; fishers may fish without one.
        if (!npc.hasHouse() && !fishesForTrade()) return false;
        if (satisfied()) return false;
        // Some traits keep the NPC in during thunder, rain or night.
        if (npc.traitRefusesBadWeather() && npc.m_9236_() instanceof ServerLevel wsl
                && (wsl.m_46470_() || wsl.m_46471_() || wsl.m_46468_() % 24000L >= 12541L)) return false;
        if (npc.isBuildingHouse()) return false;

        // Needs a fishing rod (equipped or in inventory)
        if (!hasRod()) return false;

        if (!hoursAllow()) return false;

        // The scan covers 49 by 7 by 49 = 16,807 positions with up to eight stand checks each, so
        // it stays behind the cheaper gates above.
        fishPos = findWaterEdge();
        if (fishPos == null) {
            // Throttled so the message is not logged on every check
            if (fishesForTrade() && --gripe <= 0) {
                gripe = 200;
                IWOMod.LOGGER.info("[Fish] {} can see no water it can stand beside within {} blocks — "
                        + "nothing to fish, so it will do whatever else it is allowed to",
                        npc.getBaseName(), SEARCH_RADIUS);
            }
            return false;
        }
        return true;
    }

    private boolean hasRod() {
        // A held rod is checked first, then the inventory. With no inventory, only a held rod
        // counts.
        if (npc.m_21205_().m_41720_() == Items.f_42523_) return true;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        return inv.count(Items.f_42523_) > 0;
    }

    // ── canContinueToUse ──────────────────────────────────────────────
    @Override
    public boolean m_8045_() {
        if (satisfied()) return false;
        // The session cap is 64 for fishers and 5 for others. satisfied can end a session sooner.
        if (fishCount >= (fishesForTrade() ? TRADE_FISH_PER_SESSION : MAX_FISH_PER_SESSION)) return false;
        if (fishPos == null) return false;
        if (!hoursAllow()) return false;
        return true;
    }

    // ── start ─────────────────────────────────────────────────────────
    @Override
    public void m_8056_() {
        waitTicks = 0;
        fishCount = 0;
        walking   = 0;
        atWater   = false;
        bobbing   = false;
        // fishPos is non-null here, because canUse has just set it and returns true only in that
        // case.
        npc.m_21573_().m_26519_(
            (double) fishPos.m_123341_() + 0.5,
            fishPos.m_123342_(),
            (double) fishPos.m_123343_() + 0.5, 1.0);
    }

    // ── stop ──────────────────────────────────────────────────────────
    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        unequipRod();
        fishPos    = null;
        bobbing    = false;
        bobber     = null;
        // Apart from a recast, this is the only place the float entity is removed.
        reelIn();
        walking    = 0;
        // This is set on every stop, whatever the reason, including an unreachable spot or the
        // session cap.
        cooldown   = fishesForTrade() ? TRADE_COOLDOWN : FISH_COOLDOWN;
        if (fishesForTrade()) {
            // fishCount still holds this session's total here; start resets it.
            IWOMod.LOGGER.info("[Fish] {} packs up — {} caught this session, {} food carried, {}",
                    npc.getBaseName(), fishCount, npc.getFoodCount(),
                    satisfied() ? "basket full, off to sell"
                        : (!hoursAllow() ? "off duty (dusk, or something hostile about)" : "no water in reach"));
        }
    }

    // ── tick ──────────────────────────────────────────────────────────
    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (fishPos == null) return;

        if (!atWater) {
            // This is a squared distance between block positions, so ARRIVED_SQ 4 means within 2
            // blocks. For example, 2 along one axis (4) arrives, but 1 and 2 on two axes (5) does
            // not.
            double distSq = npc.m_20183_().m_123331_(fishPos);
            if (distSq > ARRIVED_SQ) {
                if (!npc.m_21573_().m_26572_()) {
                    npc.m_21573_().m_26519_(
                        (double) fishPos.m_123341_() + 0.5,
                        fishPos.m_123342_(),
                        (double) fishPos.m_123343_() + 0.5, 1.0);
                }
                // Still not there after a while — give up on this spot and pick another
                // rather than pacing the same stretch of shore forever.
                if (++walking > STUCK_TICKS) {
                    // After 120 ticks out of reach the spot is dropped; walking is cleared here
                    // and in start.
                    IWOMod.LOGGER.info("[Fish] {} could not reach the water at {} — looking for another spot",
                            npc.getBaseName(), fishPos);
                    // This may come back null when no other spot is in reach. The next tick then
                    // returns early and canContinueToUse ends the goal.
                    fishPos = findWaterEdge();
                    walking = 0;
                }
                return;
            }
            // The NPC stops wherever it is once within 2 blocks, rather than finishing the path
            // onto the spot.
            npc.m_21573_().m_26573_();
            atWater = true;
            equipRod(level);
            // Must run before startCast. A freshly cut hole becomes water with air above, so the
            // bobber search can pick it. The ice window (3 out, 2 down, 1 up) lies inside the
            // bobber window (4 out, 2 down, 1 up), so a cut hole is always in range.
            cutTheIce(level);   // a hole first, if there's ice in the way
            startCast(level);
        }

        // Face the bobber; without one, look at the water below the spot.
        if (bobber != null) {
            npc.m_21563_().m_24946_(bobber.f_82479_, bobber.f_82480_, bobber.f_82481_);
        } else {
            npc.m_21563_().m_24946_(
                (double) fishPos.m_123341_() + 0.5,
                (double) fishPos.m_123342_() - 1.0,
                (double) fishPos.m_123343_() + 0.5);
        }

        waitTicks++;
        showBobber(level);
        // waitTicks is raised before showBobber, so the extra particle burst first appears on tick
        // 10.
        if (waitTicks < waitMax) return; // still waiting

        // Caught a fish!
        catchFish(level);
        waitTicks = 0;
        // Unlike the first wait set in startCast, later waits are scaled by the bite factor and
        // floored at 10 ticks. The random part is 0 to 139, so the base runs from 60 to 199. For
        // example, a base of 100 with a factor of 0.05 gives 5, which is raised to 10.
        waitMax   = Math.max(10, (int) Math.round(npc.traitBiteFactor()
                * npc.scaleWorkTicks(MIN_WAIT_TICKS
                + npc.m_217043_().m_188503_(MAX_WAIT_TICKS - MIN_WAIT_TICKS))));
        // This counts every finished wait, casts lost to a trait included, so the session cap
        // limits casts rather than items landed.
        fishCount++;
    }

    // ── Bobber helpers ────────────────────────────────────────────────

    /** Particles where the line sits in the water, with a few extra
     *  every 10 ticks. */
    private void showBobber(ServerLevel level) {
        if (bobber == null) return;
        level.m_8767_(ParticleTypes.f_123816_, bobber.f_82479_, bobber.f_82480_, bobber.f_82481_,
                1, 0.12, 0.0, 0.12, 0.0);
        if (waitTicks % 10 == 0) {
            level.m_8767_(ParticleTypes.f_123795_, bobber.f_82479_, bobber.f_82480_, bobber.f_82481_,
                    2, 0.08, 0.0, 0.08, 0.01);
        }
    }

    /** A spot for the float — the nearest water block with air above it
     *  that is not right at the NPC's feet.  Null when there is none. */
    private Vec3 findBobberSpot(ServerLevel level) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos feet = npc.m_20183_();
        for (BlockPos p : BlockPos.m_121940_(feet.m_7918_(-4, -2, -4), feet.m_7918_(4, 1, 4))) {
            if (!level.m_8055_(p).m_60819_().m_205070_(FluidTags.f_13131_)) continue;
            if (!level.m_8055_(p.m_7494_()).m_60795_()) continue;   // the float needs open air above
            double d = p.m_123331_(feet);
            // This is a squared distance. The feet block (0) and its direct neighbours (1) are
            // skipped; a diagonal neighbour (2) is allowed.
            if (d < 2.0) continue;   // under the rod handle
            // The loop hands back one reused mutable position, so a copy is kept.
            if (d < bestDist) { bestDist = d; best = p.m_7949_(); }
        }
        if (best == null) return null;
        // The spot is the block centre, 1.2 above its base; castFloat lowers the float by 0.35, to
        // 0.85.
        return new Vec3(best.m_123341_() + 0.5, best.m_123342_() + 1.2, best.m_123343_() + 0.5);
    }

    /** Cast out the float entity at the bobber spot. */
    private void castFloat(ServerLevel level) {
        // Removes any float from an earlier cast, so at most one float entity exists per goal.
        reelIn();
        // With no bobber spot no float is spawned. The wait and catch still run, and the loot roll
        // uses the NPC's own position as origin.
        if (bobber == null) return;
        floatBobber = new MimicBobber(com.lannoto.insanitywithothers.IWOMod.MIMIC_BOBBER.get(), level);
        floatBobber.m_6034_(bobber.f_82479_, bobber.f_82480_ - 0.35, bobber.f_82481_);
        level.m_7967_(floatBobber);
    }

    private void reelIn() {
        if (floatBobber != null) { floatBobber.m_146870_(); floatBobber = null; }
    }

    // ── Casting ───────────────────────────────────────────────────────

    private void startCast(ServerLevel level) {
        bobbing = true;
        bobber  = findBobberSpot(level);
        castFloat(level);
        waitMax = npc.scaleWorkTicks(MIN_WAIT_TICKS
                + npc.m_217043_().m_188503_(MAX_WAIT_TICKS - MIN_WAIT_TICKS));
        level.m_5594_(null, fishPos,
            SoundEvents.f_11941_, SoundSource.NEUTRAL, 0.5F, 1.0F);
    }

    // ── Catching ──────────────────────────────────────────────────────

    private void catchFish(ServerLevel level) {
        // Experience is granted before the trait check, so a lost cast still earns it.
        MimicXp.completed(npc, MimicRole.FISHER);   // earn a little fishing experience
        if (bobber != null) {
            level.m_8767_(ParticleTypes.f_123769_, bobber.f_82479_, bobber.f_82480_, bobber.f_82481_,
                    12, 0.2, 0.1, 0.2, 0.05);
        }
        level.m_5594_(null, fishPos,
            SoundEvents.f_11940_, SoundSource.NEUTRAL, 0.5F, 1.0F);
        level.m_5594_(null, fishPos,
            SoundEvents.f_11939_, SoundSource.NEUTRAL, 0.5F, 1.0F);

        // Hand swing
        net.minecraft.network.protocol.game.ClientboundAnimatePacket pkt =
            new net.minecraft.network.protocol.game.ClientboundAnimatePacket(npc, 0);
        for (net.minecraft.server.level.ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // 64 * 64 = 4096 is the squared form of a 64-block range. Only players in the same
            // level count.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 64.0 * 64.0) {
                sp.f_8906_.m_9829_(pkt);
            }
        }

        // What the line hauled in — rolled from the fishing loot table.
        int haul = com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty
                .fisherCatchesExtra(npc) ? 2 : 1;
        // A lost cast returns before the loot table is rolled at all.
        if (npc.traitLosesOutput()) {   // some traits sometimes lose the whole catch
            IWOMod.LOGGER.info("[Fish] {} fouled the line and lost the cast", npc.getBaseName());
            return;
        }
        for (ItemStack caught : rollTheCatch(level)) {
            // Empty stacks are skipped before the per-stack trait check, so that check runs only
            // for real items.
            if (caught.m_41619_() || npc.traitLosesOneOutput()) continue;
            // This copies the stack, so changing its count leaves the rolled stack untouched. A
            // haul of 2 turns a stack of 3 into 6.
            caught = caught.m_41777_();   // copy before the haul multiplies it
            caught.m_41764_(caught.m_41613_() * haul);
            if (caught.m_41720_() == Items.f_42526_
                    || caught.m_41720_() == Items.f_42527_
                    || caught.m_41720_() == Items.f_42528_
                    || caught.m_41720_() == Items.f_42529_) {
                for (int n = 0; n < caught.m_41613_(); n++) {
                    npc.addFoodItem(caught.m_41720_());   // fish go to the food pool
                }
            } else {
                // Other loot goes to the inventory; whatever does not
                // fit drops at the bobber, or at the NPC's feet without one.
                int left = npc.getInventory() == null ? caught.m_41613_()
                        : npc.getInventory().add(caught.m_41720_(), caught.m_41613_());
                // add returns the count that did not fit. Without an inventory, the whole stack
                // counts as left over.
                if (left > 0) {
                    net.minecraft.world.level.block.Block.m_49840_(level,
                            bobber != null ? net.minecraft.core.BlockPos.m_274446_(bobber) : npc.m_20183_(),
                            new ItemStack(caught.m_41720_(), left));
                }
            }
            if (fishesForTrade()) {
                IWOMod.LOGGER.info("[Fish] {} landed {} — {} food carried, needs {} to go and sell",
                        npc.getBaseName(), caught.m_41786_().getString(), npc.getFoodCount(), TRADE_STOCK);
            }
        }
    }

    /**
     * Roll the fishing loot table — the same one a player's line uses:
     * fish, junk or, rarely, treasure.  Falls back to a plain fish.
     */
    private List<ItemStack> rollTheCatch(ServerLevel level) {
        try {
            net.minecraft.world.level.storage.loot.LootTable table =
                    level.m_7654_().m_278653_()
                         .m_278676_(net.minecraft.world.level.storage.loot.BuiltInLootTables.f_78720_);
            net.minecraft.world.level.storage.loot.LootParams params =
                    new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                            .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81460_,
                                    bobber != null ? bobber : npc.m_20182_())
                            .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81463_,
                                    npc.m_21205_())
                            .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81455_, npc)
                            .m_287239_(npc.traitLuckBonus())   // trait-driven luck
                            .m_287235_(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.f_81414_);
            List<ItemStack> loot = table.m_287195_(params);
            // An empty roll falls through to the same fallback as a failed lookup, so a roll that
            // gets this far always yields at least one item.
            if (!loot.isEmpty()) return loot;
        } catch (Exception e) {
            IWOMod.LOGGER.warn("[Fish] loot table unavailable ({}) — falling back to a plain fish",
                    e.toString());
        }
        // Even odds between the two items.
        return List.of(new ItemStack(npc.m_217043_().m_188499_()
                ? Items.f_42527_ : Items.f_42526_));
    }

    // ── Equip/unequip rod for hand animation ──────────────────────────

    private void equipRod(ServerLevel level) {
        // Already holding a rod — nothing to do
        if (npc.m_21205_().m_41720_() == Items.f_42523_) return;

        // Find the rod in the inventory and swap it into the main hand;
        // whatever was held goes into the rod's slot.
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        if (inv == null) return;
        // Only the first rod found is used. The rod is copied into the hand, and the previous hand
        // item is copied into the rod's slot, so both are kept.
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41720_() == Items.f_42523_) {
                ItemStack held = npc.m_21205_();
                npc.m_8061_(EquipmentSlot.MAINHAND, inv.m_8020_(i).m_41777_());
                inv.m_6836_(i, held.m_41777_());

                // Send equipment change to clients
                net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket pkt =
                    new net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket(
                        npc.m_19879_(),
                        List.of(
                            com.mojang.datafixers.util.Pair.of(
                                EquipmentSlot.MAINHAND,
                                npc.m_21205_())));
                for (net.minecraft.server.level.ServerPlayer sp :
                        level.m_7654_().m_6846_().m_11314_()) {
                    if (sp.m_9236_() == level
                            && sp.m_20280_(npc) < 64.0 * 64.0) {
                        sp.f_8906_.m_9829_(pkt);
                    }
                }
                return;
            }
        }
    }

    private void unequipRod() {
        // On a non-server level nothing is changed or sent.
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        // Put a held rod back in the inventory, then empty the hand. Any other held item, or a rod
        // with no room for it, stays in the hand.
        ItemStack inHand = npc.m_21205_();
        if (inHand.m_41720_() != Items.f_42523_) return;
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        if (inv == null || !inv.m_19173_(inHand.m_41777_()).m_41619_()) return;
        ItemStack empty = net.minecraft.world.item.ItemStack.f_41583_;
        // The hand ends empty. Whatever it held before equipRod stays in the rod's old slot.
        npc.m_8061_(EquipmentSlot.MAINHAND, empty);

        net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket pkt =
            new net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket(
                npc.m_19879_(),
                List.of(com.mojang.datafixers.util.Pair.of(
                    EquipmentSlot.MAINHAND, empty)));
        for (net.minecraft.server.level.ServerPlayer sp :
                level.m_7654_().m_6846_().m_11314_()) {
            if (sp.m_9236_() == level
                    && sp.m_20280_(npc) < 64.0 * 64.0) {
                sp.f_8906_.m_9829_(pkt);
            }
        }
    }

    // ── Finding water ─────────────────────────────────────────────────

    /**
     * Cut a fishing hole when the water nearby is frozen: the first ice
     * block with water below and air above is replaced by water, with
     * a hand swing and a breaking sound.
     */
    private void cutTheIce(ServerLevel level) {
        BlockPos hole = null;
        for (BlockPos p : BlockPos.m_121940_(npc.m_20183_().m_7918_(-3, -2, -3), npc.m_20183_().m_7918_(3, 1, 3))) {
            if (!level.m_8055_(p).m_204336_(BlockTags.f_13047_)) continue;
            if (level.m_8055_(p.m_7495_()).m_60819_().m_205070_(FluidTags.f_13131_)
                    && level.m_8055_(p.m_7494_()).m_60795_()) { hole = p.m_7949_(); break; }
        }
        if (hole == null) return;
        // The ice is removed without drops and then replaced with water. Flag 3 updates neighbours
        // and sends the change to clients.
        level.m_46961_(hole, false);
        level.m_7731_(hole, Blocks.f_49990_.m_49966_(), 3);
        npc.m_6674_(InteractionHand.MAIN_HAND);
        level.m_5594_(null, hole, SoundEvents.f_11983_, SoundSource.BLOCKS, 0.7F, 1.2F);
        IWOMod.LOGGER.info("[Fish] {} cut a hole in the ice at {}", npc.getBaseName(), hole);
    }

    /**
     * Find the nearest spot within SEARCH_RADIUS where the NPC can stand
     * beside water or ice over water.  Null when there is none.
     */
    private BlockPos findWaterEdge() {
        BlockPos origin = npc.m_20183_();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        // The window reaches only 3 blocks up and down, so water further above or below the NPC is
        // never found.
        for (BlockPos pos : BlockPos.m_121940_(
                origin.m_7918_(-SEARCH_RADIUS, -3, -SEARCH_RADIUS),
                origin.m_7918_(SEARCH_RADIUS, 3, SEARCH_RADIUS))) {

            BlockState st = npc.m_9236_().m_8055_(pos);
            // Open water, OR ice over water.
            boolean frozen = st.m_204336_(BlockTags.f_13047_)
                    && npc.m_9236_().m_8055_(pos.m_7495_()).m_60819_().m_205070_(FluidTags.f_13131_);
            // Ice counts only with water directly beneath it; plain water counts as it is.
            if (!st.m_60713_(Blocks.f_49990_) && !frozen) continue;

            // Stand beside the water (level with it or one block up):
            // air at the spot and above it, solid non-water ground below.
            for (BlockPos adj : List.of(pos.m_122012_(), pos.m_122019_(), pos.m_122029_(), pos.m_122024_())) {
                // Standing spots are level with the water or one block up. The block below may not
                // be water, so the NPC never stands on the water itself.
                for (BlockPos stand : List.of(adj, adj.m_7494_())) {
                    BlockState standSt = npc.m_9236_().m_8055_(stand);
                    BlockState below = npc.m_9236_().m_8055_(stand.m_7495_());
                    if (standSt.m_60795_() && below.m_280296_() && !below.m_60713_(Blocks.f_49990_)
                            && npc.m_9236_().m_8055_(stand.m_7494_()).m_60795_()) {
                        double d = stand.m_123331_(origin);
                        if (d < bestDist) {
                            bestDist = d;
                            best = stand.m_7949_();
                        }
                    }
                }
            }
        }
        return best;
    }

    // ── Night check ───────────────────────────────────────────────────

    private boolean isNight(ServerLevel level) {
        // This is the same threshold as the weather check in canUse, taken within a 24000-tick
        // day.
        return (level.m_46468_() % 24000L) >= 12541L;
    }
}
