package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.common.entity.social.TownTools;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The <b>Blacksmith</b>'s trade. At an anvil the smith first forges tools that
 * faction workers are waiting on, then spends {@link #SET_COST} iron (or
 * diamonds) on a full <b>set</b> of armor — helm, chest, leggings and boots.
 * With a smithy chest the set goes into it; without one it is put on the next
 * soldier in line, or banked as a spare.
 */
public class ArmorSmithGoal extends Goal {

    private final PlayerMimic npc;
    /** Walk planner for the way to the anvil. */
    private final Approach walk = new Approach();
    /**
     * Horizontal reach around the smith; the vertical search is ±4.
     */
    private static final int SEARCH_RADIUS = 16;
    /** How far to look for a soldier to hand the finished set to. */
    private static final int ISSUE_RADIUS = 24;
    /**
     * Work ticks per set before the smith's own scaling.
     */
    private static final int FORGE_TIME = 60;
    /** How often the smith swings the hammer, so the anvil is seen to work as well as heard. */
    private static final int SWING_EVERY = 8;
    /**
     * Start checks skipped after the goal stops.
     */
    private static final int IDLE_COOLDOWN = 200;
    /** Material one full set costs. */
    private static final int SET_COST = 24;

    /**
     * The block being worked at; null ends the goal.
     */
    private BlockPos anvil;
    /**
     * Ticks into the current set or tool; 0 between jobs.
     */
    private int forgeTicks;
    private int cooldown;

    // ─── Tools for a worker waiting on one ──────────────────────────────────
    /** The tool kind a faction worker is waiting on; null when none. */
    private TownTools.Kind toolWaiting = null;
    /** The tool kind being forged this session; null when on armor. */
    private TownTools.Kind toolJob = null;
    /**
     * Start checks left until the next full tool scan.
     */
    private int toolLook = 0;
    /**
     * Set far in the past so the first complaint is logged at once.
     */
    private int toolGripe = -100_000;
    /**
     * Counts ticks between sets; every 40th rechecks tools.
     */
    private int toolRecheck = 0;
    /** Work ticks to forge one tool. */
    private static final int TOOL_TIME = 30;

    public ArmorSmithGoal(PlayerMimic npc) {
        this.npc = npc;
        // MOVE and LOOK, so goals holding either flag do not run alongside this one.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Counts down only on start checks, so 200 checks are skipped after the goal stops.
        if (cooldown > 0) { cooldown--; return false; }
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // Only a real smith works the forge: the Blacksmith role, or smithing
        // held as a second job.
        if (!npc.isDebugSmith()) {
            // Debug smiths skip both the role check and the autonomy check.
            if (!FactionJob.SMITH.coveredByRole(npc.getRole())
                    && !npc.hasSecondaryJob(FactionJob.SMITH)) return false;
            if (!npc.autonomyAllowed()) return false;
        }
        Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
        if (f == null) return false;

        // If a worker is waiting on a tool, forge THAT before any armor
        // question is asked.
        if (--toolLook <= 0) {
            // A full scan runs once every 20 calls. toolLook is set to 0 on stop, so the first
            // call after a stop scans at once.
            toolLook = 20;
            toolWaiting = toolToForge(level, f);
        }
        // While a tool is still wanted, check again every call.
        if (toolWaiting != null) toolWaiting = toolToForge(level, f);
        // A wanted tool becomes a job only when a head material and a handle are on hand.
        toolJob = (toolWaiting != null && toolPlan(level, f, toolWaiting) != null) ? toolWaiting : null;
        if (toolJob != null) {
            anvil = toolBench(level, f);
            // If there is nowhere to forge the tool, the code falls through to the armor path.
            if (anvil == null) { toolJob = null; } // nowhere to forge it
            else {
                // A job is in hand: claim it so other smiths do not forge the same tool.
                claimToolJob(f, toolJob);
                IWOMod.LOGGER.info("[ArmorSmith] {} goes to the anvil at {} to forge a {} for a worker waiting on one",
                        npc.getLogName(), anvil.m_123344_(), toolJob.name().toLowerCase(Locale.ROOT));
                return true;
            }
        }
        if (toolWaiting != null && npc.f_19797_ - toolGripe > 6000) {
            toolGripe = npc.f_19797_;
            // Log, at most every 6000 ticks, why the waiting tool cannot be forged.
            IWOMod.LOGGER.info("[ArmorSmith] {} has a worker waiting on a {} and cannot forge it: {}",
                    npc.getLogName(), toolWaiting.name().toLowerCase(Locale.ROOT),
                    handle(level, f) == null
                            ? "no stick, plank or log in its pack or the stores"
                            : toolBench(level, f) == null
                                    ? "no anvil or bench it can reach"
                                    : "no iron to spare and not " + toolWaiting.head + " cobblestone");
        }

        int tier = workToDo(level, f);
        if (tier < 0) {
            // A tool is waiting but cannot be paid for: ask for cobblestone.
            if (toolWaiting != null) {
                npc.wantsMaterial(Items.f_42594_);
                return false;
            }
            // No armor to forge: ask for iron while there is less than a set's worth.
            if (stock(level, f, Items.f_42416_) < SET_COST) npc.wantsMaterial(Items.f_42416_);
            else npc.clearWantedMaterial();
            return false;
        }
        npc.clearWantedMaterial();
        anvil = findAnvil(level, f);
        // Armor needs an actual anvil; findAnvil never returns a bench.
        return anvil != null;
    }

