package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.entity.GearScore;
import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuildProvisioner;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.Workplaces;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.pathfinder.Path;

/**
 * NPC crafting + smelting goal.
 *
 * Phase 1 — Furnace:
 *   Walks to a nearby furnace, loads raw ores from {@link PlayerMimic#getInventory()}
 *   together with coal (or charcoal burned from spare logs), and takes the
 *   smelted product back into the mimic's inventory.
 *
 * Phase 2 — Crafting:
 *   Walks to a nearby crafting table and crafts tools, armour and utilities
 *   for whatever tier the mimic's materials allow.
 *
 * Phase 3 — Store:
 *   Banks the mimic's minerals in a nearby chest.
 */
public class SmeltAndCraftGoal extends Goal {

    private final PlayerMimic npc;
    private final Approach    walk = new Approach();

    /** Ticks the furnace runs before output is collected. */
    private static final int SMELT_TIME = 100;
    /** Ticks at the crafting bench per item craft. */
    private static final int CRAFT_TIME = 40;
    /** Search radius around home for furnaces, tables and chests (blocks). */
    private static final int SEARCH_RADIUS = 20;
    /** Ticks between arm-swing packets at the crafting bench. */
    private static final int SWING_INTERVAL = 8;

    /**
     * Logs one charcoal cycle spends: one as input and one as fuel.
     */
    private static final int CHARCOAL_WOOD_COST  = 2;
    /**
     * needsCharcoal turns false once the pack holds this many of its item.
     */
    private static final int CHARCOAL_STOCK_CAP  = 8;
    /**
     * Logs kept back from charcoal burning. No log is loaded unless the count is above this.
     */
    private static final int MIN_WOOD_RESERVE    = 12;

    private enum Phase { GO_TO_FURNACE, SMELTING, GO_TO_TABLE, CRAFTING, STORE, DONE }

    private Phase    phase         = Phase.GO_TO_FURNACE;
    private BlockPos furnacePos    = null;
    private BlockPos tablePos      = null;
    private BlockPos chestPos      = null;
    private int      actionTimer   = 0;
    private int      swingTimer    = 0;
    /** Walking-to-station timer; bail if we can't reach in {@value #NAV_TIMEOUT_TICKS}. */
    private int      navTimer      = 0;
    private static final int NAV_TIMEOUT_TICKS = 200;
    private int      noStationCooldown = 0;   // long backoff when no furnace/table exists
    /** A station nearby but held by other craftsmen — re-try after work hours. */
    private boolean busyStation = false;
    /** Stations a craftsman couldn't walk to — skip them next time. */
    private final Set<BlockPos> unreachableStations = new HashSet<>();
    private static final int NO_STATION_COOLDOWN_TICKS = 600;  // 30s default fallback

    /** Length of this craft-session — logged at stop() for diagnostics. */
    private int sessionTicks = 0;
    private int stoneAtStart  = 0;
    private int woodAtStart   = 0;
    private int smeltRemaining = 0;  // items left to smelt in the furnace
    /** Max items to smelt per session. */
    private static final int SMELT_BATCH = 12;
    private int smeltsThisSession = 0;

    /** True once the mimic actually smelted or crafted something. Without
     *  it, a session ends with the longer no-station cooldown. */
    private boolean didSomething = false;
    private static final int CHESTPLATE_COST = 8;

    public SmeltAndCraftGoal(PlayerMimic npc) {
        this.npc = npc;
        // Holds the MOVE and LOOK flags, so goals that want either flag can't run at the same time
        // as this one.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // While the cooldown runs, it drops by one per call and every other check is skipped,
        // including the table placement below.
        if (noStationCooldown > 0) { noStationCooldown--; return false; }
        if (!npc.hasHouse())           return false;
        if (npc.isBuildingHouse())     return false;
        if (!npc.autonomyAllowed())    return false;
        // Not while away fetching timber.
        if (npc.isAwayForTimber())     return false;

        if (npc.m_9236_() instanceof ServerLevel sl && isNight(sl)) return false;

        // No pickaxe but has wood — build a crafting table
        if (npc.f_19797_ % 20 == 0 && !npc.hasPickaxe() && BuildMaterials.plankUnits(npc) >= 7) {
            // This placement needs no other work. It can happen even when the work check below
            // then returns false.
            if (npc.m_9236_() instanceof ServerLevel tableLevel
                    && !stationNear(tableLevel, Blocks.f_50091_)) {
                placeStation(tableLevel, Items.f_41960_);
            }
        }

        // Check for work: something to smelt, materials for tools, or charcoal to burn
        boolean hasRawToSmelt = nextSmelt() != null;
        boolean canCraftStone = stoneToolMaterial() >= 3 && !npc.hasStoneTools();
        boolean canCraftIron  = hasTierMetal();
        boolean needsCharcoal = needsCharcoal();
        // Returns before any station lookup, so with nothing to do, only the pickaxe case above
        // can place a station.
        if (!hasRawToSmelt && !canCraftStone && !canCraftIron && !needsCharcoal) return false;

        // The work needs a physical station; a missing one is placed beside the house.
        boolean wantsFurnace = hasRawToSmelt || needsCharcoal;
        boolean wantsTable   = canCraftStone || canCraftIron;

        if (npc.m_9236_() instanceof ServerLevel level) {
            // && binds tighter than ||, so placeStation runs only when no table stands near. By
            // this point some work exists, so the bracketed test is always true here.
            boolean haveTable =
                stationNear(level, Blocks.f_50091_)
                || (wantsTable || wantsFurnace) && placeStation(level, Items.f_41960_);
            // A furnace is only placed once a table is present, either found nearby or placed on
            // the line above. With no table, no furnace is placed. When no furnace is wanted,
            // haveFurnace is true, but the check below ignores it.
            boolean haveFurnace = !wantsFurnace
                || stationNear(level, Blocks.f_50094_)
                || haveTable && placeStation(level, Items.f_41962_);

            // Either wanted station is enough to start. m_8056_ then takes the furnace leg first
            // and the table leg otherwise.
            if ((wantsFurnace && haveFurnace) || (wantsTable && haveTable)) return true;
            // It had work worth doing but nowhere to do it — back off.
            noStationCooldown = NO_STATION_COOLDOWN_TICKS;
        }
        return false;
    }

