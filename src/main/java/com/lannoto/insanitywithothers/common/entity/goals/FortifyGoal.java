package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.village.FactionWalls;
import com.lannoto.insanitywithothers.common.entity.village.FactionWalls.Grade;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * A builder's goal that raises the faction's wall, or upgrades it in place, one
 * piece at a time. The grade depends on what the faction can afford, and every
 * piece is paid for out of the faction's material store.
 */
public class FortifyGoal extends Goal {
    private final PlayerMimic npc;

    private static final int MIN_PLOTS = 3;      // you build what you live in before you fence it in

    private static final int WORK_TICKS = 40;    // ticks of work at the site before a piece is raised
    private static final int GIVE_UP = 400;      // walking ticks before the site is given up on
    private static final int SURVEY_INTERVAL = 100; // ticks between checks of whether a wall is due
    private static final int COOLDOWN = 600;     // pause after a visit to the wall
    /** Longer pause after laying a piece — the wall is not raised in an afternoon. */
    private static final int PIECE_PAUSE = 900;
    /** The longest we will wait when the purse is empty before asking again. */
    private static final int BROKE_PAUSE = 2400;

    private BlockPos site = null; // the piece we walk to face next
    private BlockPos aim = null;     // the bearing the wall is approached from
    private int work = 0;
    private int walk = 0;
    private int survey = 0;
    private int cooldown = 0;
    private boolean stalled = false; // we could not afford the next piece

