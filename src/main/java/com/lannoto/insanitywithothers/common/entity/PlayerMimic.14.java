package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicLevel;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;
import com.lannoto.insanitywithothers.common.entity.social.MimicTrait;
import com.lannoto.insanitywithothers.common.entity.social.MimicTraits;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.common.entity.social.RaidTarget;
import com.lannoto.insanitywithothers.core.LevelConfig;
import com.lannoto.insanitywithothers.core.TraitConfig;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class PlayerMimic extends PathfinderMob {

    private MilitaryClass militaryClass = MilitaryClass.NONE;

    private final MimicInventory inventory = new MimicInventory();

    /** The mimic's traits. */
    private final MimicTraits traits = new MimicTraits();

    /** Modifier ids for the trait bonuses that apply only while their condition holds
     *  ({@link #updateConditionalTraits}). */
    private static final java.util.UUID COND_HEALTH_ID = java.util.UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e011");
    /**
     * These ids must stay fixed and distinct from the level and vigor ids. Otherwise one bonus
     * would replace another's modifier.
     */
    private static final java.util.UUID COND_DAMAGE_ID = java.util.UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e012");
    private static final java.util.UUID COND_SPEED_ID = java.util.UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e013");
    private static final java.util.UUID COND_RANGE_ID = java.util.UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e014");
    private static final java.util.UUID COND_ARMOR_ID = java.util.UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e015");
    private static final java.util.UUID COND_KNOCK_ID = java.util.UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e016");
    private static final java.util.UUID COND_ASPEED_ID = java.util.UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e017");

    /** The raid target this mimic was sent against, or {@code null}. */
    @Nullable
    private com.lannoto.insanitywithothers.common.entity.social.RaidTarget sentAgainst = null;

    public void sendOnRaid(com.lannoto.insanitywithothers.common.entity.social.RaidTarget t) {
        this.sentAgainst = t;
    }

    @Nullable private BlockPos stagedFrom = null;

    public void rememberStagedFrom(BlockPos where) { this.stagedFrom = where; }

    @Nullable public BlockPos getStagedFrom() { return stagedFrom; }

    public void clearStagedFrom() { this.stagedFrom = null; }

    @Nullable
    public com.lannoto.insanitywithothers.common.entity.social.RaidTarget getSentAgainst() {
        return sentAgainst;
    }

    /** Ends the raid: drops the raid and all targets, stands down for a while and heads home. */
    public void callOffRaid() {
        this.sentAgainst = null;
        this.setRaidingNow(false);
        this.clearGrudgeTarget();
        this.clearMadnessTarget();
        this.m_6710_(null);
        // Unlike standDownFor, this always resets the stand-down to its full length, even when
        // more time was left.
        this.standDown = STAND_DOWN_TICKS;
        this.goingHome = true;
    }

    public boolean isGoingHome() { return goingHome; }

    public void clearGoingHome() { this.goingHome = false; }

    private boolean goingHome = false;

    /** The player this mimic is sent to rescue, or {@code null}. */
    private UUID rescuing = null;
    private boolean rescuingNow = false;
    private boolean raidScreen = false;
    private static final int STAND_DOWN_TICKS = 300;

    public boolean isRaidScreen() { return raidScreen; }

    public void setRaidScreen(boolean on) { this.raidScreen = on; }

    public UUID getRescuing() { return rescuing; }

    public boolean isRescuingNow() { return rescuingNow; }

    public void setRescuingNow(boolean on) { this.rescuingNow = on; }

    public void sendToRescue(UUID playerId) { this.rescuing = playerId; }

    /** Ends the rescue: drops the rescue and all targets, stands down for a while and heads home. */
    public void callOffRescue() {
        this.rescuing = null;
        this.setRescuingNow(false);
        this.clearGrudgeTarget();
        this.clearMadnessTarget();
        // Same order as callOffRaid: the targets are cleared before the mimic stands down and
        // heads home.
        this.m_6710_(null);
        this.standDown = STAND_DOWN_TICKS;
        this.goingHome = true;
    }

    private int standDown = 0;
    private static final int SELF_DEFENCE_TICKS = 600;
    /**
     * Colour given to leather worn by a mimic without a faction.
     */
    private static final int NO_FACTION_COLOR = 10511680;

    public boolean isStandingDown() { return standDown > 0; }

    public void standDownFor(int ticks) {
        // Only ever lengthens the stand-down and never shortens one already running.
        if (standDown < ticks) {
            this.standDown = ticks;
        }
    }

    /** Holds a grudge against whoever struck this mimic, unless it already has one, the striker
     *  is a mimic driven mad against it, or the striker is an ally. */
    private void defendAgainst(LivingEntity striker) {
        // Nothing happens on the client side, or when the striker is dead or is this mimic. An
        // existing grudge is never replaced.
        if (!m_9236_().f_46443_ && striker.m_6084_() && striker != this) {
            if (getGrudgeTarget() != null) {
                return;
            }
            if (striker instanceof PlayerMimic mimic) {
                // A mimic driven mad against this one is not held to a grudge.
                if (mimic.getMadnessTarget() == this) {
                    return;
                }
                if (m_9236_() instanceof ServerLevel sl
                        && FactionManager.get(sl).areAllies(m_20148_(), mimic.m_20148_())) {
                    return;
                }
            }
            setGrudgeTarget(striker, SELF_DEFENCE_TICKS);
        }
    }

    /** 0 for no or light armour, 1 for iron, chainmail or gold, 2 for diamond or netherite. */
    public int getArmorTier() {
        int best = 0;
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET}) {
            String n = m_6844_(s).m_41720_().toString().toLowerCase();
            // Item ids are matched by name, checking netherite and diamond before iron, chainmail
            // and golden. The best tier among the four slots wins.
            int r = !n.contains("netherite") && !n.contains("diamond")
                    ? !n.contains("iron") && !n.contains("chainmail") && !n.contains("golden") ? 0 : 1 : 2;
            if (r > best) {
                best = r;
            }
        }
        return best;
    }

    /** Fills empty armour slots with leather clothing and dyes leather pieces in the faction's colours. */
    private void updateFactionClothes() {
        if (m_9236_() instanceof ServerLevel sl) {
            Faction faction = FactionManager.get(sl).getFactionOf(m_20148_());
            EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
            for (int piece = 0; piece < slots.length; piece++) {
                EquipmentSlot slot = slots[piece];
                // Piece 0 to 3 follows head, chest, legs, feet, so each slot can take its own
                // faction colour.
                int color = faction == null ? NO_FACTION_COLOR : faction.getColor(piece);
                ItemStack worn = m_6844_(slot);
                // An empty slot is filled only when the mimic has a faction. Leather already worn
                // is recoloured, to the default colour when there is no faction. Other armour is
                // never touched.
                if ((worn.m_41619_() || worn.m_41720_() instanceof DyeableLeatherItem)
                        && (!worn.m_41619_() || faction != null)) {
                    ItemStack cloth = worn.m_41619_() ? new ItemStack(clothingFor(slot)) : worn;
                    if (cloth.m_41720_() instanceof DyeableLeatherItem dyeable
                            && (worn.m_41619_() || dyeable.m_41121_(cloth) != color)) {
                        dyeable.m_41115_(cloth, color);
                        if (worn.m_41619_()) {
                            m_8061_(slot, cloth);
                        }
                        // Clothing placed or dyed here is given a drop chance of zero.
                        m_21409_(slot, 0.0F);
                    }
                }
            }
        }
    }

    private static Item clothingFor(EquipmentSlot slot) {
        Item item;
        switch (slot) {
            case HEAD:
                item = Items.f_42407_;
                break;
            case CHEST:
                item = Items.f_42408_;
                break;
            case LEGS:
                item = Items.f_42462_;
                break;
            default:
                // Feet, and any slot not listed above.
                item = Items.f_42463_;
                break;
        }
        return item;
    }

    private int level = 1;
    private double xp = 0.0;
    private static final UUID LEVEL_HEALTH_ID = UUID.fromString("2f1a6c30-5b8d-4e11-9c23-7ad4e0f9b110");
    private static final UUID LEVEL_DAMAGE_ID = UUID.fromString("2f1a6c30-5b8d-4e11-9c23-7ad4e0f9b111");
    private static final UUID LEVEL_SPEED_ID = UUID.fromString("2f1a6c30-5b8d-4e11-9c23-7ad4e0f9b112");

    public int getLevel() { return level; }

    public double getXp() { return xp; }

    public double getXpToNextLevel() {
        double need = MimicLevel.xpToNext(level);
        // Reports 0 when there is no next level. Otherwise it never goes below 0.
        return need == Double.MAX_VALUE ? 0.0 : Math.max(0.0, need - xp);
    }

    public void setLevel(int newLevel) {
        this.level = MimicLevel.clampLevel(newLevel);
        // Any progress toward the next level is dropped when the level is set directly.
        this.xp = 0.0;
        applyLevelStats();
    }

    /** Adds XP and levels up as far as it reaches; returns the number of levels gained. */
    public int addXp(double amount) {
        // Nothing is gained when levelling is disabled, the amount is not positive, or the mimic
        // is already at its cap. The amount is scaled by the traits' XP factor first, and a result
        // at or below zero gains nothing.
        if (LevelConfig.enabled() && !(amount <= 0.0) && level < levelCap()) {
            amount *= traitXpFactor();
            if (amount <= 0.0) {
                return 0;
            }
            xp += amount;
            int gained = 0;
            // Carries surplus XP across several levels in one call. With needs of 50 and then 60,
            // adding 120 to 0 XP gives two levels and leaves 10 XP. A need of Double.MAX_VALUE is
            // treated as no further level.
            while (level < levelCap()) {
                double need = MimicLevel.xpToNext(level);
                if (need == Double.MAX_VALUE || xp < need) {
                    break;
                }
                xp -= need;
                level++;
                gained++;
            }
            // Stats and the level-up effects run once per call, not once per level gained.
            if (gained > 0) {
                // Traits may grant a share of the next level's XP right away.
                double head = traitSum(t -> t.levelHeadStartPct());
                if (head != 0.0 && level < levelCap()) {
                    double need = MimicLevel.xpToNext(level);
                    if (need != Double.MAX_VALUE) {
                        xp += need * head / 100.0;
                    }
                }
                applyLevelStats();
                onLevelUp(gained);
            }
            return gained;
        }
        return 0;
    }

    public int levelCap() {
        // Trait bonuses are rounded to whole levels. A negative sum lowers the cap.
        return MimicLevel.cap() + (int) Math.round(traitSum(t -> t.levelCapBonus()));
    }

    private void onLevelUp(int gained) {
        if (m_9236_() instanceof ServerLevel sl) {
            boolean milestone = MimicLevel.crossesTier(level, 25) || MimicLevel.crossesTier(level, 10)
                    || MimicLevel.crossesTier(level, 5);
            sl.m_8767_(milestone ? ParticleTypes.f_123767_ : ParticleTypes.f_123748_, m_20185_(),
                    m_20186_() + m_20206_() * 0.6, m_20189_(), milestone ? 24 : 8, 0.35, 0.5, 0.35,
                    milestone ? 0.12 : 0.02);
            sl.m_5594_(null, m_20183_(), milestone ? SoundEvents.f_12275_ : SoundEvents.f_11871_, SoundSource.NEUTRAL,
                    0.7F, milestone ? 1.0F : 1.4F);
        }
    }

    public void applyLevelStats() {
        // The usable size is set even when levelling is disabled. The level bonus is then 0, so it
        // is 27.
        inventory.setUsable(27 + levelInventoryBonus());
        if (!LevelConfig.enabled()) {
            return;
        }
        setAttributeBonus(Attributes.f_22276_, LEVEL_HEALTH_ID, "mimic level health",
                MimicTradeBonus.healthBonus(MimicTradeBonus.Who.of(this), MimicLevel.healthBonus(level)),
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22281_, LEVEL_DAMAGE_ID, "mimic level damage", levelDamageBonus(),
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22279_, LEVEL_SPEED_ID, "mimic level speed", levelMoveSpeedBonus(),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        // Health is clamped after max health may have dropped.
        if (m_21223_() > m_21233_()) {
            m_21153_(m_21233_());
        }
    }

    /** Replaces the modifier with the given id by one of the given amount; zero removes it. */
    private void setAttributeBonus(Attribute which, UUID id, String name, double amount, AttributeModifier.Operation op) {
        AttributeInstance attr = m_21051_(which);
        if (attr == null) {
            return;
        }
        AttributeModifier cur = attr.m_22111_(id);
        double have = cur == null ? 0.0 : cur.m_22218_();
        // Exact equality skips the work when nothing changed, because this runs on every update.
        if (have == amount) {
            return;
        }
        // Removing first keeps at most one modifier per id. A zero amount leaves none at all.
        if (cur != null) {
            attr.m_22120_(id);
        }
        if (amount != 0.0) {
            attr.m_22118_(new AttributeModifier(id, name, amount, op));
        }
    }

    private int teachTimer = 0;

    /** The position of a nearby mimic that can revive, or {@code null}. */
    @Nullable
    private BlockPos healerNearby() {
        if (m_9236_() instanceof ServerLevel sl) {
            // Searches a box grown by 12 blocks in each direction and returns the first healer
            // found. Captive or downed mimics never count.
            for (PlayerMimic healer : sl.m_6443_(PlayerMimic.class, m_20191_().m_82400_(12.0),
                    other -> other != this && other.m_6084_() && !other.isCaptive() && !other.isDowned())) {
                if (MimicTradeBonus.healerRevives(MimicTradeBonus.Who.of(healer))) {
                    return healer.m_20183_();
                }
            }
            return null;
        }
        return null;
    }

    /** Every 60 ticks a scholar hands XP to nearby mimics, its own students and the lowest levels first. */
    private void tickTeaching(ServerLevel level) {
        MimicTradeBonus.Who who = MimicTradeBonus.Who.of(this);
        int xp = MimicTradeBonus.scholarTeachXp(who);
        if (xp <= 0) {
            this.teachTimer = 0;
            return;
        }
        // The timer only runs while this mimic has XP to teach. It resets each time it fires,
        // including when the scholar is sleeping or captive.
        if (++teachTimer < 60) {
            return;
        }
        this.teachTimer = 0;
        if (!m_5803_() && !isCaptive()) {
            List<PlayerMimic> near = level.m_6443_(PlayerMimic.class, m_20191_().m_82400_(12.0),
                    s -> s != this && s.m_6084_() && !s.isCaptive() && !s.m_5803_());
            if (near.isEmpty()) {
                return;
            }
            // False sorts before true, so this mimic's own students come first, then the lowest
            // levels.
            near.sort(Comparator.comparing((PlayerMimic s) -> !isStudent(s.m_20148_()))
                    .thenComparingInt(PlayerMimic::getLevel));
            int taught = 0;
            int cap = MimicTradeBonus.scholarStudents(who);
            // This trait limits teaching to one student, even when the scholar's own limit is
            // higher.
            if (traitOnlyOneStudent()) {
                cap = Math.min(cap, 1);
            }
            for (PlayerMimic student : near) {
                if (taught >= cap) {
                    break;
                }
                // Only students that actually took the XP count toward the cap.
                if (MimicXp.taught(student, xp)) {
                    taught++;
                }
            }
            if (taught > 0) {
                level.m_8767_(ParticleTypes.f_123809_, m_20185_(), m_20186_() + m_20206_() * 0.8, m_20189_(), 6, 0.4,
                        0.3, 0.4, 0.02);
                IWOMod.LOGGER.info("[Scholar] {} taught {} mimic(s) {} XP each (up to {} at once)", getBaseName(),
                        Integer.valueOf(taught), Integer.valueOf(xp), Integer.valueOf(cap));
            }
        }
    }

    private void tickTradeEffects() {
        MimicTradeBonus.Who who = MimicTradeBonus.Who.of(this);
        int resist = MimicTradeBonus.stableMountedResistance(who);
        // A negative value means no resistance. The effect lasts 40 ticks and is reapplied by each
        // call while mounted.
        if (resist >= 0 && m_20159_()) {
            m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, resist, true, false));
        }
        if (MimicTradeBonus.explorerJumpBoost(who)) {
            m_7292_(new MobEffectInstance(MobEffects.f_19603_, 40, 1, true, false));
        }
    }

    /** Multiplier on work durations; never below 0.1. */
    public double workTimeFactor() {
        double fromLevel = LevelConfig.enabled()
                ? MimicTradeBonus.workTimeFactor(MimicTradeBonus.Who.of(this), MimicLevel.workTimeFactor(level)) : 1.0;
        if (LevelConfig.enabled()) {
            if (traitLocks(MimicTrait.Curve.WORK)) {
                fromLevel = 1.0;
            } else {
                // Each level after the first cuts the factor by the traits' percent. With a base
                // of 0.8 at level 11 and 2 percent per level, the factor becomes 0.8 - 0.2 = 0.6.
                double own = (level - 1) * traitSum(t -> t.perLevelWorkPct()) / 100.0;
                fromLevel = Math.max(0.1, fromLevel - own);
            }
        }
        // Both floors hold: the level part and the final product never drop below 0.1.
        return Math.max(0.1, fromLevel * traitWorkFactor());
    }

    public int scaleWorkTicks(int ticks) {
        // Zero and negative durations pass through unscaled. A positive one never rounds down to
        // 0, so 100 ticks at 0.6 becomes 60.
        if (ticks <= 0) {
            return ticks;
        }
        return Math.max(1, (int) Math.round(ticks * workTimeFactor()));
    }

    public double levelDamageBonus() {
        if (!LevelConfig.enabled()) {
            return 0.0;
        }
        double own = (level - 1) * traitSum(t -> t.perLevelDamage());
        return MimicTradeBonus.damageBonus(MimicTradeBonus.Who.of(this), MimicLevel.damageBonus(level)) + own;
    }

    public double levelMoveSpeedBonus() {
        if (!LevelConfig.enabled()) {
            return 0.0;
        }
        if (traitLocks(MimicTrait.Curve.SPEED)) {
            return 0.0;
        }
        double own = (level - 1) * traitSum(t -> t.perLevelSpeedPct()) / 100.0;
        return MimicTradeBonus.moveSpeedBonus(MimicTradeBonus.Who.of(this), MimicLevel.moveSpeedBonus(level)) + own;
    }

    public int packSlots() {
        // Never fewer than 3 slots, whatever the bonuses add up to.
        return Math.max(3, 27 + levelInventoryBonus() + traitInvSlots());
    }

    public int levelInventoryBonus() {
        if (!LevelConfig.enabled()) {
            return 0;
        }
        if (traitLocks(MimicTrait.Curve.INVENTORY)) {
            return 0;
        }
        int base = MimicTradeBonus.inventoryBonus(MimicTradeBonus.Who.of(this), MimicLevel.inventoryBonus(level));
        double pct = traitSum(t -> t.levelInvPct());
        if (pct != 0.0) {
            // A trait percent scales the level bonus and is rounded. For example, 4 slots at +50
            // becomes 6.
            base = (int) Math.round(base * (1.0 + pct / 100.0));
        }
        // Keeps at least one of the 27 base slots usable.
        return Math.max(-26, base);
    }

    public int levelHireCostBonus() {
        if (!LevelConfig.enabled()) {
            return 0;
        }
        return MimicTradeBonus.hireCostBonus(MimicTradeBonus.Who.of(this), MimicLevel.hireCostBonus(level));
    }

    public int levelLoyaltyCushion() {
        if (!LevelConfig.enabled()) {
            return 0;
        }
        return MimicTradeBonus.loyaltyCushion(MimicTradeBonus.Who.of(this), MimicLevel.loyaltyCushion(level));
    }

    private static final UUID WARRIOR_VIGOR_ID = UUID.fromString("7c1d4e20-9a3b-4c5d-8e6f-0a1b2c3d4e5f");

    public void refreshVigor() {
        updateWarriorVigor();
    }

    /** Warriors get extra max health by armour tier: +10 for tier 1, +20 for tier 2. */
    private void updateWarriorVigor() {
        AttributeInstance attr = m_21051_(Attributes.f_22276_);
        if (attr == null) {
            return;
        }
        double bonus;
        if (militaryClass == MilitaryClass.WARRIOR) {
            switch (getArmorTier()) {
                case 1:
                    bonus = 10.0;
                    break;
                case 2:
                    bonus = 20.0;
                    break;
                default:
                    bonus = 0.0;
                    break;
            }
        } else {
            bonus = 0.0;
        }
        // The modifier is kept only for a positive bonus. A non-warrior or light armour ends up
        // with none.
        double want = bonus;
        AttributeModifier cur = attr.m_22111_(WARRIOR_VIGOR_ID);
        double have = cur == null ? 0.0 : cur.m_22218_();
        if (have == want) {
            return;
        }
        if (cur != null) {
            attr.m_22120_(WARRIOR_VIGOR_ID);
        }
        if (want > 0.0) {
            attr.m_22118_(new AttributeModifier(WARRIOR_VIGOR_ID, "warrior vigor", want,
                    AttributeModifier.Operation.ADDITION));
        }
        // Only a growing bonus heals, and only by the difference. Going from tier 0 to tier 2
        // heals 20. A shrinking bonus heals nothing, and health is clamped below.
        if (want > have) {
            m_5634_((float) (want - have));
        }
        if (m_21223_() > m_21233_()) {
            m_21153_(m_21233_());
        }
    }

    /** Sums the bonuses of the traits whose condition holds, plus received auras, into their modifiers. */
    private void updateConditionalTraits() {
        double hp = 0.0;
        double dmg = 0.0;
        double spd = 0.0;
        double rng = 0.0;
        double arm = 0.0;
        double knock = 0.0;
        double aspeed = 0.0;
        // When traits are disabled, on the client, or with no traits, every sum stays zero. The
        // modifiers below are then removed rather than left stale.
        if (TraitConfig.enabled() && m_9236_() instanceof ServerLevel && !traits.all().isEmpty()) {
            for (MimicTrait t : traits.all()) {
                MimicTrait.When w = t.when();
                if (w != null && whenHolds(t)) {
                    hp += t.hp();
                    dmg += t.damage();
                    spd += t.speedFactor();
                    rng += t.followRange();
                    arm += t.armor();
                    knock += t.knockback();
                    // Attack speed is configured as a percent and applied as a total multiplier.
                    // For example, 20 becomes 0.2.
                    aspeed += t.attackSpeedPct() / 100.0;
                }
            }
            spd += auraSpeedPct() / 100.0;
            dmg += auraDamage();
        }
        setAttributeBonus(Attributes.f_22276_, COND_HEALTH_ID, "mimic trait (conditional) health", hp,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22281_, COND_DAMAGE_ID, "mimic trait (conditional) damage", dmg,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22279_, COND_SPEED_ID, "mimic trait (conditional) speed", spd,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        setAttributeBonus(Attributes.f_22277_, COND_RANGE_ID, "mimic trait (conditional) sight", rng,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22284_, COND_ARMOR_ID, "mimic trait (conditional) armour", arm,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22278_, COND_KNOCK_ID, "mimic trait (conditional) knockback", knock,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22283_, COND_ASPEED_ID, "mimic trait (conditional) attack speed", aspeed,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        // The sight cap and trait floors run after all modifiers are set, so they see the final
        // values.
        enforceSightCap();
        enforceTraitFloors();
        // Health is clamped after max health may have dropped.
        if (m_21223_() > m_21233_()) {
            m_21153_(m_21233_());
        }
    }

    public int traitDevotionAt() {
        // The base is 150. Trait values are rounded and added, and may be negative.
        return 150 + (int) Math.round(traitSum(t -> t.devotionAt()));
    }

    public int traitDevotionLapse() {
        // The base is 50. Trait values are rounded and added, and may be negative.
        return 50 + (int) Math.round(traitSum(t -> t.devotionLapse()));
    }

    /** Auras by sender: work, speed, xp, damage, and the tick they expire at. */
    private final Map<UUID, double[]> auras = new HashMap<>();

    public void receiveAura(UUID from, double work, double speed, double xp, double damage) {
        // Each sender keeps one aura, overwritten on each send. It lasts 60 ticks from receipt
        // unless renewed.
        auras.put(from, new double[]{work, speed, xp, damage, f_19797_ + 60});
    }

    /** Sums one value over the live auras, dropping expired ones. */
    private double auraSum(int idx) {
        if (auras.isEmpty()) {
            return 0.0;
        }
        double total = 0.0;
        Iterator<double[]> it = auras.values().iterator();
        while (it.hasNext()) {
            double[] v = it.next();
            // An aura still counts on the tick it expires at and is dropped after that. Expired
            // entries are only cleaned up here.
            if (v[4] < f_19797_) {
                it.remove();
                continue;
            }
            total += v[idx];
        }
        return total;
    }

    public double auraWorkPct() { return auraSum(0); }

    public double auraSpeedPct() { return auraSum(1); }

    public double auraXpPct() { return auraSum(2); }

    public double auraDamage() { return auraSum(3); }

}
