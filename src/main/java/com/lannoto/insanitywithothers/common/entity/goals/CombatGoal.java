/*
 * Drives a mimic's fighting: picks a target, then each tick chooses to engage, flee or eat, and
 * carries that out. findThreatRaw ranks candidates by a fixed priority ladder, and findThreat
 * filters its pick. The start check stores the result in target, and the keep-going check drops
 * the target for orders, leash distance, lost sight, downed bodies or faction peace. Each tick,
 * updateMode compares health with a break point built from cowardice and traits, then the matching
 * routine runs. Engaging splits by fighting class and falls back on wall posts, sallies and
 * digging, pillaring or bridging when stuck. Timers, the stowed weapon, the medicine dose, the
 * scaffold list and three attribute modifiers live in fields; the start step resets them and the
 * stop step undoes them.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.compat.SteamaticCompat;
import com.lannoto.insanitywithothers.common.entity.Hostiles;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.DigJob;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionKnowledge;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.Grievance;
import com.lannoto.insanitywithothers.common.entity.social.GuardOrders;
import com.lannoto.insanitywithothers.common.entity.social.Medicine;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.RaidSession;
import com.lannoto.insanitywithothers.common.entity.social.RaidTarget;
import com.lannoto.insanitywithothers.common.entity.social.RescueSession;
import com.lannoto.insanitywithothers.common.entity.village.FactionWalls;
import com.lannoto.insanitywithothers.common.event.FriendlyFireHandler;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Combat for a mimic: picks a threat, then engages it by fighting class, flees when its nerve
 * breaks, or stops to eat or drink medicine when hurt.
 */
public class CombatGoal extends Goal {

    /**
     * The mimic this goal drives; every routine below reads its state and moves, arms or heals it
     * directly.
     */
    private final PlayerMimic npc;

    /**
     * Together with BOW_EFFECTIVE this bounds the default routine's bow band: a squared distance
     * above 36 and at most 144, that is more than 6 and at most 12 blocks.
     */
    private static final double BOW_RANGE = 6.0;
    private static final double BOW_EFFECTIVE = 12.0;
    /**
     * Base half-size of the threat search box; detectRange swaps in WAR_DETECT_RANGE for raiders
     * and for factions at war. The keep-going check allows 1.4 times this, so 28 blocks in peace.
     */
    private static final double DETECT_RANGE = 20.0;
    /**
     * A player must stand within 16 blocks of the house (squared 256) to count as a property
     * threat.
     */
    private static final double PROPERTY_RANGE = 16.0;
    /**
     * Bow draw ticks for tickBow, scaled there by a trait factor; it is also the trained archer's
     * draw time at armour tiers other than 1 and 2.
     */
    private static final int BOW_DRAW_TIME = 30;
    /**
     * potionTimer grows once per tick at the end of the tick method, so the default and post
     * routines throw their splash potion at most once every 200 ticks.
     */
    private static final int POTION_COOLDOWN = 200;
    /**
     * raiseShield sets shieldTimer to this, and the tick method lowers the shield when the count
     * reaches zero, so a raised shield drops after 30 ticks unless raised again.
     */
    private static final int SHIELD_DURATION = 30;

    /**
     * ENGAGE fights, FLEE runs home or away, EAT takes a bite or a dose; updateMode picks one
     * every tick.
     */
    private enum Mode { ENGAGE, FLEE, EAT }

    /**
     * Set by the start check and swapped by the throttled retarget; the stop step clears it so no
     * stale foe carries into the next fight.
     */
    private LivingEntity target = null;
    /**
     * Recomputed by updateMode each tick; FLEE persists until health climbs back to rallyAt.
     */
    private Mode mode = Mode.ENGAGE;
    /** How far past its break point a mimic must heal before it charges back in. */
    private static final float RALLY_MARGIN = 0.15f;
    /**
     * Counts up toward meleeCooldownTicks and is shared by every melee routine, so a swing can
     * land as soon as the foe comes back into range after the cooldown has run out.
     */
    private int meleeTimer = 0;
    /**
     * Shared by bow drawing and firearm aim and cycle timing; a reload sets it back to zero so the
     * next aimed shot starts fresh.
     */
    private int bowTimer = 0;
    /**
     * Compared against POTION_COOLDOWN or the shaman's trait cooldown and reset to zero on a
     * throw; holdThrow sets it to 40 instead.
     */
    private int potionTimer = 0;
    private int shieldTimer = 0;
    /**
     * Mirrored into a movement-speed modifier by syncDrawSlow, so it must be cleared whenever a
     * draw ends or is abandoned.
     */
    private boolean drawingBow = false;
    private boolean shieldUp = false;
    private static final int EAT_DURATION = 32;        // ticks to eat a bite
    private static final int SHIELDED_EAT_PENALTY = 6; // eating behind a shield is slower
    private static final float EAT_HEAL = 12.0f;       // how much a bite restores
    /**
     * Zero means no bite in progress; any other value locks updateMode into EAT until finishEating
     * sets it back to zero.
     */
    private int eatingTicks = 0;
    /**
     * finishEating puts this back in the main hand; it stays null when no weapon was put away,
     * which also lets finishEating skip its work.
     */
    private ItemStack stowedMainhand = null;  // the weapon put away to eat (null = nothing stowed)
    /**
     * Counted down once per tick in updateMode; while above zero canEat is false, so after a bite
     * the mimic must wait 160 ticks before eating again.
     */
    private int eatCooldown = 0;              // ticks before it may eat again
    /** The medicine dose being used; empty when eating a plain ration. */
    private ItemStack medicineInHand = ItemStack.f_41583_;
    private static final int EAT_COOLDOWN = 160;
    /** How often (ticks) a fighting mimic re-scans for a nearer threat. */
    private static final int RETARGET_INTERVAL = 10;
    /**
     * Worked example: cowardice 0.3 with no trait shift gives a break point of 0.3, so rallyAt
     * becomes 0.45; a fleeing mimic keeps running until it is back to 45 percent health.
     */
    private float rallyAt = 0.8f; // health fraction to regain before re-engaging
    /** The last thing a mimic ran from, and until when it will not turn to fight it again. */
    private LivingEntity fledFrom = null;
    /**
     * The start check ignores fledFrom while the counter is below this value, unless that foe is
     * still striking.
     */
    private int fledUntil = 0;
    /**
     * Length of the flee memory, added to the same counter the start check compares against.
     */
    private static final int FLED_MEMORY = 100;

    /** The unarmed mimic already announced running from this one. */
    private LivingEntity unarmedAnnounced = null;
    /**
     * Counts ticks toward RETARGET_INTERVAL; reset to zero on stop so a new fight starts with a
     * full interval.
     */
    private int retargetTimer = 0;

    /**
     * Base shaman cooldown, passed through traitPotionCooldown; the start step also seeds
     * potionTimer with it for shamans.
     */
    private static final int SHAMAN_POTION_COOLDOWN = 60;
    /**
     * caughtInBlast compares squared distances with 16, so anyone within 4 blocks of a target
     * counts as caught.
     */
    private static final double SPLASH_RADIUS = 4.0;

    /** How many throws a shaman holds back before throwing at the least bad target. */
    private static final int MAX_HELD_THROWS = 3;
    /**
     * Counts throws held back for lack of a clean target; castAt and the fourth attempt reset it.
     */
    private int heldThrows = 0;

    /** How often a warrior pulls monsters off nearby allies. */
    private static final int AGGRO_PULL_INTERVAL = 20;
    /**
     * tickHoldTheLine only pulls monsters within 8 blocks of the warrior (squared 64).
     */
    private static final double AGGRO_PULL_RANGE = 8.0;
    /**
     * An archer or shaman closer than 7 blocks to the target, with a fighting warrior nearby,
     * moves to stand behind that warrior instead of kiting.
     */
    private static final double SUPPORT_STANDOFF = 7.0;
    /**
     * Ticks toward AGGRO_PULL_INTERVAL; reset to zero at the start of each fight.
     */
    private int aggroTimer = 0;
    /** Size of the crew when the fight began. */
    private int squadAtStart = 1;
    /**
     * tickOutnumbered recomputes the attack bonus only on every tenth tick.
     */
    private int outnumberedTimer = 0;
    /** Ticks until a military mimic next looks for a horse to mount. */
    private int mountCheck = 0;

    /**
     * A shaman between throws backs off 5 blocks when the target is closer than this.
     */
    private static final double SHAMAN_MIN_RANGE = 4.0;
    /**
     * Beyond this the shaman closes in on the target instead of holding position.
     */
    private static final double SHAMAN_MAX_RANGE = 12.0;
    /**
     * A shaman farther than 7 blocks from its nearest ally walks back toward it.
     */
    private static final double SHAMAN_ALLY_FOLLOW = 7.0;
    private static final double SHAMAN_ASSIST_RANGE = 5.0;

    /** Potions a shaman throws at foes. */
    private static final Potion[] HEXES = {
            Potions.f_43584_, Potions.f_43593_, Potions.f_43615_
    };
    /** Potions a shaman throws at allies. */
    private static final Potion[] BOONS = {
            Potions.f_43623_, Potions.f_43587_, Potions.f_43590_, Potions.f_43612_
    };
    /** Casts so far; a BOTH-style shaman alternates boon and hex on it. */
    private int shamanCasts = 0;

    /** Ticks without progress toward the target before the mimic starts digging or building. */
    private static final int REACH_STUCK_TICKS = 20;
    /** Pillar cadence, in ticks — one block per interval. */
    private static final int COMBAT_PILLAR_INTERVAL = 5;
    /** Blocks placed while reaching the target, to clear on combat exit. */
    private final List<BlockPos> reachScaffold = new ArrayList<>();
    /**
     * Consecutive ticks with neither a usable path nor progress; any tick of progress sets it back
     * to zero.
     */
    private int reachStuckTicks = 0;
    private int pillarTick = 0;
    /** Distance to the target last tick, for stuck detection. */
    private double lastDistSq = Double.MAX_VALUE;

    /** The mimic's position last tick, to detect whether it is moving. */
    private Vec3 lastSelfPos = null;
    /** True while digging or building toward the target. */
    private boolean reaching = false;
    /** Whether the dig taunt was spoken this fight. */
    private boolean tauntedThisFight = false;
    /**
     * One dig job is reused for the whole fight; digToward restarts it when the block changes and
     * resetReach cancels it.
     */
    private final DigJob reachDig = new DigJob();

    /** Ticks the target may be unseen before the mimic gives it up. */
    private static final int LOST_SIGHT_GRACE = 200;
    /** Consecutive ticks with the target out of sight. */
    private int noSeeTicks = 0;

    /**
     * A trained archer closer than this backpedals 6 blocks before shooting.
     */
    private static final double KITE_RANGE = 5.0;
    /**
     * Beyond 14 blocks the archer only closes in and does not shoot that tick.
     */
    private static final double ARCHER_ENGAGE = 14.0;
    /**
     * Most melee checks compare squared distance with 9, so swings happen within 3 blocks.
     */
    private static final double MELEE_RANGE = 3.0;
    /**
     * Added as a flat modifier for exactly one attack in backstab and removed right after.
     */
    private static final double BACKSTAB_BONUS = 6.0;
    private static final double ORBIT_RADIUS = 2.0;
    /**
     * A fixed UUID lets backstab find and remove its own modifier without touching others on the
     * attribute.
     */
    private static final java.util.UUID BACKSTAB_ID =
            java.util.UUID.fromString("6a5e9f10-2b3c-4d5e-8f01-123456789abc");
    /**
     * Mobs counted by countAttackers must be inside the mimic's box grown by 8 blocks.
     */
    private static final double OUTNUMBERED_RANGE = 8.0;
    /**
     * A fixed UUID lets tickOutnumbered replace the bonus and the stop step strip it.
     */
    private static final UUID OUTNUMBERED_ID = UUID.fromString("6a5e9f10-2b3c-4d5e-8f01-123456789abd");
    /** Beyond this from its errand, a raiding or rescuing mimic stops chasing. */
    private static final double ERRAND_LEASH = 36.0;

    public CombatGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claims the MOVE and LOOK flags, so the goal selector will not run this alongside another
        // goal holding either flag.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Decides whether a fight begins: never in bed or under a stand-down order; otherwise it runs
     * the threat search and keeps its result in target for the start step to use.
     */
    @Override
    public boolean m_8036_() {
        if (npc.isRestingInBed()) return false;
        // Told to stand down — the order outranks the mobs.
        if (npc.isStandingDown()) return false;
        target = findThreat();
        // Don't turn around and fight what it just ran from, unless it is still hitting us.
        if (target != null && target == fledFrom && npc.f_19797_ < fledUntil) {
            boolean stillHuntingMe = npc.m_21188_() == target && npc.f_19797_ - npc.m_21213_() < 40;
            if (!stillHuntingMe) target = null;
        }
        return target != null;
    }

    /** Whether the mimic has strayed too far from its raid objective, the one it rescues, or home. */
    private boolean beyondLeash() {
        // Expeditions and hired mimics have no leash at all, so they chase as far as the other
        // checks allow.
        if (npc.isOnExpedition() || npc.isHired()) return false;
        // Without a server level there is no faction data, so the leash never trips.
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return false;
        // A raid objective that no longer resolves gives false, so a lost objective never ends a
        // chase on its own.
        if (npc.isRaidingNow()) {
            RaidTarget sent = npc.getSentAgainst();
            BlockPos objective = sent == null ? null : sent.where(sl);
            return objective != null && npc.m_20183_().m_123331_(objective) > ERRAND_LEASH * ERRAND_LEASH;
        }
        // If the rescued player is offline the lookup gives null and the leash does not trip.
        if (npc.isRescuingNow()) {
            ServerPlayer who = sl.m_7654_().m_6846_().m_11259_(npc.getRescuing());
            return who != null && npc.m_20280_(who) > ERRAND_LEASH * ERRAND_LEASH;
        }
        // Only horizontal distance counts, measured to the nearest holding. Example: holdings 30
        // and 60 blocks away give bestSq 900, under 48 squared (2304), so the mimic is still
        // inside the leash.
        Faction mine = FactionManager.get(sl).getFactionOf(npc.m_20148_());
        if (mine != null && mine.hasHome()) {
            double bestSq = Double.MAX_VALUE;
            for (Faction.Holding town : mine.allHoldings()) {
                double dx = npc.m_20185_() - town.x();
                double dz = npc.m_20189_() - town.z();
                bestSq = Math.min(bestSq, dx * dx + dz * dz);
            }
            return bestSq > LEASH * LEASH;
        }
        return false;
    }

    /**
     * Shared by the three leash and errand logs; it logs on the 1st, 41st, 81st drop and so on,
     * one line per 40.
     */
    private int leashSpam = 0;

    /**
     * Lets the hired-mimic log in the start step fire once per new target instead of every time
     * the fight restarts.
     */
    private LivingEntity lastAnnouncedTarget = null;

    /** Assassin stealth: how long this engagement has been cloaked. */
    private int cloakTicks = 0;
    /** Whether this engagement's strike landed. */
    private boolean cloakSpent = false;
    /** Longest an assassin stays cloaked. */
    private static final int CLOAK_MAX = 200;

    /** Past this distance from home, the chase is given up. */
    private static final double LEASH = 48.0;

    /** Blocks outside the wall within which a foe is under the wall, out of a warrior's reach. */
    private static final int DEAD_GROUND = 6;