    @Override
    public boolean m_8045_() {
        if (anvil == null || !(npc.m_9236_() instanceof ServerLevel level)) return false;
        Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
        // A tool job keeps the smith at the anvil without consulting the armor
        // queue until it is finished.
        return f != null && (toolJob != null || workToDo(level, f) >= 0);
    }

    @Override
    public void m_8056_() { forgeTicks = 0; benchWalk = 0; }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        anvil = null;
        toolJob = null;
        toolWaiting = null;
        toolLook = 0;
        // Releases this smith's claim so others stop counting it.
        claimToolJob(null, null);
        cooldown = IDLE_COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || anvil == null) return;
        Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
        if (f == null) return;

        // Refresh the tool claim every 100 ticks so it does not go stale.
        if (toolJob != null && npc.f_19797_ % 100 == 0) claimToolJob(f, toolJob);

        double d = npc.m_20275_(anvil.m_123341_() + 0.5, anvil.m_123342_(), anvil.m_123343_() + 0.5);
        // 6.25 is 2.5 squared: the smith walks while more than 2.5 blocks from the anvil centre.
        if (d > 6.25) {
            walk.to(level, npc, anvil, 1.0, 2.4);
            // An anvil it cannot reach in BENCH_WALK ticks is written off and
            // another one is looked for.
            if (++benchWalk > BENCH_WALK) {
                IWOMod.LOGGER.info("[ArmorSmith] {} could not get to the {} at {} in a minute — it will work somewhere else",
                        npc.getLogName(), level.m_8055_(anvil).m_60713_(Blocks.f_50091_) ? "bench" : "anvil", anvil.m_123344_());
                // Entries are never removed, so this goal skips a written-off block from then on.
                // Clearing anvil ends the goal on its next continue check.
                unreachableBench.add(anvil);
                anvil = null;
            }
            return;
        }
        benchWalk = 0;
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(anvil.m_123341_() + 0.5, anvil.m_123342_() + 0.5, anvil.m_123343_() + 0.5);

        // A waiting tool comes before armor.
        if (toolJob != null) {
            // The counter is pre-incremented, so swings come at ticks 8, 16, 24 and so on.
            if (++forgeTicks % SWING_EVERY == 0) {
                npc.m_6674_(InteractionHand.MAIN_HAND);
                level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11671_, SoundSource.NEUTRAL, 0.5f, 1.3f);
            }
            if (forgeTicks < npc.scaleWorkTicks(TOOL_TIME)) return;
            forgeTicks = 0;
            forgeTool(level, f, toolJob);
            // A null kind removes the claim. The call below leaves one only when a next tool is
            // taken; otherwise later ticks fall through to armor.
            claimToolJob(null, null);
            // Other tools may be waiting: take the next one at once.
            toolWaiting = toolToForge(level, f);
            toolJob = (toolWaiting != null && toolPlan(level, f, toolWaiting) != null) ? toolWaiting : null;
            claimToolJob(f, toolJob);
            // Armor needs an actual anvil: leave a crafting table once the tools are done.
            if (toolJob == null && level.m_8055_(anvil).m_60713_(Blocks.f_50091_)) anvil = findAnvil(level, f);
            return;
        }

        // Between armor sets, every 40th tick, check whether a tool is now
        // wanted and switch to it.
        if (forgeTicks == 0 && ++toolRecheck % 40 == 0) {
            toolWaiting = toolToForge(level, f);
            toolJob = (toolWaiting != null && toolPlan(level, f, toolWaiting) != null) ? toolWaiting : null;
            if (toolJob != null) { claimToolJob(f, toolJob); return; }
        }

        // Nothing to forge: stand without swinging. Tier 0 means a banked spare
        // set is to be handed out instead of forged.
        int tier = workToDo(level, f);
        if (tier < 0) return;
        if (tier == 0 && f.bestSpareArmor() >= 0) {
            // Hand the best spare set to the next soldier in line still short of
            // that tier.
            int spare = f.bestSpareArmor();
            PlayerMimic who = nextInLine(level, f, spare);
            // The spare is taken from the bank before anything is equipped, so no set is handed
            // out from an emptied bank.
            if (who != null && f.takeSpareArmor(spare)) {
                equip(level, who, spare);
                npc.speak(Component.m_237115_("speech.insanitywithothers.armorsmithgoal.0"));
                IWOMod.LOGGER.info("[ArmorSmith] {} re-issued a spare tier-{} set to {}", npc.m_19879_(), spare, who.m_19879_());
            }
            return;
        }

        // At the unscaled 60 ticks, that is seven swings (8 through 56) per set.
        if (++forgeTicks % SWING_EVERY == 0) {            // the hammer rings as it falls
            npc.m_6674_(InteractionHand.MAIN_HAND);
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11671_, SoundSource.NEUTRAL, 0.5f, 1.1f);
        }
        if (forgeTicks < npc.scaleWorkTicks(FORGE_TIME)) return;
        forgeTicks = 0;
        forgeAndIssue(level, f, tier);
    }

    // ─── Smithy stock ───────────────────────────────────────────────────────

    /** The faction's smithy chest, or null when it has none. */
    private BlockPos larder(ServerLevel level, Faction f) {
        return FactionStores.buildingChest(level, f, BuildingType.SMITHY);
    }

    private int stock(ServerLevel level, Faction f, Item mat) {
        BlockPos chest = larder(level, f);
        // Without a smithy chest the faction's material ledger stands in for the stock. With one,
        // the sibling smithy chests are counted.
        return chest == null ? f.countMaterial(mat)
                : FactionStores.countInSiblings(level, f, BuildingType.SMITHY, chest, i -> i == mat);
    }

    private boolean spend(ServerLevel level, Faction f, Item mat, int n) {
        BlockPos chest = larder(level, f);
        if (chest == null) return f.takeMaterial(mat, n);
        if (stock(level, f, mat) < n) return false;
        // Keep the faction's material ledger in step with what left the chests.
        int taken = FactionStores.removeFromSiblings(level, f, BuildingType.SMITHY, chest, i -> i == mat, n);
        if (taken <= 0) return false;
        // The ledger is reduced by no more than it holds, so it cannot go negative when the chests
        // held more than it recorded.
        f.takeMaterial(mat, Math.min(taken, f.countMaterial(mat)));
        // True only when the full amount left the chests.
        return taken >= n;
    }

    /** The four slots of a full set, helm to boots. */
    public static final EquipmentSlot[] SET_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Spend the set's material and forge the set. With a smithy chest all four
     * pieces go into it; without one the set is put on the next soldier in
     * line, or banked as a spare when nobody is.
     */
    private void forgeAndIssue(ServerLevel level, Faction f, int tier) {
        npc.traitForgeMood();
        MimicXp.completed(npc, MimicRole.BLACKSMITH);   // XP for the set
        // A specialty can save material; a trait can raise the tier.
        int cost = Math.max(1, (int) Math.round(SET_COST * (1.0 - MimicSpecialty.blacksmithMaterialSaving(npc))));
        if (!spend(level, f, matFor(tier), cost)) return;       // not enough material: forge nothing
        // The tier is raised only after the material is spent, so a set paid for in tier-1
        // material can come out as tier 2. The raise is capped at 2, and the stock left is counted
        // in the raised tier's material.
        if (npc.traitUpgradesTier()) tier = Math.min(tier + 1, 2);
        int left = stock(level, f, matFor(tier));
        // Put the whole set into the smithy chest.
        BlockPos chest = larder(level, f);
        if (chest != null) {
            for (EquipmentSlot s : SET_SLOTS)
                FactionStores.insert(level, chest, pieceFor(tier, s), 1);
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11668_, SoundSource.BLOCKS, 0.5f, 1.2f);
            npc.speak(Component.m_237110_("speech.insanitywithothers.armorsmithgoal.set_finished",
                    tierName(tier), left));
            IWOMod.LOGGER.info("[ArmorSmith] {} forged a tier-{} set into the smithy chest at {} — spent {}, {} of stock left",
                    npc.getBaseName(), tier, chest.m_123344_(), cost, left);
            return;
        }
        // No smithy chest: equip the next soldier in line, or bank the set as a spare.
        PlayerMimic who = nextInLine(level, f, tier);
        if (who == null) {
            f.addSpareArmor(tier);
            npc.speak(Component.m_237110_("speech.insanitywithothers.armorsmithgoal.set_stored", left));
            IWOMod.LOGGER.info("[ArmorSmith] {} stored a spare tier-{} set — {} of stock left", npc.m_19879_(), tier, left);
            return;
        }
        equip(level, who, tier);
        npc.speak(Component.m_237110_("speech.insanitywithothers.armorsmithgoal.set_issued",
                tierName(tier), Component.m_237115_(who.getMilitaryClass().titleKey()), left));
        IWOMod.LOGGER.info("[ArmorSmith] {} issued a tier-{} set to {} ({}) — spent {}, {} of stock left",
                npc.m_19879_(), tier, who.m_19879_(), who.getMilitaryClass(), cost, left);
    }

    // ─── Tool forging: the same anvil, a different order ────────────────────

    private static final Predicate<Item> STICK = i -> i == Items.f_42398_;
    private static final Predicate<Item> PLANK =
            i -> i.m_204114_().m_203656_(ItemTags.f_13168_);
    private static final Predicate<Item> LOG =
            i -> i.m_204114_().m_203656_(ItemTags.f_13182_);
    private static final Predicate<Item> COBBLE = i -> i == Items.f_42594_;

    /**
     * The first tool kind that more faction members are waiting on than are
     * ready in the stores, the smithy, porters' packs and other smiths'
     * claims; null when none.
     */
    private TownTools.Kind toolToForge(ServerLevel level, Faction f) {
        // Count the members waiting on each kind.
        TownTools.Kind[] kinds = TownTools.Kind.values();
        int[] waiting = new int[kinds.length];
        // With no home, the search is centred on the smith instead.
        BlockPos centre = f.hasHome() ? f.claimCenter() : npc.m_20183_();
        // The reach is at least ISSUE_RADIUS even for a small claim.
        double reach = Math.max(ISSUE_RADIUS, f.getClaimRadius());
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class, new AABB(centre).m_82400_(reach),
                m -> m.m_6084_() && f.isMember(m.m_20148_()))) {
            TownTools.Kind k = TownTools.wanted(m);
            if (k != null) waiting[k.ordinal()]++;
        }
        BlockPos forge = larder(level, f);
        for (TownTools.Kind k : kinds) {
            if (waiting[k.ordinal()] == 0) continue;
            Predicate<Item> isK = i -> TownTools.of(i) == k;
            // Ready counts stores, smithy chests, porters' packs and other smiths' live claims.
            // With 3 waiting against 1 stored, 1 carried and 1 claimed, 3 > 3 fails and this kind
            // is skipped.
            int ready = FactionStores.countInStores(level, f, isK)
                    + (forge == null ? 0 : FactionStores.countInSiblings(level, f, BuildingType.SMITHY, forge, isK))
                    + onTheWay(level, f, centre, reach, k)
                    // Another smith already forging this kind covers part of the tally.
                    + forgingElsewhere(f, k);
            // Kinds are tried in enum order, so an earlier kind always wins over a later one.
            if (waiting[k.ordinal()] > ready) return k;
        }
        return null;
    }

    //  Tool kinds being forged right now, per smith.
    private record Claim(String key, long at) {}

    /**
     * Shared by every smith goal and keyed by the smith's UUID, so each smith holds at most one
     * claim. The entry is removed when the goal stops or the job ends.
     */
    private static final Map<UUID, Claim> FORGING =
            new ConcurrentHashMap<>();

    private static String forgingKey(Faction f, TownTools.Kind k) {
        // The faction id plus the kind name, so claims of other factions never match.
        return f.getId() + ":" + k.name();
    }

    /** Other smiths of this faction currently forging this kind (claims older
     *  than 2400 ticks count as abandoned). */
    private int forgingElsewhere(Faction f, TownTools.Kind k) {
        String key = forgingKey(f, k);
        int n = 0;
        for (var e : FORGING.entrySet())
            if (!e.getKey().equals(npc.m_20148_()) && key.equals(e.getValue().key())
                    && npc.m_9236_().m_46467_() - e.getValue().at() < 2400L) n++;
        return n;
    }

    private void claimToolJob(Faction f, TownTools.Kind k) {
        if (k == null || f == null) FORGING.remove(npc.m_20148_());
        else FORGING.put(npc.m_20148_(), new Claim(forgingKey(f, k), npc.m_9236_().m_46467_()));
    }

    /** Tools of this kind carried by the faction's porters: already on their
     *  way, so the smith should not forge another. */
    private int onTheWay(ServerLevel level, Faction f, BlockPos centre, double reach, TownTools.Kind k) {
        int n = 0;
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                new AABB(centre).m_82400_(reach),
                m -> m.m_6084_() && f.isMember(m.m_20148_())
                        && m.hasSecondaryJob(FactionJob.PORTER)))
            n += m.getInventory().countMatching(s -> TownTools.of(s.m_41720_()) == k);
        return n;
    }

    /** What this tool is forged from: iron when there is iron to spare (a
     *  set's worth is kept back only while a soldier is in line for iron
     *  plate), else stone when there is cobble for the head; null when
     *  neither, or when there is no handle. */
    private Item toolPlan(ServerLevel level, Faction f, TownTools.Kind k) {
        if (handle(level, f) == null) return null;
        int iron = stock(level, f, Items.f_42416_);
        // Iron is used only if a set's worth is still left afterwards, or if no soldier in reach
        // is below tier 1. With a head of 3: 27 iron always gives the iron tool, and 10 iron does
        // only when no one is below tier 1.
        if (iron >= SET_COST + k.head
                || (iron >= k.head && nextInLine(level, f, 1) == null)) return k.iron;
        // Cobble is counted in the satchel and stores, while iron above is counted by stock().
        if (have(level, f, COBBLE) >= k.head) return k.stone;
        return null;
    }

    /** The handle material on hand: two sticks, else a plank, else a log;
     *  null when none of these. */
    private Predicate<Item> handle(ServerLevel level, Faction f) {
        // Sticks are preferred, so planks and logs are kept while two sticks are on hand.
        if (have(level, f, STICK) >= 2) return STICK;
        if (have(level, f, PLANK) >= 1) return PLANK;
        if (have(level, f, LOG) >= 1) return LOG;
        return null;
    }

    /** Carried in the smith's own satchel plus the faction stores. */
    private int have(ServerLevel level, Faction f, Predicate<Item> what) {
        return npc.getInventory().countMatching(s -> what.test(s.m_41720_()))
                + FactionStores.countInStores(level, f, what);
    }

    /** From the satchel first, warehouse stacks second (keeping the faction's
     *  material ledger in step); returns how many it got in all. */
    private int draw(ServerLevel level, Faction f, Predicate<Item> what, int n) {
        int got = npc.getInventory().consumeMatching(s -> what.test(s.m_41720_()), n);
        for (BlockPos chest : FactionStores.buildingChests(
                level, f, BuildingType.STORAGE_WAREHOUSE)) {
            while (got < n) {
                ItemStack s =
                        FactionStores.removeStack(level, chest, st -> what.test(st.m_41720_()), n - got);
                if (s.m_41619_()) break;
                got += s.m_41613_();
                // The same cap as in spend() keeps the ledger from going negative.
                f.takeMaterial(s.m_41720_(), Math.min(s.m_41613_(), f.countMaterial(s.m_41720_())));
            }
            if (got >= n) return got;
        }
        // This may be fewer than asked for once the satchel and every warehouse chest run dry.
        return got;
    }

    /** Pay the head material and the handle, forge the tool, and put it in the
     *  smithy chest near the anvil, else a store with room, else its own pack. */
    private void forgeTool(ServerLevel level, Faction f, TownTools.Kind k) {
        // The plan is made again at completion because stock may have changed while forging. If it
        // fails, nothing is consumed.
        Item tool = toolPlan(level, f, k);
        Predicate<Item> grip = handle(level, f);
        if (tool == null || grip == null) return;
        // Iron is paid from the smithy stock or ledger, and stone from the satchel and warehouses.
        boolean paid = tool == k.iron ? spend(level, f, Items.f_42416_, k.head)
                : draw(level, f, COBBLE, k.head) >= k.head;
        if (!paid) return;
        // Sticks cost two, and a plank or log costs one, matching what handle() required.
        draw(level, f, grip, grip == STICK ? 2 : 1);
        MimicXp.completed(npc, MimicRole.BLACKSMITH);
        String where;
        BlockPos forge = larder(level, f);
        // A smithy chest more than 12 blocks from the anvil is not used.
        if (forge != null && anvil != null && forge.m_123331_(anvil) > 144) forge = null;
        // The insert counts as done only when it returns 0. Otherwise the tool goes to a store
        // with room, and failing that, into the smith's own pack.
        if (forge != null && FactionStores.insert(level, forge, tool, 1) == 0) {
            where = "the smithy chest at " + forge.m_123344_();
        } else {
            BlockPos store = FactionStores.storeWithRoom(level, f, tool, 1);
            if (store != null && FactionStores.insert(level, store, tool, 1) == 0) {
                where = "the store at " + store.m_123344_();
            } else {
                npc.stow(new ItemStack(tool));
                where = "its own pack";
            }
        }
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11668_, SoundSource.BLOCKS, 0.4f, 1.4f);
        IWOMod.LOGGER.info("[ArmorSmith] {} forged a {} for a worker waiting on one, into {}",
                npc.getLogName(), BuiltInRegistries.f_257033_.m_7981_(tool).m_135815_(), where);
    }

    /** The best tier to forge, top-down: one the stock pays for and that a
     *  soldier needs or has no spare set on hand. Returns 0 when a banked
     *  spare set can be handed to a soldier instead, −1 when there is nothing
     *  to do. */
    private int workToDo(ServerLevel level, Faction f) {
        // A tier is forged when the stock pays for it and either a soldier needs it or no spare of
        // that tier is on hand. With no soldiers this keeps one spare set per tier and then stops.
        for (int tier = 2; tier >= 1; tier--)
            if (stock(level, f, matFor(tier)) >= SET_COST
                    && (nextInLine(level, f, tier) != null || sparesOnHand(level, f, tier) < 1)) return tier;
        // Tier 0 costs no material: a banked spare is handed to someone still short of it.
        if (f.bestSpareArmor() >= 0 && nextInLine(level, f, f.bestSpareArmor()) != null) return 0;
        return -1;
    }

    /** Spare sets of a tier on hand: the helmets of that tier in the smithy
     *  chest when there is one, else the faction's spare count. */
    private int sparesOnHand(ServerLevel level, Faction f, int tier) {
        BlockPos chest = larder(level, f);
        if (chest == null) return f.spareArmorCount(tier);
        Item helm = pieceFor(tier, EquipmentSlot.HEAD);
        // Helmets in this chest stand in for whole sets; sibling chests are not counted.
        return FactionStores.countIn(level, chest, i -> i == helm);
    }

    /** A soldier of the faction, around its claim centre (or {@code near}
     *  without a home), still short of full tier-{@code tier} plate. */
    public static PlayerMimic soldierNeeding(ServerLevel level, Faction f, BlockPos near, int tier) {
        // With no home, the search is centred on the given position instead.
        BlockPos centre = f.hasHome() ? f.claimCenter() : near;
        double reach = Math.max(ISSUE_RADIUS, f.getClaimRadius());
        List<PlayerMimic> nearby = level.m_6443_(PlayerMimic.class, new AABB(centre).m_82400_(reach),
                m -> m.m_6084_() && m.isMilitary() && f.isMember(m.m_20148_()) && m.getArmorTier() < tier);
        return pickByRank(nearby);
    }

    /** Strap a full {@code tier} set onto a soldier and ring the rivet. */
    public static void dress(ServerLevel level, PlayerMimic who, int tier) {
        for (EquipmentSlot s : SET_SLOTS)
            who.m_8061_(s, new ItemStack(pieceFor(tier, s)));
        level.m_5594_(null, who.m_20183_(), SoundEvents.f_11677_, SoundSource.NEUTRAL, 0.8f, 1.0f);
    }

    /** The plate tier (1 iron, 2 diamond) a helmet belongs to, or −1. */
    public static int tierOfHelmet(Item i) {
        // The inverse of pieceFor for the head slot.
        if (i == Items.f_42468_) return 1;
        if (i == Items.f_42472_) return 2;
        return -1;
    }

    /**
     * The soldier of the faction within {@link #ISSUE_RADIUS} of the smith,
     * still below {@code tier}, who gets the next set.
     */
    private PlayerMimic nextInLine(ServerLevel level, Faction f, int tier) {
        // This searches around the smith's own box, not the claim centre used by soldierNeeding.
        List<PlayerMimic> nearby = level.m_6443_(PlayerMimic.class, npc.m_20191_().m_82400_(ISSUE_RADIUS),
                m -> m.m_6084_() && m.isMilitary() && f.isMember(m.m_20148_()) && m.getArmorTier() < tier);
        return pickByRank(nearby);
    }

    /** The one rank order for "who is in line": warriors first, then shamans,
     *  then archers, and within a class whoever holds the LEAST plate. */
    private static PlayerMimic pickByRank(List<PlayerMimic> nearby) {
        // A soldier of any other class is never picked. Within a class the lowest tier wins, and
        // on a tie the first in the list is kept.
        for (MilitaryClass rank : new MilitaryClass[]{MilitaryClass.WARRIOR, MilitaryClass.SHAMAN, MilitaryClass.ARCHER}) {
            PlayerMimic best = null;
            for (PlayerMimic m : nearby) {
                if (m.getMilitaryClass() != rank) continue;
                // Strictly lower only, so ties keep the earlier soldier.
                if (best == null || m.getArmorTier() < best.getArmorTier()) best = m;
            }
            if (best != null) return best;
        }
        return null;
    }

    /** Strap a full {@code tier} set onto a soldier and ring the rivet. */
    private void equip(ServerLevel level, PlayerMimic who, int tier) {
        who.m_8061_(EquipmentSlot.HEAD,  new ItemStack(pieceFor(tier, EquipmentSlot.HEAD)));
        who.m_8061_(EquipmentSlot.CHEST, new ItemStack(pieceFor(tier, EquipmentSlot.CHEST)));
        who.m_8061_(EquipmentSlot.LEGS,  new ItemStack(pieceFor(tier, EquipmentSlot.LEGS)));
        who.m_8061_(EquipmentSlot.FEET,  new ItemStack(pieceFor(tier, EquipmentSlot.FEET)));
        level.m_5594_(null, who.m_20183_(), SoundEvents.f_11677_, SoundSource.NEUTRAL, 0.8f, 1.0f);
    }

    /** Tier 1 is iron plate, 2 diamond plate. */
    private static Item matFor(int tier)      { return tier >= 2 ? Items.f_42415_ : Items.f_42416_; }
    private static String tierName(int t)     { return t >= 2 ? "diamond plate" : "iron plate"; }

    /** The armor piece of a tier for a given slot. */
    public static Item pieceFor(int tier, EquipmentSlot slot) {
        boolean diamond = tier >= 2;
        return switch (slot) {
            case HEAD  -> diamond ? Items.f_42472_ : Items.f_42468_;
            case CHEST -> diamond ? Items.f_42473_ : Items.f_42469_;
            case LEGS  -> diamond ? Items.f_42474_ : Items.f_42470_;
            // Any slot other than head, chest or legs gets boots.
            default    -> diamond ? Items.f_42475_ : Items.f_42471_;   // FEET
        };
    }

    /** The anvil this smith works: one near the faction's smithy chest first,
     *  else one near the smith. */
    private BlockPos findAnvil(ServerLevel level, Faction f) {
        if (f != null) {
            BlockPos forge = FactionStores.buildingChest(level, f, BuildingType.SMITHY);
            if (forge != null) {
                // Only an anvil within 12 blocks across of the smithy chest counts as the smithy's
                // own.
                BlockPos own = anvilNear(level, forge, 12);
                if (own != null) return own;
            }
        }
        return anvilNear(level, npc.m_20183_(), SEARCH_RADIUS);
    }

    private BlockPos anvilNear(ServerLevel level, BlockPos around, int radius) {
        // The box is ±radius across and ±4 up and down. The first match in iteration order is
        // returned.
        for (BlockPos p : BlockPos.m_121940_(around.m_7918_(-radius, -4, -radius), around.m_7918_(radius, 4, radius))) {
            BlockState s = level.m_8055_(p);
            if ((s.m_60713_(Blocks.f_50322_) || s.m_60713_(Blocks.f_50323_) || s.m_60713_(Blocks.f_50324_)) && usable(level, p)) return p.m_7949_();
        }
        return null;
    }

    /** A block it can work at: not written off as unreachable, and no fluid
     *  in it or the block above. */
    private boolean usable(ServerLevel level, BlockPos p) {
        if (unreachableBench.contains(p)) return false;
        // Both the block and the one above it must hold no fluid.
        return level.m_6425_(p).m_76178_() && level.m_6425_(p.m_7494_()).m_76178_();
    }

    /** Anvil and bench positions the smith already failed to walk to in time. */
    private final Set<BlockPos> unreachableBench = new HashSet<>();
    /** Ticks a walk to the chosen anvil gets before it is written off. */
    private static final int BENCH_WALK = 20 * 60;
    private int benchWalk = 0;

    /** Where to forge a tool: an anvil as {@link #findAnvil} finds one, else
     *  the nearest crafting table or anvil around the smithy chest, then
     *  around the smith. */
    private BlockPos toolBench(ServerLevel level, Faction f) {
        // An anvil is preferred. A crafting bench is accepted only for tools, never for armor.
        BlockPos found = findAnvil(level, f);
        if (found != null) return found;
        BlockPos forge = FactionStores.buildingChest(level, f, BuildingType.SMITHY);
        // Search around the smithy chest first, then around the smith.
        BlockPos[] anchors = forge != null ? new BlockPos[]{forge, npc.m_20183_()}
                                           : new BlockPos[]{npc.m_20183_()};
        for (BlockPos origin : anchors) for (BlockPos p : BlockPos.m_121940_(
                origin.m_7918_(-SEARCH_RADIUS, -4, -SEARCH_RADIUS), origin.m_7918_(SEARCH_RADIUS, 4, SEARCH_RADIUS))) {
            BlockState s = level.m_8055_(p);
            if ((s.m_60713_(Blocks.f_50091_) || s.m_60713_(Blocks.f_50322_)
                    || s.m_60713_(Blocks.f_50323_) || s.m_60713_(Blocks.f_50324_))
                    && usable(level, p)) return p.m_7949_();
        }
        return null;
    }
}