    /** True if the block sits within {@value #SEARCH_RADIUS} blocks of home (or of
     *  the mimic) and wasn't marked unreachable by this craftsman. */
    private boolean stationNear(ServerLevel level, Block block) {
        BlockPos origin = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        // The box reaches 20 blocks each way horizontally, 2 below and 8 above: 41 × 41 × 11 =
        // 18,491 block reads per call. m_8036_ can call this twice.
        for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-SEARCH_RADIUS, -2, -SEARCH_RADIUS),
                                              origin.m_7918_(SEARCH_RADIUS, 8, SEARCH_RADIUS))) {
            if (level.m_8055_(p).m_60713_(block) && !unreachableStations.contains(p))
                return true;
        }
        return false;
    }

    /**
     * Gets the missing table or furnace item through {@link BuildProvisioner} and
     * places it on a clear spot a few blocks from the house. False if no item could
     * be had or no spot fit; in the latter case the item goes back into the pack.
     */
    private boolean placeStation(ServerLevel level, Item item) {
        BlockPos home = npc.getHousePos();
        // These early returns come before provideOne, so nothing is taken into the pack.
        if (home == null) return false;
        // Mimics that divide labour leave stations to others.
        if (npc.dividesLabour()) return false;

        // Get one into the pack first, then find it somewhere to stand.
        if (!BuildProvisioner.provideOne(npc, level, item,
                BuildProvisioner.tableInReach(level, home, 10))) return false;

        // The item is in the pack by now, so every failure from here on has to end at the stow
        // below.
        Block block = item == Items.f_41962_ ? Blocks.f_50094_ : Blocks.f_50091_;
        // Nearest ring first: distances 2 to 5 in four directions, at most 16 candidates.
        for (int r = 2; r <= 5; r++) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos at = home.m_5484_(d, r).m_5484_(d.m_122427_(), 1);
                int gy = BuilderHelpers.solidGroundY(level, at.m_123341_(), at.m_123343_());
                BlockPos spot = new BlockPos(at.m_123341_(), gy + 1, at.m_123343_());
                // Keeps the spot between one below and three above home height.
                if (spot.m_123342_() < home.m_123342_() - 1 || spot.m_123342_() > home.m_123342_() + 3) continue;
                if (!level.m_46749_(spot) || !level.m_8055_(spot).m_60795_()) continue;
                // Keep clear of the mine entrance.
                if (npc.getMinePos() != null
                        && horizontalGap(spot, npc.getMinePos()) <= 3) continue;
                // Needs somewhere beside it to stand.
                if (!standableBeside(level, spot)) continue;
                // The block below has to pass m_60783_ for its upward face and must not be
                // furniture.
                if (!level.m_8055_(spot.m_7495_()).m_60783_(level, spot.m_7495_(), Direction.UP)
                        || BuilderHelpers.isFurniture(level.m_8055_(spot.m_7495_())))
                    continue;
                // Must be reachable on foot.
                if (!walkableTo(level, spot)) continue;
                // Not inside any building.
                if (BuildingAtlas.get(level).containing(level, spot) != null) continue;
                // Next to a build site, only close to home.
                if (BuilderHelpers.nextToBuild(level, spot)
                        && spot.m_123331_(home) > 36.0) continue;
                // Reached only after every check passed. The spot is recorded as this mimic's own
                // station.
                level.m_7731_(spot, block.m_49966_(), 3);
                npc.addOwnStation(spot);
                IWOMod.LOGGER.info("[PlayerMimic] {} had no {} near home, so it made one at {}",
                                   npc.getLogName(),
                                   block == Blocks.f_50094_ ? "furnace" : "crafting table",
                                   spot.m_123344_());
                return true;
            }
        }
        // Every spot was taken — return the block rather than losing it.
        npc.stow(new ItemStack(item));
        return false;
    }

    private static int horizontalGap(BlockPos a, BlockPos b) {
        // The larger of the two horizontal differences, with height ignored. Offsets of 3 and 1
        // give 3.
        return Math.max(Math.abs(a.m_123341_() - b.m_123341_()), Math.abs(a.m_123343_() - b.m_123343_()));
    }

    /** Can the navigator fully reach a standable spot beside this one? Spots more
     *  than 24 blocks from the mimic pass unchecked. */
    private boolean walkableTo(ServerLevel level, BlockPos spot) {
        // Compared squared: 576 is 24 blocks. Beyond that the path check is skipped and the spot
        // passes.
        if (npc.m_20183_().m_123331_(spot) > 24.0 * 24.0) return true;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos s = spot.m_121945_(d);
            if (level.m_8055_(s).m_60795_()
                    && level.m_8055_(s.m_7494_()).m_60795_()
                    && level.m_8055_(s.m_7495_()).m_60783_(level, s.m_7495_(), Direction.UP)) {
                Path p = npc.m_21573_().m_7864_(s, 0);
                // A path that exists but stops short doesn't count.
                if (p != null && p.m_77403_()) return true;
            }
        }
        return false;
    }

    private static boolean standableBeside(ServerLevel level, BlockPos spot) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos s = spot.m_121945_(d);
            if (level.m_8055_(s).m_60795_()
                    && level.m_8055_(s.m_7494_()).m_60795_()
                    && level.m_8055_(s.m_7495_()).m_60783_(level, s.m_7495_(), Direction.UP))
                return true;
        }
        return false;
    }

    private boolean hasTierMetal() {
        // Three of either mineral, or of any modded tier's material, is enough. A modded ore
        // product counts at any amount above zero.
        if (npc.getMineral(Items.f_42416_) >= 3 || npc.getMineral(Items.f_42415_) >= 3) return true;
        // Any modded gear tier with enough material.
        for (ModCompat.GearTier t : ModCompat.gearTiers()) {
            if (npc.getMineral(t.mat()) >= 3) return true;
        }
        // Any modded ore product in the pack or among the minerals counts too.
        MimicInventory oreInv = npc.getInventory();
        if (oreInv != null && npc.m_9236_() instanceof ServerLevel sl) {
            for (Item product : ModCompat.oreProducts(sl)) {
                if (oreInv.count(product) > 0
                        || npc.getMineral(product) > 0) return true;
            }
        }
        return false;
    }

    /** No coal, little charcoal on hand, and wood to spare beyond the reserve. */
    private boolean needsCharcoal() {
        MimicInventory inv = npc.getInventory();
        // Needs at least 14 wood: the reserve of 12 plus 2 for one cycle's input log and fuel log.
        return npc.getMineral(Items.f_42413_) <= 0
            && inv != null && inv.count(Items.f_42414_) < CHARCOAL_STOCK_CAP
            && npc.getWoodCount() >= MIN_WOOD_RESERVE + CHARCOAL_WOOD_COST;
    }

    @Override
    public boolean m_8045_() { return phase != Phase.DONE; }

    @Override
    public void m_8056_() {
        actionTimer   = 0;
        navTimer      = 0;
        sessionTicks  = 0;
        smeltsThisSession = 0;
        didSomething  = false;
        // Must be cleared before the findBlock calls below, because findBlock is what sets it when
        // every candidate is taken.
        busyStation = false;
        stoneAtStart = npc.getStoneCount();
        woodAtStart  = npc.getWoodCount();
        // Each findBlock call also claims the chosen block for this mimic through Workplaces;
        // m_8041_ releases the claims.
        furnacePos    = findBlock(Blocks.f_50094_);
        tablePos      = findBlock(Blocks.f_50091_);
        chestPos      = findBlock(Blocks.f_50087_);
        IWOMod.LOGGER.info("[PlayerMimic] {} starting smelt/craft session (stone={}, wood={})",
                           npc.getLogName(), stoneAtStart, woodAtStart);
        boolean wantsFurnace = nextSmelt() != null || needsCharcoal();
        // && binds before ||: stone tools with 3 stone and none made yet, or any tier metal at
        // all.
        boolean wantsTable   = npc.getStoneCount() >= 3 && !npc.hasStoneTools() || hasTierMetal();
        // The furnace leg comes first. After smelting, tickSmelting moves on to GO_TO_TABLE by
        // itself.
        if (wantsFurnace && furnacePos != null)        phase = Phase.GO_TO_FURNACE;
        else if (wantsTable && tablePos != null)       phase = Phase.GO_TO_TABLE;
        else {
            // With phase DONE, m_8045_ returns false, so the session ends before any tick runs.
            phase = Phase.DONE;
            noStationCooldown = NO_STATION_COOLDOWN_TICKS;
            // Every station was held by someone else: find other work until
            // tomorrow and ask the town for another smithy.
            if (busyStation && npc.m_9236_() instanceof ServerLevel sl) {
                // Replaces the 600-tick backoff with the time left until tomorrow. The log divides
                // by 20 to show seconds.
                noStationCooldown = Workplaces.untilTomorrow(sl);
                IWOMod.LOGGER.info("[Workplaces] {} found every station busy"
                    + " \u2014 other work for today ({}s), and the town has been told",
                    npc.getLogName(), noStationCooldown / 20);
                askTownForAnother(sl);
            }
        }
    }

    /** Every forge was held by other craftsmen — request a smithy in the plan of
     *  the town this craftsman works for, if it has one. */
    private void askTownForAnother(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);
        Faction f = npc.workFaction(level);
        if (f == null) return;
        VillagePlan plan = mgr.getVillagePlan(f.getId());
        if (plan == null) return;
        if (!plan.request(BuildingType.SMITHY, false)) return;
        mgr.markDirty();
        IWOMod.LOGGER.info("[Workplaces] {} has asked for ANOTHER smithy"
            + " \u2014 {} was turned away from a busy forge", f.getName(), npc.getBaseName());
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        // Frees the stations claimed in findBlock so other craftsmen can take them.
        if (npc.m_9236_() instanceof ServerLevel sl) Workplaces.release(sl, npc);
        unequip((ServerLevel) npc.m_9236_());
        if (!didSomething) noStationCooldown = Math.max(noStationCooldown, NO_STATION_COOLDOWN_TICKS);
        IWOMod.LOGGER.info("[PlayerMimic] {} ended smelt/craft session after {} ticks \u2014 "
                           + "stone {}->{}, wood {}->{}",
                npc.getLogName(), sessionTicks,
                stoneAtStart,  npc.getStoneCount(),
                woodAtStart,   npc.getWoodCount());
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        sessionTicks++;

        // DONE has no case here; m_8045_ ends the session.
        switch (phase) {
            case GO_TO_FURNACE -> tickGoTo(level, furnacePos, Phase.SMELTING);
            case SMELTING      -> tickSmelting(level);
            case GO_TO_TABLE   -> tickGoTo(level, tablePos,   Phase.CRAFTING);
            case CRAFTING      -> tickCrafting(level);
            case STORE         -> tickStore(level);
        }
    }

    // -------------------------------------------------------------------------
    // Phase: Walk to block
    // -------------------------------------------------------------------------

    private void tickGoTo(ServerLevel level, BlockPos target, Phase next) {
        // A missing station skips its leg: the furnace leg falls through to the table, and the
        // table leg to STORE.
        if (target == null) { advancePhase(); return; }

        // Close enough once within about arm's reach. Bail if we've been walking
        // for too long so an unreachable station never dead-locks the goal.
        double distSq = npc.m_20183_().m_123331_(target);
        // 6.0 is a squared distance, so arrival means within about 2.45 blocks.
        if (distSq > 6.0) {
            // Counts only ticks spent out of reach. 200 such ticks, 10 seconds at 20 ticks per
            // second, end the walk.
            navTimer++;
            if (navTimer > NAV_TIMEOUT_TICKS) {
                // Can't reach this one. Remember it, so the next session looks for
                // a different furnace/table.
                navTimer = 0;
                // Recorded in the goal's own set, which stationNear and findBlock skip for as long
                // as this goal object lives, and also in the mimic's set.
                unreachableStations.add(target.m_7949_());
                npc.getUnreachableStations().add(target.m_7949_());
                npc.m_21573_().m_26573_();
                noStationCooldown = NO_STATION_COOLDOWN_TICKS;
                // Ends the whole session; the table leg does not follow a furnace timeout.
                phase = Phase.DONE;
                // Log why it failed, not just that it happened.
                Path timedPath = npc.m_21573_().m_26570_();
                IWOMod.LOGGER.warn("[PlayerMimic] {} nav timeout heading to {}"
                    + " \u2014 skipping phase (stood at {}, path={}, onGround={})",
                    npc.getLogName(), target, npc.m_20183_().m_123344_(),
                    timedPath == null ? "none"
                        : (timedPath.m_77403_() ? "reaches" : "partial"),
                    npc.m_20096_());
                return;
            }
            // Keep looking at the target while we walk.
            npc.m_21563_().m_24946_(target.m_123341_() + 0.5,
                                    target.m_123342_() + 0.5,
                                    target.m_123343_() + 0.5);
            walk.to(level, npc, target, 1.0, 2.4);
        } else {
            navTimer = 0;
            npc.m_21573_().m_26573_();  // halt residual movement
            npc.m_21563_().m_24946_(target.m_123341_() + 0.5,
                                    target.m_123342_() + 0.5,
                                    target.m_123343_() + 0.5);
            // The next phase counts its work time from zero.
            actionTimer = 0;
            phase = next;
        }
    }

    // -------------------------------------------------------------------------
    // Phase: Smelting — pull ores out of inventory, smelt, deposit products back
    // -------------------------------------------------------------------------

    /** Picks the next raw → result pair to smelt, or null if there is nothing.
     *  Vanilla raw ores first, then modded ores in the pack, then bulk materials
     *  for a house below tier 3. */
    private Item[] nextSmelt() {
        if (npc.getMineral(Items.f_151050_) > 0) return new Item[]{ Items.f_151050_, Items.f_42416_ };
        if (npc.getMineral(Items.f_151053_) > 0) return new Item[]{ Items.f_151053_, Items.f_42417_ };
        if (npc.getMineral(Items.f_151051_) > 0) return new Item[]{ Items.f_151051_, Items.f_151052_ };
        // A modded ore lying in the pack gets smelted too, into whatever that
        // mod's smelting recipe makes of it.
        MimicInventory oreInv = npc.getInventory();
        if (oreInv != null && npc.m_9236_() instanceof ServerLevel sl) {
            for (Block ore : ModCompat.ores()) {
                Item raw = ore.m_5456_();
                if (raw == null || oreInv.count(raw) <= 0) continue;
                Item out = ModCompat.smeltResult(sl, raw);
                if (out == null || out == raw) continue;
                return new Item[]{ raw, out };
            }
        }
        // Below house tier 3, bulk materials get smelted too once enough has
        // piled up and the stock of the result is low.
        MimicInventory inv = npc.getInventory();
        if (inv != null && npc.getHouseTier() < 3) {
            if (inv.count(Items.f_42594_) >= 16
                    && inv.count(Items.f_41905_) < 16) {
                return new Item[]{ Items.f_42594_, Items.f_41905_ };
            }
            if (inv.count(Items.f_41830_) >= 4
                    && inv.count(Items.f_41904_) < 8) {
                return new Item[]{ Items.f_41830_, Items.f_41904_ };
            }
        }
        return null;
    }

    /**
     * Reached only after tickGoTo arrived at a non-null furnacePos, so furnacePos is set here.
     * Each full run of scaleWorkTicks(SMELT_TIME) ticks counts as one smelt toward SMELT_BATCH.
     * The furnace block entity does the actual smelting; this goal only moves items in and out.
     */
    private void tickSmelting(ServerLevel level) {
        // Batch limit per session
        if (smeltsThisSession >= SMELT_BATCH) {
            // Drains before leaving so finished output isn't left behind in the furnace.
            drainFurnace(level);
            phase = Phase.GO_TO_TABLE;
            return;
        }

        Item[] job = nextSmelt();
        if (job == null) {
            // Charcoal runs only when nothing is left to smelt. Those cycles neither count toward
            // SMELT_BATCH nor set didSomething.
            if (needsCharcoal()) { tickCharcoal(level); return; }
            drainFurnace(level);
            phase = Phase.GO_TO_TABLE;
            return;
        }
        Item rawType = job[0];
        Item result  = job[1];

        // No coal or charcoal — burn charcoal if they have wood to spare, else go to the table.
        if (npc.getMineral(Items.f_42413_) <= 0
                && (npc.getInventory() == null || npc.getInventory().count(Items.f_42414_) <= 0)) {
            if (needsCharcoal()) { tickCharcoal(level); return; }
            drainFurnace(level);
            phase = Phase.GO_TO_TABLE;
            return;
        }

        // Furnace crackles while smelting.
        if (actionTimer % 20 == 0) {
            level.m_5594_(null, furnacePos, SoundEvents.f_11907_,
                          SoundSource.BLOCKS, 0.4f, 1.0f);
        }

        // Face the furnace
        npc.m_21563_().m_24946_(furnacePos.m_123341_() + 0.5, furnacePos.m_123342_() + 0.5, furnacePos.m_123343_() + 0.5);

        // Take whatever is finished, then top up input and fuel
        drainFurnace(level);
        // Both loaders only fill empty slots, so calling them every tick keeps one item in each
        // slot without piling up. Coal is handed in as the fuel and is drawn from the pack
        // inventory, whereas the coal check above reads the mineral count.
        loadFurnace(level, rawType, Items.f_42413_);

        actionTimer++;
        if (actionTimer < npc.scaleWorkTicks(SMELT_TIME)) return;
        actionTimer = 0;
        smeltsThisSession++;
        didSomething = true;

        // Final drain — the furnace's own tick does the smelting
        drainFurnace(level);
    }

    /** Pull raw + fuel from the inventory into the furnace block-entity. */
    private void loadFurnace(ServerLevel level, Item raw, Item fuel) {
        if (!(level.m_7702_(furnacePos) instanceof AbstractFurnaceBlockEntity fe)) return;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return;
        // Input slot
        if (fe.m_8020_(0).m_41619_() && inv.count(raw) > 0) {
            // At most one raw item moves per call, and only into an empty input slot.
            inv.consume(raw, 1);
            fe.m_6836_(0, new ItemStack(raw, 1));
        }
        // Fuel slot — the given fuel first, then charcoal, then coal.
        if (fe.m_8020_(1).m_41619_()) {
            Item burn = inv.count(fuel) > 0 ? fuel
                      : inv.count(Items.f_42414_) > 0 ? Items.f_42414_
                      : inv.count(Items.f_42413_) > 0 ? Items.f_42413_ : null;
            if (burn != null) {
                inv.consume(burn, 1);
                fe.m_6836_(1, new ItemStack(burn, 1));
            }
        }
        fe.m_6596_();
    }

    /** Pull whatever the furnace has finished smelting back into the inventory. */
    private void drainFurnace(ServerLevel level) {
        if (!(level.m_7702_(furnacePos) instanceof AbstractFurnaceBlockEntity fe)) return;
        ItemStack out = fe.m_8020_(2);
        if (out.m_41619_()) return;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return;
        // add returns what the pack couldn't take, and that remainder stays in the output slot.
        // For example, with 5 in the slot and room for 3, 3 are taken and 2 stay.
        int left = inv.add(out.m_41720_(), out.m_41613_());
        fe.m_6836_(2, left > 0 ? new ItemStack(out.m_41720_(), left) : ItemStack.f_41583_);
        fe.m_6596_();
        int took = out.m_41613_() - left;
        if (took > 0) {
            IWOMod.LOGGER.info("[PlayerMimic] {} took {} {} out of the furnace",
                    npc.getLogName(), took, out.m_41720_());
        }
    }

    // -------------------------------------------------------------------------
    // Phase: Charcoal — burn logs in the furnace so ores have fuel
    // -------------------------------------------------------------------------

    /** Burns logs into charcoal, one smelt cycle at a time. */
    private void tickCharcoal(ServerLevel level) {
        if (!(level.m_7702_(furnacePos) instanceof AbstractFurnaceBlockEntity fe)
                || (fe.m_8020_(0).m_41619_()
                    && npc.getInventory().countMatching(s -> s.m_204117_(ItemTags.f_13182_)) <= 0)) {
            drainFurnace(level);
            phase = Phase.GO_TO_TABLE;
            return;
        }
        if (actionTimer % 20 == 0) {
            level.m_5594_(null, furnacePos, SoundEvents.f_11907_,
                          SoundSource.BLOCKS, 0.4f, 1.0f);
        }
        npc.m_21563_().m_24946_(furnacePos.m_123341_() + 0.5,
                                furnacePos.m_123342_() + 0.5,
                                furnacePos.m_123343_() + 0.5);
        drainFurnace(level);        // harvest any completed charcoal
        loadFurnaceLogs(level);     // top up fuel + logs
        actionTimer++;
        if (actionTimer < npc.scaleWorkTicks(SMELT_TIME)) return;
        actionTimer = 0;
        drainFurnace(level);        // final drain
    }

    /** Moves one log each into the furnace's input and fuel slots when they are
     *  empty, as long as the wood count stays above the reserve. */
    private void loadFurnaceLogs(ServerLevel level) {
        if (!(level.m_7702_(furnacePos) instanceof AbstractFurnaceBlockEntity fe)) return;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return;
        // Slot 0 — input. Only feed when empty AND we have > reserve.
        if (fe.m_8020_(0).m_41619_() && npc.getWoodCount() > MIN_WOOD_RESERVE) {
            // Each slot checks the reserve on its own. A log moves only while more than 12 wood
            // remain.
            ItemStack log = ItemStack.f_41583_;
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (!s.m_41619_() && s.m_204117_(ItemTags.f_13182_)) {
                    log = new ItemStack(s.m_41720_(), 1);
                    // Takes one item from the first tagged stack in slot order. An emptied stack
                    // is replaced by the empty stack.
                    s.m_41774_(1);
                    if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
                    inv.m_6596_();
                    break;
                }
            }
            if (!log.m_41619_()) fe.m_6836_(0, log);
        }
        // Slot 1 — fuel. Same one-at-a-time pacing.
        if (fe.m_8020_(1).m_41619_() && npc.getWoodCount() > MIN_WOOD_RESERVE) {
            ItemStack fuel = ItemStack.f_41583_;
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (!s.m_41619_() && s.m_204117_(ItemTags.f_13182_)) {
                    fuel = new ItemStack(s.m_41720_(), 1);
                    s.m_41774_(1);
                    if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
                    inv.m_6596_();
                    break;
                }
            }
            if (!fuel.m_41619_()) fe.m_6836_(1, fuel);
        }
        fe.m_6596_();
    }

    // -------------------------------------------------------------------------
    // Phase: Crafting
    // -------------------------------------------------------------------------

    private void tickCrafting(ServerLevel level) {
        // Keep looking at the crafting table while crafting.
        npc.m_21563_().m_24946_(tablePos.m_123341_() + 0.5, tablePos.m_123342_() + 1.0, tablePos.m_123343_() + 0.5);

        // Arm swing for feel — client renders the swing motion
        swingTimer++;
        if (swingTimer % SWING_INTERVAL == 0) {
            sendSwing(level);
        }

        actionTimer++;
        if (actionTimer < npc.scaleWorkTicks(CRAFT_TIME)) return;
        actionTimer = 0;

        // Each pass below makes at most one thing and then returns. Only a pass that makes nothing
        // moves on to STORE.
        MimicInventory inv = npc.getInventory();

        // Farmer: a bucket first, unless it already has one.
        if (npc.getRole() == MimicRole.FARMER
                && inv != null
                && inv.count(Items.f_42446_) == 0
                && inv.count(Items.f_42447_) == 0
                && npc.getMineral(Items.f_42416_) >= 3) {
            // The bucket costs 3 of this mineral. It is skipped if the pack already holds either
            // item.
            npc.consumeMineral(Items.f_42416_, 3);
            inv.add(Items.f_42446_, 1);
            didSomething = true;
            IWOMod.LOGGER.info("[PlayerMimic] {} crafted a bucket for farming",
                    npc.getLogName());
            return;
        }

        // Try every gear tier, best tool first.
        for (ModCompat.GearTier tier : orderedGearTiers()) {
            // Armour-only tiers pass null tools, so only the four armour pieces are tried.
            if (tier.armourOnly()) {
                if (tryCraftTier(level, tier.mat(), 3, null, null, null,
                        tier.helmet(), tier.chest(), tier.legs(), tier.boots())) return;
            } else {
                if (tryCraftTier(level, tier.mat(), 3,
                        tier.pick(), tier.sword(), tier.axe(),
                        tier.helmet(), tier.chest(), tier.legs(), tier.boots())) return;
            }
        }

        // Short of a tier's material: work toward it through the crafting chain.
        if (npc.getInventory() != null) {
            for (ModCompat.GearTier tier : orderedGearTiers()) {
                // Skips a tier already at 8 material (armour-only) or 3 (otherwise). The chain is
                // asked for 3 either way.
                if (npc.getMineral(tier.mat()) >= matNeededFor(tier)) continue;
                if (MimicCrafting.craftChain(npc.getInventory(),
                                             level, tier.mat(), 3)) {
                    didSomething = true;
                    IWOMod.LOGGER.info("[PlayerMimic] {} worked toward {} for the {} tier",
                            npc.getLogName(), tier.mat(), tier.name());
                    return;
                }
            }
        }

        if (npc.getStoneCount() >= 3 && !npc.hasStoneTools()) {
            craftStoneTools(level);
            return;
        }

        if (tryCraftUtilities(level)) { didSomething = true; return; }

        // No more crafts possible — done
        phase = Phase.STORE;
    }

    /** Every gear tier the goal will try — the modded ones from {@link ModCompat}
     *  plus diamond and iron — sorted by pickaxe score, best first. */
    private List<ModCompat.GearTier> orderedGearTiers() {
        // Copied, so the two added tiers and the sort leave ModCompat's own list untouched. A new
        // list is built on every call.
        List<ModCompat.GearTier> out = new ArrayList<>(ModCompat.gearTiers());
        out.add(new ModCompat.GearTier("DIAMOND", Items.f_42415_, Items.f_42390_,
                Items.f_42388_, Items.f_42391_,
                Items.f_42472_, Items.f_42473_,
                Items.f_42474_, Items.f_42475_, false));
        out.add(new ModCompat.GearTier("IRON", Items.f_42416_, Items.f_42385_,
                Items.f_42383_, Items.f_42386_,
                Items.f_42468_, Items.f_42469_,
                Items.f_42470_, Items.f_42471_, false));
        // Comparing b before a sorts in descending order, so the highest pickaxe score comes
        // first.
        out.sort((a, b) -> Integer.compare(
                GearScore.weapon(b.pick()),
                GearScore.weapon(a.pick())));
        return out;
    }

    /** Material count at which a tier no longer needs the crafting chain — eight
     *  for an armour-only tier, three otherwise. */
    private int matNeededFor(ModCompat.GearTier tier) {
        return tier.armourOnly() ? 8 : 3;
    }

    private boolean tryCraftTier(ServerLevel level, Item material, int costPerTool,
                                  Item pick, Item sword, Item axe,
                                  Item helmet, Item chest, Item legs, Item boots) {
        // Read once. The loop returns after the first craft, so the value never goes stale within
        // a call.
        int available = npc.getMineral(material);
        // Array order is the craft priority, and the costs pair by index: pick 3, sword 2, axe 3,
        // helmet 5, chest 8, legs 7, boots 4. A full set takes 32 material; armour alone takes 24.
        Item[] gear    = { pick, sword,          axe,    helmet, chest,  legs,   boots   };
        int[]  cost    = { 3,    2,               3,      5,      8,      7,      4       };
        for (int i = 0; i < gear.length; i++) {
            if (gear[i] == null) continue;
            // markGearCrafted makes each item a one-time craft. alreadyHasAsGood only skips for
            // now and is asked again on the next pass.
            if (npc.hasCraftedGear(gear[i])) continue;
            if (alreadyHasAsGood(gear[i])) continue;
            if (available >= cost[i]) {
                npc.consumeMineral(material, cost[i]);
                didSomething = true;
                equipBest(level, gear[i]);
                npc.markGearCrafted(gear[i]);
                IWOMod.LOGGER.info("[PlayerMimic] {} crafted {} (spent {} {})",
                        npc.getLogName(), gear[i], cost[i], material);
                return true;
            }
        }
        return false;
    }

    /** Stone tool materials in the pack; unlimited in debug-creative. */
    private int stoneToolMaterial() {
        // In debug-creative the count is unlimited and spending does nothing, so stone tools cost
        // nothing.
        if (npc.isDebugCreative()) return Integer.MAX_VALUE;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return 0;
        return inv.countMatching(s -> s.m_204117_(ItemTags.f_13165_));
    }

    /** Removes {@code n} stone tool materials from the pack. */
    private void spendStoneToolMaterial(int n) {
        if (npc.isDebugCreative()) return;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return;
        // Spreads the cost across stacks in slot order. For example, n=2 with stacks of 1 and 5
        // leaves 0 and 4. If the pack holds less than n, it takes what there is.
        for (int i = 0; i < inv.m_6643_() && n > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_204117_(ItemTags.f_13165_)) {
                int take = Math.min(n, s.m_41613_());
                s.m_41774_(take);
                if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
                n -= take;
            }
        }
    }

    /** Crafts the next stone tool not made yet; once none is left or material
     *  runs short, the stone set counts as done. */
    private void craftStoneTools(ServerLevel level) {
        // Five tools at 2 material each: 10 for the full set, made one tool per call.
        Item[] tools = { Items.f_42427_, Items.f_42425_, Items.f_42428_, Items.f_42426_, Items.f_42429_ };
        for (Item tool : tools) {
            if (npc.hasCraftedGear(tool)) continue;
            if (stoneToolMaterial() < 2) break;
            int before = npc.getStoneCount();
            spendStoneToolMaterial(2);
            didSomething = true;
            equipBest(level, tool);
            npc.markGearCrafted(tool);
            IWOMod.LOGGER.info("[PlayerMimic] {} crafted {} \u2014 stone {}->{}",
                    npc.getLogName(), tool, before, npc.getStoneCount());
            return;
        }
        npc.setHasStoneTools(true);
    }

    /** One-off utility crafts: furnace, anvil, jukebox, and cut copper from spare ingots. */
    private boolean tryCraftUtilities(ServerLevel level) {
        // At most one craft per call, tried in this order.
        if (npc.getStoneCount() >= 8 && !npc.hasCraftedGear(Items.f_41962_)) {
            npc.consumeStone(8);
            npc.markGearCrafted(Items.f_41962_);
            npc.addBuildingBlock(Items.f_41962_, 1);
            IWOMod.LOGGER.info("[PlayerMimic] {} crafted extra furnace", npc.getLogName());
            return true;
        }
        if (npc.getMineral(Items.f_42416_) >= 10 && !npc.hasCraftedGear(Items.f_42146_)) {
            npc.consumeMineral(Items.f_42416_, 10);
            npc.markGearCrafted(Items.f_42146_);
            npc.addBuildingBlock(Items.f_42146_, 1);
            IWOMod.LOGGER.info("[PlayerMimic] {} crafted anvil", npc.getLogName());
            return true;
        }
        if (npc.getMineral(Items.f_42415_) >= 1 && npc.getWoodCount() >= 2
                && !npc.hasCraftedGear(Items.f_41984_)) {
            npc.consumeMineral(Items.f_42415_, 1);
            npc.consumeWood(2);
            npc.markGearCrafted(Items.f_41984_);
            npc.addBuildingBlock(Items.f_41984_, 1);
            IWOMod.LOGGER.info("[PlayerMimic] {} crafted jukebox", npc.getLogName());
            return true;
        }
        // No markGearCrafted here, so this repeats on every pass while 9 or more remain. For
        // example, 27 become 12 over three passes.
        if (npc.getMineral(Items.f_151052_) >= 9) {
            MimicInventory buildInv = npc.getInventory();
            if (buildInv != null) {
                npc.consumeMineral(Items.f_151052_, 9);
                buildInv.add(Items.f_151004_, 4);
                IWOMod.LOGGER.info("[PlayerMimic] {} compacted 9 copper ingots into cut copper for building",
                        npc.getLogName());
                return true;
            }
        }
        return false;
    }

    /** Armour is worn unless the worn piece scores higher, in which case it goes
     *  into the pack. Tools go into the pack, and into the main hand only when
     *  the pack can't take them. */
    private void equipBest(ServerLevel level, Item crafted) {
        ItemStack newItem = new ItemStack(crafted);
        EquipmentSlot slot = getSlotFor(crafted);
        if (slot != EquipmentSlot.MAINHAND) {
            GearScore.Taste taste = GearScore.tasteOf(npc);
            int worn = GearScore.armor(npc.m_6844_(slot), taste);
            // The test is strictly greater, so on a tie the new piece is worn.
            if (worn > GearScore.armor(newItem, taste)) {
                MimicInventory inv = npc.getInventory();
                if (inv != null) {
                    inv.add(crafted, 1);
                }
                return;
            }
            if (!npc.m_6844_(slot).m_41619_()) npc.stow(npc.m_6844_(slot).m_41777_());
            npc.m_8061_(slot, newItem);
            ClientboundSetEquipmentPacket pkt =
                new ClientboundSetEquipmentPacket(npc.m_19879_(), List.of(Pair.of(slot, newItem)));
            broadcast(level, pkt);
            return;
        }
        MimicInventory inv = npc.getInventory();
        if (inv != null) {
            // add returns the amount left over, and 0 means the pack took the tool. With no pack,
            // or a full one, the tool goes into the main hand instead.
            int loose = inv.add(crafted, 1);
            if (loose == 0) return;
        }
        if (!npc.m_6844_(slot).m_41619_()) npc.stow(npc.m_6844_(slot).m_41777_());
        npc.m_8061_(slot, newItem);
        ClientboundSetEquipmentPacket pkt =
            new ClientboundSetEquipmentPacket(npc.m_19879_(), List.of(Pair.of(slot, newItem)));
        broadcast(level, pkt);
    }

    /** Which body slot a crafted item belongs on. */
    private EquipmentSlot getSlotFor(Item item) {
        if (item instanceof ArmorItem a) return a.m_40402_();
        // Items that aren't ArmorItem get their slot from their string form; anything unmatched is
        // a hand item.
        String n = item.toString().toLowerCase();
        if (n.contains("helmet"))     return EquipmentSlot.HEAD;
        if (n.contains("chestplate")) return EquipmentSlot.CHEST;
        if (n.contains("leggings"))   return EquipmentSlot.LEGS;
        if (n.contains("boots"))      return EquipmentSlot.FEET;
        return EquipmentSlot.MAINHAND;
    }

    /** Does the mimic already own something at least this good — armour for the
     *  same slot, worn or packed, or its best pickaxe, sword or axe? */
    private boolean alreadyHasAsGood(Item itemType) {
        if (itemType instanceof ArmorItem a) {
            GearScore.Taste taste = GearScore.tasteOf(npc);
            int best = GearScore.armor(npc.m_6844_(a.m_40402_()), taste);
            MimicInventory inv = npc.getInventory();
            if (inv != null) {
                for (int i = 0; i < inv.m_6643_(); i++) {
                    ItemStack s = inv.m_8020_(i);
                    if (s.m_41619_()) continue;
                    if (s.m_41720_() instanceof ArmorItem o
                            && o.m_40402_() == a.m_40402_()) {
                        best = Math.max(best, GearScore.armor(s, taste));
                    }
                }
            }
            // Ties count as owned, so an equal piece is skipped in tryCraftTier.
            return best >= GearScore.armor(new ItemStack(itemType), taste);
        }
        int mine;
        if (itemType instanceof PickaxeItem) {
            mine = GearScore.weapon(npc.getBestPickaxe());
        } else if (itemType instanceof SwordItem) {
            mine = GearScore.weapon(npc.getBestSword());
        } else if (itemType instanceof AxeItem) {
            mine = GearScore.weapon(npc.getBestAxe());
        } else {
            // Any other item type never counts as owned.
            return false;
        }
        return mine >= GearScore.weapon(itemType);
    }

    private void unequip(ServerLevel level) {
        // Nothing to take off — crafted gear is already worn or packed.
    }

    // -------------------------------------------------------------------------
    // Phase: STORE — bank the minerals in the chest
    // -------------------------------------------------------------------------

    private void tickStore(ServerLevel level) {
        if (chestPos == null) { phase = Phase.DONE; return; }
        double distSq = npc.m_20183_().m_123331_(chestPos);
        if (distSq > 6.0) {
            if (++navTimer > NAV_TIMEOUT_TICKS) { navTimer = 0; phase = Phase.DONE; return; }
            walk.to(level, npc, chestPos, 1.0, 2.4);
            return;
        }
        npc.m_21573_().m_26573_();
        level.m_5594_(null, chestPos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5f, 1.0f);
        npc.storeAllMineralsInChest();
        level.m_5594_(null, chestPos, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.5f, 1.0f);
        phase = Phase.DONE;
    }

    private void advancePhase() {
        phase = switch (phase) {
            case GO_TO_FURNACE -> Phase.GO_TO_TABLE;
            case GO_TO_TABLE   -> Phase.STORE;
            default            -> Phase.DONE;
        };
    }

    // -------------------------------------------------------------------------
    // Block search
    // -------------------------------------------------------------------------

    private BlockPos findBlock(Block block) {
        BlockPos origin = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        List<BlockPos> found = new ArrayList<>();
        // Same box as stationNear: 41 by 41 by 11 = 18,491 positions scanned.
        for (BlockPos pos : BlockPos.m_121940_(
                origin.m_7918_(-SEARCH_RADIUS, -2, -SEARCH_RADIUS),
                origin.m_7918_( SEARCH_RADIUS,  8,  SEARCH_RADIUS))) {
            if (npc.m_9236_().m_8055_(pos).m_60713_(block) && !unreachableStations.contains(pos))
                found.add(pos.m_7949_());
        }
        if (found.isEmpty()) return null;
        // Workplace rule: one station, one craftsman.
        if (npc.m_9236_() instanceof ServerLevel level) {
            // busyStation is set only when stations exist but every one is taken. Finding none
            // leaves it unchanged.
            if (Workplaces.allTaken(level, npc, found)) {
                busyStation = true;  // it exists, just occupied
                return null;
            }
            // The claim is made here, at session start, and held until m_8041_.
            BlockPos pick = Workplaces.nearestFree(level, npc, found);
            Workplaces.take(level, pick, npc);
            return pick;
        }
        // Outside a server level no claim is made, and the first block found in scan order wins.
        return found.get(0);
    }

    /** Push a packet that swings the npc's main arm — visible to all nearby players. */
    private void sendSwing(ServerLevel level) {
        broadcast(level, new ClientboundAnimatePacket(npc, 0));
    }

    /** Sends a packet to every player within 64 blocks of the npc in this level. */
    private void broadcast(ServerLevel level, Packet<?> pkt) {
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // Only players in the same level with a squared distance below 4096, which is within
            // 64 blocks.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 64 * 64)
                sp.f_8906_.m_9829_(pkt);
        }
    }

    private boolean isNight(ServerLevel level) {
        // Time of day within a 24000-tick day. Values from 12541 to 23999 count as night, so the
        // goal waits from then until the day wraps.
        return level.m_46468_() % 24000L >= 12541L;
    }
}