    /**
     * Decides each tick whether the current fight goes on; any false ends it and runs the stop
     * step. The checks run in order, so an earlier reason wins over a later one.
     */
    @Override
    public boolean m_8045_() {
        if (npc.isRestingInBed()) return false;
        // Told to stand down — the order outranks the mobs.
        if (npc.isStandingDown()) return false;
        // A dead or vanished target ends the fight at once, before any order or leash logic is
        // consulted.
        if (target == null || !target.m_6084_()) return false;
        if (target.m_213877_()) return false; // removed from the world – stop
        // A downed mimic has no fight in it: stop chasing the body.
        if (target instanceof PlayerMimic down && down.isDowned()) return false;
        // The employer's orders may end a fight, but not against the one still hitting us.
        boolean stillBeingHit = (target == npc.m_21188_() && npc.f_19797_ - npc.m_21213_() < 40);
        // Only player targets are dropped by changed orders, and never while they are still
        // striking; clearing the mob target keeps other goals from picking the fight straight back
        // up.
        if (target instanceof Player p && GuardOrders.underOrders(npc)
                && !GuardOrders.allowsHere(npc, target) && !stillBeingHit) {
            IWOMod.LOGGER.info("[Combat] {} drops {} — the orders changed mid-fight",
                    npc.getBaseName(), p.m_36316_().getName());
            npc.m_6710_(null);
            return false;
        }
        // On a raid or rescue, a mimic that runs off the errand is let go.
        if (onErrand() && target instanceof PlayerMimic) {
            // Only mimic targets are let go off-errand; monsters and players are not leashed here.
            if (!withinErrand(target)) {
                if (npc.getGrudgeTarget() == target) npc.clearGrudgeTarget();
                npc.m_6710_(null);
                if (++leashSpam % 40 == 1)
                    IWOMod.LOGGER.info("[Combat] {} let it go — it ran off {}",
                            npc.getLogName(), npc.isRaidingNow() ? "the raid" : "the one it came to help");
                return false;
            }
        }
        // Another mimic stays a target only for a personal reason or while the factions are enemies.
        if (target instanceof PlayerMimic mate
                && npc.getMadnessTarget() != target && npc.getGrudgeTarget() != target
                && !pressing(mate)
                && !fightsMeOverAPlayer(mate)
                && npc.m_9236_() instanceof ServerLevel tl
                && !FactionManager.get(tl).areEnemies(npc.m_20148_(), mate.m_20148_())) {
            // Reached only when none of madness, grudge, pressing or a player-related quarrel
            // applies and the factions are not enemies. On a non-server level the instanceof test
            // fails, so the target is kept.
            return false;
        }
        // Sight resets the counter; more than 200 unseen checks in a row end the fight rather than
        // leaving the mimic to circle.
        if (canSee(target)) {
            noSeeTicks = 0;
        } else if (++noSeeTicks > LOST_SIGHT_GRACE) {
            return false; // lost it — stand down instead of circling forever
        }
        // Healed while fleeing from a foe that no longer chases us: only the brave or military go back.
        if (mode == Mode.FLEE && isHealedEnough()) {
            // If the foe is a mob still targeting this mimic, the fight continues to the checks
            // below; otherwise only military mimics or those with courage 4 or more go back in.
            if (!(target instanceof Mob chaser) || chaser.m_5448_() != npc) {
                return npc.isMilitary() || npc.getCourage() >= 4;
            }
        }
        // The general leash applies only to mimic targets that are neither a grudge nor a madness
        // target.
        if (target instanceof PlayerMimic
                && npc.getGrudgeTarget() != target && npc.getMadnessTarget() != target
                && npc.m_9236_() instanceof ServerLevel
                && beyondLeash()) {
            if (npc.getGrudgeTarget() == target) npc.clearGrudgeTarget();
            npc.m_6710_(null);
            if (++leashSpam % 40 == 1) {
                IWOMod.LOGGER.info("[Combat] {} broke off the chase — too far from {}",
                    npc.getLogName(), npc.isRaidingNow() ? "the raid"
                        : npc.isRescuingNow() ? "the one it came to help" : "home");
            }
            return false;
        }
        // Bandits give up chasing a player once they are too far from the camp.
        if (target instanceof Player chased && !npc.isRaidingNow()
                && npc.getGrudgeTarget() != target && npc.getMadnessTarget() != target
                && npc.m_21188_() != target
                && npc.m_9236_() instanceof ServerLevel banditLevel
                && beyondLeash()) {
            // Only aggressive factions break off from players here; other mimics keep chasing a
            // player whatever the distance.
            Faction mine = FactionManager.get(banditLevel).getFactionOf(npc.m_20148_());
            if (mine != null && mine.isAggressive()) {
                npc.m_6710_(null);
                if (++leashSpam % 40 == 1)
                    IWOMod.LOGGER.info("[Combat] {} broke off after {} — too far from the camp",
                        npc.getLogName(), chased.m_36316_().getName());
                return false;
            }
        }
        // Squared range test: normally 28 blocks (784), or 140 blocks when detectRange is at war
        // range.
        double keep = detectRange() * 1.4;
        return npc.m_20280_(target) < keep * keep;
    }

    /**
     * Sets up a fresh fight: logs once per new target for hired mimics, zeroes timers, snapshots
     * the crew size and clears reach state before marking the mimic as fighting.
     */
    @Override
    public void m_8056_() {
        if (npc.isHired() && target != null && target != lastAnnouncedTarget
                && !npc.m_9236_().f_46443_) {
            lastAnnouncedTarget = target;
            IWOMod.LOGGER.info("[Combat] {} (hired) is going for {} at {} — {} blocks off, visible: {}",
                npc.getLogName(), target.m_6095_().m_147048_(),
                target.m_20183_().m_123344_(),
                (int) Math.sqrt(npc.m_20280_(target)), canSee(target));
        }
        meleeTimer = 0;
        bowTimer = 0;
        // A shaman waits out one cooldown before its first throw.
        potionTimer = npc.getMilitaryClass() == MilitaryClass.SHAMAN ? SHAMAN_POTION_COOLDOWN : 0;
        heldThrows = 0;
        aggroTimer = 0;
        if (npc.m_9236_() instanceof ServerLevel civ) {
            // Counts the mimic itself plus non-enemy mimics and friendly mounts within 20 blocks.
            // Example: two allies nearby give 3, enough for squadThin to fire later.
            squadAtStart = 1 + nearbyAllies(civ).size();
        } else {
            squadAtStart = 1;
        }
        mode = Mode.ENGAGE;
        noSeeTicks = 0;
        tauntedThisFight = false;
        // Clears any dig or stuck count carried from the previous fight, which would otherwise
        // start this one already reaching.
        resetReach();
        npc.setFighting(true);
    }

    /**
     * Tears down the fight: records a flight, stops moving, drops the shield and bow, restores a
     * stowed weapon, clears slowdowns, stealth, scaffold and the outnumbered bonus.
     */
    @Override
    public void m_8041_() {
        // Remember what made it run.
        if (mode == Mode.FLEE && target != null) {
            // The start check will not turn back on this foe for FLED_MEMORY counts unless it is
            // still striking.
            fledFrom = target;
            fledUntil = npc.f_19797_ + FLED_MEMORY;
        }
        npc.m_21573_().m_26573_();  // Stop movement
        lowerShield();
        unequipBow();
        // A fight broken off mid-meal must not leave the weapon stowed.
        if (npc.m_9236_() instanceof ServerLevel ec) finishEating(ec);
        retargetTimer = 0;
        target = null;
        drawingBow = false;
        aimingFirearm = false;
        // Both slowdown flags are false by now, so this call strips the bow and firearm speed
        // modifiers.
        syncDrawSlow(); // lift the draw slowdown
        // Drop stealth and show the equipment again.
        if (npc.m_20145_()) {
            npc.m_6842_(false);
            if (npc.m_9236_() instanceof ServerLevel inv) showEquipment(inv);
        }
        cloakTicks = 0;
        cloakSpent = false;
        resetReach();
        // The placed blocks are handed to leaveScaffold and the list emptied, so the next fight
        // starts with no scaffold to clean.
        npc.leaveScaffold(reachScaffold);
        reachScaffold.clear();
        npc.setFighting(false);
        // The outnumbered bonus must not outlive the fight, so it is removed here whatever its
        // value.
        net.minecraft.world.entity.ai.attributes.AttributeInstance oa = npc.m_21051_(Attributes.f_22281_);
        if (oa != null) {
            oa.m_22120_(OUTNUMBERED_ID);
        }
    }

