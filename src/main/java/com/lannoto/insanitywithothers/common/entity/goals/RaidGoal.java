package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.LootValue;
import com.lannoto.insanitywithothers.common.entity.social.RaidSession;
import com.lannoto.insanitywithothers.common.entity.social.RaidTarget;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

/**
 * The RAID. Mimics gather, go in, TAKE what they want, and BREAK what they can't take.
 *
 * PHASES:
 *  1. MUSTER — gather by the barracks before setting out.
 *  2. TRAVEL — march to the stand-off point in front of the target.
 *  3. FIGHT — hunt the target's defenders.
 *  4. STEAL — take a share of the wanted items from nearby chests.
 *  5. DESTROY — break blocks (and, for bandits, set fires); also used to breach a way in.
 *  6. CAPTURE — take over a capturable town once it is undefended.
 *  7. WITHDRAW — walk home.
 */
public class RaidGoal extends Goal {

    /**
     * DONE ends the goal, and stopping in DONE starts the cooldown.
     */
    private enum Phase { MUSTER, TRAVEL, FIGHT, STEAL, DESTROY, CAPTURE, WITHDRAW, DONE }

    /**
     * How a mimic fights during the raid, picked from the equipment it has.
     */
    private enum RaidRole { ARCHER, AXE_SHIELD, SWORDSMAN, POTION }

    private final PlayerMimic npc;

    // Ticks between raids.
    private static final int RAID_COOLDOWN = 12000; // 10 min
    private static final double ARRIVE_DIST_SQ = 36.0; // within 6 blocks of the stand-off point
    /** Ticks between chest passes: one chest per second. */
    private static final int STEAL_INTERVAL = 20;
    /** Ticks between setting fires. */
    private static final int DESTROY_INTERVAL = 15;
    /** Most items one mimic carries off in a raid. */
    private static final int MAX_STEAL = 640;
    /** Share of the wanted items taken from each chest. */
    private static final double LOOT_SHARE = 0.25;
    /** Chest search radius around the search origin. */
    private static final int LOOT_RADIUS = 14;
    /** Blocks broken when the target gives no sack budget of its own. */
    private static final int MAX_DESTROY = 8;
    /** Fires a bandit host sets. */
    private static final int MAX_FIRES = 3;
    /** Search radius for kindling and damage targets. */
    private static final int SACK_RADIUS = 10;
    /** Ticks before the raid gives up. */
    private static final int RAID_TIMEOUT = 6000;
    /** Ticks between melee hits. */
    private static final int FIGHT_COOLDOWN = 20;
    /** Base ticks between arrows. */
    private static final int BOW_COOLDOWN = 40;
    /** Base ticks between thrown potions. */
    private static final int POTION_COOLDOWN = 60;
    private static final double FIGHT_RADIUS_SQ = 144.0; // 12 blocks

    /**
     * This is how many blocks get broken before the sack ends. Breach blocks don't count against
     * it.
     */
    private int sackBudget() {
        return target == null ? MAX_DESTROY : target.sackBudget();
    }

    private Phase phase = Phase.TRAVEL;

    private RaidRole role = RaidRole.SWORDSMAN;
    private LivingEntity fightTarget = null;
    private int fightTimer = 0;

    private BlockPos targetHome = null;
    /** What we are raiding; it decides whether anything is burned or captured. */
    private RaidTarget target = null;
    /** This raid was ordered rather than chosen; calling it off sends us home. */
    private boolean wasSent = false;

    private int raidTimer = 0;
    private int stolen = 0;
    private int destroyed = 0;
    private int fires = 0;

    /** The muster point — where the raiders gather before they move — and how long we've waited there. */
    private BlockPos musterPoint = null;
    private int musterTicks = 0;
    private static final int MUSTER_PATIENCE = 300;

    private BlockPos damageTarget = null;
    private float breakProgress = 0f;
    /** The block breakProgress belongs to. */
    private BlockPos breakingAt = null;
    /** What we were holding before a breaking tool went into our hand; given back afterwards. */
    private ItemStack heldBeforeSack = null;

    private final Set<BlockPos> looted = new HashSet<>();
    private final Set<BlockPos> wrecked = new HashSet<>();

    private int cooldown = 0;
    /**
     * The timer resets when an action completes and when a raid starts. Otherwise its count
     * carries over when the phase switches between stealing, breaking and burning.
     */
    private int actionTimer = 0; // shared timer for stealing, breaking and burning
    /** Where a breach is trying to get us to. */
    private BlockPos breachGoal = null;
    /** Blocks broken since the last check on whether the breach brought us closer. */
    private int breachedThisPhase = 0;
    /** Ticks the fight target could not be reached. */
    private int reachFail = 0;
    private int travelFail = 0;
    /** Ticks the chest could not be reached. */
    private int breachFail = 0;
    /** Failed breach attempts on the current chest. */
    private int chestGiveUps = 0;
    private static final int CHEST_GIVE_UPS = 4;
    /** How long we've been walking to the current chest. */
    private int stealTicks = 0;
    private int breached = 0;
    private static final int MAX_BREACH = 48;
    private BlockPos flankPoint = null;
    private boolean flanked = false;
    /** How long we've failed to reach the flank point. */
    private int flankFail = 0;
    private int flankGiveUps = 0;
    private static final int FLANK_PATIENCE = 100;
    /** How close the path to the breach goal got when the breach began. */
    private double breachReachSq = Double.MAX_VALUE;
    /**
     * -1 means the mimic has no place in a flanking roster.
     */
    private int slot = -1;
    private int party = 1;
    private static final double FLANK_RANGE_SQ = 24.0 * 24.0;
    private static final int FLANK_RING = 9;

    /** Every other mimic in a party of three or more is a screen: it fights but never digs. */
    private boolean isScreen() {
        // In a party of 4, slots 1 and 3 are screens and slots 0 and 2 dig. Parties of 2, and
        // raiders without a slot, are never screens.
        return slot >= 0 && party >= 3 && (slot % 2 == 1);
    }