    public FortifyGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claims movement and looking, so this goal will not run at the same time as other goals
        // that need them.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private static int builtPlots(VillagePlan plan) {
        int n = 0;
        for (VillagePlan.Plot p : plan.getPlots()) if (p.built()) n++;
        return n;
    }

    /**
     * The grade the faction can afford, or null if it is not worth raising:
     * no better than the wall already standing, or dirt when nothing threatens.
     */
    private static FactionWalls.Grade wanted(ServerLevel level, Faction f) {
        Grade grade = FactionWalls.gradeFor(level, f);
        // An upgrade must be strictly better than the standing wall, and an equal grade is
        // refused.
        if (f.hasWall() && grade.ordinal() <= f.getWallGrade()) return null;
        // Anyone can afford dirt; building a wall to pen the sheep is not a war footing.
        if (grade == Grade.DIRT && !threatened(f)) return null;
        return grade;
    }

    /**
     * Has this faction anything to fear? An open rivalry, an aggressive nature,
     * or scars it carries.
     */
    private static boolean threatened(Faction f) {
        return !f.getRivals().isEmpty() || f.isAggressive() || f.hasScars();
    }

    /** The item a grade is paid in. */
    private static Item toll(Grade grade) {
        return FactionWalls.payItem(grade);
    }

    /** Takes the cost of the given blocks out of the store. True if paid, or if nothing was owed. */
    private static boolean payFor(Faction f, Grade grade, int blocks) {
        Item cost = toll(grade);
        int amount = FactionWalls.payFor(grade, blocks);
        // With no pay item or a zero cost, the piece is free.
        if (cost == null || amount <= 0) return true;
        if (f.takeMaterial(cost, amount)) return true;
        // Stone and deepslate grades can fall back on a substitute material.
        if (grade == Grade.STONE) return f.takeMaterial(Items.f_41905_, amount);
        if (grade == Grade.DEEPSLATE) return f.takeMaterial(Items.f_151034_, amount);
        return false;
    }

    @Override
    public boolean m_8036_() {
        if (npc.isCaptive() || npc.isRestingInBed()) return false; // shackled or asleep, not building
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return false; // her own hearth first
        if (npc.getRole() != MimicRole.BUILDER && npc.getSecondaryJob() != FactionJob.BUILDER) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // Both pauses tick down only while this check runs and the earlier guards pass, so they
        // count polls rather than game time. The cooldown drains fully before the survey timer
        // moves.
        if (cooldown > 0) { cooldown--; return false; }
        if (survey > 0) { survey--; return false; }
        // Reset before the faction lookups, so a survey that finds nothing still waits
        // SURVEY_INTERVAL before the next one.
        survey = SURVEY_INTERVAL;
        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(npc.m_20148_());
        if (f == null || !f.hasClaim()) return false;

        // Don't fence an empty lot. At least MIN_PLOTS houses stand first — you build
        // what you live in before you build what keeps you safe.
        VillagePlan plan = mgr.getVillagePlan(f.getId());
        // Fewer than MIN_PLOTS built plots, or no plan at all, means no wall.
        if (plan == null || builtPlots(plan) < MIN_PLOTS) return false;

        // A wall already planned: head for its next unfinished piece.
        if (FactionWalls.nextPiece(f) >= 0) {
            // The bearing is refreshed even when resuming a planned wall.
            aim = FactionWalls.approachBearing(level, f);
            site = FactionWalls.pieceSite(level, f, FactionWalls.nextPiece(f));
            return site != null;
        }

        // No wall in progress: pick the grade worth raising and where its gate goes.
        Grade grade = wanted(level, f);
        int[] box = FactionWalls.ringOf(plan);
        aim = FactionWalls.approachBearing(level, f);
        // With no grade, ring or bearing there is no gate spot, and the goal does not start.
        site = grade == null || box == null || aim == null
                ? null : FactionWalls.gateSpot(level, box, aim);
        // This counter moves only on surveys that reach here, so after one report the next comes
        // about a hundred surveys later, not a hundred ticks.
        if (site == null && npc.isDebugFortify() && --explainTicks <= 0) {
            explainTicks = SURVEY_INTERVAL;
            IWOMod.LOGGER.info("[Fortify] {} stands down: affordable={} standing={} grade={} box={} bearing={}",
                    f.getName(), FactionWalls.gradeFor(level, f), f.hasWall(), f.getWallGrade(),
                    box != null, aim != null);
        }
        return site != null;
    }

    /** Countdown between debug reports while the goal stands down. */
    private int explainTicks = 0;

    @Override
    public boolean m_8045_() {
        // walk grows only while out of range, so GIVE_UP limits time spent walking, not time spent
        // working.
        return site != null && walk < GIVE_UP && npc.m_9236_() instanceof ServerLevel level
                && FactionManager.get(level).getFactionOf(npc.m_20148_()) != null;
    }

    @Override
    public void m_8056_() {
        work = 0;
        walk = 0;
        stalled = false;
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        npc.m_5810_();
        site = null;
        work = 0;
        // Max keeps any longer pause already set. In the other branch, a PIECE_PAUSE set during
        // the tick is still positive, so it is not cut down to COOLDOWN.
        if (stalled) {
            // Out of mat: ask once in a long while, not every survey.
            cooldown = Math.max(cooldown, BROKE_PAUSE);
        } else if (cooldown <= 0) {
            cooldown = COOLDOWN;
        }
        stalled = false;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (site == null) return;
        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(npc.m_20148_());
        if (f == null) return;
        // The site is only a gate spot at this point. Planning here turns it into real pieces, and
        // the walk restarts toward the first one.
        if (FactionWalls.nextPiece(f) < 0) {
            raise(level, mgr, f); // no piece pending — plan the wall, then head for its first piece
            int next = FactionWalls.nextPiece(f);
            // Planning was refused or nothing was worth raising, so the goal ends.
            if (next < 0) { site = null; return; }
            site = FactionWalls.pieceSite(level, f, next);
            walk = 0;
            return;
        }
        npc.m_21563_().m_24946_(site.m_123341_() + 0.5, site.m_123342_(), site.m_123343_() + 0.5);
        // This is squared distance, so the builder works from within 4 blocks of the site and
        // walks otherwise.
        if (npc.m_20183_().m_123331_(site) > 16.0) {
            walk++;
            // A new path is requested only once the last one is finished, not on every tick.
            if (npc.m_21573_().m_26571_()) {
                npc.m_21573_().m_26519_(site.m_123341_() + 0.5, site.m_123342_(), site.m_123343_() + 0.5, 1.0);
            }
            return;
        }
        npc.m_21573_().m_26573_();
        int piece = FactionWalls.nextPiece(f);
        if (work == 0) {
            npc.speak(piece < 0 ? Component.m_237115_("speech.insanitywithothers.fortifygoal.needs_wall")
                    : Component.m_237110_("speech.insanitywithothers.fortifygoal.next_piece", new Object[]{FactionWalls.pieceName(piece)}));
            if (piece < 0) IWOMod.LOGGER.info("[Fortify] {} ({}) sets out {}'s wall at the gate line {},{}",
                    npc.m_19879_(), npc.getBaseName(), f.getName(), site.m_123341_(), site.m_123343_());
        }
        // Over the 40 work ticks this swings and plays the sound 5 times.
        if (++work % 8 == 0) {
            npc.m_6674_(InteractionHand.MAIN_HAND);
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12447_, SoundSource.BLOCKS, 0.8F, 1.0F);
        }
        if (work < WORK_TICKS) return;
        raise(level, mgr, f);
        work = 0;
        walk = 0;
        // A faction that could not pay does not get asked again for a good while.
        if (stalled) { site = null; return; }
        int next = FactionWalls.nextPiece(f);
        if (next < 0) { site = null; return; } // wall complete
        // Debug builders go straight on to the next piece without resting.
        if (!npc.isDebugFortify()) {
            // One piece per visit; rest before walking out to the next.
            site = null;
            cooldown = PIECE_PAUSE;
            return;
        }
        site = FactionWalls.pieceSite(level, f, next);
    }

    /**
     * Plans the wall when no piece is pending, otherwise pays for and builds the
     * next piece. If the store cannot pay, nothing is built and the goal stalls.
     */
    private void raise(ServerLevel level, FactionManager mgr, Faction f) {
        int piece = FactionWalls.nextPiece(f);
        if (piece < 0) {
            Grade grade = wanted(level, f);
            if (grade == null) return;
            // Read before planning, so the speech and the log say whether a wall stood before.
            boolean upgrade = f.hasWall();
            // If planning fails, nothing is saved. The caller then sees no pending piece and drops
            // the site.
            if (!FactionWalls.planWall(level, f, mgr.getVillagePlan(f.getId()), aim)) return;
            mgr.markDirty();
            npc.speak(Component.m_237115_(upgrade ? "speech.insanitywithothers.fortifygoal.upgrade_wall" : "speech.insanitywithothers.fortifygoal.needs_wall"));
            int ring = FactionWalls.ringQuote(level, f);
            IWOMod.LOGGER.info("[Fortify] {} {} a {} wall, {} pieces to lay — {} blocks in all, {} {}",
                    f.getName(), upgrade ? "starts re-facing in" : "sets out",
                    grade.name().toLowerCase(), 17,
                    ring, FactionWalls.payFor(grade, ring), toll(grade));
            return;
        }
        // The stored grade is an int, so it is clamped into the enum's range. A value below 0 uses
        // the first grade, and one past the end uses the last.
        Grade grade = Grade.values()[Math.max(0, Math.min(Grade.values().length - 1, f.getWallGrade()))];
        int quote = FactionWalls.pieceQuote(level, f, piece);
        // Payment comes first. If it fails, no block is placed and the piece stays pending for a
        // later visit.
        if (!payFor(f, grade, quote)) {
            npc.speak(Component.m_237115_("speech.insanitywithothers.fortifygoal.0"));
            IWOMod.LOGGER.info("[Fortify] {} cannot pay for {} — {} blocks would cost {} {}, "
                            + "the store holds {}. The wall stops at {} of {}",
                    f.getName(), FactionWalls.pieceName(piece), quote,
                    FactionWalls.payFor(grade, quote), toll(grade),
                    f.countMaterial(toll(grade)), donePieces(f), 17);
            stalled = true;
            return;
        }
        int placed = FactionWalls.buildPiece(level, f, piece);
        mgr.markDirty();
        IWOMod.LOGGER.info("[Fortify] {} finished {} ({}/{}) — {} blocks, quoted {}, paid {} {}",
                f.getName(), FactionWalls.pieceName(piece), donePieces(f), 17,
                placed, quote, FactionWalls.payFor(grade, quote), toll(grade));
        if (FactionWalls.complete(f)) {
            npc.speak(Component.m_237115_("speech.insanitywithothers.fortifygoal.1"));
            IWOMod.LOGGER.info("[Fortify] {}'s wall is closed — every piece stands", f.getName());
        }
    }

    private static int donePieces(Faction f) {
        int done = 0;
        // Pieces are indexed 0 to 16, the same 17 used in the log lines.
        for (int i = 0; i < 17; i++) if (f.wallPieceDone(i)) done++;
        return done;
    }
}