    /**
     * Runs one fight tick on the server: retargets, maybe mounts, picks a mode, runs that mode,
     * then advances the potion and shield timers and the outnumbered bonus.
     */
    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel serverLevel)) return;

        // Runs before the target check so the speed modifiers follow the flags even on a tick with
        // no live target.
        syncDrawSlow(); // follow the bow state every tick, however it last changed

        if (target == null || !target.m_6084_()) return;

        // Throttled retarget: re-scan for a nearer threat every RETARGET_INTERVAL ticks.
        if (!reaching && eatingTicks == 0 && ++retargetTimer >= RETARGET_INTERVAL) {
            retargetTimer = 0;
            LivingEntity nearest = findThreat();
            if (nearest != null && nearest != target
                    && npc.m_20280_(nearest) < npc.m_20280_(target) - 1.0)
                target = nearest;
        }

        // Mounting is tried only every 20 ticks; once m_20159_() is true it stops trying.
        if (npc.isMilitary() && !npc.m_20159_() && ++mountCheck >= 20) {
            mountCheck = 0;
            tryMountNearby(serverLevel);
        }

        // updateMode must run before the switch because it can also end a meal or change mode from
        // the current health.
        updateMode(serverLevel);

        switch (mode) {
            case FLEE:   tickFlee(serverLevel);   break;
            case EAT:    tickEat(serverLevel);    break;
            case ENGAGE: tickEngage(serverLevel); break;
            default: break;
        }

        // Advances every tick in every mode, so time spent fleeing or eating still counts toward
        // the next throw.
        potionTimer++;

        // A raised shield comes down when its time runs out.
        if (shieldTimer > 0 && --shieldTimer == 0) lowerShield();

        // Called every tick but itself only recalculates every tenth.
        tickOutnumbered();
    }

    /** Gives a mercenary an attack bonus scaled by how many mobs are attacking it. */
    private void tickOutnumbered() {
        // With no such attribute there is nothing to modify, so the bonus is skipped entirely.
        AttributeInstance attr = npc.m_21051_(Attributes.f_22281_);
        if (attr == null) return;

        // Non-mercenaries never keep the bonus, even if their role changed mid-fight.
        if (npc.getRole() != MimicRole.MERCENARY) {
            if (attr.m_22111_(OUTNUMBERED_ID) != null) attr.m_22120_(OUTNUMBERED_ID);
            return;
        }
        if (++outnumberedTimer < 10) return;
        outnumberedTimer = 0;

        // The bonus is looked up from the current attacker count; zero or less removes any
        // modifier left from before.
        double bonus = MimicSpecialty.mercenaryOutnumberedBonus(npc, countAttackers());
        if (bonus <= 0.0) {
            attr.m_22120_(OUTNUMBERED_ID);
            return;
        }
        net.minecraft.world.entity.ai.attributes.AttributeModifier cur = attr.m_22111_(OUTNUMBERED_ID);
        if (cur != null) {
            // An unchanged bonus is left in place; a changed one is removed first, so the new
            // value replaces the old one under the same UUID instead of being added beside it.
            if (Math.abs(cur.m_22218_() - bonus) < 1.0e-6) return; // unchanged — nothing to do
            attr.m_22120_(OUTNUMBERED_ID);
        }
        attr.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                OUTNUMBERED_ID, "outnumbered", bonus, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION));
    }

    /**
     * Counts living mobs other than the mimic within 8 blocks whose m_5448_() is this mimic; mobs
     * targeting someone else do not count.
     */
    private int countAttackers() {
        int n = 0;
        for (var m : npc.m_9236_().m_6443_(net.minecraft.world.entity.Mob.class,
                npc.m_20191_().m_82400_(OUTNUMBERED_RANGE), e -> e != npc && e.m_6084_() && e.m_5448_() == npc)) {
            if (m != null) n++;
        }
        return n;
    }

    /**
     * Picks the mode in priority order: a running bite, flight from war parties or from monsters
     * when unarmed, never breaking against a rising captive, then nerve, crew size, and finally
     * eating when hurt.
     */
    private void updateMode(ServerLevel level) {
        // The eat cooldown only runs down while this goal ticks, so it pauses between fights.
        if (eatCooldown > 0) eatCooldown--;
        float healthFraction = npc.m_21223_() / npc.m_21233_();
        // Once eating, finish the bite.
        if (eatingTicks > 0) { mode = Mode.EAT; return; }
        // Civilians run from a war party.
        if (!npc.isMilitary() && target instanceof PlayerMimic raider && isWarParty(level, raider)) {
            mode = Mode.FLEE;
            return;
        }
        // An unarmed civilian runs from monsters instead of fighting them.
        if (target != null && Hostiles.isMonsterKind(target) && unarmedCivilian()) {
            // Setting rallyAt to 1.0 means isHealedEnough now demands full health before this
            // flight counts as recovered.
            rallyAt = 1.0f; // no rallying from this one
            if (mode != Mode.FLEE && unarmedAnnounced != target) {
                unarmedAnnounced = target;
                IWOMod.LOGGER.info("[Combat] {} has no weapon and runs from {} instead of fighting it (health {}%)",
                    npc.getBaseName(), target.m_7755_().getString(),
                    Math.round(npc.m_21223_() / npc.m_21233_() * 100f));
            }
            mode = Mode.FLEE;
            return;
        }
        // Putting down a prisoner of our own faction never breaks.
        if (puttingDownARising(level)) { mode = Mode.ENGAGE; return; }
        float breakAt = npc.cowardice();
        // The trait shift can raise the break point no higher than 0.95 (or the cowardice itself
        // if above that) and lower it freely down to 0. Example: cowardice 0.3 with shift 0.2
        // gives 0.5, with shift 0.9 gives 0.95, with shift -0.5 gives 0.
        breakAt = Math.max(0f, Math.min(Math.max(breakAt, 0.95f), breakAt + npc.traitFoeBreakShift(target)));
        boolean ordered = orderedAt(target);
        // A named order caps the break point at the trait-adjusted 0.30, so ordered mimics hold on
        // longer.
        if (ordered) breakAt = Math.min(breakAt, npc.traitOrderedBreak(ORDERED_BREAK));
        // A timid civilian will not stand once the crew it started with has thinned out.
        boolean squadBroken = !ordered && !npc.isMilitary() && npc.getCourage() < 8 && squadThin(level);
        rallyAt = Math.min(1.0f, breakAt + RALLY_MARGIN);

        // While still under rallyAt the mimic keeps fleeing and the checks below, including
        // eating, are skipped.
        if (mode == Mode.FLEE && healthFraction < rallyAt) return; // still recovering — keep fleeing

        // The log fires only on the switch into FLEE, not on each tick of flight.
        if (healthFraction < breakAt || squadBroken) {
            if (mode != Mode.FLEE)
                IWOMod.LOGGER.info("[Combat] {} breaks off from {} — {} (health {}%, breaks at {}%{})",
                    npc.getBaseName(), target == null ? "nothing" : target.m_7755_().getString(),
                    squadBroken ? "it will not stand alone" : "its nerve went",
                    Math.round(healthFraction * 100), Math.round(breakAt * 100),
                    ordered ? ", under a named order" : "");
            mode = Mode.FLEE;
        } else if (npc.getMilitaryClass() == MilitaryClass.WARRIOR) {
            // The warrior's style decides when it stops to heal.
            float healAt = switch (MilitaryClass.warriorStyle(npc.tacticIndex())) {
                case TANK -> 0.7f;
                case BALANCED -> 0.5f;
                case AGGRESSIVE -> 0.3f;
            };
            mode = healthFraction < healAt && canEat() ? Mode.EAT : Mode.ENGAGE;
        } else {
            // Every other class eats below half health when it has food or qualifying medicine and
            // the cooldown is over.
            mode = healthFraction < 0.5f && canEat() ? Mode.EAT : Mode.ENGAGE;
        }
    }

    /** True when the target is a captive held by this mimic's own faction. */
    private boolean puttingDownARising(ServerLevel level) {
        // True only when the captor faction id matches the mimic's own faction; a mimic with no
        // faction never qualifies.
        if (target instanceof PlayerMimic prisoner && prisoner.isCaptive()) {
            UUID captor = prisoner.getCaptorFactionId();
            Faction mine = myFaction(level);
            return captor != null && mine != null && captor.equals(mine.getId());
        }
        return false;
    }

    /** Has anything to eat: prepared food, a healing potion, or a golden apple. */
    private boolean canEat() { return (npc.getFoodCount() > 0 || hasMedicine()) && eatCooldown <= 0; }

    /** Medicine in the inventory — only counted when the mimic is badly hurt. */
    private boolean hasMedicine() {
        // Medicine counts only while Medicine.badlyHurt holds, so a mimic that is merely hurt eats
        // plain food and keeps its potions.
        return Medicine.badlyHurt(npc) && npc.getInventory() != null
                && npc.getInventory().countMatching(Medicine::isMedicine) > 0;
    }

    /** Takes ONE dose of medicine — a potion, or an apple only if no potion is at hand. */
    private net.minecraft.world.item.ItemStack reachForMedicine() {
        // Potions are tried first; an apple is pulled only when no healing potion is found.
        if (!hasMedicine()) return net.minecraft.world.item.ItemStack.f_41583_;
        net.minecraft.world.item.ItemStack got = pullDose(false);
        return got.m_41619_() ? pullDose(true) : got;
    }

    /**
     * Takes one item off the first matching stack. Example: a stack of 3 potions yields a
     * single-item copy and leaves 2; a stack of 1 leaves the slot cleared.
     */
    private net.minecraft.world.item.ItemStack pullDose(boolean apple) {
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        if (inv == null) return net.minecraft.world.item.ItemStack.f_41583_;
        for (int i = 0; i < inv.m_6643_(); i++) {
            net.minecraft.world.item.ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            boolean match = apple ? Medicine.isGoldenApple(s) : Medicine.isHealingPotion(s);
            if (match) {
                net.minecraft.world.item.ItemStack one = s.m_41777_();
                one.m_41764_(1);
                s.m_41774_(1);
                // Setting the slot to empty once the stack runs out keeps a zero-count stack from
                // lingering there.
                if (s.m_41619_()) inv.m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
                return one;
            }
        }
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    /** A crew of three or more that has been whittled down to two or fewer. */
    private boolean squadThin(ServerLevel level) {
        // Crews that started with fewer than three never count as thin. Example: a start of 4 with
        // one ally left gives 1 + 1 = 2, which is thin.
        if (squadAtStart < 3) return false;
        return 1 + nearbyAllies(level).size() <= 2;
    }

    /**
     * Wall logic comes first: a post-holder fights from its post, otherwise it sallies via the
     * gate; only when neither applies does the class routine run.
     */
    private void tickEngage(ServerLevel level) {
        if (onOwnWall(level)) {
            if (holdingTheWall(level)) { tickFromPost(level); return; }
            if (sallyOut(level)) return;
        }
        // fightingClass selects the routine; anything other than the three named classes uses the
        // default one.
        switch (npc.fightingClass()) {
            case ARCHER -> tickArcher(level);
            case WARRIOR -> tickWarrior(level);
            case SHAMAN -> tickShaman(level);
            default -> tickEngageDefault(level);
        }
    }

    private Faction myFaction(ServerLevel level) {
        return FactionManager.get(level).getFactionOf(npc.m_20148_());
    }

    /** Standing on a post of its own faction's wall. */
    private boolean onOwnWall(ServerLevel level) {
        // True when the mimic's block is any kind of post on its own faction's wall.
        Faction f = myFaction(level);
        return f != null && f.hasWall()
                && com.lannoto.insanitywithothers.common.entity.village.FactionWalls.postAt(f, npc.m_20183_())
                    != com.lannoto.insanitywithothers.common.entity.village.FactionWalls.Post.NONE;
    }

    /** Whether to fight from the wall: not once the foe is inside; archers always hold; warriors
     *  hold until the foe reaches the ground under the wall. */
    private boolean holdingTheWall(ServerLevel level) {
        // A foe already inside the walls ends wall-holding; archers hold against anything outside,
        // warriors only while it is beyond the dead ground.
        Faction f = myFaction(level);
        if (f == null || !f.hasWall()) return false;
        if (com.lannoto.insanitywithothers.common.entity.village.FactionWalls.insideWalls(f, target.m_20183_()))
            return false;
        if (npc.getMilitaryClass() == com.lannoto.insanitywithothers.common.entity.social.MilitaryClass.ARCHER)
            return true;
        return !inDeadGround(f);
    }

    /** The target is within {@link #DEAD_GROUND} blocks outside the wall. */
    private boolean inDeadGround(Faction f) {
        BlockPos t = target.m_20183_();
        // Positive values are blocks outside the wall on that axis. Example: wall x from 0 to 20
        // and target x 24 give outX 4; with z inside, outZ is negative, so the maximum is 4,
        // within DEAD_GROUND.
        int outX = Math.max(f.wallMinX() - t.m_123341_(), t.m_123341_() - f.wallMaxX());
        int outZ = Math.max(f.wallMinZ() - t.m_123343_(), t.m_123343_() - f.wallMaxZ());
        return Math.max(outX, outZ) <= DEAD_GROUND;
    }

    /**
     * Counts down to the next path to the gate; a path is set every 40 ticks rather than every
     * tick.
     */
    private int sallyTicks = 0;

    private static final double POST_ENGAGE = 28.0;
    /**
     * Upper bound fed to traitOrderedBreak when the mimic is fighting a player on its hit list.
     */
    private static final float ORDERED_BREAK = 0.30f;

    /** Heads out through the gate toward the foe. */
    private boolean sallyOut(ServerLevel level) {
        Faction f = myFaction(level);
        BlockPos gate = f == null ? null : f.getGate();
        // A faction with no gate cannot sally, so tickEngage falls through to the class routine.
        if (gate == null) return false;
        if (--sallyTicks <= 0) {
            sallyTicks = 40;
            npc.m_21573_().m_26519_(gate.m_123341_() + 0.5, gate.m_123342_(), gate.m_123343_() + 0.5, 1.2);
            // One chance in four of a battle line each time the path is refreshed.
            if (npc.m_217043_().m_188503_(4) == 0)
                npc.speak(Component.m_237115_("speech.insanitywithothers.combatgoal.0"));
        }
        npc.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        // Returning true tells tickEngage the tick is used up, so the class routine does not also
        // run.
        return true;
    }

    /**
     * Fights from the wall without stepping off: archers shoot from the post, everyone else stands
     * still, throws potions within 10 blocks and swings at foes within reach.
     */
    private void tickFromPost(ServerLevel level) {
        Faction f = myFaction(level);
        com.lannoto.insanitywithothers.common.entity.village.FactionWalls.Post post =
                com.lannoto.insanitywithothers.common.entity.village.FactionWalls.postAt(f, npc.m_20183_());
        if (npc.getMilitaryClass() == com.lannoto.insanitywithothers.common.entity.social.MilitaryClass.ARCHER) {
            // A foe at the foot of the wall is for the warriors: call them.
            if (inDeadGround(f)) callTheGuard(level);
            tickPostArcher(level, post);
            return;
        }
        npc.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        npc.m_21573_().m_26573_(); // hold the wall
        double distSq = npc.m_20280_(target);
        if (potionTimer >= POTION_COOLDOWN && distSq < 100.0 && npc.hasSplashPotions() && canSee(target)) {
            throwPotion(level);
            potionTimer = 0;
            return;
        }
        // The vertical limit of 2 blocks stops a warrior on the parapet from swinging at someone
        // far below.
        if (distSq <= MELEE_RANGE * MELEE_RANGE && Math.abs(target.m_20186_() - npc.m_20186_()) < 2.0) {
            tickMelee(level);
        }
    }


    /** Default (unarmed/other) engage: throw, else shoot, else swing, else close the gap. */
    private void tickEngageDefault(ServerLevel level) {
        // Picks one action per tick in order: potion throw, then bow, then melee, then approach or
        // reach.
        double distSq = npc.m_20280_(target);
        npc.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());

        // A potion is thrown within 10 blocks here without the sight check the post routine adds.
        if (potionTimer >= POTION_COOLDOWN && distSq < 100.0 && npc.hasSplashPotions()) {
            throwPotion(level);
            potionTimer = 0;
        } else if (distSq > BOW_RANGE * BOW_RANGE
                && distSq <= BOW_EFFECTIVE * BOW_EFFECTIVE
                && npc.canShootSomething() && canSee(target)) {
            // Shooting counts as progress, so any stuck count or dig is cleared before the bow
            // takes over.
            resetReach(); tickBow(level);
        } else if (distSq <= MELEE_RANGE * MELEE_RANGE
                && Math.abs(target.m_20186_() - npc.m_20186_()) < 1.5) {
            resetReach();
            // The blade is only swapped in when it hits harder than what is already in hand.
            drawBladeIfBetter(level);
            tickMelee(level);
        } else {
            // While reaching, reach() drives the movement itself, so no path to the target is set
            // that would fight it.
            if (!reaching) approach(target, 1.2);
            tickReachIfStuck(level);
        }
    }

    /** Archer: pokes when it cannot shoot, breaks away up close, stands behind a warrior,
     *  backs off from close foes and closes in on far ones. */
    private void tickArcher(ServerLevel level) {
        // Assassins share the archer class but fight entirely by stealth and never use the ranged
        // logic below.
        if (MilitaryClass.archerStyle(npc.tacticIndex()) == MilitaryClass.ArcherStyle.ASSASSIN) {
            tickAssassin(level);
            return;
        }
        npc.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        double d = Math.sqrt(npc.m_20280_(target));
        boolean canShoot = npc.canShootSomething();
        // Without anything to shoot, an archer walks in and pokes with a blade.
        if (!canShoot) {
            approach(target, 1.2);
            archerPoke(level);
            return;
        }
        if (d <= MELEE_RANGE) {
            // Up close a gun is fired without holding ground, so breakAway can still move the
            // archer while it shoots.
            drawFirearm(level, MilitaryClass.archerStyle(npc.tacticIndex()) == MilitaryClass.ArcherStyle.CROSSBOW);
            if (!tickFirearm(level, false)) archerPoke(level);
            breakAway(level);
            return;
        }
        // Out of sight the archer only closes in and does not draw.
        if (!canSee(target)) { approach(target, 1.1); return; }
        PlayerMimic front = frontLiner(level);
        // With a fighting warrior nearby and the foe under 7 blocks, the archer moves to a spot
        // behind that warrior before shooting.
        if (front != null && d < SUPPORT_STANDOFF) {
            Vec3 spot = behindTheLine(front);
            approach(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.25);
        } else if (d < KITE_RANGE) {
            backpedal(level);
        } else if (d > ARCHER_ENGAGE) {
            approach(target, 1.25);
            return;
        } else {
            // Between 5 and 14 blocks with no front-liner it stands still to shoot.
            npc.m_21573_().m_26573_();
        }
        tickRanged(level);
    }

    /**
     * An archer on a post never leaves it: close foes get gun or blade, distant ones arrows, and
     * an unseen foe sends it to a tower's firing step if it is on one.
     */
    private void tickPostArcher(ServerLevel level, com.lannoto.insanitywithothers.common.entity.village.FactionWalls.Post post) {
        npc.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        double d = Math.sqrt(npc.m_20280_(target));
        if (d <= MELEE_RANGE) {
            npc.m_21573_().m_26573_();
            drawFirearm(level, MilitaryClass.archerStyle(npc.tacticIndex()) == MilitaryClass.ArcherStyle.CROSSBOW);
            if (!tickFirearm(level)) archerPoke(level);
            return;
        }
        if (!npc.canShootSomething()) { npc.m_21573_().m_26573_(); return; }
        // A tower reaches further than the parapet.
        double reach = post == com.lannoto.insanitywithothers.common.entity.village.FactionWalls.Post.TOWER ? 28.0 : 18.0;
        if (d > reach) { npc.m_21573_().m_26573_(); return; }
        if (!canSee(target)) {
            // From a tower, move to the firing step facing the foe.
            Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
            BlockPos tower = com.lannoto.insanitywithothers.common.entity.village.FactionWalls.towerUnder(f, npc.m_20183_());
            if (tower != null) {
                BlockPos step = com.lannoto.insanitywithothers.common.entity.village.FactionWalls.firingStep(
                        level, tower, target.m_20185_(), target.m_20189_());
                // The archer only moves when the firing step is more than one block away (squared
                // distance above 1).
                if (step != null && npc.m_20183_().m_123331_(step) > 1.0) {
                    // If no path to the step can be made, the move control is pointed at it
                    // directly.
                    if (!npc.m_21573_().m_26519_(step.m_123341_() + 0.5, step.m_123342_(), step.m_123343_() + 0.5, 1.0))
                        npc.m_21566_().m_6849_(step.m_123341_() + 0.5, step.m_123342_(), step.m_123343_() + 0.5, 1.0);
                    return;
                }
            }
            npc.m_21573_().m_26573_();
            return;
        }
        npc.m_21573_().m_26573_();
        tickRanged(level);
    }

    private void callTheGuard(ServerLevel level) {
        alertAllies(level, target);
    }

    /** An archer's melee fallback: swing whatever blade it has. */
    private void archerPoke(ServerLevel level) {
        equipMelee(level);
        meleeTimer++;
        // The timer keeps climbing past the cooldown while out of reach, so the swing lands on the
        // first tick back in range.
        if (meleeTimer >= meleeCooldownTicks() && npc.m_20280_(target) <= MELEE_RANGE * MELEE_RANGE) {
            meleeTimer = 0;
            sendSwing(level);
            npc.m_7327_(target);
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12317_, SoundSource.NEUTRAL, 0.6f, 1.0f);
        }
    }

    /** Puts the best sword, or else the best axe, in the main hand. */
    private void equipMelee(ServerLevel level) {
        // A sword is preferred over an axe, and nothing changes when the held item is already the
        // same kind.
        ItemStack w = !npc.getBestSword().m_41619_() ? npc.getBestSword() : npc.getBestAxe();
        if (!w.m_41619_() && npc.m_21205_().m_41720_() != w.m_41720_()) {
            npc.m_8061_(EquipmentSlot.MAINHAND, w);
            broadcastEquip(level, EquipmentSlot.MAINHAND, w);
            // Switching away from a bow must stop its use and clear drawingBow, or syncDrawSlow
            // would keep the archer slowed.
            npc.m_5810_(); // stop using the bow
            drawingBow = false;
        }
    }

    /** Runs 8 blocks directly away from the target. */
    private void breakAway(ServerLevel level) {
        // Target and mimic in the same spot would give a zero vector that cannot be normalized, so
        // a fixed direction is used instead.
        Vec3 away = npc.m_20182_().m_82546_(target.m_20182_());
        if (away.m_82556_() < 1.0e-3) away = new Vec3(1, 0, 0); // they are on top of us
        // The destination keeps the mimic's own height, so only the horizontal escape matters.
        Vec3 dest = npc.m_20182_().m_82549_(away.m_82541_().m_82490_(8.0));
        approach(dest.f_82479_, npc.m_20186_(), dest.f_82481_, 1.4);
    }

    private boolean orderedAt(LivingEntity e) {
        // True only for player targets on the hit list of a mimic under orders.
        return e instanceof Player p && GuardOrders.underOrders(npc)
                && GuardOrders.onHitList(npc, p.m_36316_().getName());
    }

    /** Steps 6 blocks back from the target. */
    private void backpedal(ServerLevel level) {
        // The same escape as breakAway but 6 blocks at speed 1.3, used while kiting rather than
        // fleeing contact.
        Vec3 away = npc.m_20182_().m_82546_(target.m_20182_());
        if (away.m_82556_() < 1.0e-3) away = new Vec3(1, 0, 0);
        Vec3 dest = npc.m_20182_().m_82549_(away.m_82541_().m_82490_(6.0));
        approach(dest.f_82479_, npc.m_20186_(), dest.f_82481_, 1.3);
    }

    /**
     * A held firearm takes the whole tick; otherwise the bow draw runs and a release fires once
     * the trained draw time is reached.
     */
    private void tickRanged(ServerLevel level) {
        equipRanged(level);
        if (tickFirearm(level)) return;
        bowTimer++;
        if (!drawingBow) {
            drawingBow = true;
            bowTimer = 0;
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11687_, SoundSource.NEUTRAL, 0.5f, 1.0f);
        }
        // Example: a trained archer at armour tier 2 releases after 15 ticks, an untrained one
        // after 42.
        if (bowTimer >= archerDrawTime()) {
            shootArrow(level);
            bowTimer = 0;
            drawingBow = false;
        }
    }

    /** Applies the movement slowdowns for drawing a bow and for aiming a firearm. */
    private void syncDrawSlow() {
        // MULTIPLY_TOTAL scales speed by one plus the amount: drawing gives 0.35 times speed,
        // aiming 0.6, both together 0.21. Each modifier is added or removed only when its flag and
        // its presence disagree.
        AttributeInstance attr = npc.m_21051_(Attributes.f_22279_);
        if (attr == null) return;
        boolean has = attr.m_22111_(DRAW_SLOW_ID) != null;
        if (drawingBow != has) {
            if (drawingBow) {
                attr.m_22118_(new AttributeModifier(DRAW_SLOW_ID, "drawing a bow", DRAW_SLOW,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            } else {
                attr.m_22120_(DRAW_SLOW_ID);
            }
        }
        boolean hasGunSlow = attr.m_22111_(FIREARM_SLOW_ID) != null;
        if (aimingFirearm != hasGunSlow) {
            if (aimingFirearm) {
                attr.m_22118_(new AttributeModifier(FIREARM_SLOW_ID, "bringing a gun on target", FIREARM_SLOW,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            } else {
                attr.m_22120_(FIREARM_SLOW_ID);
            }
        }
        // Cleared after every sync, so tickFirearm must set it again each tick; the slowdown set
        // on one tick takes effect on the next tick's sync.
        aimingFirearm = false;
    }

    private boolean aimingFirearm = false;
    private static final UUID FIREARM_SLOW_ID = UUID.fromString("5e2b7c10-8a94-42d6-b3f1-0c7e94a1d2b8");
    private static final double FIREARM_SLOW = -0.4;
    private static final UUID DRAW_SLOW_ID = UUID.fromString("9c1f0a44-3b2e-4d77-9a58-1f0c6b2d7e31");
    private static final double DRAW_SLOW = -0.65;
    /**
     * Draw ticks for an archer not trained for its role, regardless of armour.
     */
    private static final int UNTRAINED_DRAW_TIME = 42;

    /** Draw time: slow when untrained, faster with better armour tiers. */
    private int archerDrawTime() {
        // Trained archers at tier 1 draw in 22 ticks, tier 2 in 15, and any other tier in
        // BOW_DRAW_TIME.
        if (!npc.isTrainedForRole()) return UNTRAINED_DRAW_TIME;
        return switch (npc.getArmorTier()) {
            case 1 -> 22;
            case 2 -> 15;
            default -> BOW_DRAW_TIME;
        };
    }

    /** Takes a Steamatic firearm from the inventory into the main hand, preferring the wanted kind. */
    private boolean drawFirearm(ServerLevel level, boolean wantsLongArm) {
        // With the compat inactive this always reports no gun; a gun already in hand counts as
        // drawn.
        if (!SteamaticCompat.active()) return false;
        if (SteamaticCompat.isFirearm(npc.m_21205_())) return true;
        SteamaticCompat.Kind kind = wantsLongArm ? SteamaticCompat.Kind.LONG_ARM : SteamaticCompat.Kind.SIDEARM;
        ItemStack gun = SteamaticCompat.bestIn(npc.getInventory(), kind);
        // Falls back to the other kind, so a mimic wanting a long arm will still draw a sidearm.
        if (gun.m_41619_()) {
            gun = SteamaticCompat.bestIn(npc.getInventory(),
                    wantsLongArm ? SteamaticCompat.Kind.SIDEARM : SteamaticCompat.Kind.LONG_ARM);
        }
        if (gun.m_41619_()) return false;
        ItemStack real = gun.m_41777_();
        // The loop finds the slot holding that exact stack object and empties it, so the gun moves
        // into the hand instead of being copied.
        for (int i = 0; i < npc.getInventory().m_6643_(); i++) {
            if (npc.getInventory().m_8020_(i) == gun) {
                npc.getInventory().m_6836_(i, ItemStack.f_41583_);
                break;
            }
        }
        npc.armWith(real);
        broadcastEquip(level, EquipmentSlot.MAINHAND, real);
        IWOMod.LOGGER.info("[Firearm] {} draws its {}", npc.getBaseName(), real.m_41786_().getString());
        return true;
    }

    private void equipRanged(ServerLevel level) {
        // The crossbow style wants a crossbow and everyone else a bow; each falls back to the
        // other weapon when it lacks its own.
        boolean wantsCrossbow = MilitaryClass.archerStyle(npc.tacticIndex()) == MilitaryClass.ArcherStyle.CROSSBOW;
        if (drawFirearm(level, wantsCrossbow)) return; // a firearm comes before a bow
        Item want = wantsCrossbow ? Items.f_42717_ : Items.f_42411_;
        if (wantsCrossbow && !npc.hasCrossbow() && npc.hasBow()) want = Items.f_42411_;
        else if (!wantsCrossbow && !npc.hasBow() && npc.hasCrossbow()) want = Items.f_42717_;
        // A fresh stack of the wanted item is armed only when the held item differs, so repeated
        // ticks do not resend equipment.
        if (npc.m_21205_().m_41720_() != want) {
            ItemStack stack = new ItemStack(want);
            npc.armWith(stack);
            broadcastEquip(level, EquipmentSlot.MAINHAND, stack);
            npc.m_6672_(InteractionHand.MAIN_HAND);
        }
    }

    // ── Assassin ────────────────────────────────────────
    /** Cloaked, circles to the target's back and strikes once from behind. */
    private void tickAssassin(ServerLevel level) {
        // Runs an assassin's fight: cloaked for up to 200 ticks, it circles to the foe's back and
        // strikes once, then stays visible for the rest of the fight.
        ensureSword(level);
        // Stalking needs no errand, cloak time left and no strike yet; once any of these fails the
        // cloak comes off.
        boolean stalking = !onErrand() && cloakTicks < CLOAK_MAX && !cloakSpent;
        if (stalking) cloakTicks++;
        if (npc.m_20145_() != stalking) {
            npc.m_6842_(stalking);
            if (!stalking) showEquipment(level);
        }
        // While cloaked, watchers see no equipment.
        if (stalking) hideEquipment(level);
        npc.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        double distSq = npc.m_20280_(target);
        // 6.25 is 2.5 blocks squared: the strike needs the mimic behind the foe and that close.
        if (isBehind() && distSq <= 6.25) {
            npc.m_21573_().m_26573_();
            meleeTimer++;
            if (meleeTimer >= meleeCooldownTicks()) {
                meleeTimer = 0;
                // A scatter-gun shot replaces the blade when one is available and loaded; either
                // way the strike spends the cloak.
                if (!assassinShot(level)) {
                    sendSwing(level);
                    backstab(level);
                }
                cloakSpent = true;
            }
        } else if (distSq > 16.0) {
            approach(target, 1.25);
        } else {
            orbitToBack(level);
        }
    }

    /** Circles the target at {@link #ORBIT_RADIUS}, turning toward its back, by setting velocity directly. */
    private void orbitToBack(ServerLevel level) {
        // Moves along a ring around the target by setting velocity directly after stopping the
        // path. The tangent points toward the target's back, and a clamped radial term pulls the
        // mimic to 2 blocks. Example: at 4 blocks the correction is capped at 0.6 inward; at 2.5
        // it is 0.25.
        double dx = npc.m_20185_() - target.m_20185_();
        double dz = npc.m_20189_() - target.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Standing exactly on the target gives no direction, so a fixed unit vector is used.
        if (dist < 1.0e-3) {
            dx = 1;
            dz = 0;
            dist = 1;
        }
        double rx = dx / dist;
        double rz = dz / dist;
        Vec3 facing = Vec3.m_82498_(0.0F, target.m_146908_());
        double bx = -facing.f_82479_;
        double bz = -facing.f_82481_;
        double tx = -rz, tz = rx;                                  // one way around the ring…
        // The sign of this cross product tells which way round the ring is shorter to the back,
        // and the tangent is flipped to match.
        if (rx * bz - rz * bx < 0.0) {
            tx = rz;
            tz = -rx;
        }               // …the other
        double corr = Math.max(-0.6, Math.min(0.6, (dist - ORBIT_RADIUS) * 0.5));
        double mx = tx - rx * corr;
        double mz = tz - rz * corr;
        double mag = Math.sqrt(mx * mx + mz * mz);
        // The move vector is normalized to a speed of 0.22 per tick; a near-zero vector is left as
        // it is.
        if (mag > 1.0e-4) {
            mx = mx / mag * 0.22;
            mz = mz / mag * 0.22;
        }
        npc.m_21573_().m_26573_();
        npc.m_20334_(mx, npc.m_20184_().f_82480_, mz);
    }

    /** Shows watchers empty equipment slots; the real equipment is untouched. */
    private void hideEquipment(ServerLevel level) {
        // Builds a packet naming every slot as empty and sends it to nearby players; the mimic's
        // real slots are not changed.
        List<Pair<EquipmentSlot, ItemStack>> empty = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) empty.add(Pair.of(s, ItemStack.f_41583_));
        broadcast(level, new ClientboundSetEquipmentPacket(npc.m_19879_(), empty));
    }

    /** Shows watchers the real equipment again. */
    private void showEquipment(ServerLevel level) {
        List<Pair<EquipmentSlot, ItemStack>> real = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) real.add(Pair.of(s, npc.m_6844_(s)));
        broadcast(level, new ClientboundSetEquipmentPacket(npc.m_19879_(), real));
    }

    /** A strike from behind with a temporary attack bonus. */
    private void backstab(ServerLevel level) {
        // The flat bonus is added only if absent, applied to exactly one attack, then removed by
        // UUID, so it never lingers on the attribute.
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr = npc.m_21051_(Attributes.f_22281_);
        net.minecraft.world.entity.ai.attributes.AttributeModifier bonus =
                new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        BACKSTAB_ID, "backstab", BACKSTAB_BONUS, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION);
        if (attr != null && !attr.m_22109_(bonus)) attr.m_22118_(bonus);
        npc.m_7327_(target);
        if (attr != null) attr.m_22120_(BACKSTAB_ID);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12313_, SoundSource.NEUTRAL, 0.7f, 1.1f);
    }

    /** True when the mimic is behind the target's facing. */
    private boolean isBehind() {
        // A negative dot product between the target's facing and the direction to the mimic puts
        // the mimic behind it; a mimic at the target's exact spot never counts as behind.
        Vec3 facing = Vec3.m_82498_(0.0F, target.m_146908_());
        Vec3 toMimic = npc.m_20182_().m_82546_(target.m_20182_());
        if (toMimic.m_82556_() < 1.0e-4) return false;
        return facing.m_82526_(toMimic.m_82541_()) < 0.0;
    }

    /** Switches to the best sword (or axe) only if it hits harder than what is held. */
    private void drawBladeIfBetter(ServerLevel level) {
        // Swaps only when a blade exists, differs in kind from the held item and has a higher
        // attack sum; a tie keeps what is held.
        ItemStack blade = !npc.getBestSword().m_41619_() ? npc.getBestSword() : npc.getBestAxe();
        if (blade.m_41619_() || npc.m_21205_().m_41720_() == blade.m_41720_()) return;
        if (npc.m_21205_().m_41720_() != blade.m_41720_()) {
            if (attackBonus(blade) <= attackBonus(npc.m_21205_())) return;
            npc.armWith(blade);
            broadcastEquip(level, EquipmentSlot.MAINHAND, blade);
        }
    }

    /** Sum of a stack's main-hand attack damage modifiers. */
    private static double attackBonus(ItemStack stack) {
        // Sums the raw amounts of the stack's main-hand attack modifiers, without applying their
        // operations.
        double sum = 0.0;
        for (net.minecraft.world.entity.ai.attributes.AttributeModifier m :
                stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_)) {
            sum += m.m_22218_();
        }
        return sum;
    }

    /**
     * Unlike drawBladeIfBetter, this arms the best sword whenever one exists, with no comparison.
     */
    private void ensureSword(ServerLevel level) {
        ItemStack sword = npc.getBestSword();
        if (!sword.m_41619_() && npc.m_21205_().m_41720_() != sword.m_41720_()) {
            npc.armWith(sword);
            broadcastEquip(level, EquipmentSlot.MAINHAND, sword);
        }
    }

    private void tickWarrior(ServerLevel level) {
        double distSq = npc.m_20280_(target);
        npc.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        // The aggro pull runs every warrior tick, throttled inside, whether or not the foe is in
        // reach.
        tickHoldTheLine(level);
        // Melee needs the foe within 3 blocks and under 1.5 blocks of height difference; otherwise
        // the warrior closes in or reaches.
        if (distSq <= MELEE_RANGE * MELEE_RANGE
                && Math.abs(target.m_20186_() - npc.m_20186_()) < 1.5) {
            resetReach();
            tickWarriorMelee(level);
        } else {
            if (!reaching) approach(target, 1.2);
            tickReachIfStuck(level);
        }
    }

    /** Warrior melee: keeps the shield up for part of the cooldown, by style, and lowers it to strike. */
    private void tickWarriorMelee(ServerLevel level) {
        // Keeps the shield up for an early share of each cooldown set by style and tactic
        // effectiveness. Example: cooldown 13, tank style, effectiveness 1.0 give a share of
        // 11.05, so the shield is up for timer values 0 to 11, drops at 12, and the swing lands at
        // 13.
        approach(target, 1.2);

        int cd = meleeCooldownTicks();
        double shieldFrac = switch (MilitaryClass.warriorStyle(npc.tacticIndex())) {
            case TANK -> 0.85;
            case BALANCED -> 0.5;
            case AGGRESSIVE -> 0.0;
        };
        shieldFrac *= npc.tacticEffectiveness();
        if (npc.hasShield() && meleeTimer < cd * shieldFrac) {
            if (!shieldUp) raiseShield(level);
        } else if (shieldUp) {
            lowerShield();
        }

        meleeTimer++;
        // The swing needs both the cooldown and reach; out of reach the timer keeps counting, so
        // the blow comes as soon as the foe is close.
        if (meleeTimer >= cd && npc.m_20280_(target) <= MELEE_RANGE * MELEE_RANGE) {
            meleeTimer = 0;
            if (shieldUp) lowerShield();
            sendSwing(level);
            npc.m_7327_(target);
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12317_, SoundSource.NEUTRAL, 0.6f, 1.0f);
        }
    }

    /** Shaman: throws potions on cooldown while not adjacent, otherwise fights in melee. */
    private void tickShaman(ServerLevel level) {
        // Throws potions whenever it has them and is not in contact; between throws it fights in
        // melee within 5 blocks or repositions beyond that.
        MilitaryClass.ShamanStyle style = MilitaryClass.shamanStyle(npc.tacticIndex());
        double distSq = npc.m_20280_(target);
        boolean adjacent = distSq <= MELEE_RANGE * MELEE_RANGE
            && Math.abs(target.m_20186_() - npc.m_20186_()) < 1.5;
        npc.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());

        if (npc.hasSplashPotions() && !adjacent) {
            if (potionTimer >= npc.traitPotionCooldown(SHAMAN_POTION_COOLDOWN)) {
                potionTimer = 0;
                castPotion(level, style);
            } else if (npc.m_20280_(target) <= 25.0)
                { approach(target, 1.15); tickShamanMelee(level); }
            else
                tickShamanPosition(level);
            return;
        }
        if (adjacent) {
            resetReach();
            tickShamanMelee(level);
            return;
        }
        // With no splash potions left, the shaman becomes a plain melee fighter that can also dig
        // or build toward the foe.
        if (!reaching) approach(target, 1.2);
        tickReachIfStuck(level);
    }

    /** Positioning between throws: keep range, stay behind a warrior, keep near an ally. */
    private void tickShamanPosition(ServerLevel level) {
        // Priorities in order: back off inside 4 blocks, close in past 12, stand behind a fighting
        // warrior inside 7, stay within 7 of the nearest ally, else stand still.
        double d = Math.sqrt(npc.m_20280_(target));
        if (d < SHAMAN_MIN_RANGE) {
            Vec3 away = npc.m_20182_().m_82546_(target.m_20182_());
            if (away.m_82556_() < 1.0e-3) away = new Vec3(1, 0, 0);
            Vec3 dest = npc.m_20182_().m_82549_(away.m_82541_().m_82490_(5.0));
            approach(dest.f_82479_, npc.m_20186_(), dest.f_82481_, 1.2);
            return;
        }
        if (d > SHAMAN_MAX_RANGE) { approach(target, 1.15); return; }
        PlayerMimic front = frontLiner(level);
        if (front != null && d < SUPPORT_STANDOFF) {
            Vec3 spot = behindTheLine(front);
            approach(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.2);
            return;
        }
        LivingEntity ally = nearestAlly(level);
        if (ally != null && npc.m_20280_(ally) > SHAMAN_ALLY_FOLLOW * SHAMAN_ALLY_FOLLOW) {
            approach(ally, 1.15);
            return;
        }
        npc.m_21573_().m_26573_();
    }

    /** Picks boon or hex by style and a target whose splash catches no one on the wrong side. */
    private void castPotion(ServerLevel level, MilitaryClass.ShamanStyle style) {
        // BUFF always casts boons, DEBUFF always hexes, BOTH alternates by shamanCasts.
        boolean boon = switch (style) {
            case BUFF -> true;
            case DEBUFF -> false;
            case BOTH -> shamanCasts % 2 == 0;
        };
        // Never buff an absent ally.
        boolean hasAllyInReach = nearestAlly(level) != null;
        // With no ally within 20 blocks a boon turn becomes a hex.
        if (boon && !hasAllyInReach) boon = false;

        // A boon goes to the front-liner first, if no foe is near it.
        if (boon) {
            PlayerMimic front = frontLiner(level);
            // The front-liner gets the boon only if no foe stands within 4 blocks of it.
            if (front != null && !caughtInBlast(front, nearbyFoes(level))) {
                castAt(level, front, true);
                return;
            }
        }
        LivingEntity clean = pickCleanest(level, boon);
        if (clean != null) { castAt(level, clean, boon); return; }
        // No clean shot: hold the throw a few times before taking the least bad one.
        if (++heldThrows <= MAX_HELD_THROWS) { holdThrow(level); return; }
        heldThrows = 0;
        LivingEntity leastBad = pickLeastBad(level, boon);
        // If there is no candidate at all, the throw is held again and the count restarts from
        // zero.
        if (leastBad != null) castAt(level, leastBad, boon);
        else holdThrow(level);
    }

    /** Throws a random potion from the pool, strengthened by training and traits. */
    private void castAt(ServerLevel level, LivingEntity at, boolean boon) {
        Potion[] pool = boon ? BOONS : HEXES;
        // Only a shaman trained for its role uses its armour tier; trait potency then shifts it,
        // clamped to 0 to 2.
        int tier = npc.isTrainedForRole() ? npc.getArmorTier() : 0;
        tier = Math.max(0, Math.min(2, tier + npc.traitPotionPotency()));
        Potion brewed = empower(pool[npc.m_217043_().m_188503_(pool.length)], tier);
        throwSplash(level, at, brewed, boon);
        // Some traits make the shaman take the same effects itself.
        if (boon ? npc.traitSelfDosesBoons() : npc.traitSelfDosesHexes()) {
            // The brewed potion is read back through a splash stack to get its effects, and each
            // is copied onto the shaman.
            for (MobEffectInstance e : PotionUtils.m_43547_(PotionUtils.m_43549_(new ItemStack(Items.f_42736_), brewed))) {
                npc.m_7292_(new MobEffectInstance(e));
            }
        }
        // The cast count drives BOTH-style alternation, and a completed throw clears any
        // held-throw count.
        shamanCasts++;
        heldThrows = 0;
    }

    /**
     * Tier 0 throws the base potion, tier 1 the longer form, tier 2 the stronger form or else the
     * longer one; a potion with neither stays as it is.
     */
    private static Potion empower(Potion base, int tier) {
        if (tier <= 0) return base;
        if (tier == 1) { Potion l = longVariant(base); return l != null ? l : base; }
        Potion s = strongVariant(base);
        if (s != null) return s;
        Potion l = longVariant(base);
        return l != null ? l : base; // no stronger form for it — fall back to a longer one
    }

    /**
     * Returns null for any potion not listed, which empower reads as no longer form.
     */
    private static Potion longVariant(Potion p) {
        if (p == Potions.f_43584_) return Potions.f_43585_;
        if (p == Potions.f_43593_) return Potions.f_43594_;
        if (p == Potions.f_43615_) return Potions.f_43616_;
        if (p == Potions.f_43587_) return Potions.f_43588_;
        if (p == Potions.f_43590_) return Potions.f_43591_;
        if (p == Potions.f_43612_) return Potions.f_43613_;
        return null;
    }

    /**
     * Returns null for any potion not listed, which empower reads as no stronger form.
     */
    private static Potion strongVariant(Potion p) {
        if (p == Potions.f_43584_) return Potions.f_43586_;
        if (p == Potions.f_43615_) return Potions.f_43617_;
        if (p == Potions.f_43623_) return Potions.f_43581_;
        if (p == Potions.f_43587_) return Potions.f_43589_;
        if (p == Potions.f_43590_) return Potions.f_43592_;
        if (p == Potions.f_43612_) return Potions.f_43614_;
        return null;
    }

    /** The candidate farthest from anyone on the wrong side. */
    private LivingEntity pickLeastBad(ServerLevel level, boolean boon) {
        // Scores each candidate within 20 blocks by the squared distance to its nearest wrong-side
        // entity; one with nobody on the wrong side scores Double.MAX_VALUE and wins. Returns null
        // when there are no live candidates in range.
        List<LivingEntity> candidates = boon ? nearbyAllies(level) : nearbyFoes(level);
        List<LivingEntity> avoid = boon ? nearbyFoes(level) : nearbyAllies(level);
        LivingEntity best = null;
        double bestClearance = -1;
        for (LivingEntity c : candidates) {
            if (!c.m_6084_() || npc.m_20280_(c) > 20.0 * 20.0) continue;
            double nearestWrong = Double.MAX_VALUE;
            for (LivingEntity o : avoid) {
                if (o == c || !o.m_6084_()) continue;
                nearestWrong = Math.min(nearestWrong, o.m_20280_(c));
            }
            if (nearestWrong > bestClearance) { bestClearance = nearestWrong; best = c; }
        }
        return best;
    }

    /** The best target whose splash catches no one on the wrong side: the most hurt ally for a
     *  boon, the nearest foe for a hex. Null when there is none. */
    private LivingEntity pickCleanest(ServerLevel level, boolean boon) {
        List<LivingEntity> allies = nearbyAllies(level);
        List<LivingEntity> foes = nearbyFoes(level);
        List<LivingEntity> candidates = boon ? allies : foes;
        List<LivingEntity> avoid = boon ? foes : allies;
        LivingEntity best = null;
        double bestScore = -1;
        for (LivingEntity c : candidates) {
            if (!c.m_6084_() || npc.m_20280_(c) > 20.0 * 20.0) continue;
            if (caughtInBlast(c, avoid)) continue;
            // A boon scores by missing health, so an ally at 5 of 20 scores 0.75; a hex scores 1
            // over 1 plus distance, so a foe 3 blocks off scores 0.25 and one 9 blocks off 0.1.
            double score = boon ? 1.0 - c.m_21223_() / c.m_21233_() : 1.0 / (1.0 + Math.sqrt(npc.m_20280_(c)));
            if (score > bestScore) { bestScore = score; best = c; }
        }
        return best;
    }

    private boolean caughtInBlast(LivingEntity at, List<LivingEntity> others) {
        for (LivingEntity o : others) {
            // The target itself is skipped, and dead entities never count as caught.
            if (o != at && o.m_6084_() && o.m_20280_(at) <= SPLASH_RADIUS * SPLASH_RADIUS) return true;
        }
        return false;
    }

    /** Non-enemy mimics and friendly mounts within 20 blocks. */
    private List<LivingEntity> nearbyAllies(ServerLevel level) {
        // Counts every mimic not marked as an enemy, including unaligned ones, plus mounts
        // FriendlyFireHandler calls friendly, all within 20 blocks.
        AABB box = npc.m_20191_().m_82400_(20);
        FactionManager mgr = FactionManager.get(level);
        List<LivingEntity> out = new ArrayList<>();
        for (PlayerMimic other : level.m_6443_(PlayerMimic.class, box,
                o -> o != npc && o.m_6084_())) {
            if (!mgr.areEnemies(npc.m_20148_(), other.m_20148_())) out.add(other);
        }
        for (net.minecraft.world.entity.animal.horse.AbstractHorse h :
                level.m_6443_(net.minecraft.world.entity.animal.horse.AbstractHorse.class, box,
                LivingEntity::m_6084_)) {
            if (com.lannoto.insanitywithothers.common.event.FriendlyFireHandler.isFriendlyMount(npc, h)) out.add(h);
        }
        return out;
    }

    /** The nearest allied warrior that is fighting. */
    private PlayerMimic frontLiner(ServerLevel level) {
        PlayerMimic best = null;
        double bd = Double.MAX_VALUE;
        for (LivingEntity a : nearbyAllies(level)) {
            if (a instanceof PlayerMimic pm && pm.getMilitaryClass() == MilitaryClass.WARRIOR
                    && pm.isFightingNow()) {
                double d = npc.m_20280_(pm);
                if (d < bd) { bd = d; best = pm; }
            }
        }
        return best;
    }

    /** Draws nearby monsters off allied non-warriors onto this warrior. */
    private void tickHoldTheLine(ServerLevel level) {
        // Every 20 ticks, mobs within 8 blocks that target a non-enemy mimic other than a warrior
        // are retargeted onto this warrior; mobs on players, enemies or warriors are left alone.
        if (++aggroTimer < AGGRO_PULL_INTERVAL) return;
        aggroTimer = 0;

        for (LivingEntity foe : nearbyFoes(level)) {
            if (!(foe instanceof Mob mob) || npc.m_20280_(mob) > AGGRO_PULL_RANGE * AGGRO_PULL_RANGE) continue;
            LivingEntity its = mob.m_5448_();
            if (its == npc || its == null) continue;
            if (!(its instanceof PlayerMimic ally)) continue;
            if (mgrEnemies(level, ally) || ally.getMilitaryClass() == MilitaryClass.WARRIOR) continue;
            mob.m_6710_(npc);
        }
    }

    private boolean mgrEnemies(ServerLevel level, PlayerMimic other) {
        // A disguised mimic is treated as not an enemy, so a warrior still pulls mobs off it.
        if (other != null && other.traitDisguised()) return false;
        return FactionManager.get(level).areEnemies(npc.m_20148_(), other.m_20148_());
    }

    /** A spot 4.2 blocks behind the front-liner, away from the target. */
    private Vec3 behindTheLine(PlayerMimic front) {
        // The spot lies 4.2 blocks past the warrior on the side away from the target; a zero
        // vector falls back to a fixed direction.
        Vec3 fromEnemy = front.m_20182_().m_82546_(target.m_20182_());
        if (fromEnemy.m_82556_() < 1.0e-3) fromEnemy = new Vec3(1, 0, 0);
        return front.m_20182_().m_82549_(fromEnemy.m_82541_().m_82490_(4.2));
    }

    /**
     * May return a friendly mount, since nearbyAllies includes those.
     */
    private LivingEntity nearestAlly(ServerLevel level) {
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (LivingEntity a : nearbyAllies(level)) {
            double d = npc.m_20280_(a);
            if (d < bd) { bd = d; best = a; }
        }
        return best;
    }

    /** Hostile mobs it may attack, enemy mimics, and the current target, within 20 blocks. */
    private List<LivingEntity> nearbyFoes(ServerLevel level) {
        // Mobs the mimic may attack and enemy mimics within 20 blocks, plus the current target
        // even when it is farther or neither.
        AABB box = npc.m_20191_().m_82400_(20.0);
        FactionManager mgr = FactionManager.get(level);
        List<LivingEntity> out = new ArrayList<>();
        for (Mob mo : Hostiles.in(level, box)) {
            if (npc.mayInitiateAgainst(mo)) out.add(mo);
        }
        for (PlayerMimic other : level.m_6443_(PlayerMimic.class, box, o -> o != npc && o.m_6084_())) {
            if (mgr.areEnemies(npc.m_20148_(), other.m_20148_())) out.add(other);
        }
        if (target != null && target.m_6084_() && !out.contains(target)) out.add(target);
        return out;
    }

    /** Holds the throw and sidesteps away from the target. */
    private void holdThrow(ServerLevel level) {
        // potionTimer is set to 40 rather than zero, shortening the wait before the next attempt.
        // The sidestep goes 2 blocks away and 3 to the side: with the target due east the mimic
        // heads 2 west and 3 north.
        potionTimer = Math.max(0, 40);
        if (target == null) return;
        Vec3 away = npc.m_20182_().m_82546_(target.m_20182_());
        if (away.m_82556_() < 1.0e-3) away = new Vec3(1, 0, 0);
        Vec3 side = new Vec3(-away.f_82481_, 0.0, away.f_82479_).m_82541_().m_82490_(3.0);
        Vec3 dest = npc.m_20182_().m_82549_(away.m_82541_().m_82490_(2.0)).m_82549_(side);
        approach(dest.f_82479_, npc.m_20186_(), dest.f_82481_, 1.1);
    }

    /**
     * Used for throws that get no boon lengthening.
     */
    private void throwSplash(ServerLevel level, LivingEntity at, Potion potion) {
        throwSplash(level, at, potion, false);
    }

    private void throwSplash(ServerLevel level, LivingEntity at, Potion potion, boolean boon) {
        ThrownPotion thrown = new ThrownPotion(level, npc);
        ItemStack stack = new ItemStack(Items.f_42736_);
        PotionUtils.m_43549_(stack, potion);
        // Some traits lengthen the non-instant effects of boons.
        int bonus = boon ? npc.traitAllyPotionSec() : 0;
        // Only boons get the trait bonus: seconds times 20 are added to each non-instant effect,
        // and instant ones are copied unchanged.
        if (bonus > 0) {
            List<MobEffectInstance> longer = new ArrayList<>();
            for (MobEffectInstance e : PotionUtils.m_43547_(stack)) {
                longer.add(e.m_19544_().m_8093_() ? new MobEffectInstance(e)
                        : new MobEffectInstance(e.m_19544_(), e.m_19557_() + bonus * 20, e.m_19564_(),
                        e.m_19571_(), e.m_19572_(), e.m_19575_()));
            }
            PotionUtils.m_43552_(stack, longer);
        }
        thrown.m_37446_(stack);
        double dx = at.m_20185_() - npc.m_20185_();
        double dz = at.m_20189_() - npc.m_20189_();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Aims 0.3 above the target's feet plus 0.2 per horizontal block to arc the throw.
        // Example: 10 blocks away at the same height gives dy = 2.3.
        double dy = at.m_20186_() + 0.3 - npc.m_20186_() + horiz * 0.2;
        thrown.m_6686_(dx, dy, dz, 0.75f, 1.0f);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12437_, SoundSource.NEUTRAL, 0.6f, 1.0f);
        level.m_7967_(thrown);
        sendSwing(level);
        // One splash potion is spent from the stock for every throw, whichever potion was brewed.
        npc.consumeSplashPotion();
    }

    /**
     * The shield is up for the first 60 percent of each cooldown. Example: a cooldown of 10 keeps
     * it up for timer values 0 to 5.
     */
    private void tickShamanMelee(ServerLevel level) {
        approach(target, 1.2);
        ensureAxe(level);
        int cd = meleeCooldownTicks();
        if (npc.hasShield() && meleeTimer < cd * 0.6) {
            if (!shieldUp) raiseShield(level);
        } else if (shieldUp) {
            lowerShield();
        }
        meleeTimer++;
        if (meleeTimer >= cd && npc.m_20280_(target) <= MELEE_RANGE * MELEE_RANGE) {
            meleeTimer = 0;
            if (shieldUp) lowerShield();
            sendSwing(level);
            npc.m_7327_(target);
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12317_, SoundSource.NEUTRAL, 0.6f, 1.0f);
        }
    }

    /**
     * Arms the best axe whenever one exists and differs from the held item; nothing changes when
     * there is none.
     */
    private void ensureAxe(ServerLevel level) {
        ItemStack axe = npc.getBestAxe();
        if (!axe.m_41619_() && npc.m_21205_().m_41720_() != axe.m_41720_()) {
            npc.armWith(axe);
            broadcastEquip(level, EquipmentSlot.MAINHAND, axe);
        }
    }

    /** Starts reaching (dig, pillar, bridge) once the mimic makes no progress toward the target. */
    private void tickReachIfStuck(ServerLevel level) {
        // Riding mimics never dig or build; they only approach at a faster speed.
        if (mounted()) {
            approach(target, 1.3);
            return;
        }
        if (reaching) {
            reach(level);
            return;
        }
        Vec3 self = npc.m_20182_();
        // Squared movement above 0.02, about 0.14 blocks per tick, counts as moving.
        boolean movingMyself = lastSelfPos != null && lastSelfPos.m_82557_(self) > 0.02;
        lastSelfPos = self;
        Path path = npc.m_21573_().m_26570_();
        boolean nowhereToGo = path == null || !path.m_77403_();
        double d = npc.m_20280_(target);
        // Progress is a path plus either a squared-distance drop over 0.25 or the mimic itself
        // moving. Example: 100 to 99.8 while standing still is no progress, and the stuck count
        // rises.
        if (!nowhereToGo && (d < lastDistSq - 0.25 || movingMyself)) {
            reachStuckTicks = 0;
        } else {
            reachStuckTicks++;
        }
        lastDistSq = d;
        // After 20 stuck ticks reaching switches on and stays on until resetReach, which fires
        // once the foe is in melee or bow range.
        if (reachStuckTicks >= REACH_STUCK_TICKS) {
            reaching = true;
            reach(level);
        }
    }

    /** Pillars up to a target above, steps or digs down to one below, or digs or bridges across. */
    private void reach(ServerLevel level) {
        // Chooses by height difference: pillar up to a target two or more blocks above, carve
        // steps or dig down to one below, otherwise dig through a wall or bridge across.
        BlockPos feet = npc.m_20183_();
        BlockPos tp = target.m_20183_();
        int dyUp = tp.m_123342_() - feet.m_123342_();
        double hx = tp.m_123341_() + 0.5 - (feet.m_123341_() + 0.5);
        double hz = tp.m_123343_() + 0.5 - (feet.m_123343_() + 0.5);
        double horizSq = hx * hx + hz * hz;
        if (dyUp >= 2) {
            // The mimic first walks under a higher target; it pillars only when within 2.5 blocks
            // horizontally (squared 6.25).
            if (horizSq > 6.25) {
                npc.m_21573_().m_26519_(tp.m_123341_() + 0.5, feet.m_123342_(), tp.m_123343_() + 0.5, 1.2);
                return;
            }
            npc.m_21573_().m_26573_();
            npc.m_20334_(0.0, npc.m_20184_().f_82480_, 0.0);
            // A block is placed only on the ground and every fifth such tick, and only into air or
            // a replaceable block whose block below is not protected; the mimic is then lifted one
            // block onto it.
            if (npc.m_20096_() && ++pillarTick >= COMBAT_PILLAR_INTERVAL) {
                pillarTick = 0;
                BlockState here = level.m_8055_(feet);
                if ((here.m_60795_() || here.m_247087_())
                        && !BuilderHelpers.isProtectedBlock(level.m_8055_(feet.m_7495_()))) {
                    level.m_7731_(feet, BuilderHelpers.scaffoldMaterial(level, feet).m_49966_(), 3);
                    reachScaffold.add(feet.m_7949_());
                    npc.m_6034_(feet.m_123341_() + 0.5, feet.m_123342_() + 1, feet.m_123343_() + 0.5);
                }
            }
            return;
        }
        Direction dir = Direction.m_122366_(hx, 0.0, hz);
        if (dyUp <= -2) {
            // Four or more blocks below: place a floor under the next step if it is missing, clear
            // the two cells of that step, and path toward the target once the last path is done.
            if (dyUp <= -4) {
                // Far below: carve a step down toward it.
                if (reachDig.active()) reachDig.cancel(level, npc);
                BlockPos stand = feet.m_121945_(dir).m_7495_();
                BlockPos floorB = stand.m_7495_();
                BlockState fSt = level.m_8055_(floorB);
                if (fSt.m_60795_() || fSt.m_247087_()) {
                    level.m_7731_(floorB, BuilderHelpers.scaffoldMaterial(level, floorB).m_49966_(), 3);
                    reachScaffold.add(floorB.m_7949_());
                }
                for (BlockPos cell : new BlockPos[]{stand, stand.m_7494_()}) {
                    BlockState cs = level.m_8055_(cell);
                    if (!cs.m_60795_() && !cs.m_247087_() && isBreakable(level, cell)) {
                        level.m_46961_(cell, false);
                    }
                }
                if (npc.m_21573_().m_26571_()) {
                    npc.m_21573_().m_26519_(tp.m_123341_() + 0.5, tp.m_123342_(), tp.m_123343_() + 0.5, 1.0);
                }
                return;
            }
            // Two or three blocks below: dig straight down when within 1.5 blocks horizontally and
            // standing on a dry, breakable block; otherwise walk toward the target and nudge
            // velocity at 0.22.
            BlockPos below = feet.m_7495_();
            boolean solidBelow = !level.m_8055_(below).m_60795_() && level.m_8055_(below).m_60819_().m_76178_();
            if (solidBelow && horizSq <= 2.25 && isBreakable(level, below)) {
                digToward(level, below);
            } else {
                if (reachDig.active()) reachDig.cancel(level, npc);
                npc.m_21573_().m_26519_(tp.m_123341_() + 0.5, feet.m_123342_(), tp.m_123343_() + 0.5, 1.15);
                double len = Math.sqrt(Math.max(0.0001, horizSq));
                npc.m_20334_(hx / len * 0.22, npc.m_20184_().f_82480_, hz / len * 0.22);
            }
            return;
        }
        BlockPos ahead = feet.m_121945_(dir);
        // Checks the block ahead at foot height first, then head height, for something breakable
        // that actually blocks movement.
        BlockPos wall = isBreakable(level, ahead) && blocksTheWay(level, ahead) ? ahead
                : isBreakable(level, ahead.m_7494_()) && blocksTheWay(level, ahead.m_7494_()) ? ahead.m_7494_() : null;
        if (wall != null) {
            // The dig taunt is spoken once per fight, on the first wall dug.
            if (!tauntedThisFight) {
                npc.speak(Component.m_237115_("speech.insanitywithothers.combatgoal.1"));
                tauntedThisFight = true;
            }
            digToward(level, wall);
            return;
        }
        // Nothing to dig on level ground means a gap, so the helper bridges toward the target
        // while the mimic creeps forward at 0.12.
        if (reachDig.active()) reachDig.cancel(level, npc);
        BuilderHelpers.tickBridgeToward(level, npc, tp, reachScaffold, feet.m_123342_());
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(tp.m_123341_() + 0.5, tp.m_123342_(), tp.m_123343_() + 0.5);
        npc.m_20334_(dir.m_122429_() * 0.12, npc.m_20184_().f_82480_, dir.m_122431_() * 0.12);
    }

    private static boolean blocksTheWay(ServerLevel level, BlockPos p) {
        // Air, replaceable blocks, the one listed block and anything with an empty collision shape
        // do not block the way.
        BlockState st = level.m_8055_(p);
        if (st.m_60795_()) return false;
        if (st.m_247087_()) return false;
        if (st.m_60713_(Blocks.f_50125_)) return false;
        return !st.m_60812_(level, p).m_83281_();
    }

    private void digToward(ServerLevel level, BlockPos pos) {
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        // The dig job restarts only when it is idle or aimed at a different block, so progress
        // carries over between ticks.
        if (!reachDig.active() || !reachDig.target().equals(pos)) reachDig.begin(pos);
        reachDig.tick(level, npc);
    }

    /** Solid, dry, not unbreakable or protected; player-built blocks only while raiding. */
    private boolean isBreakable(ServerLevel level, BlockPos pos) {
        // A negative destroy speed marks an unbreakable block, which is refused along with air,
        // fluids and protected blocks.
        BlockState st = level.m_8055_(pos);
        return !st.m_60795_() && st.m_60819_().m_76178_() && st.m_60800_(level, pos) >= 0.0f
                && !BuilderHelpers.isProtectedBlock(st) && (npc.isRaiding() || !BuilderHelpers.isPlayerBuilt(st));
    }

    private void resetReach() {
        reaching = false;
        reachStuckTicks = 0;
        pillarTick = 0;
        lastDistSq = Double.MAX_VALUE;
        lastSelfPos = null;
        // Cancelling needs the server level; on any other level a running dig is left as it is.
        if (reachDig.active() && npc.m_9236_() instanceof ServerLevel sl) reachDig.cancel(sl, npc);
    }

    /** An assassin's strike with a scatter gun, if it has one; breaks the cloak. */
    private boolean assassinShot(ServerLevel level) {
        // Moves a scatter gun from the inventory into the hand if needed, reloads it if not
        // chambered, fires and drops the cloak; false sends the assassin to backstab instead.
        if (!SteamaticCompat.active()) return false;
        ItemStack gun = npc.m_21205_();
        if (!SteamaticCompat.isScatter(gun)) {
            ItemStack found = SteamaticCompat.bestScatterIn(npc.getInventory());
            if (found.m_41619_()) return false;
            ItemStack real = found.m_41777_();
            for (int i = 0; i < npc.getInventory().m_6643_(); i++) {
                if (npc.getInventory().m_8020_(i) == found) {
                    npc.getInventory().m_6836_(i, ItemStack.f_41583_);
                    break;
                }
            }
            npc.armWith(real);
            broadcastEquip(level, EquipmentSlot.MAINHAND, real);
            gun = npc.m_21205_();
        }
        // Non-hired mimics reload for free; a hired one needs a cartridge, and without one the
        // shot is abandoned.
        if (!SteamaticCompat.isChambered(gun) && !reload(gun, npc.isHired())) return false;
        aimBodyAt();
        SteamaticCompat.fire(npc, gun);
        npc.m_6674_(InteractionHand.MAIN_HAND);
        if (npc.m_20145_()) {
            npc.m_6842_(false);
            showEquipment(level);
        }
        IWOMod.LOGGER.info("[Firearm] {} puts a {} into {}'s back — and is seen doing it", npc.getBaseName(),
                gun.m_41786_().getString(), target.m_7755_().getString());
        return true;
    }

    private boolean tickFirearm(ServerLevel level) {
        return tickFirearm(level, true);
    }

    /** Aims, reloads and fires a held firearm; false when there is nothing to fire. */
    private boolean tickFirearm(ServerLevel level, boolean holdGround) {
        // Returns false when the held item is not a supported firearm, so callers fall back to
        // bows or blades.
        ItemStack gun = npc.m_21205_();
        if (!SteamaticCompat.isFirearm(gun)) {
            // Items from that namespace get a log every 200 calls explaining they cannot be fired
            // here.
            if ("steamatic_locomotion"
                    .equals(ForgeRegistries.ITEMS.getKey(gun.m_41720_()) == null ? null
                    : ForgeRegistries.ITEMS.getKey(gun.m_41720_()).m_135827_()) && ++unsupportedGripe % 200 == 1) {
                IWOMod.LOGGER.info("[Firearm] {} is holding {}, which this mod cannot fire — it is one of Steamatic's automatics (keybind-driven, no entity path). It will fight with what else it has.",
                        npc.getBaseName(), gun.m_41786_().getString());
            }
            traceFirearm("tickFirearm: nothing to fire");
            return false;
        }
        // Callers that need to keep moving pass false so the path is not stopped.
        if (holdGround) npc.m_21573_().m_26573_();
        drawingBow = false;
        npc.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        aimBodyAt();
        boolean hired = npc.isHired();
        // During a reload pause the gun still reports busy, so no bow or blade is used meanwhile.
        if (reloadPause > 0) {
            reloadPause--;
            return true;
        }
        int inMag = SteamaticCompat.inMagazine(gun);
        // An empty magazine triggers a reload and a pause of the gun's reload ticks, and the next
        // shot must be aimed again.
        if (inMag <= 0) {
            if (!reload(gun, hired)) {
                if (++dryFireGripe % 100 == 1) {
                    IWOMod.LOGGER.info("[Firearm] {} is out of rounds for its {}", npc.getBaseName(),
                            gun.m_41786_().getString());
                }
                return false;
            }
            reloadPause = SteamaticCompat.reloadTicks(gun);
            bowTimer = 0;
            aimedThisMagazine = false;
            return true;
        }
        // The first shot of a magazine is aimed (slower unless hired); later ones follow the cycle time.
        int wait = aimedThisMagazine ? SteamaticCompat.cycleTicks(gun)
                : hired ? SteamaticCompat.aimTicks(gun) : SteamaticCompat.aimTicks(gun) * 3 / 2;
        // The aiming slowdown applies only while bringing the gun on target for a magazine's first
        // shot.
        aimingFirearm = !aimedThisMagazine;
        if (++bowTimer < wait) return true;
        bowTimer = 0;
        aimedThisMagazine = true;
        // A round is spent before firing; the log fires on the 1st, 41st and so on shot.
        SteamaticCompat.spendRound(gun);
        boolean sent = SteamaticCompat.fire(npc, gun);
        npc.m_6674_(InteractionHand.MAIN_HAND);
        if (++shotTrace % 40 == 1) {
            IWOMod.LOGGER.info("[Firearm] {} fired {} — {} left in the magazine (call {})", npc.getBaseName(),
                    gun.m_41786_().getString(), SteamaticCompat.inMagazine(gun),
                    sent ? "accepted" : "REFUSED");
        }
        return true;
    }

    /** Refills the magazine: free when not hired, otherwise for one cartridge from the inventory. */
    private boolean reload(ItemStack gun, boolean hired) {
        // Without an employer the magazine refills for free; a hired mimic pays one cartridge per
        // full refill.
        if (!hired) {
            SteamaticCompat.fillMagazine(gun);
            return true;
        }
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!SteamaticCompat.isCartridge(s)) continue;
            s.m_41774_(1);
            if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
            SteamaticCompat.fillMagazine(gun);
            IWOMod.LOGGER.info("[Firearm] {} reloads — {} shot(s) ready, {} cartridge(s) left", npc.getBaseName(),
                    SteamaticCompat.magazineOf(gun), inv.count(s.m_41720_()));
            return true;
        }
        return false;
    }

    private void traceFirearm(String where) {
        // Logs one call in 60.
        if (++firearmTrace % 60 != 1) return;
        IWOMod.LOGGER.info("[Firearm] {} @ {} — fightingClass={} tactic={} hand={} gunOnIt={} dist={}",
                npc.getBaseName(), where, npc.fightingClass(), npc.tacticIndex(),
                ForgeRegistries.ITEMS.getKey(npc.m_21205_().m_41720_()), npc.hasFirearm(),
                target == null ? -1 : (int) Math.sqrt(npc.m_20280_(target)));
    }

    private int firearmTrace = 0;
    private int unsupportedGripe = 0;
    private int reloadPause = 0;
    private int shotTrace = 0;
    private boolean aimedThisMagazine = false;
    private static final int RELOAD_TICKS = 30;

    /** Turns body, head and pitch straight at the target. */
    private void aimBodyAt() {
        // Yaw is atan2(dz, dx) in degrees minus 90, so a target due +z gives 90 minus 90 = 0.
        // Pitch is negative when the target's eyes are above the mimic's.
        double dx = target.m_20185_() - npc.m_20185_();
        double dy = target.m_20188_() - npc.m_20188_();
        double dz = target.m_20189_() - npc.m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Mth.m_14136_(dz, dx) * 57.29577951308232) - 90.0f;
        float pitch = (float) -(Mth.m_14136_(dy, flat) * 57.29577951308232);
        npc.m_146922_(yaw);
        // The other two yaw fields get the same value so the whole body faces the target at once.
        npc.f_20883_ = yaw;
        npc.f_20885_ = yaw;
        npc.m_146926_(pitch);
    }

    private int dryFireGripe = 0;
    private static final double CHARGE_SPEED = 1.55;
    /**
     * Detection radius used while raiding or in a faction with rivals or that is aggressive.
     */
    private static final double WAR_DETECT_RANGE = 100.0;

    /**
     * A firearm takes the tick if held; otherwise a plain bow is armed and released after the draw
     * time times the trait factor, at least 1 tick. Example: factor 0.5 gives 15 ticks.
     */
    private void tickBow(ServerLevel level) {
        equipRanged(level);
        if (tickFirearm(level)) return;
        npc.m_21573_().m_26573_();
        equipBow(level);
        bowTimer++;
        if (!drawingBow) {
            drawingBow = true;
            bowTimer = 0;
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11687_, SoundSource.NEUTRAL, 0.5f, 1.0f);
        }
        if (bowTimer >= Math.max(1, (int) Math.round(BOW_DRAW_TIME * npc.traitBowDrawFactor()))) {
            shootArrow(level);
            bowTimer = 0;
            drawingBow = false;
        }
    }

    /**
     * The shield goes up only for mimics with personality under 2, during the first half of the
     * cooldown, using integer division, and always drops for the swing.
     */
    private void tickMelee(ServerLevel level) {
        approach(target, 1.2);
        int cd = meleeCooldownTicks();
        if (!shieldUp && npc.hasShield() && meleeTimer < cd / 2 && npc.getPersonality() < 2) {
            raiseShield(level);
        }
        meleeTimer++;
        if (meleeTimer >= cd && npc.m_20280_(target) <= MELEE_RANGE * MELEE_RANGE) {
            meleeTimer = 0;
            lowerShield();
            sendSwing(level);
            npc.m_7327_(target);
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12317_, SoundSource.NEUTRAL, 0.6f, 1.0f);
        }
    }

    /** Ticks between swings from the held weapon's attack speed, scaled by tactic effectiveness. */
    private int meleeCooldownTicks() {
        // Speed starts at 4.0 plus the weapon's attack-speed modifiers; ticks are 20 over speed
        // over effectiveness, floored at 6. Example: modifiers of -2.4 give 1.6, so 12.5 rounds to
        // 13 at effectiveness 1, and 25 at 0.5; effectiveness below 0.4 counts as 0.4.
        double attackSpeed = 4.0;
        ItemStack weapon = npc.m_21205_();
        for (AttributeModifier m : weapon.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22283_)) {
            attackSpeed += m.m_22218_();
        }
        if (attackSpeed < 0.1) attackSpeed = 0.1;
        double steadiness = Math.max(0.4, npc.tacticEffectiveness());
        return Math.max(6, (int) Math.round(20.0 / attackSpeed / steadiness));
    }

    /** Runs home if it has one, otherwise away from the target; eats on the way when hurt. */
    private void tickFlee(ServerLevel level) {
        // With a house it heads home until within 3 blocks (squared 9); without one it runs 16
        // blocks straight away from the target. In both cases it eats on the way when under half
        // health.
        lowerShield();
        if (npc.getHousePos() != null) {
            BlockPos home = npc.getHousePos();
            double distToHome = npc.m_20183_().m_123331_(home);
            // No new path is set while a bite is in progress, so the mimic does not run while
            // eating.
            if (distToHome > 9.0 && eatingTicks == 0) {
                approach(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5, 1.5);
            }
            if (hurtEnoughToEat() && canEat()) takeBite(level);
            return;
        }
        if (eatingTicks == 0) {
            Vec3 away = npc.m_20182_().m_82546_(target.m_20182_());
            if (away.m_82556_() < 0.01) away = new Vec3(1, 0, 0);
            Vec3 dest = npc.m_20182_().m_82549_(away.m_82541_().m_82490_(16.0));
            approach(dest.f_82479_, npc.m_20186_(), dest.f_82481_, 1.4);
        }
        if (hurtEnoughToEat() && canEat()) takeBite(level);
    }

    private boolean hurtEnoughToEat() {
        // True under half of maximum health.
        return npc.m_21223_() < npc.m_21233_() * 0.5f;
    }

    /**
     * Runs a meal in EAT mode; with nothing left to eat it restores the weapon and goes back to
     * fighting.
     */
    private void tickEat(ServerLevel level) {
        if (npc.getFoodCount() <= 0 && medicineInHand.m_41619_() && !hasMedicine()) {
            finishEating(level);
            mode = Mode.ENGAGE;
            return;
        }
        if (!eatsBehindShield()) lowerShield();
        // The brave and warriors eat where they stand; others back off first.
        boolean standsGround = npc.getCourage() >= 7 || npc.getMilitaryClass() == MilitaryClass.WARRIOR;
        if (target != null && !standsGround) {
            Vec3 away = npc.m_20182_().m_82546_(target.m_20182_());
            if (away.m_82556_() < 1.0e-3) away = new Vec3(1, 0, 0);
            Vec3 dest = npc.m_20182_().m_82549_(away.m_82541_().m_82490_(8.0));
            approach(dest.f_82479_, npc.m_20186_(), dest.f_82481_, 1.4);
        } else if (standsGround) {
            npc.m_21573_().m_26573_();
            npc.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        }
        takeBite(level);
    }

    /** One tick of eating food or drinking medicine; heals when the bite completes. */
    private void takeBite(ServerLevel level) {
        // Advances one tick of a bite; on the first tick it stows the weapon and puts food or a
        // medicine dose in hand, and on completion it heals and restores the weapon.
        if (npc.getFoodCount() <= 0 && medicineInHand.m_41619_() && !hasMedicine()) {
            finishEating(level);
            return;
        }
        boolean shielded = eatsBehindShield();
        if (eatingTicks == 0) {
            // A dose is pulled from the inventory only when Medicine allows; it is held here until
            // the bite completes or is cut short.
            medicineInHand = reachForMedicine();
            ItemStack held;
            if (!medicineInHand.m_41619_()) {
                held = medicineInHand.m_41777_();
            } else {
                if (npc.getFoodCount() <= 0) {
                    finishEating(level);
                    return;
                }
                Item food = npc.getCarriedFoodItem();
                if (food == null) return;
                held = new ItemStack(food);
            }
            // A copy of the weapon is stowed so finishEating can put it back once the bite ends.
            stowedMainhand = npc.m_21205_().m_41777_();
            npc.m_8061_(EquipmentSlot.MAINHAND, held);
            broadcastEquip(level, EquipmentSlot.MAINHAND, held);
            // A shielded eater raises the shield instead of using the food, so the meal is shown
            // by particles and sound below.
            if (shielded) {
                raiseShield(level);
            } else {
                npc.m_6672_(InteractionHand.MAIN_HAND);
            }
        }
        if (shielded && !shieldUp) raiseShield(level);
        // Behind a shield the item is not being used, so show the eating by hand.
        if (shielded && eatingTicks % 6 == 0) {
            level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, npc.m_21205_()), npc.m_20185_(),
                    npc.m_20188_() - 0.1, npc.m_20189_(), 3, 0.1, 0.1, 0.1, 0.02);
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11912_, SoundSource.NEUTRAL, 0.5f,
                    1.0f + (npc.m_217043_().m_188501_() - 0.5f) * 0.2f);
        }
        // Eating behind a shield takes 38 ticks instead of 32.
        int duration = shielded ? EAT_DURATION + SHIELDED_EAT_PENALTY : EAT_DURATION;
        if (++eatingTicks >= duration) {
            // A dose heals by Medicine.healFrom and is then cleared so finishEating does not
            // return it; food heals a flat 12 and spends one ration.
            if (!medicineInHand.m_41619_()) {
                float before = npc.m_21223_();
                npc.m_5634_(Medicine.healFrom(medicineInHand));
                level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11911_, SoundSource.NEUTRAL, 0.6f, 1.0f);
                level.m_8767_(ParticleTypes.f_123750_, npc.m_20185_(), npc.m_20188_() + 0.2, npc.m_20189_(), 4,
                        0.3, 0.3, 0.3, 0.0);
                IWOMod.LOGGER.info("[Combat] {} was down to {} hp and used the healer's {} — now {} of {}",
                        npc.getLogName(), (int) before, medicineInHand.m_41786_().getString(),
                        (int) npc.m_21223_(), (int) npc.m_21233_());
                medicineInHand = ItemStack.f_41583_;
            } else {
                npc.consumeFood(1);
                npc.m_5634_(EAT_HEAL);
                level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12321_, SoundSource.NEUTRAL, 0.5f, 1.0f);
            }
            finishEating(level);
        }
    }

    /**
     * Only shield holders who are warriors or have courage 7 or more eat behind a shield.
     */
    private boolean eatsBehindShield() {
        return npc.hasShield() && (npc.getMilitaryClass() == MilitaryClass.WARRIOR || npc.getCourage() >= 7);
    }

    /** Returns unused medicine to the inventory and puts the weapon back in hand. */
    private void finishEating(ServerLevel level) {
        // An unfinished dose goes back into the inventory, so a broken-off meal costs nothing.
        if (!medicineInHand.m_41619_()) {
            if (npc.getInventory() != null) npc.getInventory().m_19173_(medicineInHand.m_41777_());
            medicineInHand = ItemStack.f_41583_;
        }
        // With no bite started and nothing stowed there is nothing to undo, and the eat cooldown
        // is not started.
        if (eatingTicks == 0 && stowedMainhand == null) return;
        // Any ended meal, finished or not, starts the 160-tick cooldown.
        eatCooldown = EAT_COOLDOWN;
        lowerShield();
        npc.m_5810_();
        if (stowedMainhand != null) {
            npc.m_8061_(EquipmentSlot.MAINHAND, stowedMainhand);
            broadcastEquip(level, EquipmentSlot.MAINHAND, stowedMainhand);
            stowedMainhand = null;
        }
        eatingTicks = 0;
    }

    private void shootArrow(ServerLevel level) {
        Arrow arrow = new Arrow(level, npc);
        // In a faction with a wall the arrow starts from the parapet eye point that FactionWalls
        // gives for this mimic and target.
        Faction f = myFaction(level);
        if (f != null && f.hasWall()) {
            // Shoot from the parapet's eye point.
            Vec3 from = FactionWalls.parapetEye(f, npc, target);
            arrow.m_6034_(from.f_82479_, from.f_82480_ - 0.1, from.f_82481_);
        }
        double dx = target.m_20185_() - arrow.m_20185_();
        // Aims at m_20227_(0.3333) on the target rather than its feet.
        double dy = target.m_20227_(0.3333) - arrow.m_20186_();
        double dz = target.m_20189_() - arrow.m_20189_();
        double horizDist = Math.sqrt(dx * dx + dz * dz);
        boolean trained = npc.getMilitaryClass() == MilitaryClass.ARCHER;
        boolean crossbow = trained && MilitaryClass.archerStyle(npc.tacticIndex()) == MilitaryClass.ArcherStyle.CROSSBOW;
        // Crossbow archers shoot at 3.0 with spread 1.0, other trained archers 2.4 and 1.8,
        // everyone else 1.6 and 5.0.
        float velocity = crossbow ? 3.0f : trained ? 2.4f : 1.6f;
        float spread = crossbow ? 1.0f : trained ? 1.8f : 5.0f;
        // Lift grows with distance and shrinks with speed squared. Example at 20 blocks: untrained
        // 4.0, trained 20 × 0.2 × 0.444 = 1.78, crossbow 1.14.
        double lift = horizDist * 0.2 * Math.pow(1.6 / velocity, 2.0);
        npc.looseArrow(level, arrow, dx, dy + lift, dz, velocity, spread, 2.5);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11687_, SoundSource.NEUTRAL, 1.0f, 1.0f);
        sendSwing(level);
    }

    private void throwPotion(ServerLevel level) {
        ThrownPotion potion = new ThrownPotion(level, npc);
        ItemStack potionStack = new ItemStack(Items.f_42736_);
        // Always throws the same fixed potion, aimed one block above the target's feet with no
        // distance arc.
        PotionUtils.m_43549_(potionStack, Potions.f_43582_);
        potion.m_37446_(potionStack);
        double dx = target.m_20185_() - npc.m_20185_();
        double dy = target.m_20186_() + 1.0 - npc.m_20186_();
        double dz = target.m_20189_() - npc.m_20189_();
        potion.m_6686_(dx, dy, dz, 0.75f, 1.0f);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12437_, SoundSource.NEUTRAL, 0.5f, 1.0f);
        level.m_7967_(potion);
        sendSwing(level);
        npc.consumeSplashPotion();
    }

    /**
     * The best shield is placed in the off hand on every raise and shown to watchers, and the hold
     * timer restarts at 30.
     */
    private void raiseShield(ServerLevel level) {
        shieldUp = true;
        shieldTimer = SHIELD_DURATION;
        ItemStack shield = npc.getBestShield();
        npc.m_8061_(EquipmentSlot.OFFHAND, shield);
        npc.m_6672_(InteractionHand.OFF_HAND);
        broadcastEquip(level, EquipmentSlot.OFFHAND, shield);
    }

    private void lowerShield() {
        // Does nothing unless the shield is up; the shield stays in the off hand, only its use
        // stops.
        if (!shieldUp) return;
        shieldUp = false;
        npc.m_5810_();
    }

    private void equipBow(ServerLevel level) {
        // Arms a fresh bow stack, not one from the inventory.
        ItemStack bow = new ItemStack(Items.f_42411_);
        npc.m_8061_(EquipmentSlot.MAINHAND, bow);
        broadcastEquip(level, EquipmentSlot.MAINHAND, bow);
        npc.m_6672_(InteractionHand.MAIN_HAND);
    }

    private void unequipBow() {
        npc.m_5810_();
    }

    /** The mount's navigation while riding one, otherwise the mimic's own. */
    private PathNavigation nav() {
        // While riding a Mob, paths are set on the mount's navigation so the mount carries the
        // rider.
        if (npc.m_20159_() && npc.m_20202_() instanceof Mob mount) return mount.m_21573_();
        return npc.m_21573_();
    }

    private void approach(LivingEntity to, double speed) {
        // Against a ranged foe the speed is raised to at least 1.55.
        nav().m_5624_(to, isShootingAtUs(to) ? Math.max(speed, CHARGE_SPEED) : speed);
    }

    /** A ranged foe at distance: charge it faster. */
    private boolean isShootingAtUs(LivingEntity to) {
        // Never while mounted, and never within 4 blocks (squared 16); mimics count when they
        // carry a ranged weapon, otherwise only skeletons count.
        if (to == null || mounted()) return false;
        if (npc.m_20280_(to) < 16.0) return false;
        if (to instanceof PlayerMimic m) return m.hasRangedWeapon();
        return to instanceof Skeleton;
    }

    private void approach(double x, double y, double z, double speed) {
        nav().m_26519_(x, y, z, speed);
    }

    private boolean mounted() {
        // Only a horse counts; riding anything else leaves reach logic active.
        return npc.m_20159_() && npc.m_20202_() instanceof AbstractHorse;
    }

    /** Mounts an adult, riderless horse within 3 blocks — tamed, or any in debug ride mode. */
    private void tryMountNearby(ServerLevel level) {
        for (AbstractHorse h : level.m_6443_(AbstractHorse.class, npc.m_20191_().m_82400_(3.0),
                a -> a.m_6084_() && !a.m_6162_() && a.m_20197_().isEmpty())) {
            // Skips horses that are not tamed unless debug ride is on, and any the ride call
            // refuses; after the first successful mount it stops looking.
            if (!h.m_30614_() && !npc.isDebugRide() || !npc.m_20329_(h)) continue;
            level.m_5594_(null, h.m_20183_(), SoundEvents.f_12034_, SoundSource.NEUTRAL, 0.8f, 1.0f);
            return;
        }
    }

    /** A member of a non-bandit faction that has rivals. */
    private static boolean isWarParty(ServerLevel level, PlayerMimic other) {
        // Judges the other mimic's faction: non-aggressive and with at least one rival.
        FactionManager mgr = FactionManager.get(level);
        Faction theirs = mgr.getFactionOf(other.m_20148_());
        return theirs != null && !theirs.isAggressive() && !theirs.getRivals().isEmpty();
    }

    private static boolean isFactionLeader(FactionManager mgr, PlayerMimic m) {
        Faction f = mgr.getFactionOf(m.m_20148_());
        return f != null && f.isLeader(m.m_20148_());
    }

    /** Wider detection while raiding, or for factions with rivals or bandits. */
    private double detectRange() {
        // Raiders, and members of factions with rivals or that are aggressive, scan out to 100
        // blocks; everyone else 20.
        if (npc.isRaidingNow()) return WAR_DETECT_RANGE;
        if (npc.m_9236_() instanceof ServerLevel sl) {
            Faction f = FactionManager.get(sl).getFactionOf(npc.m_20148_());
            if (f != null && (!f.getRivals().isEmpty() || f.isAggressive())) return WAR_DETECT_RANGE;
        }
        return DETECT_RANGE;
    }

    /**
     * Decremented on every call to alertAllies, so allies are alerted at most once per 100 calls.
     */
    private int alertTicks = 0;
    private static final double CONTESTED = 32.0;
    /**
     * A player's reputation with the band at or above 30 keeps it off bandit prey lists.
     */
    private static final int BANDIT_SPARES_AT = 30;
    /**
     * closestPressing looks only within 8 blocks.
     */
    private static final double PRESSING_RANGE = 8.0;
    /**
     * A hit by or on the employer older than 100 counts of the employer's counter is ignored.
     */
    private static final int EMPLOYER_FIGHT_MEMORY = 100;
    /**
     * A hired mimic farther than 24 blocks from its employer does not join the employer's fights.
     */
    private static final double ESCORT_HELP_RANGE = 24.0;
    /**
     * Grudge length set when a hired mimic joins its employer's fight.
     */
    private static final int ESCORT_GRUDGE_TICKS = 200;

    /** Gives idle allied mimics nearby a grudge against the mark. */
    private void alertAllies(ServerLevel level, LivingEntity mark) {
        // Mimics with personality 2 never alert others.
        if (npc.getPersonality() == 2) return;
        if (--alertTicks > 0) return;
        alertTicks = 100;
        FactionManager mgr = FactionManager.get(level);
        int told = 0;
        for (PlayerMimic mate : level.m_6443_(PlayerMimic.class, npc.m_20191_().m_82400_(28.0),
                m -> m != npc && m.m_6084_() && !m.isCaptive())) {
            // Only mimics the manager calls allies, that have neither a current target nor a
            // grudge, are told; each gets a 600-tick grudge.
            if (!mgr.areAllies(npc.m_20148_(), mate.m_20148_()) || mate.m_5448_() != null
                    || mate.getGrudgeTarget() != null) continue;
            mate.setGrudgeTarget(mark, 600);
            told++;
        }
        if (told > 0) npc.speak(Component.m_237115_("speech.insanitywithothers.combatgoal.2"));
    }

    /**
     * True when the other mimic raids the employer, raids the player this one rescues, helps the
     * player this one raids, or is allowed by this mimic's orders.
     */
    private boolean fightsMeOverAPlayer(PlayerMimic other) {
        return raidingMyEmployer(other) || helpingAgainst(other) || helpingAgainstMe(other) || underOrdersAgainst(other);
    }

    private boolean underOrdersAgainst(PlayerMimic other) {
        return GuardOrders.underOrders(npc) && GuardOrders.allowsHere(npc, other);
    }

    /** Both the other mimic and this one are within {@link #CONTESTED} blocks of the player. */
    private boolean nearTheFight(UUID playerId, PlayerMimic other) {
        // The player must be online and in this level; both mimics must then be within 32 blocks
        // of them.
        if (playerId == null || !(npc.m_9236_() instanceof ServerLevel sl)) return false;
        ServerPlayer p = sl.m_7654_().m_6846_().m_11259_(playerId);
        if (p != null && p.m_284548_() == sl) {
            return other.m_20280_(p) <= CONTESTED * CONTESTED && npc.m_20280_(p) <= CONTESTED * CONTESTED;
        }
        return false;
    }

    /** On a raid or rescue, whether the entity is near the objective or the one being helped. */
    private boolean withinErrand(Entity e) {
        // Off a server level, off errand, or with the objective or rescued player gone, everything
        // counts as within the errand.
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return true;
        if (npc.isRaidingNow()) {
            RaidTarget sent = npc.getSentAgainst();
            BlockPos objective = sent == null ? null : sent.where(sl);
            return objective == null || e.m_20183_().m_123331_(objective) <= ERRAND_LEASH * ERRAND_LEASH;
        }
        if (npc.isRescuingNow()) {
            ServerPlayer who = sl.m_7654_().m_6846_().m_11259_(npc.getRescuing());
            return who == null || e.m_20280_(who) <= ERRAND_LEASH * ERRAND_LEASH;
        }
        return true;
    }

    private boolean onErrand() {
        return npc.isRaidingNow() || npc.isRescuingNow();
    }

    /** Invisible entities are only noticed at a range scaled by their visibility. */
    private boolean canNotice(LivingEntity e) {
        if (!e.m_20145_()) return true;
        // Invisible entities are seen at detect range times their visibility factor, never below 2
        // blocks. Example: range 20 and factor 0.5 give 10 blocks; factor 0.05 gives the 2-block
        // floor.
        double effective = Math.max(detectRange() * e.m_20968_(npc), 2.0);
        return npc.m_20280_(e) <= effective * effective;
    }

    private boolean raidingMyEmployer(PlayerMimic other) {
        return raidingSomeoneIStandFor(npc.getEmployerId(), other);
    }

    private boolean helpingAgainst(PlayerMimic other) {
        UUID who = npc.getRescuing();
        if (who == null) return false;
        // Only counts while the rescue session confirms this mimic is helping that player.
        if (!RescueSession.isHelping(who, npc)) return false;
        return nearTheFight(who, other) && raidingSomeoneIStandFor(who, other);
    }

    private boolean raidingSomeoneIStandFor(UUID protectedPlayer, PlayerMimic other) {
        // True when the other mimic is raiding and is in the raid party the session holds for the
        // protected player.
        if (protectedPlayer != null && other.isRaidingNow()) {
            RaidSession.Raid raid = RaidSession.of(protectedPlayer);
            return raid != null && raid.party.contains(other.m_20148_());
        }
        return false;
    }

    /** The other mimic is helping the player whose base this mimic raids. */
    private boolean helpingAgainstMe(PlayerMimic other) {
        // Needs this mimic raiding a player's base with the raid screen on and the other mimic
        // rescuing that same player near the fight.
        if (!npc.isRaidingNow() || !other.isRescuingNow()) return false;
        RaidTarget sent = npc.getSentAgainst();
        if (sent instanceof RaidTarget.PlayerBase pb) {
            if (!npc.isRaidScreen()) return false;
            return nearTheFight(pb.playerId(), other) && RescueSession.isHelping(pb.playerId(), other);
        }
        return false;
    }

    private LivingEntity findThreat() {
        LivingEntity found = findThreatRaw();
        // Drops threats the mimic may not attack first, except for a military mimic whose
        // m_21188_() is that threat.
        if (found != null && !npc.mayInitiateAgainst(found) && (!npc.isMilitary() || npc.m_21188_() != found)) {
            return null;
        }
        return found;
    }

    /** Threats in priority order: madness, the employer's fight, a grudge, monsters, intruders
     *  under guard orders, enemy mimics, bandit prey, a player who hit us, property threats. */
    private LivingEntity findThreatRaw() {
        // Walks the priority ladder and returns at the first rung with a result; the spawner and
        // night-shelter rungs return even when empty, so lower rungs are never reached then.
        double range = detectRange();
        AABB box = npc.m_20191_().m_82400_(range);
        int personality = npc.getPersonality();
        LivingEntity deluded = npc.getMadnessTarget();
        // A madness target counts only within 20 blocks (squared 400) and while not downed.
        if (deluded != null && deluded.m_6084_() && !outOfTheFight(deluded) && npc.m_20280_(deluded) < 400.0) {
            return deluded;
        }
        LivingEntity forEmployer = employersFight();
        if (forEmployer != null && !outOfTheFight(forEmployer)) return forEmployer;
        LivingEntity grudge = npc.getGrudgeTarget();
        // A grudge counts within 40 blocks (squared 1600) and inside the errand; a pressing mimic
        // more than 1.0 closer in squared distance takes priority.
        if (grudge != null && grudge.m_6084_() && !outOfTheFight(grudge) && withinErrand(grudge)
                && npc.m_20280_(grudge) < 1600.0) {
            // Someone closer who is pressing us comes first.
            PlayerMimic pressing = closestPressing();
            if (pressing != null && npc.m_20280_(pressing) < npc.m_20280_(grudge) - 1.0) return pressing;
            return grudge;
        }
        List<Mob> monsters = new ArrayList<>(Hostiles.in(npc.m_9236_(), box));
        if (GuardOrders.underOrders(npc)) {
            // Under guard orders, monsters the orders do not allow here are dropped before any
            // rung uses them.
            monsters.removeIf(m -> !GuardOrders.allowsHere(npc, m));
        }
        // Breaking a spawner: only fight what is on us.
        if (npc.isBreakingSpawner()) {
            LivingEntity onMe = null;
            double best = Double.MAX_VALUE;
            for (Mob m : monsters) {
                // While breaking a spawner only monsters targeting the mimic, striking it, or
                // within about 2.45 blocks (squared 6) are fought.
                boolean pressing = m.m_5448_() == npc || npc.m_21188_() == m || npc.m_20280_(m) < 6.0;
                if (!pressing) continue;
                double d = npc.m_20280_(m);
                if (d < best) {
                    best = d;
                    onMe = m;
                }
            }
            return onMe;
        }
        // At night a mimic that would shelter only fights what hits it, or close mobs when cornered.
        if (!npc.m_9236_().m_46461_() && TakeShelterGoal.wouldShelter(npc)) {
            LivingEntity onMe = null;
            double best = Double.MAX_VALUE;
            int closeBy = 0;
            for (Mob m : monsters) {
                if (npc.m_20280_(m) < 16.0) closeBy++;
            }
            // Two or more monsters within 4 blocks (squared 16) mean cornered; then the nearest
            // close one is fought, otherwise only one striking the mimic.
            boolean cornered = closeBy >= 2;
            for (Mob m : monsters) {
                boolean hittingMe = npc.m_21188_() == m;
                if (!hittingMe && (!cornered || !(npc.m_20280_(m) < 16.0))) continue;
                double d = npc.m_20280_(m);
                if (d < best) {
                    best = d;
                    onMe = m;
                }
            }
            return onMe;
        }
        // The notice filter applies only from here on; the spawner and shelter rungs above use
        // monsters without it.
        monsters.removeIf(m -> !canNotice(m));
        // An unarmed civilian only reacts to monsters after it or recently hitting it.
        if (!monsters.isEmpty() && unarmedCivilian()) {
            // An unarmed civilian keeps only monsters targeting it or that struck it fewer than
            // 100 counts ago.
            monsters.removeIf(m -> m.m_5448_() != npc
                    && (npc.m_21188_() != m || npc.f_19797_ - npc.m_21213_() >= 100));
        }
        // closest also requires sight and skips friendly mounts.
        LivingEntity closestMonster = closest(monsters);
        if (closestMonster != null) return closestMonster;
        if (GuardOrders.underOrders(npc)) {
            LivingEntity intruder = null;
            double nearest = Double.MAX_VALUE;
            for (LivingEntity e : npc.m_9236_().m_45976_(LivingEntity.class, box)) {
                // Intruders are non-monsters the orders allow here, seen and noticed, excluding
                // the employer and mimics with the same employer.
                if (e != npc && e.m_6084_() && !Hostiles.isMonsterKind(e) && canNotice(e) && !isMyEmployer(e)
                        && !sameEmployer(e) && GuardOrders.allowsHere(npc, e) && canSee(e)) {
                    double d = npc.m_20280_(e);
                    if (d < nearest) {
                        nearest = d;
                        intruder = e;
                    }
                }
            }
            if (intruder != null) return intruder;
        }
        if (npc.m_9236_() instanceof ServerLevel sl) {
            FactionManager mgr = FactionManager.get(sl);
            List<PlayerMimic> otherMimics = npc.m_9236_().m_6443_(PlayerMimic.class, box,
                    m -> m != npc && m.m_6084_() && !m.isDowned() && canNotice(m));
            LivingEntity closestEnemy = null;
            double bestDist = Double.MAX_VALUE;
            LivingEntity closestCivilian = null;
            double bestCivilian = Double.MAX_VALUE;
            for (PlayerMimic other : otherMimics) {
                if (GuardOrders.underOrders(npc) && !GuardOrders.allowsHere(npc, other)) continue;
                // A sneaking mimic is only seen up close.
                if (other.isSneakingAbout()) {
                    // Sneaking mimics are only seen within 20 blocks and in sight.
                    double sight = 20.0;
                    if (npc.m_20280_(other) > sight * sight || !canSee(other)) continue;
                }
                // Thieves and sneaking mimics never pick mimic fights here; others need the leash
                // to hold, the errand to cover the candidate, enmity or a player-related quarrel,
                // and sight.
                if (npc.getRole() != MimicRole.THIEF && !npc.isSneakingAbout() && !beyondLeash() && withinErrand(other)
                        && (mgr.areEnemies(npc.m_20148_(), other.m_20148_()) || fightsMeOverAPlayer(other))
                        && canSee(other)) {
                    double d = npc.m_20280_(other);
                    // A war party goes for fighters and leaders before civilians.
                    boolean warRaid = isWarParty(sl, npc);
                    // A war party sets non-military, non-leader mimics aside and only turns on
                    // them once no fighter or leader is found.
                    boolean spare = warRaid && !other.isMilitary() && !isFactionLeader(mgr, other);
                    if (spare) {
                        if (d < bestCivilian) {
                            bestCivilian = d;
                            closestCivilian = other;
                        }
                        continue;
                    }
                    if (d < bestDist) {
                        bestDist = d;
                        closestEnemy = other;
                    }
                }
            }
            if (closestEnemy != null) {
                // An enemy more than 20 blocks away also rouses idle allies, throttled by
                // alertAllies.
                if (bestDist > 400.0) alertAllies(sl, closestEnemy);
                return closestEnemy;
            }
            if (closestCivilian != null) return closestCivilian;
        }
        LivingEntity prey = banditPrey(box);
        if (prey != null) return prey;
        LivingEntity lastHurtBy = npc.m_21188_();
        // A player that struck the mimic is fought back within 20 blocks only by mimics with
        // personality 1 or more, with a relationship under -30, or under 30 percent health.
        if (lastHurtBy instanceof Player player && player.m_6084_() && !player.m_7500_() && !player.m_5833_()
                && canSee(player) && npc.m_20280_(player) < 400.0) {
            if (personality >= 1) return player;
            if (npc.getPlayerRelationship(player) < -30) return player;
            if (npc.m_21223_() < npc.m_21233_() * 0.3f) return player;
        }
        // Only personality 2 checks for property threats, and it respects the notice range and
        // guard orders.
        if (personality == 2) {
            LivingEntity propertyThreat = findPropertyThreat(box);
            if (propertyThreat != null && !canNotice(propertyThreat)) propertyThreat = null;
            if (propertyThreat != null && (!GuardOrders.underOrders(npc) || GuardOrders.allowsHere(npc, propertyThreat))) {
                return propertyThreat;
            }
        }
        return null;
    }

    /** A bandit's nearest visible player, unless that player has a good reputation with the band. */
    private LivingEntity banditPrey(AABB box) {
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return null;
        // Hired, captive or downed bandits never hunt players.
        if (npc.isHired() || npc.isCaptive() || npc.isDowned()) return null;
        FactionManager mgr = FactionManager.get(sl);
        Faction mine = mgr.getFactionOf(npc.m_20148_());
        if (mine == null || !mine.isAggressive()) return null;
        // A bandit outside its leash only hunts while on a raid.
        if (!npc.isRaidingNow() && beyondLeash()) return null;
        Player best = null;
        double bestDist = 400.0;
        for (Player p : npc.m_9236_().m_45976_(Player.class, box)) {
            if (p.m_6084_() && !p.m_7500_() && !p.m_5833_()
                    && (npc.getEmployerId() == null || !npc.getEmployerId().equals(p.m_20148_()))) {
                double d = npc.m_20280_(p);
                if (d >= bestDist) continue;
                FactionKnowledge.Entry e = mgr.getKnowledge().getEntry(p.m_20148_(), mine.getId());
                // A known reputation of 30 or more spares the player, as does not being seen or
                // noticed.
                if (e != null && e.reputation >= BANDIT_SPARES_AT || !canSee(p) || !canNotice(p)) continue;
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    /** The other mimic is coming at this one. */
    private boolean pressing(PlayerMimic m) {
        // True when the other mimic holds a grudge against this one, struck it as m_21188_(), or
        // targets it.
        return m.m_6084_() && m != npc && (m.getGrudgeTarget() == npc || npc.m_21188_() == m || m.m_5448_() == npc);
    }

    private static boolean outOfTheFight(LivingEntity e) {
        return e instanceof PlayerMimic m && m.isDowned();
    }

    /**
     * Downed mimics are skipped; only pressing mimics within 8 blocks are returned.
     */
    private PlayerMimic closestPressing() {
        PlayerMimic best = null;
        double bestDist = PRESSING_RANGE * PRESSING_RANGE;
        for (PlayerMimic m : npc.m_9236_().m_45976_(PlayerMimic.class, npc.m_20191_().m_82400_(PRESSING_RANGE))) {
            if (m.isDowned() || !pressing(m)) continue;
            double d = npc.m_20280_(m);
            if (d < bestDist) {
                bestDist = d;
                best = m;
            }
        }
        return best;
    }

    /** For a hired mimic: whoever hit its employer or whom its employer hit, as its orders allow. */
    private LivingEntity employersFight() {
        // Hired mimics take part according to two engage rules: answer whoever struck the
        // employer, or join whomever the employer struck. The first has priority, and a closer foe
        // striking the mimic itself blocks it.
        if (!npc.isHired()) return null;
        boolean answersHits = GuardOrders.engages(npc, GuardOrders.Engage.IF_YOU_ARE_HIT);
        boolean joinsMine = GuardOrders.engages(npc, GuardOrders.Engage.IF_YOU_HIT);
        if (!answersHits && !joinsMine) return null;
        Player boss = employer();
        if (boss == null || !boss.m_6084_() || boss.m_5833_()) return null;
        if (npc.m_20280_(boss) > ESCORT_HELP_RANGE * ESCORT_HELP_RANGE) return null;
        LivingEntity hurtBy = answersHits ? fightWorthJoining(boss, boss.m_21188_(), boss.m_21213_()) : null;
        if (hurtBy != null) {
            // Something closer hitting us right now comes first.
            LivingEntity onMe = npc.m_21188_();
            // Pinned means the mimic's own recent attacker is closer than the employer's; then
            // this returns null and the joining rule is not tried.
            boolean pinned = onMe != null && onMe.m_6084_() && npc.f_19797_ - npc.m_21213_() < 100
                    && npc.m_20280_(onMe) < npc.m_20280_(hurtBy);
            if (pinned) return null;
            if (npc.getGrudgeTarget() != hurtBy) npc.setGrudgeTarget(hurtBy, ESCORT_GRUDGE_TICKS);
            return hurtBy;
        }
        if (!joinsMine) return null;
        LivingEntity struck = fightWorthJoining(boss, boss.m_21214_(), boss.m_21215_());
        if (struck == null) return null;
        LivingEntity busy = npc.getGrudgeTarget();
        // An existing grudge within 8 blocks (squared 64) against someone else keeps priority over
        // joining the employer's fight.
        if (busy != null && busy != struck && npc.m_20280_(busy) < 64.0) return null;
        npc.setGrudgeTarget(struck, ESCORT_GRUDGE_TICKS);
        return struck;
    }

    private LivingEntity fightWorthJoining(Player boss, LivingEntity candidate, int stamp) {
        // The candidate must be alive, neither the mimic nor the employer, recent, not set apart
        // by m_7500_ or m_5833_, not under the same employer, and within 40 blocks.
        if (candidate == null || !candidate.m_6084_() || candidate == npc) return null;
        if (boss.f_19797_ - stamp > EMPLOYER_FIGHT_MEMORY) return null;
        if (candidate == boss) return null;
        if (candidate instanceof Player p && (p.m_7500_() || p.m_5833_())) return null;
        if (sameEmployer(candidate)) return null;
        double reach = 40.0;
        if (npc.m_20280_(candidate) > reach * reach) return null;
        return candidate;
    }

    private Player employer() {
        UUID id = npc.getEmployerId();
        // Looks the employer up by UUID in this level only; an employer in another level gives
        // null.
        if (id != null && npc.m_9236_() instanceof ServerLevel sl) return sl.m_46003_(id);
        return null;
    }

    /** The employer, unless the employer is on the hit list. */
    private boolean isMyEmployer(LivingEntity e) {
        // An employer on the hit list is no longer treated as the employer.
        if (e instanceof Player p && p.m_20148_().equals(npc.getEmployerId())) {
            return !GuardOrders.onHitList(npc, p.m_36316_().getName());
        }
        return false;
    }

    private boolean sameEmployer(LivingEntity e) {
        // Needs both employers set and equal; an unhired mimic never matches.
        return e instanceof PlayerMimic m
                && m.getEmployerId() != null && m.getEmployerId().equals(npc.getEmployerId());
    }

    /** A visible player near the house that this mimic has a property grievance against. */
    private LivingEntity findPropertyThreat(AABB box) {
        // Returns the first matching player in list order, not the nearest; the house must exist
        // and the player must be within 16 blocks of it.
        BlockPos house = npc.getHousePos();
        if (house == null) return null;
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return null;
        List<Player> players = npc.m_9236_().m_45976_(Player.class, box);
        for (Player p : players) {
            if (!p.m_7500_() && !p.m_5833_() && canSee(p)
                    && p.m_20183_().m_123331_(house) < PROPERTY_RANGE * PROPERTY_RANGE
                    && npc.isAngry(p.m_20148_())) {
                Grievance.Note note = Grievance.against(sl, npc, p.m_20148_());
                if (note == null) continue;
                // Only these five grievance kinds make a player a target; any other kind is
                // skipped.
                switch (note.kind()) {
                    case ANIMAL:
                    case BED:
                    case CROP:
                    case PROPERTY:
                    case THEFT:
                        return p;
                    default:
                        continue;
                }
            }
        }
        return null;
    }

    /**
     * Nearest living, visible entity that is not the mimic or a friendly mount; null when none
     * qualifies.
     */
    private LivingEntity closest(List<? extends LivingEntity> entities) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : entities) {
            if (e != npc && e.m_6084_() && !FriendlyFireHandler.isFriendlyMount(npc, e) && canSee(e)) {
                double d = npc.m_20280_(e);
                if (d < bestDist) {
                    bestDist = d;
                    best = e;
                }
            }
        }
        return best;
    }

    /** Line of sight, or from a wall post, a view down over the wall at something below. */
    private boolean canSee(LivingEntity entity) {
        // Normal sight is tried first; the over-the-wall view applies only to entities at least 2
        // blocks below and only from a post.
        if (entity == null) return false;
        if (npc.m_21574_().m_148306_(entity)) return true;
        if (npc.m_9236_() instanceof ServerLevel sl) {
            Faction f = myFaction(sl);
            if (f != null && f.hasWall()) {
                if (entity.m_20186_() > npc.m_20186_() - 2.0) return false;
                if (FactionWalls.postAt(f, npc.m_20183_()) == FactionWalls.Post.NONE) return false;
                return FactionWalls.seesFromWall(sl, f, npc, entity);
            }
        }
        return false;
    }

    private boolean isHealedEnough() {
        // A flight counts as recovered at 80 percent health, or at rallyAt if that is higher.
        return npc.m_21223_() >= npc.m_21233_() * Math.max(0.8f, rallyAt);
    }

    /** A civilian, not under orders, with nothing to shoot and no weapon. */
    private boolean unarmedCivilian() {
        // Military mimics, mimics under orders and those with anything to shoot are never unarmed
        // civilians.
        if (npc.isMilitary() || GuardOrders.underOrders(npc)) return false;
        if (npc.canShootSomething()) return false;
        // With no sword or axe, a held item that has any attack modifier still counts as a weapon.
        if (npc.getBestSword().m_41619_() && npc.getBestAxe().m_41619_()) {
            return npc.m_21205_().m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).isEmpty();
        }
        return false;
    }

    private void sendSwing(ServerLevel level) { npc.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND); }

    private void broadcastEquip(ServerLevel level, EquipmentSlot slot, ItemStack item) {
        // Sends a single-slot equipment update so nearby watchers see the change right away.
        broadcast(level, new ClientboundSetEquipmentPacket(npc.m_19879_(),
                java.util.List.of(Pair.of(slot, item))));
    }

    /** Sends the packet to players in this level within 64 blocks. */
    private void broadcast(ServerLevel level, Packet<?> pkt) {
        for (net.minecraft.server.level.ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // Only players in the same level within 64 blocks (squared 4096) receive the packet.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 64 * 64) sp.f_8906_.m_9829_(pkt);
        }
    }
}
