package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicTrait;
import com.lannoto.insanitywithothers.common.entity.social.MimicTraits;
import com.lannoto.insanitywithothers.common.entity.social.MountEffect;
import com.lannoto.insanitywithothers.core.TraitConfig;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PlayerMimic extends PathfinderMob {

    private final Map<UUID, Integer> playerRelationships = new HashMap<>();
    private double xp = 0.0;

    /** Traits rolled for this mimic. */
    private final MimicTraits traits = new MimicTraits();
    /** Minute timer for passive trait effects. */
    private int traitMinuteTimer = 0;
    /** Second timer for the getaway stumble check. */
    private int traitSecondTimer = 0;
    /** Tick of the last theft job. */
    private int lastTheftTick = -(1 << 30);
    /**
     * These fixed ids let each setAttributeBonus call refer to the same modifier every tick. They
     * must stay stable.
     */
    private static final UUID MOUNT_SPEED_ID = UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e031");
    private static final UUID MOUNT_ARMOR_ID = UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e032");
    private static final UUID MOUNT_SIGHT_ID = UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e033");

    /** Stats lent by the current (or recently left) mount. */
    private double mountSpeedPct = 0.0;
    private double mountArmor = 0.0;
    private double mountSight = 0.0;
    private int mountCourage = 0;
    /**
     * Starts below any tick count, so the first unmounted tick clears the bonuses. receiveMount
     * also treats the slot as free.
     */
    private int mountUntil = Integer.MIN_VALUE;
    private int buckTimer = 0;

    /** Grudge length, in ticks, for a fight a trait picks. */
    private static final int TRAIT_PICKED_FIGHT_TICKS = 600; // 30s

    /** Sends this mimic's aura bonuses to the other loaded members of its faction. */
    private void pushAura() {
        if (!TraitConfig.enabled()) return;
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        double work = 0.0;
        double speed = 0.0;
        double xp = 0.0;
        double dmg = 0.0;
        double sanMin = 0.0;
        for (MimicTrait t : traits.all()) {
            if (!t.isAura() || !whenHolds(t)) continue;
            work += t.auraWorkPct();
            speed += t.auraSpeedPct();
            xp += t.auraXpPct();
            dmg += t.auraDamage();
            sanMin += t.auraSanityPerMin();
        }
        // Nothing to hand out, so the faction lookup is skipped.
        if (work == 0.0 && speed == 0.0 && xp == 0.0 && dmg == 0.0 && sanMin == 0.0) return;
        FactionManager mgr = FactionManager.get(sl);
        Faction f = mgr.getFactionOf(m_20148_());
        if (f == null) return;
        // The sanity part of the aura is only handed out once a minute
        boolean minute = f_19797_ % 1200 == 0;
        for (UUID member : f.getMembers()) {
            // Skips itself, and any member that is not an entity in this level.
            if (member.equals(m_20148_()) || !(sl.m_8791_(member) instanceof PlayerMimic other)) continue;
            other.receiveAura(m_20148_(), work, speed, xp, dmg);
            if (minute && sanMin != 0.0) other.addSanity((float) sanMin);
        }
    }

    /** Once a day: sanity and player standing for the other loaded members of the faction. */
    private void pushDailyAura() {
        if (!TraitConfig.enabled()) return;
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        double perDay = 0.0;
        int repDay = 0;
        // Unlike pushAura, every trait counts here, with no isAura or whenHolds filter.
        for (MimicTrait t : traits.all()) {
            perDay += t.auraSanityPerDay();
            repDay += t.auraRepPerDay();
        }
        if (perDay == 0.0 && repDay == 0) return;
        FactionManager mgr = FactionManager.get(sl);
        Faction f = mgr.getFactionOf(m_20148_());
        if (f == null) return;
        for (UUID member : f.getMembers()) {
            if (member.equals(m_20148_()) || !(sl.m_8791_(member) instanceof PlayerMimic other)) continue;
            if (perDay != 0.0) other.addSanity((float) perDay);
            if (repDay != 0) {
                // Only players this mimic already knows
                for (ServerPlayer pl : sl.m_7654_().m_6846_().m_11314_()) {
                    if (playerRelationships.containsKey(pl.m_20148_())) other.adjustPlayerRelationship(pl, repDay);
                }
            }
        }
        IWOMod.LOGGER.info("[Traits] {} gave its town {} sanity and {} standing this morning", getLogName(),
                perDay, repDay);
    }

    public void onTheft(ItemStack got) {
        // The tick is recorded before the enabled check, so it stays current even while traits are
        // switched off.
        lastTheftTick = f_19797_;
        if (!TraitConfig.enabled()) return;
        double s = traitSum(t -> t.stealSanity());
        if (s != 0.0) addSanity((float) s);
        if (got != null && !got.m_41619_() && traitRoll(traitSum(t -> t.stealDropPct()))) {
            ItemStack one = got.m_41777_(); one.m_41764_(1);
            if (getInventory().m_19170_(one.m_41720_(), 1) != null) {
                m_19983_(one);
                IWOMod.LOGGER.info("[Traits] {} fumbled one {} while robbing the place", getLogName(),
                        one.m_41786_().getString());
            }
        }
    }

    public boolean traitNeverSteals() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.neverSteals()) return true;
        return false;
    }

    /** The prey animal this mimic fears, fixed per mimic by its UUID. */
    @Nullable
    public MimicTrait.Foe traitRolledPrey() {
        if (!TraitConfig.enabled()) return null;
        boolean has = false;
        for (MimicTrait t : traits.all()) if (t.fearsRolledPrey()) { has = true; break; }
        if (!has) return null;
        MimicTrait.Foe[] live = {MimicTrait.Foe.COW, MimicTrait.Foe.SHEEP, MimicTrait.Foe.PIG, MimicTrait.Foe.CHICKEN};
        // floorMod keeps the index in range even when the hash sum is negative or overflows. The
        // result depends only on the UUID, so the same prey comes back after every reload.
        // Example: hashCode 2 gives 2*31+7 = 69, and 69 mod 4 = 1, which is SHEEP.
        return live[Math.floorMod(m_20148_().hashCode() * 31 + 7, live.length)];
    }

    /** The curve this mimic is locked to, fixed per mimic by its UUID. */
    @Nullable
    public MimicTrait.Curve traitRolledLock() {
        if (!TraitConfig.enabled()) return null;
        boolean has = false;
        for (MimicTrait t : traits.all()) if (t.lockRolledCurve()) { has = true; break; }
        if (!has) return null;
        MimicTrait.Curve[] all = MimicTrait.Curve.values();
        // This uses the same UUID trick as the prey roll, but the index rests on the order and
        // count of Curve.values(). Adding or reordering a constant moves every mimic's lock.
        return all[Math.floorMod(m_20148_().hashCode() * 17 + 3, all.length)];
    }

    public int traitSongRep() {
        return (int) Math.round(traitSum(t -> t.songRep()));
    }

    public double traitSongSanity() {
        return traitSum(t -> t.songSanity());
    }

    public double traitSongPaceFactor() {
        // Example: +50 gives 1.5. -150 gives -0.5, which is raised to 0.1.
        return Math.max(0.1, 1.0 + traitSum(t -> t.songPacePct()) / 100.0);
    }

    public int traitSongCooldown() {
        // Seconds are rounded before converting to ticks. 2.4 s becomes 2, so 40 ticks.
        return (int) Math.round(traitSum(t -> t.songCooldownSec())) * 20;
    }

    public int traitSongsPerSet() {
        // At least one song. A sum of -3 gives 1 - 3 = -2, which is raised to 1.
        return Math.max(1, 1 + (int) Math.round(traitSum(t -> t.songsPerSet())));
    }

    public int traitSongsPerDay() {
        return (int) Math.round(traitSum(t -> t.songsPerDay()));
    }

    /** Per-second and per-minute trait effects, server side only. */
    private void tickTraitMinute() {
        if (!TraitConfig.enabled()) return;
        if (m_9236_().f_46443_) return;
        // Once a second: a fresh thief may stumble on the getaway.
        if (++traitSecondTimer >= 20) {
            traitSecondTimer = 0;
            if (whenHoldsRaw(MimicTrait.When.JUST_STOLE)) {
                double pct = traitSum(t -> t.fleeHurtPct());
                if (traitRoll(pct)) {
                    // Health never drops below 1, so a stumble cannot kill. Example: 1.5 health
                    // becomes 1.0.
                    m_21153_((float) Math.max(1.0, m_21223_() - 1.0));
                    // Lasts 200 ticks (10 s) at amplifier 0.
                    m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 0));
                    IWOMod.LOGGER.info("[Traits] {} stumbled making its getaway", getLogName());
                }
            }
        }
        // The minute timer counts every call. The second timer runs alongside it.
        if (++traitMinuteTimer < 1200) return;
        traitMinuteTimer = 0;
        double perMin = traitSum(t -> t.sanityPerMin());
        if (perMin != 0.0) addSanity((float) perMin);
        traitFumbleFromPack();
        double perMinHp = traitSum(t -> t.healthPerMin());
        // Clamped between 1 and max health, so a negative per-minute value cannot kill.
        if (perMinHp != 0.0) m_21153_((float) Math.max(1.0, Math.min(m_21233_(), m_21223_() + perMinHp)));
        tickRivalry();
    }

    /**
     * Lends the mount's stats to the rider as attribute bonuses; they linger for a while
     * after dismounting.
     */
    private void updateMountEffect() {
        if (m_9236_().f_46443_) return;
        boolean riding = m_20159_();
        if (riding) {
            MountEffect eff = MountEffect.of(m_20202_());
            // At night the mount gives nothing, but the linger window is still refreshed.
            if (traitMountFearsNight() && whenHoldsRaw(MimicTrait.When.NIGHT)) eff = MountEffect.NONE;
            mountSpeedPct = eff.speedPct;
            mountArmor = eff.armor;
            mountCourage = eff.courage;
            mountSight = eff.sight;
            // Lingers 40 ticks plus the trait's seconds after the last ridden tick. Example: a
            // linger of 3 gives 40 + 60 = 100 ticks.
            mountUntil = f_19797_ + 40 + traitMountLinger() * 20;
            tickBuck();
            shareMount();
        } else if (f_19797_ > mountUntil) {
            mountSight = 0.0;
            mountArmor = 0.0;
            mountSpeedPct = 0.0;
            mountCourage = 0;
        }
        // The percentage becomes a fraction of the total. 25% gives 0.25, so speed is multiplied
        // by 1.25. All three bonuses are set on every call, zero included.
        setAttributeBonus(Attributes.f_22279_, MOUNT_SPEED_ID, "mimic mount speed", mountSpeedPct / 100.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        setAttributeBonus(Attributes.f_22284_, MOUNT_ARMOR_ID, "mimic mount armour", mountArmor,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22277_, MOUNT_SIGHT_ID, "mimic mount sight", mountSight,
                AttributeModifier.Operation.ADDITION);
    }

    /** Lends this mount's bonus to unmounted mimics within the trait's share radius. */
    private void shareMount() {
        int r = traitMountShare();
        if (r > 0 && m_9236_() instanceof ServerLevel sl) {
            for (PlayerMimic other : sl.m_6443_(PlayerMimic.class, m_20191_().m_82400_(r),
                    o -> o != this && o.m_6084_() && !o.m_20159_())) {
                other.receiveMount(mountSpeedPct, mountArmor, mountCourage, mountSight);
            }
        }
    }

    /** Takes a shared mount bonus unless a faster one is still active. */
    public void receiveMount(double speed, double armor, int courage, double sight) {
        // Keeps the current bonus while it is active and at least as fast. An equal offer does not
        // extend the window.
        if (speed <= mountSpeedPct && f_19797_ <= mountUntil) return;
        mountSpeedPct = speed;
        mountArmor = armor;
        mountCourage = courage;
        mountSight = sight;
        // A shared bonus runs out 60 ticks after the last share.
        mountUntil = f_19797_ + 60;
    }

    /** Once a minute of riding, a chance to be thrown off the mount. */
    private void tickBuck() {
        double pct = traitSum(t -> t.buckPct());
        // buckTimer only advances while riding, because tickBuck is only called then. It pauses
        // between rides and does not reset on dismount.
        if (pct <= 0.0 || traitNeverBucked()) { buckTimer = 0; return; }
        if (++buckTimer < 1200) return;
        buckTimer = 0;
        if (!traitRoll(pct)) return;
        IWOMod.LOGGER.info("[Traits] {} was thrown off its mount", getLogName());
        m_8127_();
    }

    public double traitKillXpPct() {
        return traitSum(t -> t.killXpPct());
    }

    public double traitHealSanityPatient() {
        return traitSum(t -> t.healSanityPatient());
    }

    public double traitHealSanitySelf() {
        return traitSum(t -> t.healSanitySelf());
    }

    public boolean traitHealRegen() {
        return traitRoll(traitSum(t -> t.healRegenPct()));
    }

    public int traitHealCooldown() {
        return (int) Math.round(traitSum(t -> t.healCooldownSec())) * 20;
    }

    public int traitLuckBonus() {
        return (int) Math.round(traitSum(t -> t.luckBonus()));
    }

    public double traitBiteFactor() {
        return Math.max(0.1, 1.0 + traitSum(t -> t.bitePct()) / 100.0);
    }

    /** No blows swung from a high seat. */
    public boolean traitNoAttackWhileRiding() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.noAttackWhileRiding()) return true;
        return false;
    }

    public boolean traitRefusesBadWeather() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.refusesBadWeather()) return true;
        return false;
    }

    public int traitLoyaltySleptAlone() {
        return (int) Math.round(traitSum(t -> t.loyaltySleptAlone()));
    }

    public double traitNightShiftFactor() {
        // A sum of -100 or less gives 0.
        return Math.max(0.0, 1.0 + traitSum(t -> t.nightShiftPct()) / 100.0);
    }

    public boolean traitToolWearsTwice() {
        return traitRoll(traitSum(t -> t.toolWearExtraPct()));
    }

    public int traitBuildReach() {
        return (int) Math.round(traitSum(t -> t.buildReach()));
    }

    public boolean traitWastesBlock() {
        return traitRoll(traitSum(t -> t.placeWastePct()));
    }
    public boolean traitSavesBlock() {
        return traitRoll(traitSum(t -> t.placeSavePct()));
    }

    public boolean traitBonemealFails() {
        return traitRoll(traitSum(t -> t.bonemealFailPct()));
    }

    public boolean traitGrowsOnPlanting() {
        return traitRoll(traitSum(t -> t.instantGrowPct()));
    }

    public boolean traitTillsAndSows() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.tillsAndSows()) return true;
        return false;
    }

    /** A chance to shift loyalty by one, up or down with the sign of the trait. */
    public void traitForgeMood() {
        double pct = traitSum(t -> t.forgeLoyaltyPct());
        // The size of the percentage is the chance, and its sign picks up or down.
        if (pct == 0 || !traitRoll(Math.abs(pct))) return;
        // Loyalty stays within 0 to 100.
        setLoyalty(Math.max(0, Math.min(100, getLoyalty() + (pct > 0 ? 1 : -1))));
    }

    public boolean traitUpgradesTier() {
        return traitRoll(traitSum(t -> t.upgradeTierPct()));
    }

    public double traitTalkXp() {
        return traitSum(t -> t.talkXp());
    }

    public int traitPickupRange() {
        return (int) Math.round(traitSum(t -> t.pickupRange()));
    }

    public boolean traitNoLoyaltyWhenPaid() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all())
            if (t.noLoyaltyWhenPaid()) return true;
        return false;
    }

    public boolean traitAxeWearsThrice() {
        return traitRoll(traitSum(t -> t.axeWasteExtraPct()));
    }

    public boolean traitForgetsAxe() {
        return traitRoll(traitSum(t -> t.forgetsAxePct()));
    }

    /** When the roll lands, one item from the first non-empty slot is dropped on the ground. */
    public void traitFumbleFromPack() {
        // Only the first non-empty slot that yields an item drops, at most one item per roll.
        if (!traitRoll(traitSum(t -> t.dropItemPct()))) return;
        MimicInventory inv = getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (!st.m_41619_()) {
                ItemStack one = st.m_41777_(); one.m_41764_(1);
                if (inv.m_19170_(one.m_41720_(), 1) != null) {
                    m_19983_(one);
                    IWOMod.LOGGER.info("[Traits] {} dropped a {}", getLogName(), one.m_41786_().getString());
                    return;
                }
            }
        }
    }

    private void tickTraitBehaviour() {
        if (!TraitConfig.enabled()) return;
        if (!(m_9236_() instanceof ServerLevel sl) || !m_6084_()) return;
        // Crouching hides them; the invisibility fades once they stand.
        if (traitCrouchInvisible()) {
            if (m_6047_()) {
                // 60 ticks are renewed on every crouching call, which also resets the attack
                // budget.
                m_7292_(new MobEffectInstance(MobEffects.f_19609_, 60, 0, true, false));
                invisAttacksLeft = traitInvisAttacks();
            } else if (m_21124_(MobEffects.f_19609_) != null
                    && m_21124_(MobEffects.f_19609_).m_19557_() <= 60) {
                m_21195_(MobEffects.f_19609_);
            }
        }
        // Idle monsters notice this one from farther away.
        int farther = traitNoticedFartherBy();
        if (farther > 0) {
            // The search box adds 16 blocks. Each mob's own reach is its follow range plus the
            // bonus, compared squared. Example: range 16 and bonus 8 give 24, so 576.
            for (Monster mob : sl.m_6443_(Monster.class, m_20191_().m_82400_(farther + 16.0),
                    m -> m.m_6084_() && m.m_5448_() == null)) {
                double reach = mob.m_21133_(Attributes.f_22277_) + farther;
                if (mob.m_20280_(this) <= reach * reach && mob.m_142582_(this)) mob.m_6710_(this);
            }
        }
        // Goes after the nearest monster in sight when not already fighting.
        if (m_5448_() == null && getGrudgeTarget() == null && traitAttacksOnSight()) {
            Monster near = sl.m_45963_(Monster.class, TargetingConditions.m_148352_().m_26883_(10.0),
                    this, m_20185_(), m_20188_(), m_20189_(), m_20191_().m_82400_(10.0));
            if (near != null) setGrudgeTarget(near, TRAIT_PICKED_FIGHT_TICKS);
        }
        // Underground, monsters lose track of them.
        if (traitUnseenInMines() && whenHoldsRaw(MimicTrait.When.UNDERGROUND)) {
            // Only mobs within 16 blocks that are currently targeting this mimic drop it.
            for (Monster mob : sl.m_6443_(Monster.class, m_20191_().m_82400_(16.0), m -> m.m_5448_() == this)) {
                mob.m_6710_(null);
            }
        }
        // A hireling on follow cheers the mimics near them.
        double tale = traitFollowerSanityPct();
        if (tale != 0 && isHired() && getHireOrder() == HireOrder.FOLLOW) {
            for (PlayerMimic other : sl.m_6443_(PlayerMimic.class, m_20191_().m_82400_(8.0),
                    o -> o != this && o.m_6084_())) {
                other.receiveTale(m_20148_(), tale);
            }
        }
        // Attacks the nearest visible player they dislike enough, within 12 blocks.
        int hatedAt = traitAttacksHatedAt();
        // A threshold of 0 means off, so 0 itself cannot be used as a standing limit.
        if (hatedAt != 0 && m_5448_() == null) {
            Player hated = null;
            // 144 is 12 blocks squared. With <=, the last player at an equal distance wins.
            double best = 12 * 12.0;
            for (ServerPlayer p : sl.m_6907_()) {
                double d = m_20280_(p);
                if (d <= best && !p.m_7500_() && !p.m_5833_()
                        && getPlayerRelationship(p) <= hatedAt && m_142582_(p)) {
                    best = d; hated = p;
                }
            }
            if (hated != null) setGrudgeTarget(hated, TRAIT_PICKED_FIGHT_TICKS);
        }
    }

    /** Crouch-invisibility attack budget. */
    private int invisAttacksLeft = 0;
    public boolean traitCrouchInvisible() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.crouchInvisible()) return true;
        return false;
    }
    public int traitInvisAttacks() {
        return (int) Math.round(traitSum(t -> t.invisAttacks()));
    }

    public int traitNoticedFartherBy() {
        return (int) Math.round(traitSum(t -> t.noticedFartherBy()));
    }

    public boolean traitAttacksOnSight() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.attacksOnSight()) return true;
        return false;
    }

    public int traitAttacksHatedAt() {
        return (int) Math.round(traitSum(t -> t.attacksHatedAt()));
    }

    public boolean traitDisguised() {
        if (!TraitConfig.enabled()) return false;
        // Being wanted overrides every disguise trait.
        if (isWanted()) return false; // being wanted unmasks them
        for (MimicTrait t : traits.all()) if (t.disguised()) return true;
        return false;
    }

    // Rivalry with a nearby mimic of the same role: two minutes in a row near the same one
    // costs relationship with them.
    private UUID rivalSeen = null;
    private int rivalMinutes = 0;
    private void tickRivalry() {
        int cost = (int) Math.round(traitSum(t -> t.bardRivalRep()));
        if (cost == 0 || !(m_9236_() instanceof ServerLevel level)) { rivalMinutes = 0; return; }
        PlayerMimic rival = null;
        // Takes the first match the level query returns, not the nearest.
        for (PlayerMimic o : level.m_6443_(PlayerMimic.class,
                m_20191_().m_82400_(10.0), x -> x != this && x.m_6084_()
                && x.getRole() == getRole())) { rival = o; break; }
        if (rival == null) { rivalSeen = null; rivalMinutes = 0; return; }
        // A different rival restarts the count.
        if (!rival.m_20148_().equals(rivalSeen)) { rivalSeen = rival.m_20148_(); rivalMinutes = 0; }
        // This is called once a minute, so the cost hits every second minute while the same rival
        // stays near.
        if (++rivalMinutes < 2) return;
        rivalMinutes = 0;
        getRelations().adjust(rival.m_20148_(), cost);
        IWOMod.LOGGER.info("[Traits] {} has had quite enough of {}",
                getLogName(), rival.getLogName());
    }

    /** Price factor for an item from the flower, fish and other-goods price traits. */
    public double traitPriceFactorFor(Item item) {
        if (item == null || !TraitConfig.enabled()) return 1.0;
        ItemStack s = new ItemStack(item);
        double v = 0;
        boolean flower = s.m_204117_(ItemTags.f_13149_);
        boolean fish = s.m_204117_(ItemTags.f_13156_);
        for (MimicTrait t : traits.all()) {
            if (!whenHolds(t)) continue;
            // Flower and other prices exclude each other. Fish adds on top of the other-goods
            // percentage.
            if (flower) v += t.flowerPricePct(); else v += t.otherPricePct();
            if (fish) v += t.fishPricePct();
        }
        // Never below 10% of the base price. Example: -95 gives 0.05, which is raised to 0.1.
        return Math.max(0.1, 1.0 + v / 100.0);
    }

    public int traitCraftGap() {
        return (int) Math.round(traitSum(t -> t.craftGapTicks()));
    }

    public boolean traitCraftsBackToBack() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.craftsBackToBack()) return true;
        return false;
    }

    public boolean traitOnlyOneStudent() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.onlyOneStudent()) return true;
        return false;
    }

    public double traitTillFactor() {
        // A floor of 5% instead of the 10% used elsewhere.
        return Math.max(0.05, 1.0 + traitSum(t -> t.tillPct()) / 100.0);
    }

    public boolean traitPicksOneAtATime() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.picksOneAtATime()) return true;
        return false;
    }

    public double traitCookSanity() {
        return traitSum(t -> t.cookSanity());
    }

    public boolean traitForagesSeed() {
        return traitRoll(traitSum(t -> t.forageSeedPct()));
    }

    public int traitHireRep() {
        return (int) Math.round(traitSum(t -> t.hireRep()));
    }
}
