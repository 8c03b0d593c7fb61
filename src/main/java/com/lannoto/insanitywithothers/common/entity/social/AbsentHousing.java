package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuildProvisioner;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.HouseDesign;
import com.lannoto.insanitywithothers.common.entity.building.HousePlans;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Catches an NPC's house building up over the days it spent unloaded: it fells
 * trees, digs stone and sand, smelts glass and lays a daily budget of blocks
 * on its house, paid for from its own stock.
 */
public final class AbsentHousing {

    /** Glass smelted per piece of coal or charcoal. */
    private static final int SMELTS_PER_COAL = 8;
    /** No more glass is smelted once the inventory holds this much. */
    private static final int GLASS_CAP = 16;
    /** Once anything was felled within this range, the search stops there. */
    private static final int TREE_RANGE = 24;
    /** Farthest ring searched for trees. */
    private static final int WIDE_TREE_RANGE = 40;
    /** Most logs taken from a single tree. */
    private static final int MAX_TRUNK = 24;
    /** Base material units needed before the next tier is started. */
    private static final int START_TIER_UNITS = 32; // eight logs' worth
    /** Plank units kept in stock beyond what the current house still needs. */
    private static final int WOOD_RESERVE = 256;

    private AbsentHousing() { }

    private static int logsPerDay() { return com.lannoto.insanitywithothers.common.entity.social.AbsentRates.logsPerDay(); }
    private static int minePerDay() { return com.lannoto.insanitywithothers.common.entity.social.AbsentRates.stoneCutPerDay(); }
    private static int sandPerDay() { return com.lannoto.insanitywithothers.common.entity.social.AbsentRates.sandPerDay(); }
    private static int blocksLaidPerDay() { return com.lannoto.insanitywithothers.common.entity.social.AbsentRates.blocksLaidPerDay(); }