    public RaidGoal(PlayerMimic npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    // ── activation ────────────────────────────────────────────────────

    @Override
    public boolean m_8036_() {
        // Not while we're being held.
        if (npc.isCaptive()) return false;
        // Going home runs through this goal.
        if (npc.isGoingHome()) return true;
        // The cooldown counts down one per activation check while no raid is running, so it only
        // moves while this goal is being checked.
        if (cooldown > 0) { cooldown--; return false; }

        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;

        // Not while building.
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return false;

        FactionManager mgr = FactionManager.get(level);
        Faction myFaction = mgr.getFactionOf(npc.m_20148_());
        if (myFaction == null) return false;

        boolean bandit = myFaction.isAggressive();
        boolean atWar  = !myFaction.getRivals().isEmpty();
        // Factions that are neither aggressive nor at war raid only when ordered or in a debug
        // mode.
        if (!bandit && !atWar && !npc.isDebugRaid() && !npc.isDebugLoot() && !npc.isDebugSack()
                && npc.getSentAgainst() == null) return false;

        // The leader stays home.
        if (myFaction.isLeader(npc.m_20148_()) && !npc.isDebugRaid()
                && !npc.isDebugLoot() && !npc.isDebugSack()) return false;

        // Unordered raids only start now and then.
        if (!npc.isDebugRaid() && !npc.isDebugLoot() && !npc.isDebugSack()
                && npc.getSentAgainst() == null
                && npc.m_217043_().m_188501_() > 0.3f) return false;

        RaidTarget sent = npc.getSentAgainst();
        if (sent != null) {
            // An ordered target that no longer exists stops the raid from starting; it never falls
            // back to picking a target.
            if (!sent.stillThere(level)) return false;
            target = sent;
            wasSent = true;
        } else {
            wasSent = false;
            Faction picked = pickTarget(mgr, myFaction);
            // A picked faction without a home ends the attempt for this check.
            if (picked == null || !picked.hasHome()) return false;
            target = RaidTarget.Town.pick(level, picked);
        }

        BlockPos centre = target.where(level);
        if (centre == null) return false;

        // Stand off from the target's centre on the side facing our own home.
        BlockPos mine = myFaction.hasClaim() ? myFaction.claimCenter() : npc.m_20183_();

        // This is a unit vector from the target's centre toward our home, scaled by standOff. A
        // home at (100, _, 0), a centre at (0, _, 0) and a stand-off of 20 give targetHome (20,
        // centre height, 0).
        double dx = mine.m_123341_() - centre.m_123341_();
        double dz = mine.m_123343_() - centre.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // When home and centre are within 0.1 blocks of each other, the stand-off falls on the -z
        // side.
        if (len < 0.1) { dx = 0; dz = -1; len = 1; }

        int standOff = target.standOff();
        targetHome = new BlockPos(
                centre.m_123341_() + (int) Math.round(dx / len * standOff),
                centre.m_123342_(),
                centre.m_123343_() + (int) Math.round(dz / len * standOff));
        return true;
    }

    /**
     * A declared rival with a home comes first; failing that, whatever the faction manager picks.
     */
    private Faction pickTarget(FactionManager mgr, Faction mine) {
        for (UUID rivalId : mine.getRivals()) {
            Faction rival = mgr.getFaction(rivalId);
            if (rival != null && rival.hasHome()) return rival;
        }
        return mgr.pickRaidTarget(mine.getId());
    }

    private boolean isBanditRaid(ServerLevel level) {
        Faction mine = FactionManager.get(level).getFactionOf(npc.m_20148_());
        return mine != null && mine.isAggressive();
    }

    @Override
    public boolean m_8045_() {
        // A resumed raid keeps its timer, so RAID_TIMEOUT (5 minutes) bounds the whole raid, not
        // each run of the goal.
        if (raidTimer >= RAID_TIMEOUT) return false;
        return phase != Phase.DONE;
    }

    @Override
    public void m_8056_() {
        // Already on the way home: pick the withdrawal back up.
        if (npc.isGoingHome()) {
            phase = Phase.WITHDRAW;
            withdrawTicks = 0;
            raidTimer = 0;
            fightTarget = null;
            damageTarget = null;
            breachGoal = null;
            npc.setRaiding(false);
            IWOMod.LOGGER.info("[Raid] {} picks the withdrawal back up — the fight had it when the order came", npc.getBaseName());
            return;
        }

        // A raid already underway resumes where it left off.
        if (underway && phase != Phase.DONE) {
            npc.setRaiding(true);
            npc.setRaidingNow(true);
            if (npc.m_9236_() instanceof ServerLevel sl) {
                npc.setRaidSparesCivilians(!isBanditRaid(sl));
                equipForRole(sl);
            }
            return;
        }

        // Gather first, if there is anywhere to gather to.
        musterPoint = findMusterPoint();
        musterTicks = 0;
        phase = musterPoint == null ? Phase.TRAVEL : Phase.MUSTER;
        // A mimic with a staging origin skips the muster and marches at once.
        if (npc.getStagedFrom() != null) {musterPoint = null; phase = Phase.TRAVEL;}

        looted.clear();
        wrecked.clear();
        damageTarget = null;
        fires = 0;
        breakProgress = 0f;
        heldBeforeSack = null;
        destroyed = 0;
        breached = 0;
        breachGoal = null;
        breachedThisPhase = 0;
        reachFail = 0;
        travelFail = 0;
        breachFail = 0;
        withdrawTicks = 0;
        flankPoint = null;
        flanked = false;
        flankFail = 0;
        flankGiveUps = 0;
        chestGiveUps = 0;
        stealTicks = 0;
        breachReachSq = Double.MAX_VALUE;

        // Debug modes skip straight to the phase under test.
        if (npc.isDebugLoot()) phase = Phase.STEAL;
        // Sack debug is set last, so it wins when both debug modes are on.
        if (npc.isDebugSack()) phase = Phase.DESTROY;

        raidTimer = 0;
        stolen = 0;
        destroyed = 0;
        seekTicks = 0;
        actionTimer = 0;
        fightTarget = null;
        fightTimer = 0;
        npc.setRaiding(true);
        npc.setRaidingNow(true);

        // Only bandits go after civilians.
        if (npc.m_9236_() instanceof ServerLevel sl) {
            // Set for the whole raid and cleared when the goal stops.
            npc.setRaidSparesCivilians(!isBanditRaid(sl));
        }

        // The role is picked before the mimic is armed and equipped, because equipForRole reads
        // it.
        role = chooseRole();
        armForTheBreak();
        underway = true;

        if (npc.m_9236_() instanceof ServerLevel level) {
            equipForRole(level);
            IWOMod.LOGGER.info("[Raid] {} is marching on {} at {} as {}",
                    npc.getBaseName(), target.name(level), targetHome, role);
        }
    }

    /**
     * Whether the raid still has time on its clock: the raid session's for a player base,
     * otherwise our own timer.
     */
    private boolean raidClockHasTimeLeft(ServerLevel level) {
        // A player base needs an armed raid session with more than 30 seconds left. Any other
        // target uses 5400 ticks (4.5 minutes) of our own timer.
        if (target instanceof RaidTarget.PlayerBase pb) {
            RaidSession.Raid raid = RaidSession.of(pb.playerId());
            return raid != null && raid.armed() && raid.secondsLeft() > 30;
        }
        return raidTimer < 5400;
    }

    /**
     * A spot just outside the barracks, on the side away from the claim centre;
     * the claim centre itself if there are no barracks.
     */
    private BlockPos findMusterPoint() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return null;
        FactionManager mgr = FactionManager.get(level);
        Faction mine = mgr.getFactionOf(npc.m_20148_());
        if (mine == null) return null;

        VillagePlan plan = mgr.getVillagePlan(mine.getId());
        if (plan != null) {
            for (VillagePlan.Plot plot : plan.getPlots()) {
                if (plot.type() != BuildingType.BARRACKS) continue;
                int[] size = BuildingGenerator.sizeFor(plot.origin(), plot.type());
                int side = Math.max(size[0], size[1]);
                BlockPos barracks = plot.origin().m_7918_(side / 2, 0, side / 2);
                BlockPos centre = mine.claimCenter();
                double dx = barracks.m_123341_() - centre.m_123341_();
                double dz = barracks.m_123343_() - centre.m_123343_();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len < 0.1) { dx = 0; dz = 1; len = 1; }
                // The point lies half the barracks' side plus 5 blocks out from its middle, so a
                // 9-wide plot gives 4 + 5 = 9 blocks. Only the first barracks plot is used. If the
                // barracks sit on the claim centre, the point goes toward +z.
                int out = side / 2 + 5;
                return new BlockPos(
                        barracks.m_123341_() + (int) Math.round(dx / len * out),
                        barracks.m_123342_(),
                        barracks.m_123343_() + (int) Math.round(dz / len * out));
            }
        }

