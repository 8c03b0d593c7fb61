package com.lannoto.insanitywithothers.common.entity;

import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSanityBehavior;
import com.lannoto.insanitywithothers.common.entity.social.MimicTrait;
import com.lannoto.insanitywithothers.common.entity.social.MimicTraits;
import com.lannoto.insanitywithothers.core.MimicConfig;
import com.lannoto.insanitywithothers.core.TraitConfig;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class PlayerMimic extends PathfinderMob {

    private static final EntityDataAccessor<Float> DATA_SANITY =
            SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Component> DATA_SPEECH =
            SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135031_);

    private boolean crazyTalker = false;
    private boolean conspiracist = false;
    private boolean invertedSanity = false;
    private int mountCourage = 0;
    /**
     * Compared with <= rather than subtracted, so Integer.MIN_VALUE is fine as "never".
     */
    private int mountUntil = Integer.MIN_VALUE;

    private long conversationUntil = 0L;

    // ===================== TRAITS =====================
    /** This mimic's traits; the trait*() queries below read them. */
    private final MimicTraits traits = new MimicTraits();
    /**
     * This far-past start, rather than Integer.MIN_VALUE, keeps "now minus this" from overflowing,
     * so the first window checks read as long expired.
     */
    private int lastSwingTick = -1073741824; // tick of the last strike
    private int lastTheftTick = -1073741824; // tick of the last theft

    /** Trait procs rolled for the current day. */
    private final java.util.EnumSet<MimicTrait> dayProcs =
            java.util.EnumSet.noneOf(MimicTrait.class);

    /**
     * Trait sums are rounded to the nearest int, not truncated.
     */
    public int traitDesertRep() { return (int) Math.round(traitSum(t -> t.desertRep())); }

    public boolean traitRefusesGifts() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        // Flag queries return true if any trait sets the flag, and false whenever traits are
        // disabled.
        for (MimicTrait t : traits.all()) if (t.refusesGifts()) return true;
        return false;
    }

    public boolean traitUnseenInMines() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.unseenInMines()) return true;
        return false;
    }

    /** uuid -> {sharePct, untilTick}. */
    private final Map<UUID, double[]> heardTales = new HashMap<>();

    public void receiveTale(java.util.UUID from, double pct) {
        // The tale expires 60 ticks from now. A second tale from the same sender replaces the
        // first instead of stacking.
        heardTales.put(from, new double[]{ pct, f_19797_ + 60 });
    }

    /** Sanity factor left after the still-active tales heard; expired tales are dropped. */
    public double receivedSanityFactor() {
        if (heardTales.isEmpty()) return 1.0;
        double pct = 0;
        java.util.Iterator<double[]> it = heardTales.values().iterator();
        while (it.hasNext()) { double[] v = it.next();
            // A tale still counts on its expiry tick and is dropped only on a later call.
            if (v[1] < f_19797_) it.remove(); else pct += v[0]; }
        // Shares add up: 40 and 70 give 110, which is clamped to a factor of 0. A negative share
        // pushes the factor above 1.
        return Math.max(0.0, 1.0 - pct / 100.0);
    }

    public double traitFollowerSanityPct() { return traitSum(t -> t.followerSanityPct()); }

    public int traitReportPrecision() { return (int) Math.round(traitSum(t -> t.reportPrecision())); }
    public int traitFirstImpression() { return (int) Math.round(traitSum(t -> t.firstImpression())); }

    public boolean traitSellsFactionStores() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.sellsFactionStores()) return true;
        return false;
    }

    public boolean traitSeesThroughWalls() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.seesThroughWalls()) return true;
        return false;
    }

    /** Leader/guard authority scaling, carrying the fractional remainder forward. */
    public int traitScaleAuthorityGain(int d, com.lannoto.insanitywithothers.common.entity.social.MimicRole theirRole) {
        // Returns before the carry is touched, so negative gains and gains toward other roles
        // never disturb the stored remainder.
        if (d <= 0 || theirRole == null) return d;   // only a POSITIVE authority gain scales
        if (theirRole != com.lannoto.insanitywithothers.common.entity.social.MimicRole.LEADER
                && theirRole != com.lannoto.insanitywithothers.common.entity.social.MimicRole.GUARD)
            return d;                                 // only gains toward leaders and guards scale
        double pct = traitSum(t -> t.relAuthorityPct());
        if (pct == 0) return d;
        // The fraction carries between calls: with d=3 and pct=+50 the first call adds 4.5 and
        // returns 4, keeping 0.5, and the next call (4.5+0.5=5.0) returns 5. The multiplier is
        // floored at 0.1, so a large negative pct slows gains but never stops them.
        traitAuthCarry += (float) (d * Math.max(0.1, 1.0 + pct / 100.0));
        int whole = (int) traitAuthCarry;
        traitAuthCarry -= whole;
        return whole;
    }
    private float traitAuthCarry = 0f;

    /** A small reward on a craft: an extra loyalty bump or a sanity nudge. */
    public void traitCraftReward() {
        if (!traitRoll(traitSum(t -> t.craftRewardPct()))) return;
        // Roughly one roll in ten gives the loyalty bump, capped at 100. The rest give +1 sanity.
        if (m_217043_().m_188503_(10) == 0) setLoyalty(Math.min(100, getLoyalty() + 1));
        else addSanity(1f);
    }

    public boolean traitRuinsPick() { return traitRoll(traitSum(t -> t.pickLosePct())); }

    /** On a successful roll, takes one health point. */
    public void traitNaturePrick() {
        if (!traitRoll(traitSum(t -> t.natureHurtPct()))) return;
        // Health never drops below 1, so a roll at low health leaves it at 1 instead of killing.
        m_21153_((float) Math.max(1.0, m_21223_() - 1.0));   // never kills
    }
    public boolean traitWastesFeed() { return traitRoll(traitSum(t -> t.breedWastePct())); }

    public boolean traitInstantTame() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.instantTame()) return true;
        return false;
    }

    public boolean traitIgnoresSneak() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.ignoresSneak()) return true;
        return false;
    }

    public boolean traitNeverArrests() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.neverArrests()) return true;
        return false;
    }
    public boolean traitArrestsOnSight() { return traitRoll(traitSum(t -> t.instantArrestPct())); }
    public boolean traitDefendsAnimals() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.defendsAnimals()) return true;
        return false;
    }

    /** Witnessed harm shifts sanity by a percentage of the current value and, for
     *  witness-damage traits, starts a short damage-penalty window. */
    public void traitWitnessedHarm() {
        double pct = traitSum(t -> t.witnessHurtSanity());
        // The shift is proportional to current sanity: at 80 with pct 10 it is -8. A negative pct
        // raises sanity, and setSanity clamps the result.
        if (pct != 0) addSanity((float) (-getSanity() * pct / 100.0));
        if (traitSum(t -> t.witnessHurtDamage()) != 0) lastWitnessTick = f_19797_;
    }
    private int lastWitnessTick = -1073741824;
    public double traitWitnessDamagePenalty() {
        // The penalty lasts 100 ticks after the last witnessed harm and is read fresh from the
        // traits on each call.
        return (f_19797_ - lastWitnessTick) < 100 ? traitSum(t -> t.witnessHurtDamage()) : 0;
    }

    public boolean traitHarvestLosesSeed() { return traitRoll(traitSum(t -> t.harvestLosesSeedPct())); }

    public boolean traitKillLosesDrops() { return traitRoll(traitSum(t -> t.killNoDropPct())); }

    public boolean traitKillDoublesDrops() { return traitRoll(traitSum(t -> t.killDoubleDropPct())); }

    public double traitKillSanity() { return traitSum(t -> t.killSanity()); }

    public double traitKillHeal() { return traitSum(t -> t.killHeal()); }

    public int traitUnpaidLoyalty() { return (int) Math.round(traitSum(t -> t.unpaidLoyalty())); }

    /** Damage that builds per 5 seconds of combat, reset after a long pause in swinging. */
    private int combatSince = -1073741824;
    public double traitRampDamage() {
        double per = traitSum(t -> t.rampDamagePer5s());
        // Gives 0 if the start tick lies in the future.
        if (per == 0 || f_19797_ - combatSince < 0) return 0;
        int run = f_19797_ - combatSince;
        // Resets only when the run is past 300 ticks and the last swing is over 300 ticks old.
        if (run > 300 && f_19797_ - lastSwingTick > 300) return 0; // no swing for a while: back to base
        // Integer division counts whole 100-tick steps. With a run of 250 ticks and per=1.5, the
        // result is 2 steps times 1.5, which is 3.0.
        return per * (run / 100);
    }

    /** Bow draw factor (floor 20% so a -100 can't zero it out). */
    public double traitBowDrawFactor() { return Math.max(0.2, 1.0 + traitSum(t -> t.bowDrawPct()) / 100.0); }
    public boolean traitArrowDoubles() { return traitRoll(traitSum(t -> t.arrowDoublePct())); }
    public boolean traitExtraArrow() { return traitRoll(traitSum(t -> t.extraArrowPct())); }
    public boolean traitShootsWithoutArrows() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.shootsWithoutArrows()) return true;
        return false;
    }

    /** Potion cooldown scaled by traits (floor 5 ticks). */
    public int traitPotionCooldown(int base) {
        double f = 1.0 + traitSum(t -> t.potionCooldownPct()) / 100.0;
        // Base 200 with pct -50 gives 100. The multiplier floor is 0.1 and the result is never
        // under 5 ticks.
        return Math.max(5, (int) Math.round(base * Math.max(0.1, f)));
    }
    public int traitPotionPotency() { return (int) Math.round(traitSum(t -> t.potionPotency())); }
    public int traitPoisonBlade() { return (int) Math.round(traitSum(t -> t.poisonBlade())); }
    public int traitAllyPotionSec() { return (int) Math.round(traitSum(t -> t.allyPotionSec())); }
    public boolean traitSelfDosesBoons() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.selfDosesBoons()) return true;
        return false;
    }
    public boolean traitSelfDosesHexes() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.selfDosesHexes()) return true;
        return false;
    }

    /** The mount courage bonus while it lasts (0 once it lapses). */
    public int mountCourage() { return f_19797_ <= mountUntil ? mountCourage : 0; }
    public int traitMountLinger() { return (int) Math.round(traitSum(t -> t.mountLingerSec())); }
    public int traitMountShare() { return (int) Math.round(traitSum(t -> t.mountShare())); }
    public boolean traitMountFearsNight() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.mountFearsNight()) return true;
        return false;
    }
    public boolean traitNeverBucked() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.neverBucked()) return true;
        return false;
    }

    /** Checks the situational conditions: a recent theft, night time, or being underground. */
    private boolean whenHoldsRaw(MimicTrait.When w) {
        // The theft window lasts 1200 ticks after the last theft.
        if (w == MimicTrait.When.JUST_STOLE) return f_19797_ - lastTheftTick < 1200;
        if (w == MimicTrait.When.NIGHT)
            return m_9236_() instanceof ServerLevel sl && sl.m_46468_() % 24000L >= 12541L;
        if (w == MimicTrait.When.UNDERGROUND)
            return !m_9236_().m_45527_(m_20183_()) && m_20186_() < 55.0;
        return false;
    }

    /** The lowest sanity cap among traits whose condition holds; 0 means no cap. */
    public double traitSanityCeiling() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return 0.0;
        double cap = 0.0;
        for (MimicTrait t : traits.all()) {
            double c = t.sanityCeiling();
            if (c <= 0.0) continue;
            // The first positive ceiling sets the cap and later ones can only lower it. With
            // ceilings of 60 and 40 that both hold, the cap is 40. Ceilings at or below 0 are
            // ignored.
            if (whenHolds(t)) cap = cap <= 0.0 ? c : Math.min(cap, c);
        }
        return cap;
    }

    public boolean traitNeverSleeps() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.neverSleeps()) return true;
        return false;
    }

    public boolean traitAcceptsFirstOffer() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.acceptsFirstOffer()) return true;
        return false;
    }

    public boolean traitRefusesFirstOffer() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.refusesFirstOffer()) return true;
        return false;
    }

    /**
     * The gain factor is floored at 0.1, so gains shrink but never vanish or invert.
     */
    public float sanityGainFactor() { return (float) Math.max(0.1, 1.0 + traitSum(t -> t.sanityGainPct()) / 100.0); }

    public double traitYieldChance() { return traitSum(t -> t.yieldPct()) / 100.0; }

    /** Rolls a percentage chance; non-positive chances never pass. */
    private boolean traitRoll(double pct) { return pct > 0.0 && m_217043_().m_188500_() < pct / 100.0; }

    public boolean traitLosesOutput() { return traitRoll(traitSum(t -> t.loseOutputPct())); }
    public boolean traitLosesOneOutput() { return traitRoll(traitSum(t -> t.loseOneOutputPct())); }
    public boolean traitCraftDoubles() { return traitRoll(traitSum(t -> t.craftDoublePct())); }
    public boolean traitCraftDamaged() { return traitRoll(traitSum(t -> t.craftDamagedPct())); }
    public boolean traitMineHurts() { return traitRoll(traitSum(t -> t.mineHurtPct())); }
    public boolean traitMineLucky() { return traitRoll(traitSum(t -> t.mineLuckPct())); }

    public boolean traitSkippingOrdersToday() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        // Reads only the procs rolled for the current day, not the full trait set.
        for (MimicTrait t : dayProcs) if (t.skipsOrders()) return true;
        return false;
    }

    /** What this mimic is doing this tick, read off its running goals (cached per tick).
     *  null when idle. */
    private MimicTrait.When activityCache = null;
    private int activityCachedAt = Integer.MIN_VALUE;

    public MimicTrait.When currentActivity() {
        // Several calls in the same tick reuse one scan of the running goals.
        if (f_19797_ == activityCachedAt) return activityCache;
        activityCachedAt = f_19797_;
        activityCache = null;
        for (WrappedGoal running : f_21345_.m_25386_().toList()) {
            Goal g = running.m_26015_();
            MimicTrait.When a = activityOf(g);
            // The first mapped goal in the iteration order wins when several run.
            if (a != null) { activityCache = a; break; }
        }
        return activityCache;
    }

    /** Maps a goal, by its class name, to the activity it stands for. */
    private static MimicTrait.When activityOf(Goal g) {
        // Matching is by simple class name, so a renamed goal class silently maps to null (idle).
        String n = g.getClass().getSimpleName();
        return switch (n) {
            case "MineGoal" -> MimicTrait.When.MINING;
            case "FarmCropsGoal" -> MimicTrait.When.FARMING;
            case "ChopTreeGoal" -> MimicTrait.When.CHOPPING;
            case "FishGoal" -> MimicTrait.When.FISHING;
            case "KitchenGoal" -> MimicTrait.When.COOKING;
            case "MimicCraftGoal", "SmeltAndCraftGoal", "CraftWoodenGearGoal",
                 "CraftMilitaryKitGoal", "HiredWorkshopGoal" -> MimicTrait.When.CRAFTING;
            case "ArmorSmithGoal" -> MimicTrait.When.SMITHING;
            case "BuildHouseGoal", "VillageBuildGoal", "HiredBuildGoal", "UpgradeHouseGoal",
                 "RebuildFactionGoal", "BuildAnimalPenGoal" -> MimicTrait.When.BUILDING;
            case "TreatWoundedGoal" -> MimicTrait.When.HEALING;
            case "FloristGoal" -> MimicTrait.When.FARMING;
            case "TendStableGoal", "BreedPennedAnimalsGoal", "StockStableGoal", "StablePairGoal",
                 "StableReturnGoal", "HuntAnimalsGoal" -> MimicTrait.When.ANIMALS;
            case "MerchantStallGoal", "ShoppingGoal" -> MimicTrait.When.TRADING;
            case "BardGoal" -> MimicTrait.When.PERFORMING;
            default -> null;
        };
    }

    /** True when a trait, or the rolled lock, fixes the given curve. */
    public boolean traitLocks(MimicTrait.Curve c) {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.locked() == c) return true;
        return c != null && c == traitRolledLock();
    }

    public double traitCraftSaveChance() { return traitSum(t -> t.craftSavePct()) / 100.0; }
    public double traitCraftWasteChance() { return traitSum(t -> t.craftWastePct()) / 100.0; }

    public float traitHealBonus() { return (float) traitSum(t -> t.healBonusHp()); }
    /** Shop price factor, floored so no discount reaches free. */
    public double traitPriceFactor() { return Math.max(0.1, 1.0 + traitSum(t -> t.pricePct()) / 100.0); }

    public double traitDriftRatePct() { return traitSum(t -> t.driftRatePct()); }
    public int traitDriftBound() { return (int) Math.round(traitSum(t -> t.driftBound())); }
    public int traitMoodBaseline() {
        // The baseline is clamped to the range -50..50.
        return (int) Math.max(-50L, Math.min(50L, Math.round(traitSum(t -> t.moodBaseline()))));
    }
    /**
     * The divisor starts at 15 and is floored at 3.
     */
    public float traitMoodDivisor() { return (float) Math.max(3.0, 15.0 + traitSum(t -> t.moodDivisor())); }
    public float traitOrderedBreak(float base) {
        // The break chance is clamped to 0.05..0.9.
        return (float) Math.max(0.05, Math.min(0.9, base + traitSum(t -> t.orderedBreakPct()) / 100.0));
    }

    public int traitScaleCaught(int base) {
        double f = 1.0 + traitSum(t -> t.caughtPct()) / 100.0;
        // The multiplier floors at 0, so the result can reach 0 but never goes negative.
        return Math.max(0, (int) Math.round(base * Math.max(0.0, f)));
    }

    /** Scales a reputation delta, carrying the fractional remainder forward. */
    private float traitNudgeCarry = 0f;
    public int traitScaleReputationNudge(int d) {
        if (d == 0 || !com.lannoto.insanitywithothers.core.TraitConfig.enabled()) return d;
        double pct = traitSum(t -> t.repNudgePct());
        if (pct == 0) return d;
        // Unlike the authority carry, d may be negative here and one carry serves both signs, so a
        // positive leftover offsets part of a later negative delta. With d=-3 and pct=-50 the sum
        // is -1.5, so -1 is returned and -0.5 is kept, because the int cast truncates toward zero.
        // A multiplier floored at 0 (pct <= -100) makes every delta return 0.
        traitNudgeCarry += (float) (d * Math.max(0.0, 1.0 + pct / 100.0));
        int whole = (int) traitNudgeCarry;
        traitNudgeCarry -= whole;
        return whole;
    }

    /** Reputation at or below which slander starts, shifted by traits from -25. */
    public int traitSlanderThreshold() { return -25 + (int) Math.round(traitSum(t -> t.slanderThreshold())); }

    public boolean traitWillSlander() {
        // Inverted default: when traits are off, every mimic slanders.
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return true;
        for (MimicTrait t : traits.all()) if (t.neverSlanders()) return false;
        return true;
    }

    public boolean traitNeverFree() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.neverFree()) return true;
        return false;
    }

    public int traitSlanderCooldown(int base) {
        double f = 1.0 + traitSum(t -> t.slanderCooldownPct()) / 100.0;
        // The cooldown never drops below 20 ticks.
        return Math.max(20, (int) Math.round(base * Math.max(0.1, f)));
    }

    /** True when another living mimic is within 12 blocks. */
    private boolean hasMimicCompany() {
        // Excludes this mimic and any mimic that is not alive.
        return !m_9236_().m_6443_(PlayerMimic.class, m_20191_().m_82400_(12.0),
                e -> e != this && e.m_6084_()).isEmpty();
    }

    @Override
    public float m_6118_() {
        double pct = traitSum(t -> t.jumpPct());
        // Without a trait the base value is returned unscaled. Otherwise the multiplier is floored
        // at 0.3.
        return pct == 0 ? super.m_6118_() : (float) (super.m_6118_() * Math.max(0.3, 1.0 + pct / 100.0));
    }

    // ===================== SANITY + SPEECH =====================

    public Component getSpeech() { return f_19804_.m_135370_(DATA_SPEECH); }

    public float getSanity() { return f_19804_.m_135370_(DATA_SANITY); }

    /**
     * Every sanity write is clamped to 0..100, including writes through addSanity.
     */
    public void setSanity(float s) { f_19804_.m_135381_(DATA_SANITY, Math.max(0f, Math.min(100f, s))); }

    public void addSanity(float s) { setSanity(getSanity() + s); }

    public boolean isInvertedSanity() { return invertedSanity; }

    public MimicSanityBehavior.Level getSanityLevel() { return MimicSanityBehavior.levelOf(getSanity()); }

    private final ArrayDeque<Line> speechQueue = new ArrayDeque<>();

    private record Line(Component text, long seq) {}

    /**
     * Static, so sequence numbers order lines across all mimics, not per mimic.
     */
    private static long speechSequence = 0L;
    private int speechGap = 0;
    private int speechHeld = 0;
    private static final int MAX_QUEUED_LINES = 4;
    private static final double EARSHOT = 9.0;
    private static final int MAX_HELD = 130;

    public boolean isCrazyTalker() { return crazyTalker; }
    public void setCrazyTalker(boolean c) { crazyTalker = c; }
    public boolean isConspiracist() { return conspiracist; }
    public void setConspiracist(boolean c) { conspiracist = c; }

    /**
     * At or below 25 sanity the mimic counts as raving mad.
     */
    public boolean isRavingMad() { return getSanity() <= 25f; }

    /** True when the nearest player in reach is visible and roughly in front of this mimic. */
    public boolean addressingAPlayer() {
        if (!(m_9236_() instanceof ServerLevel sl)) return false;
        // Reach is half the chat distance, but never under 4 blocks.
        double reach = Math.max(4.0, MimicConfig.SPEECH_CHAT_DISTANCE.get() / 2.0);
        Player p = sl.m_45930_(this, reach);
        if (p == null || !m_142582_(p)) return false;
        Vec3 toPlayer = p.m_20182_().m_82546_(m_20182_()).m_82541_();
        // Both vectors are normalised, so a dot product over 0.35 means the player is within about
        // 69.5 degrees of where the mimic faces.
        return toPlayer.m_82526_(m_20154_().m_82541_()) > 0.35;
    }

    public boolean playerWatching() {
        if (!(m_9236_() instanceof ServerLevel sl)) return false;
        Player p = sl.m_45930_(this, MimicConfig.SPEECH_CHAT_DISTANCE.get());
        return p != null && m_142582_(p);
    }

    public void speak(Component message) {
        // These checks repeat in say because speakIdle reaches it without going through speak.
        if (message == null || message.getString().isEmpty()) return;
        if (m_20145_()) return;
        if (!(m_9236_() instanceof ServerLevel)) return;
        say(message, true);
    }

    private void speakIdle(Component message) { say(message, false); }

    /** Queues a line (dropped when the queue is full); addressed lines keep a conversation open. */
    private void say(Component message, boolean toSomebody) {
        if (message == null || message.getString().isEmpty()) return;
        if (m_20145_()) return;
        if (!(m_9236_() instanceof ServerLevel)) return;
        // When the queue is full the new line is discarded, not the oldest.
        if (speechQueue.size() >= MAX_QUEUED_LINES) return;
        // Only addressed lines extend the conversation, to 200 ticks past the current level time.
        if (toSomebody && m_9236_() != null) conversationUntil = m_9236_().m_46467_() + 200L;
        speechQueue.add(new Line(message, speechSequence++));
    }

    private long pendingSeq() {
        Line head = speechQueue.peek();
        // An empty queue reports Long.MAX_VALUE, so it sorts after any pending line.
        return head == null ? Long.MAX_VALUE : head.seq();
    }

    /**
     * Resets the gap and hold counters along with the queue, so the next line is not delayed by
     * the old timing.
     */
    public void stopTalkingNow() {
        speechQueue.clear();
        speechGap = 0;
        speechHeld = 0;
    }
}
