package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.Parley;
import com.lannoto.insanitywithothers.common.entity.social.ShopStall;
import com.lannoto.insanitywithothers.common.entity.social.StoreWatch;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * A {@link MimicRole#GUARD guard} who isn't off raiding or exploring <em>stands by the
 * building it's guarding</em>.
 *
 * <p>Which building: the guard's position among the faction's live guards picks one of the
 * <em>worth-guarding</em> plots it planned (the warehouse, the jail, the castle, the hall,
 * the smithy — never the houses), so a little group covers different buildings without
 * any talking among themselves. The guard walks to a spot beside the door nearest the
 * plot's shelf and holds it.
 *
 * <p>While watching, a thief the shelf's {@link StoreWatch} remembers comes first; failing
 * that, any mimic inside the building who is neither a member nor an ally. A player is only
 * warned off. An enemy mimic is chased. A thieving mimic is arrested: the stolen goods are
 * taken back out of its inventory into the store and it is sentenced by the faction's
 * stance. Anyone else is moved on according to stance:
 * <ul>
 *   <li><b>Peaceful:</b> the guard walks up and tells them to leave.</li>
 *   <li><b>Defensive:</b> the guard shouts a challenge and escorts them out of the
 *       building; if they are still inside after a while, it arrests them.</li>
 *   <li><b>Aggressive:</b> the guard shouts and makes them its grudge target.</li>
 * </ul>
 *
 * <p>Once a case is closed, that subject is left alone for a while and the guard goes back
 * to holding its post.
 */
public class GuardPostGoal extends Goal {

    /** What's worth standing watch over — coin, prisoners, power and arms. NOT houses. */
    private static final BuildingType[] WORTH_GUARDING = {
            BuildingType.STORAGE_WAREHOUSE, BuildingType.JAIL, BuildingType.CASTLE,
            BuildingType.TOWN_HALL, BuildingType.SMITHY,
    };

    /** Standing "at" a post means close enough to look like it. */
    private static final double AT_POST = 2.0D;
    private static final int WATCH_RANGE = 14;
    /** A sneaking suspect farther off than this is not picked up. */
    private static final double SNEAK_RANGE = 4.0D;

    /** Close enough to lay a hand on. */
    private static final double CONFRONT = 2.4D;
    private static final double ARREST_REACH = 2.2D;
    /** Walking to the post gives up after this many ticks. */
    private static final int LEG_PATIENCE = 600;
    /** A shouted challenge is repeated at most this often. */
    private static final int WARN_EVERY = 100;
    /** Escorting a Defensive intruder: arrest them if they're still inside after this long. */
    private static final int ESCORT_PATIENCE = 400;
    /** After a case closes, that subject is left alone for this long. */
    private static final int SETTLED = 400;
    /** Re-evaluate cadence. */
    private static final int RECHECK = 40;
    /** Sentence lengths in ticks, by faction stance. */
    private static final int SENTENCE_PEACEFUL = 1200;
    private static final int SENTENCE_DEFENSIVE = 2400;
    private static final int SENTENCE_AGGRESSIVE = 4800;

    private final PlayerMimic npc;
    /** The one way anything here walks. */
    private final Approach walk = new Approach();
    /** Speech, one tracked line at a time. */
    private final Parley talk = new Parley();

    private enum Step { TO_POST, WATCHING, DONE }
    private Step step = Step.DONE;

    private BlockPos plot = null;
    private BuildingType plotType = null;
    /** The spot beside the door it stands at. */
    private BlockPos post = null;
    /** Whoever is at the building right now — the current warning case, not a grudge. */
    private LivingEntity subject = null;
    /** Whoever the last closed case dealt with; left alone while settledTicks runs. */
    private UUID settledOn = null;

    private int legTicks = 0;
    private int warnTicks = 0;
    private int escortTicks = 0;
    private int settledTicks = 0;
    private int recheck = 0;

    public GuardPostGoal(PlayerMimic npc) {
        this.npc = npc;
        // MOVE + LOOK only.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** Watching from its post: the step is WATCHING and it stands within AT_POST of the post. */
    public boolean isStandingPost() {
        return this.step == Step.WATCHING && this.post != null
                && this.npc.m_20183_().m_123314_(this.post, AT_POST);
    }

    @Override
    public boolean m_8036_() {
        // The full check runs at most once every RECHECK (40) calls, and the other calls return
        // false at once. This also means a failed post assignment is retried no sooner than 40
        // ticks later.
        if (this.recheck > 0) { this.recheck--; return false; }
        this.recheck = RECHECK;
        if (this.npc.isCaptive() || this.npc.isRestingInBed()) return false;
        // Defending yourself outranks watching your door.
        if (this.npc.m_5448_() != null) return false;
        // Raiders and explorers are away; they're not on duty here.
        if (this.npc.isRaidingNow() || this.npc.isOnExpedition()) return false;
        if (this.npc.getRole() != MimicRole.GUARD) return false;
        if (!(this.npc.m_9236_() instanceof ServerLevel level)) return false;
        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(this.npc.m_20148_());
        if (f == null) return false;
        return assignPost(level, mgr, f);
    }

    @Override
    public boolean m_8045_() {
        // The goal ends when the step reaches DONE, when the plot is lost, when this mimic is
        // taken captive, or when it gains an attack target.
        return this.step != Step.DONE && this.plot != null
                && !this.npc.isCaptive()
                && this.npc.m_5448_() == null;
    }

    @Override
    public void m_8056_() {
        this.legTicks = 0;
        this.warnTicks = 0;
        this.escortTicks = 0;
        this.walk.reset();
        if (this.npc.isDebugShopkeeper()) this.walk.loud();
        IWOMod.LOGGER.info("[Post] {} is going to stand guard on {}'s {} at {}",
                this.npc.getBaseName(), plotName(), typeName(), this.post.m_123344_());
    }

    /**
     * Warning a player off is not broken off by her watching the player (PlayerReactionGoal,
     * higher priority, takes LOOK within 6 blocks), as with GiftGoal's hand-over.
     */
    @Override
    public boolean m_6767_() {
        return !(this.subject instanceof Player);
    }

    @Override
    public void m_8041_() {
        // Stopping navigation keeps the mimic from finishing a walk to the post or chasing after
        // the goal ends.
        this.npc.m_21573_().m_26573_();
        this.walk.reset();
        this.step = Step.DONE;
        this.subject = null;
    }

    /** Take a post: one of the worth-guarding plots, chosen by the guard's place among ITS guards. Deterministic, so guards spread over the buildings without coordinating. */
    private boolean assignPost(ServerLevel level, FactionManager mgr, Faction f) {
        VillagePlan plan = mgr.getVillagePlan(f.getId());
        if (plan == null) return false;

        // Every guardable building in town, in a stable order.
        List<VillagePlan.Plot> posts = new ArrayList<>();
        // The outer loop runs over WORTH_GUARDING, so posts are ordered by type first and then by
        // plan order. Guards agree on which index means which building only while this order stays
        // stable.
        for (BuildingType type : WORTH_GUARDING) {
            for (VillagePlan.Plot p : plan.getPlots()) {
                if (p.type() == type && p.origin() != null) posts.add(p);
            }
        }
        if (posts.isEmpty()) return false;

        // My place among MY live, free guards — so the watch covers different buildings
        // instead of everyone in one doorway.
        List<UUID> guards = new ArrayList<>();
        for (UUID id : f.getMembers()) {
            Entity e = level.m_8791_(id);
            if (e instanceof PlayerMimic m && m.m_6084_() && m.getRole() == MimicRole.GUARD && !m.isCaptive()) {
                guards.add(id);
            }
        }
        // Sorting by UUID string gives every guard of the faction the same order, so each one
        // computes the same index for itself without any shared state. For example, with three
        // guards and two posts, guards 0 and 2 take the first post and guard 1 takes the second.
        guards.sort(Comparator.comparing(UUID::toString));
        int mine = guards.indexOf(this.npc.m_20148_());
        // This guard may be missing from the list, for example if its UUID did not resolve to a
        // live entity here. It then falls back to the first post rather than failing.
        if (mine < 0) mine = 0;

        VillagePlan.Plot chosen = posts.get(mine % posts.size());
        // A plot with no usable post gives no assignment, so the goal does not start.
        BlockPos where = postAt(level, chosen);
        if (where == null) return false;
        this.plot = chosen.origin();
        this.plotType = chosen.type();
        this.post = where;
        this.step = Step.TO_POST;
        return true;
    }

    /**
     * Where on this plot to stand: beside the door nearest the plot's shelf (or nearest the
     * plot origin when there is no shelf). A plot with no known doors falls back to a spot
     * next to the shelf, and with no shelf either there is no post.
     */
    private BlockPos postAt(ServerLevel level, VillagePlan.Plot p) {
        KnownBuilding b = BuildingAtlas.get(level).forPlot(level, p.origin(), p.type());
        BlockPos stock = ShopStall.shelfIn(level, p.origin(), p.type());
        // The atlas may know nothing of this plot, or know no doors for it. Either case falls
        // through to the shelf.
        if (b != null && !b.doors().isEmpty()) {
            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;
            for (KnownBuilding.Doorway w : b.doors()) {
                // Squared distances are enough for comparing doors. On a tie the first door listed
                // wins, because the test is strict.
                double d = stock == null
                        ? w.outside().m_123331_(p.origin())
                        : w.outside().m_123331_(stock);
                if (d < bestDist) { bestDist = d; best = w.outside(); }
            }
            if (best != null) return beside(level, best);
        }
        // With neither doors nor shelf there is no post, and the assignment fails.
        return stock == null ? null : FactionStores.standNextTo(level, stock);
    }

    /**
     * The doorstep itself is where traffic walks, so step one block off it to the side
     * when there's room; otherwise stay on the doorstep.
     */
    private static BlockPos beside(ServerLevel level, BlockPos doorstep) {
        // The four horizontal sides are tried in a fixed order, and the first spot that passes
        // wins.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos p = doorstep.m_121945_(d);
            // The cell beyond must have no collision, and the spot itself must be standable.
            if (level.m_8055_(p.m_121945_(d)).m_60812_(level, p.m_121945_(d)).m_83281_()
                    && BuilderHelpers.canStandAt(level, p)) return p;
        }
        // With no free side, the guard stands on the doorstep itself.
        return doorstep;
    }

    @Override
    public void m_8037_() {
        // Without a server level or a faction, the step is set to DONE so the goal stops on the
        // next continue check.
        if (!(this.npc.m_9236_() instanceof ServerLevel level)) { this.step = Step.DONE; return; }
        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(this.npc.m_20148_());
        if (f == null) { this.step = Step.DONE; return; }

        // These counters only run down while this goal is ticking. settledOn and settledTicks are
        // not reset in start, so a settled subject stays exempt across reactivations.
        if (this.settledTicks > 0) this.settledTicks--;
        if (this.warnTicks > 0) this.warnTicks--;

        if (this.step == Step.TO_POST) {
            // The check is a strict distance test against AT_POST (2.0 blocks) from the post
            // block.
            if (this.npc.m_20183_().m_123314_(this.post, AT_POST)) {
                this.npc.m_21573_().m_26573_();
                this.step = Step.WATCHING;
                IWOMod.LOGGER.info("[Post] {} is AT its post on the {} — watching",
                        this.npc.getBaseName(), typeName());
                return;
            }
            this.walk.to(level, this.npc, this.post, 1.1, 1.5);
            // legTicks only grows while still walking. 600 ticks is 30 seconds at 20 ticks per
            // second.
            if (this.walk.gaveUp() || ++this.legTicks > LEG_PATIENCE) {
                IWOMod.LOGGER.info("[Post] {} could not reach its post at {}",
                        this.npc.getBaseName(), this.post.m_123344_());
                // Setting DONE makes the continue check fail, which ends the goal.
                this.step = Step.DONE;
            }
            return;
        }

        // WATCHING. First: is the subject still a subject?
        if (this.subject == null || !this.subject.m_6084_()) {
            this.subject = theftSuspect(level, f);
            // A known thief comes first; only then anyone merely in the building.
            if (this.subject == null) this.subject = trespasser(level, mgr, f);
            // Each new case starts with fresh shout, escort and speech state.
            if (this.subject != null) { this.warnTicks = 0; this.escortTicks = 0; this.talk.reset(); }
        }

        if (this.subject == null || !this.subject.m_6084_()) {
            // Nothing to deal with — hold the post.
            if (!this.npc.m_20183_().m_123314_(this.post, 3.5D)) {
                // Wandered off watching — walk back.
                this.npc.m_21573_().m_26519_(this.post.m_123341_() + 0.5, this.post.m_123342_(), this.post.m_123343_() + 0.5, 1.0);
            } else {
                this.npc.m_21573_().m_26573_();
            }
            return;
        }

        handle(level, mgr, f);
    }

    /**
     * Any live, free mimic inside this building who is neither a member nor an ally, else a
     * player inside it, unless it was just let go.
     */
    private LivingEntity trespasser(ServerLevel level, FactionManager mgr, Faction f) {
        // The box covers the footprint from span[0] along x and span[1] along z. Vertically it
        // reaches from one block below the origin to one block above span[2].
        int[] span = BuildingGenerator.worldSpanFor(this.plot, this.plotType);
        AABB inside = new AABB(
                this.plot.m_123341_(), this.plot.m_123342_() - 1, this.plot.m_123343_(),
                this.plot.m_123341_() + span[0], this.plot.m_123342_() + span[2] + 1, this.plot.m_123343_() + span[1]);
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class, inside,
                other -> other != this.npc && other.m_6084_() && !other.isCaptive())) {
            if (f.isMember(m.m_20148_())) continue;
            if (mgr.areAllies(this.npc.m_20148_(), m.m_20148_())) continue;
            // Don't chase one you already let go this posting.
            if (m.m_20148_().equals(this.settledOn) && this.settledTicks > 0) continue;
            return m;
        }
        // A player in the building is warned off too.
        for (Player p : level.m_45976_(Player.class, inside))
            if (p.m_6084_() && !(p.m_20148_().equals(this.settledOn) && this.settledTicks > 0)) return p;
        return null;
    }

    /**
     * The watch's one question — IS THERE A THIEF HERE? — answered from the shelf's own
     * memory: a culprit it reported, alive, within 28 blocks and in sight. Reports whose
     * culprit is gone or dead are cleared.
     */
    private LivingEntity theftSuspect(ServerLevel level, Faction f) {
        for (StoreWatch.Report r : StoreWatch.at(level, this.plot)) {
            // The culprit of the case just closed is skipped until settledTicks runs out, as
            // trespasser does.
            if (r.culprit().equals(this.settledOn) && this.settledTicks > 0) continue;
            Entity e = level.m_8791_(r.culprit());
            // A report whose culprit no longer resolves to a living entity is dropped, so the
            // shelf's memory does not keep pointing at nobody.
            if (!(e instanceof LivingEntity live) || !live.m_6084_()) { StoreWatch.clear(this.plot, r.culprit()); continue; }
            // Too far, out of sight, or sneaking beyond arm's reach: not noticed.
            if (this.npc.m_20280_(live) > 28.0 * 28.0) continue;
            if (!this.npc.m_142582_(live)) continue;
            if (live.m_6047_() && this.npc.m_20280_(live) > SNEAK_RANGE * SNEAK_RANGE) continue;
            return live;
        }
        return null;
    }

    private void handle(ServerLevel level, FactionManager mgr, Faction f) {
        // Eyes on the trouble.
        this.npc.m_21563_().m_24946_(this.subject.m_20185_(), this.subject.m_20188_(), this.subject.m_20189_());

        // The theft report is looked up again every tick, so a report cleared elsewhere changes
        // how the subject is treated straight away.
        StoreWatch.Report theft = StoreWatch.at(level, this.plot, this.subject.m_20148_());
        if (this.subject instanceof Player) {
            // Players are only ever warned off, thief or not.
            if (!closeIn(1.0D)) return;
            // The case closes only once say returns true. Until then the method returns and tries
            // again next tick.
            if (!this.talk.say(0, this.npc, Component.m_237110_(
                    theft != null ? "speech.insanitywithothers.guardpost.player_theft"
                            : "speech.insanitywithothers.guardpost.player_trespass",
                    f.getName()))) return;
            IWOMod.LOGGER.info("[Post] {} warned {} off {}'s {}", this.npc.getBaseName(),
                    this.subject.m_7755_().getString(), plotName(), typeName());
            done(level);
            return;
        }

        // An enemy gets chased down.
        if (this.subject instanceof PlayerMimic m && mgr.areEnemies(this.npc.m_20148_(), m.m_20148_())) {
            // An enemy case never calls done(). The guard keeps chasing every tick while the enemy
            // lives and the goal continues.
            this.npc.m_21573_().m_5624_(m, 1.2D);
            return;
        }

        // A known thief is arrested, unless this guard never arrests.
        if (theft != null && this.subject instanceof PlayerMimic caught && !this.npc.traitNeverArrests()) {
            // Arrests-on-sight guards don't need to walk up first.
            if (this.npc.traitArrestsOnSight() || closeIn(1.2D)) {
                arrest(level, f, caught);
            }
            return;
        }
        // Anyone else is just in the building: move them on.
        switch (f.getStance()) {
            case PEACEFUL -> {
                // Walk up and ask them to leave.
                if (!closeIn(1.0D)) return;
                if (!this.talk.say(0, this.npc, Component.m_237110_(
                        "speech.insanitywithothers.guardpost.peaceful", f.getName()))) return;
                IWOMod.LOGGER.info("[Post] {} told {} to leave {}'s {} alone",
                        this.npc.getBaseName(), this.subject.m_7755_().getString(), plotName(), typeName());
                done(level);
            }
            case DEFENSIVE -> {
                // Escort to the gate: shout, follow, until they're out of the building.
                say(Component.m_237115_("speech.insanitywithothers.guardpost.defensive"));
                this.npc.m_21573_().m_5624_(this.subject, 1.15D);
                if (!inMyBuilding(this.subject.m_20183_())) {
                    IWOMod.LOGGER.info("[Post] {} saw {} off the {}",
                            this.npc.getBaseName(), this.subject.m_7755_().getString(), typeName());
                    done(level);
                    break;
                }
                // Still inside after a long escort: arrest them.
                if (++this.escortTicks > ESCORT_PATIENCE && this.subject instanceof PlayerMimic held && closeIn(1.2D)) {
                    arrest(level, f, held);
                }
            }
            case AGGRESSIVE -> {
                if (!this.talk.say(0, this.npc, Component.m_237115_("speech.insanitywithothers.guardpost.aggressive"))) return;
                // Make them the guard's grudge target, then back to standing watch.
                this.npc.setGrudgeTarget(this.subject, 600);
                IWOMod.LOGGER.info("[Post] {} ({}) set about {} for being in the {}",
                        this.npc.getBaseName(), plotName(), this.subject.m_7755_().getString(), typeName());
                done(level);
            }
        }
    }

    /** Walk up to arm's length; true once there. */
    private boolean closeIn(double speed) {
        // CONFRONT squared is 5.76, so "arm's length" is within 2.4 blocks.
        if (this.npc.m_20280_(this.subject) > CONFRONT * CONFRONT) {
            this.npc.m_21573_().m_5624_(this.subject, speed);
            return false;
        }
        this.npc.m_21573_().m_26573_();
        return true;
    }

    /** Announce the sentence, take back what was stolen into the store, and sentence the thief by the faction's stance. */
    private void arrest(ServerLevel level, Faction f, PlayerMimic caught) {
        int ticks = switch (f.getStance()) {
            case PEACEFUL -> SENTENCE_PEACEFUL;
            case DEFENSIVE -> SENTENCE_DEFENSIVE;
            case AGGRESSIVE -> SENTENCE_AGGRESSIVE;
        };
        // Nothing below happens until the line has been said, so the arrest is retried on later
        // ticks. ticks / 20 gives seconds: 1200 gives 60, 2400 gives 120, and 4800 gives 240.
        if (!this.talk.say(0, this.npc, Component.m_237110_(
                "speech.insanitywithothers.guardpost.arrested", ticks / 20))) return;
        // Take back what went missing, out of their inventory and into the store it came from.
        StoreWatch.Report r = StoreWatch.at(level, this.plot, caught.m_20148_());
        if (r != null && r.took() != null && !r.took().m_41619_()) {
            // Only the amount actually taken out of the thief's inventory goes back into the
            // store. A thief holding 3 of 5 stolen items returns 3.
            int back = caught.getInventory() == null ? 0
                    : caught.getInventory().consume(r.took().m_41720_(), r.took().m_41613_());
            if (back > 0) {
                FactionStores.insert(level, r.where(), r.took().m_41720_(), back);
                IWOMod.LOGGER.info("[Post] {} took back {} {} from {}", this.npc.getBaseName(), back,
                        BuiltInRegistries.f_257033_.m_7981_(r.took().m_41720_()).m_135815_().replace('_', ' '),
                        caught.getBaseName());
            }
        }
        caught.sentenceTo(ticks, f.getId());
        caught.m_21573_().m_26573_();
        level.m_5594_(null, caught.m_20183_(), SoundEvents.f_12055_,
                SoundSource.BLOCKS, 0.8f, 0.9f);
        level.m_8767_(ParticleTypes.f_123792_,
                caught.m_20185_(), caught.m_20188_(), caught.m_20189_(), 6, 0.3, 0.3, 0.3, 0.0);
        IWOMod.LOGGER.info("[Post] {} ARRESTED {} at {}'s {} — {}s in the cells",
                this.npc.getBaseName(), caught.getBaseName(), plotName(), typeName(), ticks / 20);
        done(level);
    }

    private boolean inMyBuilding(BlockPos p) {
        int[] span = BuildingGenerator.worldSpanFor(this.plot, this.plotType);
        // Only x and z are tested here, on half-open ranges, so height never counts. A subject
        // counts as out as soon as it leaves the footprint.
        return p.m_123341_() >= this.plot.m_123341_() && p.m_123341_() < this.plot.m_123341_() + span[0]
                && p.m_123343_() >= this.plot.m_123343_() && p.m_123343_() < this.plot.m_123343_() + span[1];
    }

    /** Close the case and settle back onto standing watch. */
    private void done(ServerLevel level) {
        // Only one subject is remembered as settled, and a later case overwrites it.
        this.settledOn = this.subject == null ? null : this.subject.m_20148_();
        this.settledTicks = SETTLED;
        this.subject = null;
        this.escortTicks = 0;
        this.talk.reset();
        // The case is closed, so the shelf's report on them goes too.
        if (this.settledOn != null) StoreWatch.clear(this.plot, this.settledOn);
        this.npc.m_21573_().m_26573_();
    }

    /** Speak, but never chatter: at most once per WARN_EVERY ticks. */
    private void say(Component line) {
        if (this.warnTicks > 0) return;
        this.npc.speak(line);
        this.warnTicks = WARN_EVERY;
    }

    private String plotName() {
        // This gives the faction's name, or "its town" when not on the server or when there is no
        // faction.
        if (this.npc.m_9236_() instanceof ServerLevel level) {
            Faction f = FactionManager.get(level).getFactionOf(this.npc.m_20148_());
            return f == null ? "its town" : f.getName();
        }
        return "its town";
    }

    private String typeName() {
        // This gives the enum name in lower case with spaces, so STORAGE_WAREHOUSE becomes
        // "storage warehouse".
        return this.plotType == null ? "building" : this.plotType.name().toLowerCase().replace('_', ' ');
    }
}
