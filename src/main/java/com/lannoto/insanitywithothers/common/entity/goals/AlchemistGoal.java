package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.Medicine;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * A healer, or a mimic with the ALCHEMIST secondary job, brews at a brewing stand near it: splash
 * potions for a nearby shaman of its faction who is running low, then healing draughts, golden
 * apples and golden carrots for the medicine shelf of the faction's ALCHEMIST building. Each brew
 * means standing at the stand for {@link #BREW_TIME} ticks, then paying for it out of the stores.
 *
 * <p>A potion needs a base: nether wart, or else a compound of beetroot, redstone and wheat. When
 * nothing can be brewed, the missing ingredient is asked for and the reason is logged.
 */
public class AlchemistGoal extends Goal {

    private final PlayerMimic npc;
    private final Approach walk = new Approach();

    private static final int SEARCH_RADIUS = 16;
    /** How far a shaman may be from the alchemist and still be brewed for. */
    private static final int ISSUE_RADIUS = 24;
    /** Ticks spent at the stand per brew. */
    private static final int BREW_TIME = 80;
    /** Ticks to wait after the goal stops before trying again. */
    private static final int IDLE_COOLDOWN = 200;
    /**
     * Splash potions given to the shaman per brew, and healing draughts stored per brew.
     */
    private static final int SPLASH_BATCH = 3;
    private static final int DRAUGHT_BATCH = 2;
    /** Golden apples made per brew. */
    private static final int APPLE_BATCH = 1;
    private static final int MELON_BATCH = 1;
    /** Golden carrots made per brew. */
    private static final int RATION_BATCH = 4;
    /** A shaman with fewer splash potions than this is brewed for. */
    private static final int LOW_POTIONS = 4;

    /** Ticks between re-reading the situation. */
    private static final int RECHECK = 20;
    /** The reason for not brewing is logged once every this many gripes. */
    private static final int GRIPE_EVERY = 20;

    private enum Job { SPLASHES, DRAUGHTS, MELON, APPLES, RATIONS }

    private enum Base { WART, COMPOUND, NONE }

    private BlockPos stand;
    private BlockPos shelf;
    private Job job;
    private int brewTicks;
    private int cooldown;
    /**
     * Counts calls to gripe(). With the check below, the reason is logged on the 1st, 21st, 41st
     * call, and so on.
     */
    private int quietFor;
    private int recheck;

    public AlchemistGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** Log why nothing is being brewed, once every {@link #GRIPE_EVERY} calls. */
    private void gripe(String why) {
        if (++quietFor % GRIPE_EVERY != 1) return;
        IWOMod.LOGGER.info("[Alchemist] {} is not brewing: {}", npc.getLogName(), why);
    }

    // ── Eligibility ──

    @Override
    public boolean m_8036_() {
        // Counts down once per call, ahead of every other check.
        if (this.cooldown > 0) {
            this.cooldown--;
            return false;
        }
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;

        // Outside debug, only healers and holders of the ALCHEMIST secondary job brew.
        if (!npc.isDebugAlchemy() && npc.getRole() != MimicRole.HEALER && !npc.hasSecondaryJob(FactionJob.ALCHEMIST)) return false;

        // Outside debug, only while autonomy is allowed.
        if (!npc.isDebugAlchemy() && !npc.autonomyAllowed()) return false;

        // Only re-read the situation every RECHECK calls.
        if (this.recheck > 0) {
            this.recheck--;
            return false;
        }
        // Reset before the lookups below, so a failed lookup also waits RECHECK calls before the
        // next one.
        this.recheck = RECHECK;

        Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
        if (f == null) {
            gripe("it belongs to no faction, so there is no shelf to fill");
            return false;
        }

        // Must be set before pickJob, since pickJob, stock and spend all read the shelf.
        this.shelf = Medicine.infirmaryChest(level, f);
        this.job = pickJob(level, f);
        if (this.job == null) {
            // Asks for ingredients before logging, on every recheck that finds nothing to brew.
            wantMissing(level, f);
            gripe(whyNothingToBrew(level, f));
            return false;
        }
        this.stand = findStand(level);
        if (this.stand == null) {
            gripe("there is no brewing stand within " + SEARCH_RADIUS + " blocks");
            return false;
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (this.stand == null || this.job == null) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
        // Re-runs pickJob, so work stops as soon as nothing is both needed and affordable.
        return f != null && pickJob(level, f) != null;
    }

    @Override
    public void m_8056_() {
        // A brew always starts from zero, so an interrupted brew is not resumed.
        this.brewTicks = 0;
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        // With stand and job cleared, the check above fails until a new stand and job are found.
        // Starting again is held off for IDLE_COOLDOWN calls.
        this.stand = null;
        this.job = null;
        this.cooldown = IDLE_COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (this.stand == null) return;
        Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
        if (f == null) return;

        double distSq = npc.m_20275_(this.stand.m_123341_() + 0.5,
                this.stand.m_123342_(),
                this.stand.m_123343_() + 0.5);
        // 6.25 is 2.5 squared, so within 2.5 blocks of the stand's centre counts as arrived.
        if (distSq > 6.25) {
            walk.to(level, npc, this.stand, 1.0, 2.4);
            return;
        }

        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(
                this.stand.m_123341_() + 0.5,
                this.stand.m_123342_() + 0.5,
                this.stand.m_123343_() + 0.5);

        // Every 10 ticks, so a full BREW_TIME of 80 ticks shows 8 swings and puffs.
        if (++this.brewTicks % 10 == 0) {
            npc.m_6674_(InteractionHand.MAIN_HAND);
            level.m_8767_(ParticleTypes.f_123806_,
                    this.stand.m_123341_() + 0.5, this.stand.m_123342_() + 1.0, this.stand.m_123343_() + 0.5,
                    6, 0.2, 0.2, 0.2, 0.01);
        }

        if (this.brewTicks < BREW_TIME) return;
        // Reset before the re-check, so a brew that turns out unneeded still costs a full
        // BREW_TIME before the next try.
        this.brewTicks = 0;

        // Re-check at the moment of brewing: the stores may have changed since this started.
        this.job = pickJob(level, f);
        if (this.job == null) return;

        finishBrew(level, f, this.job);
    }

    // ── What to brew ──

    private Job pickJob(ServerLevel level, Faction f) {
        // Splash potions for a nearby shaman who is running low come first.
        if (canAfford(level, f, Job.SPLASHES) && shamanNeedingPotions(level, f) != null) {
            return Job.SPLASHES;
        }

        if (this.shelf == null) return null; // nowhere to put anything, so nothing is worth brewing

        // Then keep the medicine shelf stocked.
        if (Medicine.potionsOnShelf(level, this.shelf) < 8) {
            if (canAfford(level, f, Job.DRAUGHTS)) return Job.DRAUGHTS;
            // Make a glistering melon only when there is a base to brew it with.
            if (canAfford(level, f, Job.MELON) && baseFor(level, f) != Base.NONE
                    && stock(level, f, Items.f_42546_) < 4) {
                return Job.MELON;
            }
        }
        if (canAfford(level, f, Job.APPLES)
                && Medicine.applesOnShelf(level, this.shelf) < 4) return Job.APPLES;
        if (canAfford(level, f, Job.RATIONS)
                && Medicine.carrotsOnShelf(level, this.shelf) < 8) return Job.RATIONS;
        return null;
    }

    /** Why pickJob found nothing, in words, for the log. */
    private String whyNothingToBrew(ServerLevel level, Faction f) {
        if (this.shelf == null) {
            return "its faction has no ALCHEMIST building with a chest, so there is nowhere to put the medicine"
                    + " (and no shaman is short of splashes)";
        }
        int pots = Medicine.potionsOnShelf(level, this.shelf);
        int apps = Medicine.applesOnShelf(level, this.shelf);
        int cars = Medicine.carrotsOnShelf(level, this.shelf);
        boolean full = pots >= 8
                && apps >= 4 && cars >= 8;
        if (full) {
            return "the shelf is full — " + pots + " draught(s), " + apps + " golden apple(s),"
                    + " " + cars + " ration(s)";
        }
        // The shelf is not full, so it wants something - say what, and whether the faction has it.
        Base base = baseFor(level, f);
        String baseLine = base == Base.NONE
                ? "NO BREWING BASE — no nether wart, and not enough for the compound (needs 1 beetroot"
                        + " + 4 redstone + 2 wheat, has " + stock(level, f, Items.f_42732_)
                        + "/" + stock(level, f, Items.f_42451_) + "/" + stock(level, f, Items.f_42405_) + ")"
                : "base = " + baseName(base);
        return "it cannot afford anything it is short of — " + baseLine
                + " (shelf: " + pots + "/8 draughts, " + apps + "/4 apples, " + cars + "/8 rations;"
                + " stores: " + stock(level, f, Items.f_42588_) + " nether wart,"
                + " " + stock(level, f, Items.f_42546_) + " glistering melon,"
                + " " + stock(level, f, Items.f_42575_) + " melon slice,"
                + " " + stock(level, f, Items.f_42417_) + " gold,"
                + " " + stock(level, f, Items.f_42410_) + " apple,"
                + " " + stock(level, f, Items.f_42619_) + " carrot)";
    }

    /**
     * How much of {@code mat} the ALCHEMIST building's chests hold, or the faction's tally when
     * there is no shelf.
     */
    private int stock(ServerLevel level, Faction f, Item mat) {
        // Without a shelf this counts the faction tally, so the goal can still run on the tally
        // alone.
        return this.shelf == null
                ? f.countMaterial(mat)
                : FactionStores.countInSiblings(level, f, BuildingType.ALCHEMIST, this.shelf, i -> i == mat);
    }

    /**
     * Take {@code n} of {@code mat} out of the ALCHEMIST building's chests, and the same out of
     * the faction's tally; {@code true} if all {@code n} came out.
     */
    private boolean spend(ServerLevel level, Faction f, Item mat, int n) {
        if (this.shelf == null) return f.takeMaterial(mat, n);
        // Checked first, so short stock takes nothing out.
        if (stock(level, f, mat) < n) return false;
        int taken = FactionStores.removeFromSiblings(level, f, BuildingType.ALCHEMIST, this.shelf,
                i -> i == mat, n);
        if (taken <= 0) return false;
        // Only what actually came out leaves the faction tally.
        f.takeMaterial(mat, Math.min(taken, f.countMaterial(mat)));
        // If fewer than n came out, this returns false, but what did come out stays spent.
        return taken >= n;
    }

    /** Put something produced away in the ALCHEMIST building's chests, and count what fit. */
    private void stow(ServerLevel level, Faction f, Item mat, int n) {
        int left = this.shelf == null ? n
                : FactionStores.insertIntoSiblings(level, f, BuildingType.ALCHEMIST, this.shelf, mat, n);
        // Only what fit is added to the tally. With no shelf, left equals n and nothing is added.
        f.addMaterial(mat, n - left);
    }

    /** Ask for whichever ingredient is missing for what the shelf is short of. */
    private void wantMissing(ServerLevel level, Faction f) {
        if (this.shelf == null) return; // nowhere to put anything
        if (Medicine.potionsOnShelf(level, this.shelf) < 8) {
            // Only one item is asked for per call, in this order, so later ingredients wait until
            // earlier ones are stocked.
            if (baseFor(level, f) == Base.NONE) {
                // No base at all: gather for the compound.
                if (stock(level, f, Items.f_42451_) < 4) { npc.wantsMaterial(Items.f_42451_); return; }
                if (stock(level, f, Items.f_42405_) < 2) { npc.wantsMaterial(Items.f_42405_); return; }
                npc.wantsMaterial(Items.f_42732_);
                return;
            }
            if (stock(level, f, Items.f_42546_) < 1) {
                npc.wantsMaterial(stock(level, f, Items.f_42575_) < 1
                        ? Items.f_42575_ : Items.f_42417_);
                return;
            }
        }
        if (Medicine.applesOnShelf(level, this.shelf) < 4) {
            if (stock(level, f, Items.f_42410_) < 1) { npc.wantsMaterial(Items.f_42410_); return; }
            if (stock(level, f, Items.f_42417_) < 2) { npc.wantsMaterial(Items.f_42417_); return; }
        }
        if (Medicine.carrotsOnShelf(level, this.shelf) < 8) {
            if (stock(level, f, Items.f_42619_) < 1) { npc.wantsMaterial(Items.f_42619_); return; }
            if (stock(level, f, Items.f_42417_) < 1) npc.wantsMaterial(Items.f_42417_);
        }
    }

    /** Which brewing base the stores can pay for: nether wart first, then the compound. */
    private Base baseFor(ServerLevel level, Faction f) {
        // Nether wart is preferred, so the compound is only spent when there is none.
        if (stock(level, f, Items.f_42588_) >= 1) return Base.WART;
        // The compound: 1 beetroot, 4 redstone and 2 wheat.
        if (stock(level, f, Items.f_42732_) >= 1 && stock(level, f, Items.f_42451_) >= 4
                && stock(level, f, Items.f_42405_) >= 2) return Base.COMPOUND;
        return Base.NONE;
    }

    private boolean spendBase(ServerLevel level, Faction f, Base base) {
        switch (base) {
            case WART: return spend(level, f, Items.f_42588_, 1);
            case COMPOUND: {
                // Checked up front so the three spends below never leave the compound half paid.
                if (stock(level, f, Items.f_42732_) < 1 || stock(level, f, Items.f_42451_) < 4
                        || stock(level, f, Items.f_42405_) < 2) return false;
                spend(level, f, Items.f_42732_, 1);
                spend(level, f, Items.f_42451_, 4);
                spend(level, f, Items.f_42405_, 2);
                return true;
            }
            default: return false;
        }
    }

    private static String baseName(Base base) {
        return base == Base.WART ? "nether wart"
                : base == Base.COMPOUND ? "the compounded base (beetroot, redstone, wheat)"
                : "nothing";
    }

    private boolean canAfford(ServerLevel level, Faction f, Job job) {
        return switch (job) {
            // Splashes and draughts each need a base plus one more item.
            case SPLASHES -> baseFor(level, f) != Base.NONE
                    && stock(level, f, Items.f_42584_) >= 1;
            case DRAUGHTS -> baseFor(level, f) != Base.NONE
                    && stock(level, f, Items.f_42546_) >= 1;
            case MELON -> stock(level, f, Items.f_42417_) >= 1
                    && stock(level, f, Items.f_42575_) >= 1;
            case APPLES -> stock(level, f, Items.f_42417_) >= 2
                    && stock(level, f, Items.f_42410_) >= 1;
            case RATIONS -> stock(level, f, Items.f_42417_) >= 1
                    && stock(level, f, Items.f_42619_) >= 1;
        };
    }

    // ── Finishing a brew ──

    private void finishBrew(ServerLevel level, Faction f, Job job) {
        switch (job) {
            case SPLASHES -> {
                PlayerMimic shaman = shamanNeedingPotions(level, f);
                if (shaman == null) return; // no shaman needs potions any more
                Base base = baseFor(level, f);
                // The base is read again at brew time. A NONE base makes spendBase return false,
                // so nothing is brewed.
                if (stock(level, f, Items.f_42584_) < 1 || !spendBase(level, f, base)) return;
                spend(level, f, Items.f_42584_, 1);
                // The potions go straight to the shaman, not onto the shelf.
                shaman.addSplashPotions(SPLASH_BATCH);
                announce(level, SPLASH_BATCH + " splash potions for " + shaman.getLogName()
                                + " (on " + baseName(base) + ")",
                        Component.m_237115_("speech.insanitywithothers.alchemistgoal.splash"));
            }
            case DRAUGHTS -> {
                Base base = baseFor(level, f);
                if (stock(level, f, Items.f_42546_) < 1 || !spendBase(level, f, base)) return;
                spend(level, f, Items.f_42546_, 1);
                // left is what did not fit. The ingredients are already spent even if nothing fit.
                int left = FactionStores.insertStackIntoSiblings(level, f, BuildingType.ALCHEMIST, this.shelf,
                        Medicine.healingDraught(), DRAUGHT_BATCH);
                shelved(level, DRAUGHT_BATCH - left, "healing draught (on " + baseName(base) + ")",
                        Medicine.potionsOnShelf(level, this.shelf), 8,
                        Component.m_237115_("speech.insanitywithothers.alchemistgoal.heal"));
            }
            case MELON -> {
                // A gold ingot and a melon slice make a glistering melon; the gold goes back if no
                // slice can be taken.
                if (!spend(level, f, Items.f_42417_, 1)) return;
                // Refunds the first ingredient when the second cannot be taken.
                if (!spend(level, f, Items.f_42575_, 1)) { stow(level, f, Items.f_42417_, 1); return; }
                stow(level, f, Items.f_42546_, MELON_BATCH);
                announce(level, "1 x glistering melon from a gold ingot and a melon slice (cupboard now "
                                + stock(level, f, Items.f_42546_) + ")",
                        Component.m_237115_("speech.insanitywithothers.alchemistgoal.melon"));
            }
            case APPLES -> {
                // Both are checked before either is spent, so neither is spent unless both are in
                // stock.
                if (stock(level, f, Items.f_42417_) < 2 || stock(level, f, Items.f_42410_) < 1) return;
                spend(level, f, Items.f_42417_, 2);
                spend(level, f, Items.f_42410_, 1);
                int left = FactionStores.insertIntoSiblings(level, f, BuildingType.ALCHEMIST, this.shelf,
                        Items.f_42436_, APPLE_BATCH);
                shelved(level, APPLE_BATCH - left, "golden apple",
                        Medicine.applesOnShelf(level, this.shelf), 4,
                        Component.m_237115_("speech.insanitywithothers.alchemistgoal.apple"));
            }
            case RATIONS -> {
                if (stock(level, f, Items.f_42417_) < 1 || stock(level, f, Items.f_42619_) < 1) return;
                spend(level, f, Items.f_42417_, 1);
                spend(level, f, Items.f_42619_, 1);
                int left = FactionStores.insertIntoSiblings(level, f, BuildingType.ALCHEMIST, this.shelf,
                        Items.f_42677_, RATION_BATCH);
                shelved(level, RATION_BATCH - left, "golden carrot",
                        Medicine.carrotsOnShelf(level, this.shelf), 8,
                        Component.m_237115_("speech.insanitywithothers.alchemistgoal.rations"));
            }
        }
    }

    private void shelved(ServerLevel level, int put, String what, int now, int target, Component line) {
        // Nothing fit: log only, with no announcement, and the ingredients stay spent.
        if (put <= 0) {
            IWOMod.LOGGER.info("[Alchemist] {} brewed {} but the medicine chest is FULL — nothing stored",
                    npc.getLogName(), what);
            return;
        }
        // now is read after storing, so it includes this batch.
        announce(level, put + " x " + what + " onto the shelf (" + now + "/" + target + ")", line);
    }

    private void announce(ServerLevel level, String what, Component line) {
        level.m_5594_(null, npc.m_20183_(),
                SoundEvents.f_11772_, SoundSource.NEUTRAL, 0.8f, 1.0f);
        npc.speak(line);
        IWOMod.LOGGER.info("[Alchemist] {} brewed {}", npc.getLogName(), what);
    }

    // ── Finding things ──

    /** The faction's living military members within {@link #ISSUE_RADIUS} blocks. */
    private List<PlayerMimic> soldiers(ServerLevel level, Faction f) {
        // The mimic's box is grown by ISSUE_RADIUS (24) blocks in every direction.
        return level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(ISSUE_RADIUS),
                m -> m.m_6084_() && m.isMilitary() && f.isMember(m.m_20148_()));
    }

    private PlayerMimic shamanNeedingPotions(ServerLevel level, Faction f) {
        // The first low shaman in the query's order is chosen, not the nearest.
        for (PlayerMimic m : soldiers(level, f)) {
            if (m.getMilitaryClass() != MilitaryClass.SHAMAN) continue;
            if (m.getSplashPotionCount() >= LOW_POTIONS) continue;
            return m;
        }
        return null;
    }

    private BlockPos findStand(ServerLevel level) {
        BlockPos origin = npc.m_20183_();
        // Searches a 33×9×33 box around the mimic. The first stand found is used, which need not
        // be the nearest.
        for (BlockPos p : BlockPos.m_121940_(
                origin.m_7918_(-SEARCH_RADIUS, -4, -SEARCH_RADIUS),
                origin.m_7918_(SEARCH_RADIUS, 4, SEARCH_RADIUS))) {
            if (level.m_8055_(p).m_60713_(Blocks.f_50255_)) {
                return p.m_7949_();
            }
        }
        return null;
    }
}