    /**
     * Advance this NPC by {@code days} days of absence.
     *
     * @return false if the NPC is mid-upgrade and its days are kept for a later
     *         sweep; true otherwise
     */
    public static boolean catchUp(ServerLevel level, PlayerMimic npc, int days) {
        // A true return means no days are kept: zero or negative days, a null NPC, or one failing
        // m_6084_ is treated as fully caught up.
        if (days <= 0 || npc == null || !npc.m_6084_()) return true;

        // A dirt shack in progress counts as finished after an absence.
        if (npc.isBuildingHouse()) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Absence] {} was part-way through its dirt shack — {} day(s) is long enough that it finished and moved on",
                    npc.getBaseName(), days);
            npc.setBuildingHouse(false);
            npc.setBuildResumeIndex(-1);
        }
        // An upgrade in progress keeps its days for the next sweep
        if (npc.isUpgradingHouse()) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Absence] {} is mid-upgrade right now — its {} day(s) are kept for the next sweep",
                    npc.getBaseName(), days);
            // The only false return. Nothing has been gathered or built by this point, so the
            // whole absence is still owed.
            return false;
        }
        // Captive, hired or riding NPCs do nothing while away
        if (npc.isCaptive() || npc.isHired() || npc.m_20159_()) return true;

        // Faction members are handled elsewhere.
        if (FactionManager.get(level).getFactionOf(npc.m_20148_()) != null) {
            return true;
        }

        BlockPos home = npc.getHousePos();
        // Without a home the NPC only fells trees.
        if (home == null) {
            // Passing a null origin turns off the footprint exclusion; the search is centred on
            // the NPC itself.
            int felled = fellTrees(level, npc, days * logsPerDay(), null, 0);
            if (felled > 0) com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Absence] {} felled {} log(s) over {} day(s) — it still has nowhere to build",
                    npc.getBaseName(), felled, days);
            return true;
        }

        // Fell only what the house still needs plus the reserve, bounded by time
        int wantLogs = woodStillWanted(level, npc, home, days);
        int felled = fellTrees(level, npc, wantLogs, home, houseExtent(npc));

        // Stone dug while away
        int stone = 0;
        // Only what the inventory accepts is counted; the part of a stack that doesn't fit is left
        // out of the stone total.
        for (ItemStack st : AbsentMining.digForSelf(level, npc, days * minePerDay())) {
            int left = npc.getInventory().add(st.m_41720_(), st.m_41613_());
            stone += st.m_41613_() - left;
        }

        // Sand for glass, capped per absence
        int wantSand = Math.min(days * sandPerDay(), 32);
        int sand = digSand(level, npc, wantSand, home, houseExtent(npc));

        // Smelting needs a furnace in the inventory or near the home.
        int glass = smeltGlass(level, npc);

        HouseTier now = HouseTier.fromLevel(npc.getHouseTier());
        int resume = npc.getBuildResumeIndex();
        HouseTier build = now;
        // Move on to the next tier only when nothing is mid-build and both the
        // base material and the trim for it are owned
        if (resume < 0 && !now.isMax()) {
            HouseTier next = now.next();
            if (BuildMaterials.ownedBaseUnits(npc, next) >= START_TIER_UNITS
                    && trimOwned(npc, next) >= BuildMaterials.trimPrice(next)) {
                build = next;
            }
        }
        // The shack is pulled down only when leaving the dirt tier, and the tier is raised before
        // buildDays so the new design is built from step 0.
        if (resume < 0 && now == HouseTier.DIRT && build.level > now.level) {
            // The dirt shack is torn down to make room for the new house
            int pulled = demolishShack(level, npc, home);
            npc.setPendingHomeSite(null);
            npc.setHouseTier(build.level);
            // scaleOf turns a negative stored scale into 0, so this stores 0 in place of, say, -1.
            npc.setHouseScale(scaleOf(npc));
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Absence] {} pulled down its dirt shack at {} ({} block(s)) to make room for a {}",
                    npc.getBaseName(), home.m_123344_(), pulled, build.name());
        } else if (resume < 0 && build.level > now.level) {
            // Other tiers are upgraded in place
            npc.setHouseTier(build.level);
            npc.setHouseScale(scaleOf(npc));
        }

        Progress p = buildDays(level, npc, home, build, days);

        if (p.laid() == 0) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Absence] {} gathered {} log(s) and {} stone over {} day(s) and laid nothing on its {} house: {}",
                    npc.getBaseName(), felled, stone, days, build.name(), p.why());
            return true;
        }
        String how = p.done()
                ? "and FINISHED it"
                : "paused at step " + npc.getBuildResumeIndex() + " \u2014 " + p.why();
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[Absence] {} worked on its {} house at {} over {} day(s) \u2014 {} block(s) laid, {} (felled {} log(s), cut {} stone, {} sand -> {} glass)",
                npc.getBaseName(), build.name(), home.m_123344_(), days,
                p.laid(), how, felled, stone, sand, glass);
        return true;
    }

    /** Blocks laid during one absence, whether the house is finished, and why it stopped. */
    private record Progress(int laid, boolean done, String why) { }

    /**
     * Advance {@code tier}'s design by {@code days} days of work: a fixed budget
     * of blocks per day, each paid for from the NPC's stock.
     *
     * <p>A shell block that can't be paid for stops the build there; the step
     * index is stored so the next absence resumes from it.
     */
    private static Progress buildDays(ServerLevel level, PlayerMimic npc, BlockPos home, HouseTier tier, int days) {
        HouseDesign design = HousePlans.designFor(npc, tier,
                BuildMaterials.resolve(npc, tier, false), scaleOf(npc), false, null);
        List<HouseDesign.PlaceStep> steps = design.generate(home);
        if (steps.isEmpty()) return new Progress(0, true, "the design is empty");

        int from = npc.getBuildResumeIndex();
        // An index past the end, for example left over from a design with more steps, restarts the
        // build at step 0.
        if (from < 0 || from >= steps.size()) from = 0;

        // Example: 3 days at 10 blocks a day gives a budget of 30.
        int budget = Math.max(1, days) * blocksLaidPerDay();
        boolean table = BuildProvisioner.tableInReach(level, home, 8);
        // Positions already filled before the main pass
        java.util.Set<net.minecraft.core.BlockPos> already = new java.util.HashSet<>();
        // Items that could not be supplied during this absence; not asked for
        // again until a crafting table has been placed
        java.util.Set<net.minecraft.world.item.Item> refused = new java.util.HashSet<>();
        // The pre-pass uses the table block's own step, so the provisioner can already count on a
        // table during the main pass.
        if (!table) {
            // Without a table in reach, the design's crafting table goes in first
            for (HouseDesign.PlaceStep step : steps) {
                if (step.state() == null || step.state().m_60734_() != net.minecraft.world.level.block.Blocks.f_50091_) continue;
                // An unloaded table step is passed over and the next one is tried; the first
                // loaded one ends the pre-pass whether or not it was paid for.
                if (!level.m_46749_(step.pos())) continue;
                // Paid with no refused set, so a failure here does not block the same item in the
                // main pass.
                if (pay(level, npc, step, false)) {
                    level.m_7731_(step.pos(), step.state(), 3);
                    already.add(step.pos().m_7949_());
                    table = true;
                    budget--;
                }
                // only the first table step is tried
                break;
            }
        }

        String why = "the day ran out";
        int i = from;
        while (i < steps.size() && budget > 0) {
            HouseDesign.PlaceStep step = steps.get(i);
            if (step.state() == null || already.contains(step.pos())) { i++; continue; }
            BlockPos at = step.pos();
            // Block states are shared instances, so identity comparison is enough to tell that a
            // cell already matches.
            if (!level.m_46749_(at) || level.m_8055_(at) == step.state()) { i++; continue; }
            // never replace a block entity
            if (level.m_7702_(at) != null) { i++; continue; }
            BlockState existing = level.m_8055_(at);
            if (!existing.m_60795_() && !existing.m_247087_()) {
                // Protected blocks and blocks in the tag checked here are never overwritten, even
                // by shell steps.
                if (BuilderHelpers.isProtectedBlock(existing)
                        || existing.m_204336_(BlockTags.f_13038_)) { i++; continue; }
                // an occupied cell is only replaced by a shell or window step,
                // or when the obstacle may be cleared
                boolean shell = isShell(step) || step.category() == HouseDesign.Category.WINDOW;
                boolean clearable = BuilderHelpers.isClearableObstacle(existing);
                if (!shell && !clearable) { i++; continue; }
            }
            if (!pay(level, npc, step, table, refused)) {
                // A shell block that can't be paid for stops the build here;
                // anything else is skipped.
                if (isShell(step)) {
                    // i is not advanced, so the resume index stored below points at this step and
                    // the next absence retries it first.
                    why = "it ran out of " + tier.name() + " material at step " + i;
                    break;
                }
                // A non-shell step that can't be paid for is passed over for good in this run;
                // refused keeps the same item from being asked for again.
                i++;
                continue;
            }
            // A door is placed as both halves at once; the upper half's own
            // step only counts toward the budget.
            if (step.state().m_61138_(DoorBlock.f_52730_)) {
                net.minecraft.world.level.block.state.properties.DoubleBlockHalf half =
                        step.state().m_61143_(DoorBlock.f_52730_);
                // After the lower half is placed, the upper usually already matches and is skipped
                // at 209 without spending budget; this branch runs only when it doesn't.
                if (half == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) {
                    budget--;
                } else {
                    // Flag 2 sends the change to clients without neighbour updates, so the first
                    // half isn't checked for its partner before the second half is set.
                    level.m_7731_(at, step.state(), 2);
                    level.m_7731_(at.m_7494_(), step.state()
                            .m_61124_(DoorBlock.f_52730_,
                                    net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 2);
                    budget--;
                }
            } else if (step.state().m_204336_(BlockTags.f_13038_)
                    && step.state().m_61138_(net.minecraft.world.level.block.BedBlock.f_49440_)) {
                // Beds are placed as a pair; the foot becomes the NPC's bed position.
                BuilderHelpers.placeBedPair(level, at, step.state());
                if (step.state().m_61143_(net.minecraft.world.level.block.BedBlock.f_49440_)
                        == net.minecraft.world.level.block.state.properties.BedPart.FOOT) {
                    // Only the foot half sets the bed position; a step for the head half places
                    // the pair but leaves the bed position alone.
                    npc.setBedPos(at.m_7949_());
                }
                budget--;
            } else {
                level.m_7731_(at, step.state(), 3);
                // with a crafting table standing, earlier refusals may now be craftable
                if (step.state().m_60734_() == net.minecraft.world.level.block.Blocks.f_50091_) {
                    table = true;
                    // Cleared so items refused for lack of a table are asked for again.
                    refused.clear();
                }
                budget--;
            }
            i++;
        }

        // Tidying runs only when at least one block was laid, the pre-pass table included.
        if (budget < Math.max(1, days) * blocksLaidPerDay()) {
            // Runs after placing so the leaves and vines inside the finished area are removed, not
            // just those in cells the steps overwrote.
            clearFoliageInside(level, steps);
            openDoorway(level, design, home);
            // a faction member's house gets the faction banner
            Faction fac = FactionManager.get(level).getFactionOf(npc.m_20148_());
            if (fac != null) {
                com.lannoto.insanitywithothers.common.entity.village.FactionBannerPlacer
                        .placeHouseBanner(level, fac, design, home);
            }
        }

        // True only when the loop walked off the end; a break on a shell step or running out of
        // budget leaves it false.
        boolean done = i >= steps.size();
        if (done) {
            // Once every step has run, fill remaining gaps in the shell from
            // stock; a gap that can't be paid for keeps the build unfinished.
            int patched = 0;
            // This pass ignores the budget and may drive it negative, so laid can exceed the daily
            // figure. Example: a budget of 20 fully spent plus 3 patched gives budget -3 and laid
            // 23.
            for (HouseDesign.PlaceStep step : steps) {
                if (step.state() == null || !isShell(step)) continue;
                BlockPos at = step.pos();
                if (!level.m_46749_(at)) continue;
                BlockState st = level.m_8055_(at);
                // Only air or replaceable cells count as gaps; any other block already there is
                // left.
                if (!st.m_60795_() && !st.m_247087_()) continue;
                // A failed gap leaves done false with i equal to steps.size(), so the next absence
                // resets to step 0 and walks the whole list again.
                if (!pay(level, npc, step, table, refused)) { done = false; break; }
                level.m_7731_(at, step.state(), 3);
                patched++;
                budget--;
            }
            if (patched > 0) com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Absence] {} patched {} structural gap(s) on the last pass", npc.getBaseName(), patched);
        }
        if (done) {
            npc.setBuildResumeIndex(-1);
        } else {
            npc.setBuildResumeIndex(i);
        }
        int laid = blocksLaidPerDay() * Math.max(1, days) - budget;
        return new Progress(laid, done, done ? "finished" : why);
    }

    /**
     * @param table whether a crafting table is in reach
     */
    private static boolean pay(ServerLevel level, PlayerMimic npc, HouseDesign.PlaceStep step, boolean table) {
        return pay(level, npc, step, table, null);
    }

    /**
     * Pays for one step from the NPC's stock. {@code refused} holds items that
     * could not be supplied during this absence, so they are not asked for
     * again; it may be null.
     */
    private static boolean pay(ServerLevel level, PlayerMimic npc, HouseDesign.PlaceStep step,
            boolean table, java.util.Set<net.minecraft.world.item.Item> refused) {
        BlockState st = step.state();
        // Beds are free even when they are not free for any other reason.
        if (st.m_204336_(BlockTags.f_13038_)) return true; // beds cost nothing
        Block block = st.m_60734_();
        // Earth blocks cost one dirt each, nothing in debug creative.
        if (BuildMaterials.isEarthBlock(block)) {
            // Earth blocks never go through the provisioner, so refused and the table flag don't
            // apply to them.
            if (npc.isDebugCreative()) return true;
            if (npc.getDirtCount() <= 0) return false;
            npc.consumeDirt(1);
            return true;
        }
        net.minecraft.world.item.Item item = block.m_5456_();
        if (item == null || item == net.minecraft.world.item.Items.f_41852_) {
            // Blocks without an item are free, except this one, which is paid
            // for with a stand-in item.
            if (block == net.minecraft.world.level.block.Blocks.f_50082_) {
                item = net.minecraft.world.item.Items.f_42000_;
            } else return true;
        }
        // A refused item fails at once without calling the provisioner again during this absence.
        if (refused != null && refused.contains(item)) {
            return false;
        }
        boolean got = BuildProvisioner.provideOne(npc, level, item, table);
        if (!got && refused != null) {
            refused.add(item);
        }
        return got;
    }

    private static int scaleOf(PlayerMimic npc) {
        return npc.getHouseScale() >= 0 ? npc.getHouseScale() : 0;
    }

    /**
     * Digs up to {@code wanted} surface sand blocks in growing rings around the
     * house (or the NPC) into its inventory, keeping clear of the house and of
     * known buildings.
     *
     * @return items gained
     */
    private static int digSand(ServerLevel level, PlayerMimic npc, int wanted,
                               BlockPos houseOrigin, int houseExtent) {
        if (wanted <= 0) return 0;
        BlockPos around = houseOrigin != null ? houseOrigin : npc.m_20183_();
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        int got = 0;
        // Rings are square: ring r holds the 8·r columns whose larger offset is exactly r, so
        // nearer sand is always taken first. Ring 40 is the limit.
        for (int r = 1; r <= 40 && got < wanted; r++) {
            for (int dx = -r; dx <= r && got < wanted; dx++) {
                for (int dz = -r; dz <= r && got < wanted; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = around.m_123341_() + dx;
                    int z = around.m_123343_() + dz;
                    // keep clear of the house footprint
                    if (houseOrigin != null
                            && Math.abs(x - houseOrigin.m_123341_()) <= houseExtent + 1
                            && Math.abs(z - houseOrigin.m_123343_()) <= houseExtent + 1) continue;
                    BlockPos top = level.m_5452_(
                            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            new BlockPos(x, around.m_123342_(), z)).m_7495_();
                    if (!level.m_46749_(top)) continue;
                    BlockState st = level.m_8055_(top);
                    if (!st.m_204336_(net.minecraft.tags.BlockTags.f_13029_)) continue;
                    // never dig inside a known building
                    if (com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas.get(level).containing(level, top) != null) continue;
                    // A full inventory ends the whole dig rather than skipping the block, so no
                    // sand is removed without being collected.
                    if (inv != null && !npc.isDebugCreative()
                            && !inv.canAccept(st.m_60734_().m_5456_(), 1)) return got;
                    for (ItemStack drop : net.minecraft.world.level.block.Block.m_49874_(st, level, top, null, null,
                            new ItemStack(net.minecraft.world.item.Items.f_42384_))) {
                        if (inv != null) inv.add(drop.m_41720_(), drop.m_41613_());
                        got += drop.m_41613_();
                    }
                    // The block is removed only after its drops have been collected.
                    level.m_7731_(top, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
        return got;
    }

    /**
     * Smelts the NPC's sand into glass, burning coal or charcoal (one per
     * {@link #SMELTS_PER_COAL} pieces) or one burnable item per piece, up to
     * {@link #GLASS_CAP} glass. Debug-creative NPCs and NPCs without a furnace
     * make none.
     *
     * @return glass made
     */
    private static int smeltGlass(ServerLevel level, PlayerMimic npc) {
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        // Debug-creative NPCs smelt nothing here.
        if (inv == null || npc.isDebugCreative()) return 0;
        if (!hasFurnace(level, npc)) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Absence] {} had sand but no furnace to smelt it in — no glass",
                    npc.getBaseName());
            return 0;
        }
        int made = 0;
        // Fuel left over from a coal piece is dropped when the loop ends. Example: 3 sand on one
        // coal uses 3 of its 8 smelts and wastes the other 5.
        int fuelLeft = 0;
        while (inv.count(net.minecraft.world.item.Items.f_41830_) > 0
                && inv.count(net.minecraft.world.item.Items.f_41904_) < GLASS_CAP) {
            if (!inv.canAccept(net.minecraft.world.item.Items.f_41904_, 1)) break; // stash full
            if (fuelLeft <= 0) {
                if (inv.count(net.minecraft.world.item.Items.f_42413_) > 0) {
                    inv.consume(net.minecraft.world.item.Items.f_42413_, 1);
                    fuelLeft = SMELTS_PER_COAL;
                } else if (inv.count(net.minecraft.world.item.Items.f_42414_) > 0) {
                    inv.consume(net.minecraft.world.item.Items.f_42414_, 1);
                    fuelLeft = SMELTS_PER_COAL;
                } else if (inv.countMatching(s -> s.m_204117_(net.minecraft.tags.ItemTags.f_13182_)) > 0) {
                    inv.consumeMatching(s -> s.m_204117_(net.minecraft.tags.ItemTags.f_13182_), 1);
                    fuelLeft = 1;
                } else break;
            }
            inv.consume(net.minecraft.world.item.Items.f_41830_, 1);
            if (inv.add(net.minecraft.world.item.Items.f_41904_, 1) > 0) {
                break; // stash full
            }
            fuelLeft--;
            made++;
        }
        if (made > 0) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Absence] {} smelted {} sand into glass while nobody was watching",
                    npc.getBaseName(), made);
        }
        return made;
    }

    /**
     * Logs an absent NPC goes out for: enough to cover the blocks its current
     * house still lacks plus {@link #WOOD_RESERVE}, less the plank units it
     * already has, and never more than the days allow.
     */
    private static int woodStillWanted(ServerLevel level, PlayerMimic npc, BlockPos home, int days) {
        int byTime = days * logsPerDay();
        HouseTier tier = HouseTier.fromLevel(npc.getHouseTier());
        int missing = home == null ? 0 : costAt(level, npc, tier);
        int have = BuildMaterials.plankUnits(npc);
        int wantUnits = missing + WOOD_RESERVE - have;
        if (wantUnits <= 0) return 0;
        // Rounds up to whole logs, then caps by time. Example: 40 missing + 256 reserve - 100
        // owned = 196 units, which gives 49 logs.
        return Math.min(byTime, (wantUnits + 3) / 4); // 1 log = 4 units
    }

    /**
     * Clears the two cells above the door position when something solid other
     * than a door fills them, so the house can be entered.
     */
    private static void openDoorway(ServerLevel level, HouseDesign design, BlockPos home) {
        BlockPos foot = design.doorPos(home);
        int cleared = 0;
        for (int dy = 1; dy <= 2; dy++) {
            // Only the two cells above the door position are checked; the door position itself is
            // left as it is.
            BlockPos p = foot.m_6630_(dy);
            if (!level.m_46749_(p)) continue;
            BlockState st = level.m_8055_(p);
            if (st.m_60795_() || st.m_247087_()) continue;
            if (st.m_61138_(DoorBlock.f_52730_)) continue; // the door itself
            level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            cleared++;
        }
        if (cleared > 0) com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[Absence] the house at {} had no way in — opened its doorway at {}",
                home.m_123344_(), foot.m_123344_());
    }

    /** Whether the NPC carries a furnace or one stands in or near its house. */
    private static boolean hasFurnace(ServerLevel level, PlayerMimic npc) {
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        if (inv != null && inv.count(net.minecraft.world.item.Items.f_41962_) > 0) return true;
        BlockPos home = npc.getHousePos();
        if (home == null) return false;
        // At least 8 blocks even for a small house.
        int r = Math.max(8, houseExtent(npc));
        // The box spans -2 to r on x and z and -2 to 6 on y around the home, so it reaches further
        // on the positive side. With r = 8 that is 11 × 9 × 11 positions.
        for (BlockPos p : BlockPos.m_121940_(home.m_7918_(-2, -2, -2), home.m_7918_(r, 6, r))) {
            if (level.m_46749_(p) && level.m_8055_(p).m_60713_(net.minecraft.world.level.block.Blocks.f_50094_)) return true;
        }
        return false;
    }

    /**
     * Removes leaves and vines inside the bounding box of the design's steps,
     * without drops.
     */
    private static void clearFoliageInside(ServerLevel level, List<HouseDesign.PlaceStep> steps) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (HouseDesign.PlaceStep s : steps) {
            BlockPos p = s.pos();
            minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_());
            minY = Math.min(minY, p.m_123342_()); maxY = Math.max(maxY, p.m_123342_());
            minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_());
        }
        // Only true for an empty step list.
        if (minX > maxX) return;
        int cleared = 0;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ))) {
            if (!level.m_46749_(p)) continue;
            BlockState st = level.m_8055_(p);
            // Removed with flag 2 and no drops, so nothing is gained from clearing.
            if (!st.m_204336_(BlockTags.f_13035_) && st.m_60734_() != net.minecraft.world.level.block.Blocks.f_50191_) continue;
            level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
            cleared++;
        }
        if (cleared > 0) com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[Absence] cleared {} leaf/vine block(s) left inside the house", cleared);
    }

    /**
     * Steps that hold the build up when they can't be paid for: STRUCTURE and
     * ROOF only.
     */
    private static boolean isShell(HouseDesign.PlaceStep step) {
        return step.category() == HouseDesign.Category.STRUCTURE
                || step.category() == HouseDesign.Category.ROOF;
    }

    /**
     * Trim units for {@code t} in the NPC's inventory; zero when the tier needs
     * no trim, unlimited for debug-creative NPCs.
     */
    private static int trimOwned(PlayerMimic npc, HouseTier t) {
        // Zero for a tier needing no trim, which still satisfies a price of zero or less.
        if (BuildMaterials.trimPrice(t) <= 0) return 0;
        if (npc.isDebugCreative()) return Integer.MAX_VALUE;
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        if (inv == null) return 0;
        int n = 0;
        for (int s = 0; s < inv.m_6643_(); s++) {
            net.minecraft.world.item.ItemStack st = inv.m_8020_(s);
            if (!st.m_41619_()) n += st.m_41613_() * BuildMaterials.trimUnits(st.m_41720_(), t);
        }
        return n;
    }

    /** Farthest horizontal reach of this NPC's house: the larger of its current and next-tier design. */
    public static int houseExtent(PlayerMimic npc) {
        HouseTier tier = HouseTier.fromLevel(npc.getHouseTier());
        HouseDesign design = HousePlans.designFor(npc, tier, BuildMaterials.resolve(npc, tier, false),
                scaleOf(npc), false, null);
        // Takes both the width and the depth of both designs, so houseExtent is the larger of the
        // two sizes of whichever design is bigger.
        int wider = design.getWidth();
        if (!tier.isMax()) {
            HouseTier next = tier.next();
            HouseDesign nextDesign = HousePlans.designFor(npc, next,
                    BuildMaterials.resolve(npc, next, false), scaleOf(npc), false, null);
            wider = Math.max(wider, Math.max(nextDesign.getWidth(), nextDesign.getDepth()));
        }
        return Math.max(wider, Math.max(design.getWidth(), design.getDepth()));
    }

    /**
     * Pulls down the starter shack: every {@link BuilderHelpers#isStarterShackBlock}
     * block in the 5 wide, 4 high box at the shack's origin. Drops go to the
     * NPC's inventory.
     * @return blocks cleared
     */
    private static int demolishShack(ServerLevel level, PlayerMimic npc, BlockPos shackOrigin) {
        int gone = 0;
        // A fixed 5 × 5 × 4 box from the origin toward positive x and z, whatever the shack's real
        // size.
        for (int y = 0; y <= 3; y++) {
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) {
                BlockPos p = shackOrigin.m_7918_(x, y, z);
                if (!level.m_46749_(p)) continue;
                BlockState st = level.m_8055_(p);
                // Blocks with a block entity are never pulled down.
                if (st.m_60795_() || level.m_7702_(p) != null) continue;
                if (!BuilderHelpers.isStarterShackBlock(st)) continue;
                for (ItemStack drop : net.minecraft.world.level.block.Block.m_49874_(st, level, p, null,
                        null, new ItemStack(net.minecraft.world.item.Items.f_42384_))) {
                    npc.getInventory().add(drop.m_41720_(), drop.m_41613_());
                }
                level.m_7731_(p, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);
                gone++;
            }
        }
        return gone;
    }

    /**
     * Fells trees in growing rings around the NPC's home (or the NPC) until
     * {@code wanted} logs are gathered. Trunks are removed and their logs go to
     * the NPC.
     *
     * @param houseOrigin the house origin, or null for an NPC without a home;
     *                    trees within the house footprint are left standing
     * @param houseExtent how far the house reaches from that origin
     * @return logs gained
     */
    private static int fellTrees(ServerLevel level, PlayerMimic npc, int wanted,
                                 BlockPos houseOrigin, int houseExtent) {
        if (wanted <= 0) return 0;
        // Centred on the stored home when there is one; houseOrigin is used only for the footprint
        // exclusion.
        BlockPos around = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        int got = 0;
        Set<Long> done = new HashSet<>();
        // At most 40 rings, 6560 columns; the check after the loop stops at ring 24 when something
        // was felled.
        for (int r = 1; r <= WIDE_TREE_RANGE && got < wanted; r++) {
            for (int dx = -r; dx <= r && got < wanted; dx++) {
                for (int dz = -r; dz <= r && got < wanted; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos col = new BlockPos(around.m_123341_() + dx,
                            around.m_123342_(), around.m_123343_() + dz);
                    if (!level.m_46749_(col)) continue;
                    // skip columns inside the house footprint
                    if (houseOrigin != null
                            && Math.abs(col.m_123341_() - houseOrigin.m_123341_()) <= houseExtent + 1
                            && Math.abs(col.m_123343_() - houseOrigin.m_123343_()) <= houseExtent + 1) continue;
                    if (com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas
                            .get(level).containing(level, col) != null) continue; // inside a known building
                    BlockPos base = trunkBase(level, col);
                    // The packed position of the base keeps a trunk reached from several columns
                    // from being felled twice.
                    if (base == null || !done.add(base.m_121878_())) continue;
                    // Passing what is still wanted keeps the total from going far past the target;
                    // a drop bigger than one can still overshoot it.
                    got += fellTrunk(level, npc, base, wanted - got);
                }
            }
            // once something was felled within the near range, don't reach further out
            if (r == TREE_RANGE && got > 0) break;
        }
        return got;
    }

    /**
     * Bottom log of the first trunk found in this column; null if there is none,
     * if the trunk rests on planks or logs, or if it is part of a structure.
     */
    private static BlockPos trunkBase(ServerLevel level, BlockPos col) {
        // Scans from 6 above to 6 below the centre's height, top first, so the highest log in that
        // range is the one followed down.
        for (int dy = 6; dy >= -6; dy--) {
            BlockPos p = col.m_6630_(dy);
            if (!level.m_8055_(p).m_204336_(BlockTags.f_13106_)) continue;
            while (level.m_8055_(p.m_7495_()).m_204336_(BlockTags.f_13106_)) p = p.m_7495_();
            BlockState under = level.m_8055_(p.m_7495_());
            // A trunk resting on either tag checked here is treated as built timber, not a tree.
            if (under.m_204336_(BlockTags.f_13090_) || under.m_204336_(BlockTags.f_13106_)) return null;
            // Built timber is not a tree; never fell it.
            if (BuilderHelpers.isStructure(level, p)) return null;
            return p;
        }
        return null;
    }

    /** Fells the trunk and attached branches from {@code base}, giving the NPC the logs. */
    private static int fellTrunk(ServerLevel level, PlayerMimic npc, BlockPos base, int wanted) {
        int taken = 0;
        Deque<BlockPos> stack = new ArrayDeque<>();
        stack.push(base);
        Set<Long> seen = new HashSet<>();
        // Depth-first with a seen set; stops at wanted or MAX_TRUNK logs, whichever comes first.
        while (!stack.isEmpty() && taken < wanted && taken < MAX_TRUNK) {
            BlockPos p = stack.pop();
            if (!seen.add(p.m_121878_())) continue;
            if (!level.m_46749_(p)) continue;
            BlockState st = level.m_8055_(p);
            if (!st.m_204336_(BlockTags.f_13106_)) continue;
            // a full inventory ends the chop instead of losing the log
            com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
            // Returns before breaking the block, so no log is destroyed without being kept.
            if (inv != null && !npc.isDebugCreative()
                    && !inv.canAccept(st.m_60734_().m_5456_(), 1)) return taken;
            List<ItemStack> drops = net.minecraft.world.level.block.Block.m_49874_(
                    st, level, p, level.m_7702_(p), null, new ItemStack(net.minecraft.world.item.Items.f_42386_));
            // Drops are worked out before the block is removed, since they depend on its state.
            level.m_7731_(p, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);
            for (ItemStack drop : drops) {
                npc.addLogItem(drop.m_41720_(), drop.m_41613_());
                taken += drop.m_41613_();
            }
            // straight up, and the four blocks diagonally above for branches
            stack.push(p.m_7494_());
            stack.push(p.m_7494_().m_122012_());
            stack.push(p.m_7494_().m_122019_());
            stack.push(p.m_7494_().m_122029_());
            stack.push(p.m_7494_().m_122024_());
        }
        return taken;
    }

    /** Logs an absent NPC fells over {@code days} at the daily rate. */
    public static int logsFor(int days) {
        return days * logsPerDay();
    }

    /** Stone an absent NPC cuts over {@code days} at the daily rate. */
    public static int stoneFor(int days) { return days * minePerDay(); }

    /**
     * Number of blocks of {@code tier}'s design at the NPC's home that don't
     * match yet, counting loaded positions only. Zero without a home.
     */
    public static int costAt(ServerLevel level, PlayerMimic npc, HouseTier tier) {
        BlockPos home = npc.getHousePos();
        if (home == null) return 0;
        HouseDesign design = HousePlans.designFor(npc, tier,
                BuildMaterials.resolve(npc, tier, false), scaleOf(npc), false, null);
        int left = 0;
        for (HouseDesign.PlaceStep step : design.generate(home)) {
            if (step.state() == null || !level.m_46749_(step.pos())) continue;
            // Unloaded positions are not counted, so a partly loaded house looks cheaper than it
            // is.
            if (level.m_8055_(step.pos()) != step.state()) left++;
        }
        return left;
    }

    /** The step index a paused build resumes from. */
    public static int resumeAt(com.lannoto.insanitywithothers.common.entity.PlayerMimic npc) {
        return npc.getBuildResumeIndex();
    }

    /** Blocks an absent NPC lays per day. */
    public static int blocksPerDay() { return blocksLaidPerDay(); }

}