        return mine.claimCenter();
    }

    /**
     * A random role among those the mimic's equipment allows; anyone can be a swordsman.
     */
    private RaidRole chooseRole() {
        List<RaidRole> options = new ArrayList<>();
        if (npc.hasBow() && (npc.hasArrows() || npc.traitShootsWithoutArrows())) options.add(RaidRole.ARCHER);
        if (npc.hasShield()) options.add(RaidRole.AXE_SHIELD);
        if (npc.hasSplashPotions()) options.add(RaidRole.POTION);
        options.add(RaidRole.SWORDSMAN);
        // Each allowed role has equal odds. With only SWORDSMAN allowed, the pick is always
        // SWORDSMAN.
        return options.get(npc.m_217043_().m_188503_(options.size()));
    }

    private void equipForRole(ServerLevel level) {
        // Soldiers keep the kit they already carry.
        if (npc.isMilitary()) {showExistingKit(level);return;}
        ItemStack off = ItemStack.f_41583_;
        ItemStack main;
        switch (role) {
            case ARCHER -> main = new ItemStack(Items.f_42411_);
            case AXE_SHIELD -> {
                main = takeFromInventory(AxeItem.class, npc.getBestAxe());
                off  = new ItemStack(Items.f_42740_);
            }
            case POTION -> main = new ItemStack(Items.f_42736_);
            default     -> main = takeFromInventory(SwordItem.class, npc.getBestSword());
        }
        npc.m_8061_(EquipmentSlot.MAINHAND, main);
        npc.m_8061_(EquipmentSlot.OFFHAND, off);
        broadcastEquip(level);
    }

    private void showExistingKit(ServerLevel level) {broadcastEquip(level);}

    // Takes the first item of the given class out of the inventory, or returns the fallback.
    private ItemStack takeFromInventory(Class<?> toolClass, ItemStack fallback) {
        MimicInventory inv = npc.getInventory();
        if (inv != null) {
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (toolClass.isInstance(s.m_41720_())) {
                    // The slot is emptied before the stack is returned, so the tool moves to the
                    // hand instead of staying in the inventory too.
                    inv.m_6836_(i, ItemStack.f_41583_);
                    return s.m_41777_();
                }
            }
        }
        return fallback;
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        if (npc.m_9236_() instanceof ServerLevel level) {
            // This clears the crack overlay under our entity id, as after a finished break, so a
            // block left half broken stops showing cracks.
            level.m_6801_(npc.m_19879_(), npc.m_20183_(), -1);
            returnSackTool(level);
            returnWeapon(level);
        }
        npc.setRaiding(false);
        // An ordered raid keeps the raiding flag until the order is lifted.
        if (npc.getSentAgainst() == null) npc.setRaidingNow(false);
        npc.setRaidSparesCivilians(false);
        // Only a finished or timed-out raid resets; an interrupted one resumes on the next start.
        boolean over = phase == Phase.DONE || raidTimer >= RAID_TIMEOUT;
        if (over) {
            cooldown = RAID_COOLDOWN;
            phase = Phase.DONE;
            underway = false;
            npc.setRaidScreen(false);
        }
    }

    /**
     * Puts a held sword or axe back in the inventory and empties both hands.
     */
    private void returnWeapon(ServerLevel level) {
        if (npc.isMilitary()) return;
        ItemStack main = npc.m_21205_();
        if (!main.m_41619_() && (main.m_41720_() instanceof SwordItem
                || main.m_41720_() instanceof AxeItem)) {
            MimicInventory inv = npc.getInventory();
            if (inv != null) npc.stow(main.m_41777_());
        }
        npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        npc.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        broadcastEquip(level);
    }

    // Whether a raid is in progress, so a restart of the goal resumes it.
    private boolean underway = false;

    // ── main tick ─────────────────────────────────────────────────────

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;

        raidTimer++;
        // Heartbeat log every 5 seconds.
        if (underway && raidTimer % 100 == 0) {
            IWOMod.LOGGER.info("[Raid·beat] {} — {} · {} blocks from the objective · nav {} · stolen {} · wrecked {} · fires {}",
                    npc.getBaseName(), phase,
                    targetHome == null ? -1 : (int) Math.sqrt(npc.m_20183_().m_123331_(targetHome)),
                    npc.m_21573_().m_26572_() ? "moving" : "idle",
                    stolen, destroyed, fires);
        }
        // An ordered raid whose order was lifted goes home.
        if (wasSent && npc.getSentAgainst() == null
                && phase != Phase.WITHDRAW && phase != Phase.DONE) {
            // Only an ordered raid is called off this way; a raid the mimic chose for itself runs
            // until it ends on its own.
            IWOMod.LOGGER.info("[Raid] {} has been called off — going home", npc.getBaseName());
            npc.speak(Component.m_237115_("speech.insanitywithothers.raidgoal.called_off"));
            phase = Phase.WITHDRAW;
        }
        // Defenders in sight interrupt travelling, stealing and sacking (but not a breach).
        if (!npc.isDebugLoot() && !npc.isDebugSack() && breachGoal == null
                && (phase == Phase.STEAL || phase == Phase.DESTROY || phase == Phase.TRAVEL)) {
            // A breach in progress is never interrupted by defenders, and debug modes ignore them
            // altogether.
            LivingEntity def = findDefender(level);
            if (def != null) {
                fightTarget = def;
                phase = Phase.FIGHT;
            }
        }

        // Withdraw when health falls below the breaking point; with time left on the clock we hold out longer.
        float breakingPoint = npc.cowardice();
        // With time left the threshold halves. Cowardice 0.4 with 20 max health means withdrawing
        // below 8 health, or below 4 while the clock has time.
        if (raidClockHasTimeLeft(level)) breakingPoint *= 0.5F;
        if (phase != Phase.WITHDRAW && phase != Phase.DONE
                && npc.m_21223_() < npc.m_21233_() * breakingPoint) {
            IWOMod.LOGGER.info("[Raid] {} has had enough ({} hp, courage {}) — withdrawing",
                    npc.getBaseName(), (int) npc.m_21223_(), npc.getCourage());
            npc.speak(Component.m_237110_("speech.insanitywithothers.raidgoal.withdraw", homeName(level)));
            phase = Phase.WITHDRAW;
        }

        switch (phase) {
            case MUSTER -> tickMuster(level);
            case TRAVEL -> tickTravel(level);
            case FIGHT  -> tickFight(level);
            case STEAL  -> tickSteal(level);
            case DESTROY -> tickDestroy(level);
            case CAPTURE -> tickCapture(level);
            case WITHDRAW -> tickWithdraw(level);
            default -> {}
        }
    }

    /**
     * Wait at the muster point until at least two raiders are there, or patience runs out.
     */
    private void tickMuster(ServerLevel level) {
        if (musterPoint == null) { phase = Phase.TRAVEL; return; }

        boolean here = npc.m_20183_().m_123314_(musterPoint, 6.0);
        if (!here) {
            if (npc.m_21573_().m_26571_()) {
                npc.m_21573_().m_26519_(musterPoint.m_123341_() + 0.5, musterPoint.m_123342_(),
                        musterPoint.m_123343_() + 0.5, 1.1);
            }
        } else {
            npc.m_21573_().m_26573_();
        }

        // The mimic speaks only on the first tick of mustering.
        if (++musterTicks == 1) npc.speak(Component.m_237115_("speech.insanitywithothers.raidgoal.0"));

        // The count includes this mimic, so assembled >= 2 means at least one other raider is
        // within 8 blocks of the muster point.
        int assembled = (int) level.m_6443_(PlayerMimic.class,
                new AABB(musterPoint).m_82400_(8.0),
                m -> m.m_6084_() && m.isRaidingNow()).stream().count();

        // After MUSTER_PATIENCE (15 seconds) the mimic sets out whether or not anyone came.
        if ((here && assembled >= 2) || musterTicks > MUSTER_PATIENCE) {
            IWOMod.LOGGER.info("[Raid] {} marches on {} with {} in the party",
                    npc.getLogName(), target.name(level), assembled);
            npc.speak(Component.m_237110_("speech.insanitywithothers.raidgoal.march_on", target.name(level)));
            phase = Phase.TRAVEL;
        }
    }

    private int withdrawTicks = 0;

    // Ticks allowed for the walk home before standing down where we are (2 min).
    private static final int WITHDRAW_PATIENCE = 2 * 20 * 60;

    /**
     * How much longer than the straight line a path may be before it counts as a detour.
     */
    private static final double DETOUR_FACTOR = 1.8;
    private static final double DETOUR_SLACK  = 8.0;

    /**
     * Walk home; stand down on arrival or when the walk takes too long.
     */
    private void tickWithdraw(ServerLevel level) {
        fightTarget = null;
        // This is renewed every tick, so it holds for the whole withdrawal.
        npc.standDownFor(60);

        // With no house and no faction, home is null and the withdrawal ends at once.
        BlockPos home = homePos(level);
        // Home counts as reached within 8 blocks. The walk gives up after WITHDRAW_PATIENCE and
        // stands down where it is.
        if (home != null && !npc.m_20183_().m_123314_(home, 8.0)) {
            if (++withdrawTicks > WITHDRAW_PATIENCE) {
                IWOMod.LOGGER.info("[Raid] {} gave up on the walk home after {}s — standing down where it is", npc.getBaseName(), WITHDRAW_PATIENCE / 20);
                npc.clearGoingHome();
                phase = Phase.DONE;
                return;
            }
            if (npc.m_21573_().m_26571_()) {
                npc.m_21573_().m_26519_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5, 1.25);
            }
            return;
        }

        IWOMod.LOGGER.info("[Raid] {} made it home", npc.getBaseName());
        npc.clearGoingHome();
        phase = Phase.DONE;
    }

    private BlockPos homePos(ServerLevel level) {
        BlockPos house = npc.getHousePos();
        if (house != null) return house;
        Faction mine = FactionManager.get(level).getFactionOf(npc.m_20148_());
        return mine == null ? null : mine.claimCenter();
    }

    private String homeName(ServerLevel level) {
        Faction mine = FactionManager.get(level).getFactionOf(npc.m_20148_());
        return mine == null ? "home" : mine.getName();
    }

    // Ticks spent looking for a new defender.
    private int seekTicks = 0;
    private static final int SEEK_PATIENCE = 60;

    private void tickFight(ServerLevel level) {
        // The fight target is dropped when dead, downed, or past FIGHT_RADIUS_SQ * 2, which is
        // 288, about 17 blocks.
        if (fightTarget == null || !fightTarget.m_6084_()
                || (fightTarget instanceof PlayerMimic dm && dm.isDowned())
                || npc.m_20280_(fightTarget) > FIGHT_RADIUS_SQ * 2) {
            fightTarget = null;
            LivingEntity next = findDefender(level);
            if (next != null) {
                fightTarget = next;
                seekTicks = 0;
                return;
            }
            // No defenders left in sight for a while.
            if (++seekTicks > SEEK_PATIENCE) {
                // A screen keeps sweeping unless there is a chest it can walk to.
                if (isScreen() && !npc.isDebugLoot()) {
                    BlockPos prize = findLootableChest(level);
                    // Resetting seekTicks makes the screen sweep another SEEK_PATIENCE ticks
                    // before it checks for a chest again.
                    if (prize == null || !wayIsOpen(prize)) {
                        seekTicks = 0;sweep(level);
                        return;
                    }
                }
                // Looting begins only within 6 blocks of the stand-off point. A fight that drifted
                // further sends the mimic back to TRAVEL.
                if (npc.m_20183_().m_123331_(targetHome) > ARRIVE_DIST_SQ) {
                    IWOMod.LOGGER.info("[Raid] {} broke off a fight {} blocks short — resuming the march before looting",
                            npc.getBaseName(), (int) Math.sqrt(npc.m_20183_().m_123331_(targetHome)));
                    seekTicks = 0;
                    phase = Phase.TRAVEL;
                    return;
                }
                IWOMod.LOGGER.info("[Raid] {} finds no more defenders in {} — looting", npc.getLogName(), target.name(level));
                npc.speak(Component.m_237115_("speech.insanitywithothers.raidgoal.1"));
                phase = Phase.STEAL;
            } else sweep(level);
            return;
        }

        npc.m_21563_().m_24946_(fightTarget.m_20185_(), fightTarget.m_20188_(), fightTarget.m_20189_());

        // Archers out of arrows switch to a sword.
        if (role == RaidRole.ARCHER && !npc.hasArrows() && !npc.traitShootsWithoutArrows()) {
            role = RaidRole.SWORDSMAN;
            npc.m_8061_(EquipmentSlot.MAINHAND, takeFromInventory(SwordItem.class, npc.getBestSword()));
            broadcastEquip(level);
        }

        fightTimer++;
        double d2 = npc.m_20280_(fightTarget);

        if (role == RaidRole.ARCHER) {
            // Back off when the target is within 5 blocks.
            if (d2 < 5.0 * 5.0) {
                npc.m_21573_().m_26519_(
                        npc.m_20185_() + (npc.m_20185_() - fightTarget.m_20185_()),
                        npc.m_20186_(),
                        npc.m_20189_() + (npc.m_20189_() - fightTarget.m_20189_()), 1.0);
            } else npc.m_21573_().m_26573_();
            // Draw time scales with the trait factor and is never below 1 tick. A factor of 1.5
            // gives 60 ticks.
            if (fightTimer >= Math.max(1, (int) Math.round(BOW_COOLDOWN * npc.traitBowDrawFactor()))) {
                fightTimer = 0;
                shootArrow(level);
            }
            return;
        }

        if (role == RaidRole.POTION) {
            if (closeOn(level, d2, 1.0)) return;
            // A potion is thrown only when the cooldown is over and potions remain. Once none are
            // left the mimic switches to a sword.
            if (fightTimer >= npc.traitPotionCooldown(POTION_COOLDOWN) && npc.hasSplashPotions()) {
                fightTimer = 0;
                throwPotion(level);
            } else if (!npc.hasSplashPotions()) {
                role = RaidRole.SWORDSMAN;
                npc.m_8061_(EquipmentSlot.MAINHAND, takeFromInventory(SwordItem.class, npc.getBestSword()));
                broadcastEquip(level);
            }
            return;
        }

        if (closeOn(level, d2, 1.2)) return;
        // A melee hit lands only within 3 blocks and once FIGHT_COOLDOWN ticks have passed.
        if (fightTimer >= FIGHT_COOLDOWN && d2 <= 3.0 * 3.0) {
            fightTimer = 0;
            npc.m_7327_(fightTarget);
            damageMeleeWeapon();
            sendSwing(level);
        }
    }

    // Wander to an open spot near the target, away from the building plots.
    private void sweep(ServerLevel level) {
        if (npc.m_21573_().m_26571_() && targetHome != null) {
            BlockPos spot = openSpotNearTarget(level);
            if (spot != null) {
                npc.m_21573_().m_26519_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 1.0);
            }
        }
    }

    /**
     * Walk at the fight target; after enough ticks without a way to it, try to breach.
     * Returns true when a breach was started.
     */
    private boolean closeOn(ServerLevel level, double d2, double speed) {
        boolean pathed = npc.m_21573_().m_5624_(fightTarget, speed);
        // Within 3 blocks the target counts as reached even when the path falls short, so a close
        // fight never starts a breach.
        if ((pathed && !pathFallsShort()) || d2 <= 3.0 * 3.0) {
            reachFail = 0;
        } else reachFail++;
        // A breach starts only after more than 20 ticks without a way to the target. tryBreach
        // resets reachFail whether or not it finds a block.
        return reachFail > 20 && tryBreach(level, fightTarget.m_20183_());
    }

    // True when the current path is missing or does not reach its goal.
    private boolean pathFallsShort() {
        Path path = npc.m_21573_().m_26570_();
        return path == null || !path.m_77403_();
    }

    private boolean wayIsOpen(BlockPos goal) {
        Path path = npc.m_21573_().m_7864_(goal, 0);
        return path != null && path.m_77403_();
    }

    /**
     * True if the path reaches the goal but is much longer than the straight line.
     */
    private boolean detour(BlockPos goal, Path path) {
        if (path == null || !path.m_77403_()) return false;
        double straight = Math.sqrt(npc.m_20183_().m_123331_(goal));
        // A goal 10 blocks away allows a path measure up to 10 × 1.8 + 8 = 26 before it counts as
        // a detour.
        return path.m_77398_() > straight * DETOUR_FACTOR + DETOUR_SLACK;
    }

    private boolean walkIsADetour(BlockPos goal) {return  detour(goal, npc.m_21573_().m_26570_());}

    /**
     * True if the goal is reachable without a detour.
     */
    @SuppressWarnings("unused")
    private boolean wayIsHandy(BlockPos goal) {
        Path path = npc.m_21573_().m_7864_(goal, 0);
        return path != null && path.m_77403_() && !detour(goal, path);
    }

    /**
     * True if the goal is reachable by a path barely longer than the straight line.
     */
    private boolean wayIsDirect(BlockPos goal) {
        Path path = npc.m_21573_().m_7864_(goal, 0);
        if (path != null && path.m_77403_()) {
            double straight = Math.sqrt(npc.m_20183_().m_123331_(goal));
            // A goal 10 blocks away counts as direct when the path measure is at most 16.
            return path.m_77398_() <= straight + 6.0;
        }
        return false;
    }

    /**
     * Squared distance from where a path toward the goal ends to the goal itself:
     * 0 if it reaches, MAX_VALUE if there is no path.
     */
    private double approachDistSq(BlockPos goal) {
        Path path = npc.m_21573_().m_7864_(goal, 0);
        if (path == null) return Double.MAX_VALUE;
        if (path.m_77403_()) return 0;
        Node end = path.m_77395_();
        return end == null ? Double.MAX_VALUE : end.m_77288_().m_123331_(goal);
    }

    // Starts breaking a way toward the goal; true if there was something to break.
    private boolean tryBreach(ServerLevel level, BlockPos goal) {
        reachFail = 0;
        // Screens never dig.
        if (isScreen()) return false;
        BlockPos block = findBreachTarget(level, goal);
        if (block == null) return false;

        breachedThisPhase = 0;
        breachReachSq = approachDistSq(goal);
        breachGoal = goal;
        damageTarget = block;
        IWOMod.LOGGER.info("[Breach] {} cannot reach {} — breaking the {} at {}",
                npc.getBaseName(), goal.m_123344_(),
                level.m_8055_(block).m_60734_().m_49954_().getString(), block.m_123344_());
        phase = Phase.DESTROY;
        return true;
    }

    /**
     * The best visible defender nearby: close ones first, spread among the raiders,
     * and (except for bandits) the chief, then soldiers, before civilians.
     */
    private LivingEntity findDefender(ServerLevel level) {
        FactionManager.get(level);
        List<PlayerMimic> near = level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(12.0),
                m -> m != npc && m.m_6084_() && !m.isDowned()
                        && target != null && target.owns(level, m.m_20148_()));

        boolean bandit = isBanditRaid(level);
        LivingEntity best = null;
        double bestScore = -Double.MAX_VALUE;

        for (PlayerMimic m : near) {
            if (!npc.m_21574_().m_148306_(m)) continue;
            double d = npc.m_20280_(m);
            double score = -d;

            // Prefer defenders fewer of our raiders are already on.
            score -= 400.0 * attackersOn(level, m);

            if (!bandit) {
                // These bonuses outweigh any distance inside the 12-block search box. A visible
                // chief always beats a soldier, and a soldier always beats a civilian. Bandits
                // rank by distance and crowding alone.
                if (target.isChief(level, m.m_20148_())) score += 100000.0;
                else if (m.isMilitary()) score += 50000.0;
                else score -= 50000.0;
            }
            if (score > bestScore) { bestScore = score; best = m; }
        }
        return best;
    }

    /** A random spot 8–24 blocks from the target home, outside every building plot. */
    private BlockPos openSpotNearTarget(ServerLevel level) {
        FactionManager.get(level);
        VillagePlan plan = target == null ? null : target.plan(level);
        for (int tries = 0; tries < 12; tries++) {
            double a = npc.m_217043_().m_188500_() * Math.PI * 2.0;
            // The radius runs from 8 to 24 blocks. After 12 tries that all land in plots, it
            // returns null and the mimic stays put.
            double r = 8 + npc.m_217043_().m_188503_(17);
            int x = targetHome.m_123341_() + (int) Math.round(Math.cos(a) * r);
            int z = targetHome.m_123343_() + (int) Math.round(Math.sin(a) * r);
            if (plan == null || !insideAnyPlot(plan, x, z)) {
                return new BlockPos(x, BuilderHelpers.solidGroundY(level, x, z)+1, z);
            }
        }
        return null;
    }

    private static boolean insideAnyPlot(VillagePlan plan, int x, int z) {
        for (VillagePlan.Plot plot : plan.getPlots()) {
            int[] size = BuildingGenerator.sizeFor(plot.origin(), plot.type());
            // Each plot is padded 2 blocks before its origin and side + 2 after it.
            int side = Math.max(size[0], size[1]) + 2;
            if (x >= plot.origin().m_123341_() - 2 && x <= plot.origin().m_123341_() + side
                    && z >= plot.origin().m_123343_() - 2 && z <= plot.origin().m_123343_() + side) return true;
        }
        return false;
    }

    private int attackersOn(ServerLevel level, PlayerMimic defender) {
        int n = 0;
        for (PlayerMimic mate : level.m_6443_(PlayerMimic.class,
                defender.m_20191_().m_82400_(8.0), m -> m != npc && m.m_6084_() && m.isRaidingNow())) {
            // This counts raiders within 8 blocks of the defender whose current target is that
            // defender, not counting ourselves.
            if (mate.m_5448_() == defender) n++;
        }
        return n;
    }

    private void shootArrow(ServerLevel level) {
        Arrow arrow = new Arrow(level, npc);
        double dx = fightTarget.m_20185_() - npc.m_20185_();
        double dy = fightTarget.m_20227_(0.3333) - arrow.m_20186_();
        double dz = fightTarget.m_20189_() - npc.m_20189_();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // The shot aims higher by a fifth of the horizontal distance, so a target 20 blocks off is
        // aimed 4 blocks higher.
        npc.looseArrow(level, arrow, dx, dy + horiz * 0.2, dz, 1.6f, 6.0f, 2.5);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11687_,
                SoundSource.NEUTRAL, 1.0f, 1.0f);
        sendSwing(level);
    }

    private void throwPotion(ServerLevel level) {
        ThrownPotion potion = new ThrownPotion(level, npc);
        ItemStack stack = new ItemStack(Items.f_42736_);
        PotionUtils.m_43549_(stack, npc.traitPotionPotency() > 0 ? Potions.f_43583_ : Potions.f_43582_);
        potion.m_37446_(stack);

        double dx = fightTarget.m_20185_() - npc.m_20185_();
        double dy = (fightTarget.m_20186_() + 1.0) - npc.m_20186_();
        double dz = fightTarget.m_20189_() - npc.m_20189_();
        potion.m_6686_(dx, dy, dz, 0.75f, 1.0f);

        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12437_,
                SoundSource.NEUTRAL, 0.5f, 1.0f);
        level.m_7967_(potion);
        sendSwing(level);
        npc.consumeSplashPotion();

        // Some traits also dose the thrower with the potion's effects.
        if (npc.traitSelfDosesHexes()) {
            // The thrower also gets each of the thrown potion's effects as a fresh instance.
            for (MobEffectInstance e : PotionUtils.m_43547_(stack)) {
                npc.m_7292_(new MobEffectInstance(e));
            }
        }
    }

    /**
     * A melee hit wears down the sword or axe; a broken one leaves the hand empty.
     */
    private void damageMeleeWeapon() {
        ItemStack w = npc.m_21205_();
        if (w.m_41720_() instanceof SwordItem
                || w.m_41720_() instanceof AxeItem) {
            // A weapon that breaks empties the main hand.
            w.m_41622_(1, npc, e -> e.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_));
        }
    }

    /**
     * Sends both hands' items to players within 64 blocks.
     */
    private void broadcastEquip(ServerLevel level) {
        ClientboundSetEquipmentPacket pkt =
                new ClientboundSetEquipmentPacket(npc.m_19879_(),
                        List.of(
                                Pair.of(EquipmentSlot.MAINHAND, npc.m_21205_()),
                                Pair.of(EquipmentSlot.OFFHAND, npc.m_21206_())));
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // Only players in this level within 64 blocks (4096 is 64 squared) get the update.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096) sp.f_8906_.m_9829_(pkt);
        }
    }

    // ── phase: TRAVEL ─────────────────────────────────────────────────

    private void tickTravel(ServerLevel level) {
        if (targetHome == null) {phase = Phase.DONE; return;}
        double distSq = npc.m_20183_().m_123331_(targetHome);
        if (distSq <= ARRIVE_DIST_SQ) {
            phase = Phase.FIGHT;
            IWOMod.LOGGER.info("[Raid] {} has reached {} — hunting its defenders", npc.getLogName(), target.name(level));
            return;
        }
        // Close in, go round to this mimic's own side of the target first.
        if (!flanked && distSq <= FLANK_RANGE_SQ) {
            if (flankPoint == null) flankPoint = approachPoint(level);
            if (flankPoint != null && !npc.m_20183_().m_123314_(flankPoint, 4.0)) {
                npc.m_21563_().m_24946_(flankPoint.m_123341_(), flankPoint.m_123342_(), flankPoint.m_123343_());
                if (!npc.m_21573_().m_26572_()) {
                    npc.m_21573_().m_26519_(flankPoint.m_123341_() + 0.5, flankPoint.m_123342_(),
                            flankPoint.m_123343_() + 0.5, 1.2);
                }

                // This counts ticks with no path or a short one. Past FLANK_PATIENCE a breach
                // toward the flank point is tried, and the third try with nothing to break gives
                // up flanking.
                if (npc.m_21573_().m_26571_() || pathFallsShort()) flankFail++;
                else flankFail = 0;
                if (flankFail > FLANK_PATIENCE) {
                    flankFail = 0;
                    if (tryBreach(level, flankPoint)) return;
                    // After three failed tries give up on flanking.
                    if (++flankGiveUps >= 3) flanked = true;
                }
                return;
            }
            flanked = true;
            // At the flank point: if there is no direct way in, break one.
            if (!npc.isDebugSack() && !wayIsDirect(targetHome)
                    && tryBreach(level, targetHome)) return;
        }
        if (!npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_26519_(targetHome.m_123341_() + 0.5, targetHome.m_123342_(), targetHome.m_123343_() + 0.5, 1.2);
        }
        if (npc.m_21573_().m_26571_() || pathFallsShort()) travelFail++;
        else travelFail = 0;
        // After more than 20 ticks without a full path, the mimic breaks toward the stand-off
        // point. With nothing breachable nearby it keeps walking.
        if (travelFail > 20) {
            travelFail = 0;
            tryBreach(level, targetHome);
        }
    }

    // The party's members spread round a ring about the target home, one side each, by their place in the roster.
    private BlockPos approachPoint(ServerLevel level) {
        List<UUID> roster = new ArrayList<>();
        if (target instanceof RaidTarget.PlayerBase pb) {
            RaidSession.Raid raid = RaidSession.of(pb.playerId());
            if (raid != null) roster.addAll(raid.party);
        }
        if (roster.isEmpty()) {
            for (PlayerMimic mate : level.m_6443_(PlayerMimic.class,
                    npc.m_20191_().m_82400_(48.0), m -> m.m_6084_() && m.isRaidingNow())) {
                roster.add(mate.m_20148_());
            }
            if (!roster.contains(npc.m_20148_())) roster.add(npc.m_20148_());
            // Sorting the UUIDs gives every raider that sees the same mimics the same order, so no
            // two of them take the same side.
            Collections.sort(roster);
        }
        party = roster.size();
        slot = roster.indexOf(npc.m_20148_());
        // A lone raider, or one not in the roster, gets no side. It is never a screen and skips
        // flanking.
        if (party <= 1 || slot < 0) {
            slot = -1;
            npc.setRaidScreen(false);
            return null;
        }
        npc.setRaidScreen(isScreen());

        // The ring's rotation depends only on targetHome, so raiders with the same stand-off point
        // agree on it. Each slot sits 360/party degrees past the previous one: a party of 4 puts
        // slot 1 a quarter turn past slot 0, FLANK_RING blocks out.
        double turn  = (Math.abs(targetHome.hashCode()) % 360) * Math.PI / 180.0;
        double a     = turn + (2.0 * Math.PI * slot / party);
        int x = targetHome.m_123341_() + (int) Math.round(Math.cos(a) * FLANK_RING);
        int z = targetHome.m_123343_() + (int) Math.round(Math.sin(a) * FLANK_RING);
        int ground = BuilderHelpers.solidGroundY(level, x, z) + 1;
        // If the ground at the ring point is more than 3 blocks above or below the target home,
        // the target home's height is used instead.
        int y = Math.abs(ground - targetHome.m_123342_()) > 3 ? targetHome.m_123342_() : ground;
        BlockPos at = new BlockPos(x, y, z);
        IWOMod.LOGGER.info("[Raid] {} is going round to {} — side {} of {}, as the {}", npc.getBaseName(),
                at.m_123344_(), slot + 1, party, isScreen() ? "SCREEN (fights, never digs)"
                        : "BREACH (in for the chest)");
        return at;
    }

    // ── phase: STEAL ──────────────────────────────────────────────────
    private void tickSteal(ServerLevel level) {
        // Reaching MAX_STEAL ends stealing and moves on to sacking.
        if (stolen >= MAX_STEAL) {
            phase = Phase.DESTROY;
            return;
        }
        BlockPos chest = findLootableChest(level);
        if (chest == null) {
            if (stolen > 0) npc.speak(Component.m_237115_("speech.insanitywithothers.raidgoal.2"));
            // Debug loot mode never sacks; running out of chests ends in withdrawal.
            phase = npc.isDebugLoot() ? Phase.WITHDRAW : Phase.DESTROY;
            return;
        }

        // Looting needs the mimic within 2 blocks and able to touch the chest. STEAL_INTERVAL
        // ticks pass before the first opening, and then one chest per interval.
        if (npc.m_20183_().m_123314_(chest, 2.0) && canTouch(level, chest)) {
            npc.m_21573_().m_26573_();
            stealTicks = 0;
            actionTimer++;
            if (actionTimer < STEAL_INTERVAL) return;
            actionTimer = 0;

            if (level.m_7702_(chest) instanceof Container box) {
                // A chest found empty is marked looted without a sound or swing.
                if (box.m_7983_()) {looted.add(chest);return;}

                level.m_5594_(null, chest, SoundEvents.f_11749_,
                        SoundSource.BLOCKS, 0.6f, 0.8f);
                sendSwing(level);

                List<Integer> slots = new ArrayList<>();
                int wanted = 0;
                int left   = 0;
                for (int i = 0; i < box.m_6643_(); i++) {
                    ItemStack in = box.m_8020_(i);
                    if (in.m_41619_()) continue;
                    if (LootValue.wantsIt(npc, in)) {
                        slots.add(i);
                        wanted += in.m_41613_();
                    } else left += in.m_41613_();
                }

                // Most valuable first.
                slots.sort((a, b) -> Integer.compare(
                        LootValue.worth(box.m_8020_(b).m_41720_()),
                        LootValue.worth(box.m_8020_(a).m_41720_())));

                // The share is a quarter of the wanted items, rounded up and never below one: 10
                // wanted gives 3, and 1 wanted gives 1. Anything past the share or MAX_STEAL stays
                // in the chest and is counted in left.
                int share = Math.max(1, (int) Math.ceil(wanted * LOOT_SHARE));
                int took     = 0;
                ItemStack top = ItemStack.f_41583_;
                for (int i : slots) {
                    ItemStack in = box.m_8020_(i);
                    if (in.m_41619_()) continue;
                    if (took >= share || stolen + took >= MAX_STEAL) {left += in.m_41613_();
                        continue;}

                    if (top.m_41619_() || LootValue.worth(in.m_41720_())
                            > LootValue.worth(top.m_41720_())) top = in.m_41777_();
                    // Each grab is bounded by the stack, the rest of this chest's share and the
                    // room left under MAX_STEAL. A share of 3 from a stack of 64 takes 3 and
                    // leaves 61 in the slot. What the pack has no room for stays in the chest.
                    int grab = Math.min(in.m_41613_(), Math.min(share - took, MAX_STEAL - (stolen + took)));
                    ItemStack part = in.m_41777_();
                    part.m_41764_(grab);
                    grab -= npc.getInventory().m_19173_(part).m_41613_();
                    took += grab;
                    if (grab >= in.m_41613_()) box.m_6836_(i, ItemStack.f_41583_);
                    else { in.m_41774_(grab); box.m_6836_(i, in); left += in.m_41613_(); }
                }
                box.m_6596_();
                looted.add(chest);
                // A looted chest resets the give-up count for the next one.
                chestGiveUps = 0;
                stolen += took;
                if (took > 0) {
                    npc.speak(Component.m_237110_("speech.insanitywithothers.raidgoal.worth_taking", top.m_41786_()));
                    IWOMod.LOGGER.info("[Raid] {} looted {} item(s) from {} (best first), left {} for the others — carrying {}/{}",
                            npc.getBaseName(), took, target.name(level), left, stolen, MAX_STEAL);
                } else {
                    IWOMod.LOGGER.info("[Raid] {} opened a chest in {} and took NOTHING — {} item(s) in it and every one of them is worthless (dirt, gravel, rotten flesh)",
                            npc.getBaseName(), target.name(level), left);
                    if (left > 0) npc.speak(Component.m_237115_("speech.insanitywithothers.raidgoal.3"));
                }
            } else looted.add(chest);
            return;
        }

        npc.m_21563_().m_24946_(chest.m_123341_(), chest.m_123342_(), chest.m_123343_());
        if (!npc.m_21573_().m_26572_()) npc.m_21573_().m_26519_(
                chest.m_123341_() + 0.5, chest.m_123342_(), chest.m_123343_() + 0.5, 1.2);
        // A path that doesn't reach, or goes the long way round, counts toward a breach.
        if (npc.m_21573_().m_26571_() || pathFallsShort() || walkIsADetour(chest)) breachFail++;
        else breachFail = 0;

        // This progress log fires every 100 ticks (5 seconds) spent walking to the same chest.
        if (++stealTicks % 100 == 0) {
            IWOMod.LOGGER.info("[Raid] {} still working on the chest at {} after {}s — {} blocks off, path reaches: {}, going the long way: {}",
                    npc.getBaseName(), chest.m_123344_(), stealTicks / 20,
                    (int) Math.sqrt(npc.m_20183_().m_123331_(chest)),
                    !pathFallsShort(), walkIsADetour(chest));
        }

        // After more than 20 ticks stuck or detouring, the mimic breaches toward the chest. With
        // nothing to break, the attempt counts toward CHEST_GIVE_UPS. The fourth such attempt
        // marks the chest looted so it is skipped from then on.
        if (breachFail > 20) {
            breachFail = 0;
            if (tryBreach(level, chest)) return;

            if (++chestGiveUps < CHEST_GIVE_UPS) {
                IWOMod.LOGGER.info("[Breach] {} has nothing within reach to break on the way to the chest at {} — closing in and trying again ({}/{})",
                        npc.getBaseName(), chest.m_123344_(), chestGiveUps, CHEST_GIVE_UPS);
            } else {
                IWOMod.LOGGER.info("[Breach] {} cannot get to the chest at {} after {} tries — leaving that one",
                        npc.getBaseName(), chest.m_123344_(), chestGiveUps);
                chestGiveUps = 0;
                looted.add(chest);
            }
        }

    }

    /**
     * Nearest non-empty, not yet looted chest or trapped chest around the search origin.
     */
    private BlockPos findLootableChest(ServerLevel level) {
        BlockPos origin = searchOrigin();

        if (origin == null) return null;
        BlockPos best = null; double bestSq = Double.MAX_VALUE;

        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();

        // Each call scans 29 × 29 columns, 11 blocks high from 4 below to 6 above the origin. The
        // chest nearest the mimic wins, not the one nearest the origin.
        for (int dx = -LOOT_RADIUS; dx <= LOOT_RADIUS; dx++) {
            for (int dz = -LOOT_RADIUS; dz <= LOOT_RADIUS; dz++) {
                for (int dy = -4; dy <= 6; dy++) {
                    c.m_122178_(origin.m_123341_() + dx, origin.m_123342_() + dy, origin.m_123343_() + dz);
                    if (looted.contains(c)) continue;

                    BlockState st = level.m_8055_(c);
                    boolean chest = st.m_60713_(Blocks.f_50087_) || st.m_60713_(Blocks.f_50618_);
                    if (!chest) continue;
                    // Empty containers are skipped without being marked looted, so they come back
                    // into play if refilled.
                    if (!(level.m_7702_(c) instanceof Container box) || box.m_7983_()) continue;
                    double d = npc.m_20183_().m_123331_(c);
                    if (d < bestSq) { bestSq = d; best = c.m_7949_(); }
                }
            }
        } return best;
    }

    // ── phase: DESTROY ────────────────────────────────────────────────

    /**
     * Breaks blocks: either to breach a way toward breachGoal, or to sack the target
     * up to its budget. Bandits set fires along the way.
     */
    private void tickDestroy(ServerLevel level) {
        // Bandits keep one fire per two broken blocks.
        boolean torch = targetIsBurnable(level);
        // Burning is interleaved with sacking. With no fires yet the first fire comes before any
        // block, the second needs 2 broken blocks and the third needs 4, up to MAX_FIRES. There is
        // never a fire during a breach.
        if (torch && breachGoal == null && fires < MAX_FIRES && destroyed >= fires * 2) {
            tickBurn(level);
            return;
        }

        // After breaking something during a breach, check whether it got us through or at least closer.
        if (breachedThisPhase > 0 && breachGoal != null && !npc.isDebugSack()) {
            breachedThisPhase = 0;
            if (wayIsOpen(breachGoal)) {
                IWOMod.LOGGER.info("[Breach] {} is through after {} block(s) — back to {}",
                        npc.getBaseName(), breached, stolen < MAX_STEAL ? "the chest" : "the raid");
            } else {
                double now = approachDistSq(breachGoal);
                // A breach only counts as progress when the path's end is at least 4 squared
                // blocks nearer than at the last check. For example, 100 down to 95 passes and 100
                // down to 97 does not. On progress the breach ends below and the mimic walks the
                // new gap.
                if (now + 4.0 < breachReachSq) {
                    IWOMod.LOGGER.info("[Breach] {} is through one ring after {} block(s) — walking on toward {}",
                            npc.getBaseName(), breached, breachGoal.m_123344_());
                    breachReachSq = now;
                } else if (breached < MAX_BREACH) {
                    // Keep breaking toward the goal.
                    if (damageTarget == null || !isBreachable(level, damageTarget))
                        damageTarget = findBreachTarget(level, breachGoal);
                    if (damageTarget != null) return;
                } else {
                    IWOMod.LOGGER.info("[Breach] {} has broken {} block(s) and still cannot reach {} — giving that way up",
                            npc.getBaseName(), breached, breachGoal.m_123344_());
                }
            }
            // Every way out of the breach check lands here. The tool goes back, and the mimic
            // returns to chests if there is room and one is left, otherwise to fighting.
            breachGoal = null; damageTarget = null;
            returnSackTool(level);
            phase = (stolen < MAX_STEAL && findLootableChest(level) != null) ? Phase.STEAL : Phase.FIGHT;
            return;
        }

        // Sacking stops at the budget: the target's own, or MAX_DESTROY with no target. Bandits
        // burn any fires still owed first.
        if (breachGoal == null && destroyed >= sackBudget()) {
            if (torch && fires < MAX_FIRES) {tickBurn(level);return;}
            npc.speak(Component.m_237115_(torch ? "speech.insanitywithothers.raidgoal.burn_it" : "speech.insanitywithothers.raidgoal.taught_them"));
            returnSackTool(level);
            // A capturable target moves on to CAPTURE; any other target sends the raiders home.
            phase = (target != null && target.capturable()) ? Phase.CAPTURE : Phase.WITHDRAW;
            return;
        }

        BlockPos block = damageTarget;
        boolean stillValid = breachGoal != null
                ? (block != null && isBreachable(level, block))
                : (block != null && isDamageable(level, block));
        if (!stillValid) {
            block = breachGoal != null ? findBreachTarget(level, breachGoal) : findDamageTarget(level);
            damageTarget = block;
        }

        // A breach with nothing left within reach ends the same way as one that got through.
        if (block == null && breachGoal != null) {
            IWOMod.LOGGER.info("[Breach] {} has nothing left within reach to break — back to the raid", npc.getBaseName());
            breachGoal = null; returnSackTool(level);
            phase = (stolen < MAX_STEAL && findLootableChest(level) != null) ? Phase.STEAL : Phase.FIGHT;
            return;
        }

        if (block == null) {
            if (torch && fires < MAX_FIRES) {tickBurn(level);return;}
            returnSackTool(level);
            phase = Phase.WITHDRAW;
            return;
        }

        if (!block.equals(breakingAt)) { breakProgress = 0f; breakingAt = block; }
        // The mimic walks up to the block when it is more than 3 blocks away.
        if (npc.m_20183_().m_123331_(block) > 9.0) {
            npc.m_21563_().m_24946_(block.m_123341_(), block.m_123342_(), block.m_123343_());
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(block.m_123341_() + 0.5, block.m_123342_(), block.m_123343_() + 0.5, 1.2);
            } return;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(block.m_123341_(), block.m_123342_(), block.m_123343_());

        BlockState st = level.m_8055_(block);
        equipToolFor(level, st);
        float hardness = st.m_60800_(level, block);
        // Unbreakable blocks go into wrecked so that neither search picks them again.
        if (hardness < 0) {
            wrecked.add(block);
            damageTarget = null;
            return;
        }

        // Break progress per tick, slower without the right tool.
        ItemStack tool = npc.m_21205_();
        boolean correct = !st.m_60834_() || tool.m_41735_(st);
        // Speed 1 on hardness 2 without the right tool gives 1/2/100 = 0.005 per tick, or 200
        // ticks. Speed 6 with the right tool, or on a block needing none, gives 0.1, or 10 ticks.
        // The 0.05 floor keeps hardness 0 from dividing by zero; such a block takes 2 ticks at
        // speed 1.
        float perTick = tool.m_41691_(st) / Math.max(0.05f, hardness) / (correct ? 30f : 100f);
        breakProgress += perTick;
        actionTimer++;

        if (actionTimer % 6 == 0) sendSwing(level);
        // The crack stage shown rises with progress, so 0.5 shows as stage 5.
        level.m_6801_(npc.m_19879_(), block, (int) (breakProgress * 10.0f));
        if (breakProgress < 1.0f) return;

        breakProgress = 0f;
        actionTimer = 0;
        level.m_6801_(npc.m_19879_(), block, -1);
        level.m_5594_(null, block, st.m_60827_().m_56775_(),
                SoundSource.BLOCKS, 1.0f, st.m_60827_().m_56774_());
        if (target != null) target.scar(level, block, st);
        level.m_46796_(2001, block, Block.m_49956_(st));
        level.m_46961_(block, false);

        // Only sacked blocks count against the budget; breach blocks are counted apart.
        if (breachGoal != null) breached++;
        else destroyed++;
        // This counter rises for both kinds of break so the progress check above fires. breached
        // and destroyed keep the two apart, so breaking a way in never uses up the sack budget.
        breachedThisPhase++;
        damageTarget = null;
        wrecked.add(block);

        // During a breach, clear the block above too so the gap is tall enough to walk through.
        if (breachGoal != null) {
            BlockPos above = block.m_7494_();
            // The block above is queued next so the gap ends up two high. It is only queued if it
            // can itself be breached.
            if (isBreachable(level, above)) damageTarget = above;
        }

        if (destroyed == 1) npc.speak(Component.m_237115_("speech.insanitywithothers.raidgoal.4"));
        if (breached > 0 && breachGoal != null) {
            IWOMod.LOGGER.info("[Breach] {} broke {} getting to {} ({}/{} — the way in, not the sack)",
                    npc.getBaseName(), st.m_60734_().m_49954_().getString(), breachGoal.m_123344_(), breached, MAX_BREACH);
        } else {
            IWOMod.LOGGER.info("[Raid] {} broke {} in {} ({}/{} — damage, not demolition)",
                    npc.getBaseName(), st.m_60734_().m_49954_().getString(),
                    target == null ? "the town" : target.name(level), destroyed, sackBudget());
        }

        // Every fourth block alarms the mimics nearby.
        if ((breachGoal != null ? breached : destroyed) % 4 == 0) {
            for (PlayerMimic witness : level.m_6443_(PlayerMimic.class,
                    npc.m_20191_().m_82400_(20.0), m -> m != npc && m.m_6084_())) {
                witness.addDanger(8);
            }
        }
    }

    // ── phase: CAPTURE ────────────────────────────────────────────────

    /**
     * Takes a capturable town once no defenders are left nearby and at least half the
     * sack budget has been broken; then withdraws either way.
     */
    private void tickCapture(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);
        Faction myFaction = mgr.getFactionOf(npc.m_20148_());

        if (target != null && target.capturable()) {
            boolean defendersPresent = !level.m_6443_(PlayerMimic.class,
                    npc.m_20191_().m_82400_(12.0),
                    m -> m != npc && m.m_6084_() && target.owns(level, m.m_20148_())).isEmpty();
            // The mimic leaves without capturing when any target member is within 12 blocks, when
            // fewer than half the sack budget was broken (a budget of 8 needs 4), or when it has
            // no faction.
            if (defendersPresent || destroyed < sackBudget() / 2 || myFaction == null) {
                phase = Phase.WITHDRAW; return;
            }

            // Our own faction members standing nearby.
            List<PlayerMimic> party = new ArrayList<>();
            // Every living, not downed member of our faction within 48 blocks shares in the
            // capture.
            for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                    npc.m_20191_().m_82400_(48.0), m -> m.m_6084_() && !m.isDowned())) {
                Faction theirs = mgr.getFactionOf(m.m_20148_());
                if (theirs != null && theirs.getId().equals(myFaction.getId())) party.add(m);
            }

            // Only a town target has a losing faction; with any other target taken stays false.
            Faction loser = target instanceof RaidTarget.Town t ? mgr.getFaction(t.factionId()) : null;
            UUID townId = target instanceof RaidTarget.Town t ? t.townId() : null;

            boolean taken = loser != null && mgr.captureTown(level, myFaction, loser, townId, party);
            if (taken) {
                mgr.markDirty();
                level.m_5594_(null, npc.m_20183_(),
                        SoundEvents.f_12355_.m_203334_(),
                        SoundSource.NEUTRAL, 1.0f, 1.0f);
                IWOMod.LOGGER.info("[PlayerMimic] CAPTURED territory of '{}' for '{}'!", target.name(level), myFaction.getName());
            }
            // The mimic withdraws whether or not the capture went through.
            phase = Phase.WITHDRAW;
            return;
        }
        phase = Phase.DONE;
    }

    private BlockPos findNearbyBlock(ServerLevel level, Block block, int radius) {
        for (BlockPos pos : BlockPos.m_121940_(
                targetHome.m_7918_(-radius, -3, -radius), targetHome.m_7918_(radius, 6, radius))) {
            if (level.m_8055_(pos).m_60713_(block)) return pos.m_7949_();
        }
        return null;
    }

    // Puts the fastest tool for this block (from inventory or hand) into the main hand.
    private void equipToolFor(ServerLevel level, BlockState st) {
        // The search starts at 1.0 so only tools faster than the bare hand are chosen. If nothing
        // is faster, the hand stays as it is.
        ItemStack best = ItemStack.f_41583_; float bestSpeed = 1.0F;

        List<ItemStack> pool = new ArrayList<>();
        if (npc.getInventory() != null) {
            for (int i = 0; i < npc.getInventory().m_6643_(); i++) {
                pool.add(npc.getInventory().m_8020_(i));
            }
        } pool.add(npc.m_21205_());
        // The stack held before sacking stays a candidate, so it can win the hand back.
        if (heldBeforeSack != null) pool.add(heldBeforeSack);

        for (ItemStack candidate : pool) {
            if (candidate.m_41619_()) continue; float speed = candidate.m_41691_(st); if (speed > bestSpeed) { bestSpeed = speed; best = candidate;}
        }
        if (best.m_41619_()) return;

        // No swap happens when the hand already holds a matching stack.
        if  (ItemStack.m_41656_(npc.m_21205_(), best)) return;
        // The original is remembered only the first time, so later swaps still give back the first
        // item. returnSackTool puts it back and clears it.
        if (heldBeforeSack == null) heldBeforeSack = npc.m_21205_().m_41777_();

        npc.m_21008_(InteractionHand.MAIN_HAND, best.m_41777_());
        broadcastHand(level);
    }

    /**
     * Makes sure the mimic carries a pickaxe and an axe for breaking in.
     */
    private void armForTheBreak() {
        // With no inventory no tools are given.
        if (npc.getInventory() == null) return;
        boolean hasPick = false; boolean hasAxe = false;
        for (int i = 0; i < npc.getInventory().m_6643_(); i++) {
            ItemStack s = npc.getInventory().m_8020_(i);
            if (s.m_41619_()) continue;
            if (s.m_41720_() instanceof PickaxeItem) hasPick = true;
            if (s.m_41720_() instanceof AxeItem) hasAxe = true;
        }

        // A pickaxe or axe in hand counts as carried, so no second one is added.
        if (npc.m_21205_().m_41720_() instanceof PickaxeItem) hasPick = true;
        if (npc.m_21205_().m_41720_() instanceof AxeItem) hasAxe = true;
        if (!hasPick) npc.getInventory().m_19173_(new ItemStack(Items.f_42385_));
        if (!hasAxe)  npc.getInventory().m_19173_(new ItemStack(Items.f_42386_));
        if (!hasPick || !hasAxe) {IWOMod.LOGGER.info("[Raid] {} took {}{} from the stores for the break-in",
                npc.getBaseName(), hasPick ? "" : "a pickaxe", hasAxe ? "" : hasPick ? "an axe" : " and an axe");
        }
    }

    private void returnSackTool(ServerLevel level) {
        if (heldBeforeSack == null) return;
        npc.m_21008_(InteractionHand.MAIN_HAND, heldBeforeSack);
        heldBeforeSack = null;
        broadcastHand(level);
    }

    private void broadcastHand(ServerLevel level) {
        ClientboundSetEquipmentPacket pkt =
                new ClientboundSetEquipmentPacket(npc.m_19879_(),
                        List.of(Pair.of(
                                EquipmentSlot.MAINHAND, npc.m_21205_())));
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096) sp.f_8906_.m_9829_(pkt);
        }
    }

    /**
     * Where searches for chests, damage and kindling centre: the target home,
     * or the mimic itself in the debug modes.
     */
    private BlockPos searchOrigin() {
        // Debug modes search around the mimic so they can be tested anywhere.
        return (npc.isDebugLoot() || npc.isDebugSack()) ? npc.m_20183_() : targetHome;
    }

    /**
     * Whether a block may be broken to make a way in: not containers, doors,
     * spawners, fluids or unbreakable blocks.
     */
    private boolean isBreachable(ServerLevel level, BlockPos pos) {
        if (wrecked.contains(pos)) return false;
        BlockState st = level.m_8055_(pos);
        if (st.m_60795_()) return false;
        // Containers, the tagged blocks, the listed block, fluid-filled blocks and unbreakable
        // blocks are never breached, and neither is any position already in wrecked.
        if (level.m_7702_(pos) instanceof Container) return false;
        if (st.m_204336_(BlockTags.f_13038_)) return false;
        if (st.m_60713_(Blocks.f_50125_)) return false;
        if (!st.m_60819_().m_76178_()) return false;
        if (st.m_60800_(level, pos) < 0) return false;
        return true;
    }

    /**
     * Unlike breaching, damage needs a man-made-looking block and checks neither fluid nor
     * hardness. Unbreakable blocks are caught once breaking starts.
     */
    private boolean isDamageable(ServerLevel level, BlockPos pos) {
        if (wrecked.contains(pos)) return false;
        BlockState st = level.m_8055_(pos);
        if (st.m_60795_()) return false;
        if (level.m_7702_(pos) instanceof Container) return false;
        if (st.m_204336_(BlockTags.f_13038_)) return false;
        if (st.m_60713_(Blocks.f_50125_)) return false;
        return BuilderHelpers.looksManMade(st);
    }

    private boolean canTouch(ServerLevel level, BlockPos block) {
        return BuilderHelpers.canTouch(level, npc, block);
    }

    // The breachable block next to us that is nearest and most on the way to the goal.
    private BlockPos findBreachTarget(ServerLevel level, BlockPos toward) {
        BlockPos me = npc.m_20183_();
        BlockPos best = null; double bestScore = -Double.MAX_VALUE;

        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // The search covers only the mimic's own level and the two above, within 3 blocks
                // sideways.
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos c = me.m_7918_(dx, dy, dz);
                    if (!isBreachable(level, c)) continue;
                    double near = -me.m_123331_(c);
                    // Nearness to us counts in full and nearness to the goal counts at 0.35. A
                    // block 1 away from us and 10 from the goal scores -1 - 35 = -36. A block 2
                    // away and 8 from the goal scores -4 - 22.4 = -26.4, so it wins.
                    double onWay = toward == null ? 0 : -0.35 * c.m_123331_(toward);
                    double score = near + onWay;
                    if (score > bestScore) { bestScore = score; best = c; }
                }
            }
        }
        return best;
    }

    /** The best thing worth breaking near the search origin, nearest first among equals. */
    private BlockPos findDamageTarget(ServerLevel level) {
        BlockPos origin = searchOrigin();
        if (origin == null) return null;

        BlockPos best = null;
        // Starting at 0 means any damageable block, whose lowest score is 1, gets taken. Ties go
        // to the nearest. Blocks score 4 or 3 for the listed tags and block, 2 when they sit 1–2
        // above the origin, and 1 otherwise.
        int bestScore = 0;
        double bestSq = Double.MAX_VALUE;

        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) {
                for (int dy = 0; dy <= 5; dy++) {
                    c.m_122178_(origin.m_123341_() + dx, origin.m_123342_() + dy, origin.m_123343_() + dz);
                    if (!isDamageable(level, c)) continue;

                    BlockState st = level.m_8055_(c);
                    int score;
                    if (st.m_204336_(BlockTags.f_13103_)
                            || st.m_204336_(BlockTags.f_13036_)) score = 4;
                    else if (st.m_204336_(BlockTags.f_13049_)
                            || st.m_60734_() == Blocks.f_50185_) score = 3;
                    else if (dy >= 1 && dy <= 2) score = 2;
                    else score = 1;

                    double d = npc.m_20183_().m_123331_(c);
                    if (score > bestScore || (score == bestScore && d < bestSq)) {
                        bestScore = score;
                        bestSq = d;
                        best = c.m_7949_();
                    }
                }
            }
        }

        return best;
    }

    // Only bandit hosts burn.
    private boolean targetIsBurnable(ServerLevel level) {
        Faction mine = FactionManager.get(level).getFactionOf(npc.m_20148_());
        return mine != null && mine.isAggressive();
    }

    /** Walks to a spot of kindling, sets it alight and backs away. */
    private void tickBurn(ServerLevel level) {
        BlockPos kindling = findKindling(level);

        // Nothing to burn: stop trying for this raid.
        if (kindling == null) {
            BlockPos origin = searchOrigin();
            if (origin == null) {
                IWOMod.LOGGER.info("[Raid] {} cannot look for kindling — NO SEARCH ORIGIN (no target home);"
                        + " this is not 'nothing to burn'", npc.getBaseName());
            } else {
                IWOMod.LOGGER.info("[Raid] {} found nothing worth burning within {} blocks of {}"
                                + " (the STAND-OFF point, not the base) — no air sitting on planks, logs or"
                                + " wool in that box. Standing at {}.",
                        npc.getBaseName(), SACK_RADIUS, origin, npc.m_20183_());
            }
            // Setting fires to MAX_FIRES stops every later burn attempt for the rest of this raid.
            fires = MAX_FIRES;
            return;
        }

        double away = npc.m_20183_().m_123331_(kindling);
        // The mimic walks up when more than 4 blocks away and backs off when under 2. It lights
        // the fire only in between.
        if (away > 16.0) {
            npc.m_21563_().m_24946_(kindling.m_123341_(), kindling.m_123342_(), kindling.m_123343_());
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(kindling.m_123341_() + 0.5, kindling.m_123342_(), kindling.m_123343_() + 0.5, 1.2);
            } return;
        }

        // Too close: step back first.
        if (away < 4.0) {
            npc.m_21573_().m_26519_(npc.m_20185_() + (npc.m_20185_() - kindling.m_123341_()), npc.m_20186_(),
                    npc.m_20189_() + (npc.m_20189_() - kindling.m_123343_()), 1.2);
            return;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(kindling.m_123341_(), kindling.m_123342_(), kindling.m_123343_());

        actionTimer++;
        if (actionTimer < DESTROY_INTERVAL) return;
        actionTimer = 0;

        level.m_46597_(kindling, Blocks.f_50083_.m_49966_());
        level.m_5594_(null, kindling, SoundEvents.f_11942_,
                SoundSource.BLOCKS, 1.0F, 1.0F);
        fires++;

        // Run away from the fire.
        BlockPos back = npc.m_20183_().m_7918_(
                (npc.m_146903_() - kindling.m_123341_()) * 4, 0,
                (npc.m_146907_() - kindling.m_123343_()) * 4);
        npc.m_21573_().m_26519_(back.m_123341_() + 0.5, back.m_123342_(), back.m_123343_() + 0.5, 1.4);

        // The mimic speaks only when setting its first fire of the raid.
        if (fires == 1) npc.speak(Component.m_237115_("speech.insanitywithothers.raidgoal.5"));
        IWOMod.LOGGER.info("[Raid] {} set fire to {} ({}/{}) — a BANDIT host burns; a faction at war does not, it wants the town",
                npc.getBaseName(), target == null ? "the town" : target.name(level), fires, MAX_FIRES);
    }

    /**
     * An air block next to wood or wool, near our own height and at least 2 blocks away;
     * open-sky spots and level ones preferred, and it must be touchable.
     */
    private BlockPos findKindling(ServerLevel level) {
        BlockPos origin = searchOrigin();
        if (origin == null) return null;
        List<Scored> scored = new ArrayList<>();
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();

        for (int dx = -SACK_RADIUS; dx <= SACK_RADIUS; dx++) {
            for (int dz = -SACK_RADIUS; dz <= SACK_RADIUS; dz++) {
                for (int dy = -2; dy <= 5; dy++) {
                    c.m_122178_(origin.m_123341_() + dx, origin.m_123342_() + dy, origin.m_123343_() + dz);
                    if (!level.m_8055_(c).m_60795_()) continue;
                    if (!nextToWood(level, c)) continue;
                    // Only spots within 2 blocks of our own height count.
                    int up = Math.abs(c.m_123342_() - npc.m_146904_());
                    if (up > 2) continue;
                    double d = npc.m_20183_().m_123331_(c);
                    // Spots closer than 2 blocks are skipped.
                    if (d < 4.0) continue;
                    // A spot without open sky costs 60 squared blocks, and each block of height
                    // difference costs 150. So a level, open spot beats most raised or covered
                    // ones.
                    if (!level.m_45527_(c)) d += 60.0;
                    d += up * 150.0;

                    scored.add(new Scored(d, c.m_7949_()));
                }
            }
        }
        scored.sort(Comparator.comparingDouble(s -> s.d));
        // The lowest score is tried first, and the first spot the mimic can touch is taken.
        for (Scored s : scored) {
            if (canTouch(level, s.at)) return s.at;
        }
        return null;
    }

    private record Scored(double d, BlockPos at) {}

    /** Whether the block below or beside this air block is planks, logs or wool. */
    private static boolean nextToWood(ServerLevel level, BlockPos air) {
        for (Direction d : new Direction[]{Direction.DOWN, Direction.NORTH,
                Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            BlockState s = level.m_8055_(air.m_121945_(d));
            if (s.m_204336_(BlockTags.f_13090_)
                    || s.m_204336_(BlockTags.f_13106_)
                    || s.m_204336_(BlockTags.f_13089_)) return true;
        }
        return false;
    }

    private BlockPos findStructuralBlock(ServerLevel level, BlockPos center, int radius) {
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-radius, 0, -radius), center.m_7918_(radius, 5, radius))) {
            BlockState st = level.m_8055_(pos);
            if (st.m_204336_(BlockTags.f_13090_) || st.m_204336_(BlockTags.f_13106_)
                    || st.m_204336_(BlockTags.f_13032_) || st.m_60713_(Blocks.f_50652_)
                    || st.m_60713_(Blocks.f_50222_) || st.m_60713_(Blocks.f_50076_)
                    || st.m_60713_(Blocks.f_50069_) || st.m_204336_(BlockTags.f_13095_)) {
                return pos.m_7949_();
            }
        } return null;
    }

    private void sendSwing(ServerLevel level) {
        ClientboundAnimatePacket pkt =
                new ClientboundAnimatePacket(npc, 0);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096) sp.f_8906_.m_9829_(pkt);
        }
    }
}
