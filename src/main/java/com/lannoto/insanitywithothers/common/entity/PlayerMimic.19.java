package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicPreferences;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicRosterData;
import com.lannoto.insanitywithothers.common.entity.social.MimicTrait;
import com.lannoto.insanitywithothers.common.entity.social.MimicTraits;
import com.lannoto.insanitywithothers.common.entity.social.SocialTemperament;
import com.lannoto.insanitywithothers.core.TraitConfig;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class PlayerMimic extends PathfinderMob {

    private MimicRole role = MimicRole.FARMER;

    /** Which military class was rolled, if any. NONE otherwise. */
    private MilitaryClass militaryClass = MilitaryClass.NONE;

    /** Social temperament, fed into the preference roll. */
    private SocialTemperament temperament = SocialTemperament.GROUP_DWELLER;

    /** The player this mimic has taken work from, if hired. */
    @Nullable private java.util.UUID employerId = null;

    /** Whether the mimic holds a devotion contract with its employer; set and cleared in checkDevotion(). */
    private boolean devotionContract = false;
    /** Whether the unhappy-employer warning has already been sent. */
    private boolean warnedUnhappy = false;

    /**
     * Per-player relationship score. A player without an entry reads as
     * {@link #relationshipBaseline}.
     */
    private final Map<java.util.UUID, Integer> playerRelationships = new HashMap<>();
    /**
     * Baseline goodwill assumed toward a player this mimic hasn't met yet (no explicit map
     * entry).
     */
    private int relationshipBaseline = 0;

    @Nullable private Player lastHurtByPlayerRef = null;
    private MimicPreferences preferences = null;
    private boolean prefsAssigned = false;

    private boolean sleptTonight = false;
    private boolean sleptAlone = false;

    /** Fractional remainder kept by {@link #accrueRelationship}. */
    private final java.util.Map<java.util.UUID, Float> relationshipCarry = new java.util.HashMap<>();

    /** Per-player fractional carry for trait-scaled relationship changes. */
    private final java.util.Map<java.util.UUID, Float> traitRelCarry = new java.util.HashMap<>();

    /**
     * Adds fractional points to the player's carry and returns the whole points taken out
     * of it (0 if none accrued yet).
     */
    public int accrueRelationship(@Nullable java.util.UUID player, float points) {
        if (player == null) return 0;
        // Truncation runs toward zero, so the carry keeps the sign of the running total. For
        // example, carry 0.4 plus 0.8 gives 1.2, which returns 1 and keeps 0.2. Carry -0.5 plus
        // -0.8 gives -1.3, which returns -1 and keeps -0.3.
        float total = relationshipCarry.getOrDefault(player, 0f) + points;
        int whole = (int) total;
        relationshipCarry.put(player, total - whole);
        return whole;
    }

    /** Relationship with a player (baseline if unknown). Null → the baseline. */
    public int getPlayerRelationship(@Nullable java.util.UUID player) {
        if (player == null) return relationshipBaseline;
        return playerRelationships.getOrDefault(player, relationshipBaseline);
    }

    /** Relationship with a player (baseline if unknown). Null → the baseline. */
    public int getPlayerRelationship(@Nullable Player player) {
        return getPlayerRelationship(player == null ? null : player.m_20148_());
    }

    public java.util.Map<java.util.UUID, Integer> getPlayerRelationships() {
        // This is a read-only view, so callers see later changes but cannot write through it.
        return java.util.Collections.unmodifiableMap(playerRelationships);
    }

    /** The relationship this mimic assumes toward a player it has never met (see field). */
    public int getRelationshipBaseline() { return relationshipBaseline; }

    public void setRelationshipBaseline(int value) {
        // The baseline is kept within -200..200; for example, 250 is stored as 200.
        relationshipBaseline = Math.max(-200, Math.min(200, value));
    }

    /**
     * The relationship with whichever player is closest within {@code range} (the
     * baseline if none).
     */
    public int nearestPlayerRelationship(double range) {
        return getPlayerRelationship(m_9236_().m_45930_(this, range));
    }

    public void resetRelationships() {
        // The fractional carries go too, so leftover fractions from before the reset can't tip the
        // first new points into a whole point.
        playerRelationships.clear();
        relationshipCarry.clear();
        traitRelCarry.clear();
        relationshipBaseline = 0;
    }

    /** Change the relationship with a player. Null players are ignored. */
    public void adjustPlayerRelationship(@Nullable Player player, int d) {
        if (player != null) adjustPlayerRelationship(player.m_20148_(), d);
    }

    public void adjustPlayerRelationship(@Nullable java.util.UUID player, int d) {
        if (player == null) return;
        // d is replaced by its trait-scaled value before the clamp, so the clamp applies to the
        // scaled change.
        d = traitScaleRelationshipGain(player, d);
        int current = getPlayerRelationship(player);
        // Clamped to the trait-dependent bounds (see traitRelBounds).
        int[] bounds = traitRelBounds();
        // bounds[0] is the floor and bounds[1] the ceiling. The entry is written even when d nets
        // to zero, so a player touched once stops following later baseline changes.
        int updated = Math.max(bounds[0], Math.min(bounds[1], current + d));
        playerRelationships.put(player, updated);
        // Record the new value in the server-wide roster data.
        if (updated != current && m_9236_() instanceof ServerLevel sl) {
            MimicRosterData.get(sl).updateRelationship(player, m_20148_(), updated);
        }
        // A change toward the employer may earn or lapse the devotion contract.
        if (updated != current && player.equals(employerId)) {
            checkDevotion();
        }
    }

    /**
     * Re-read the devotion contract against the employer's current relationship: it
     * lapses at or below traitDevotionLapse(), and is earned at or above traitDevotionAt()
     * when Loyalty.devotedTo agrees. The employer is told about either change.
     */
    private void checkDevotion() {
        // A mimic that isn't hired carries no contract.
        if (!isHired()) {
            devotionContract = false;
            return;
        }
        int toward = getPlayerRelationship(employerId);
        boolean lapse = devotionContract && toward <= traitDevotionLapse();
        boolean gain = !devotionContract && com.lannoto.insanitywithothers.common.entity.social.Loyalty.devotedTo(this, employerId) && toward >= traitDevotionAt();
        if (!lapse && !gain) return;
        // A lapse is only possible while a contract is held and a gain only while none is held, so
        // both can't be true at once. Assigning gain covers both cases: true on a gain, false on a
        // lapse.
        devotionContract = gain;
        warnedUnhappy = false;
        // The contract state and the warning reset are already committed here; a missing employer
        // or an offline one only skips the chat message.
        if (employerId == null || !(m_9236_() instanceof ServerLevel sl)) return;
        ServerPlayer boss = sl.m_7654_().m_6846_().m_11259_(employerId);
        if (boss == null) return;
        boss.m_5661_(Component.m_237110_(gain ? "chat.insanitywithothers.hire.devotion_earned" : "chat.insanitywithothers.hire.devotion_lapsed", getBaseName()), false);
    }

    /** Whether this mimic counts {@code player} a friend (relationship ≥ +50). */
    public boolean isPlayerFriend(@Nullable java.util.UUID player) {
        // The friend threshold applies to the stored or baseline value, so a baseline of 50 or
        // more makes every unmet player a friend.
        return player != null && getPlayerRelationship(player) >= 50;
    }

    public boolean isPlayerFriend(@Nullable Player player) {
        return player != null && isPlayerFriend(player.m_20148_());
    }

    public void m_6598_(@Nullable Player p) {
        lastHurtByPlayerRef = p;
    }

    @Nullable
    public Player getLastHurtByPlayerRef() {
        return lastHurtByPlayerRef;
    }

    public void markAggressor(LivingEntity e) {
        m_6703_(e);
    }

    public MimicPreferences ensurePreferences() {
        // Preferences are rolled lazily on first request and then kept, so a later change of role
        // or temperament does not re-roll them.
        if (preferences == null) {
            preferences = MimicPreferences.roll(role, temperament, getPersonality(), m_217043_());
            prefsAssigned = true;
        }
        return preferences;
    }

    @Nullable public MimicPreferences getPreferences() { return preferences; }

    // ─── Mimic Traits (common/entity/social/MimicTrait) ────────────────────────
    private final MimicTraits traits = new MimicTraits();
    private static final int NEVER_ASKED = -1000;

    /** This mimic's traits. Unrolled until {@link #ensureTraits} runs. */
    public MimicTraits traits() { return traits; }

    /** Does it have this trait? False when the kill switch is thrown. */
    public boolean hasTrait(MimicTrait t) {
        // A rolled trait still reads as absent while the kill switch is thrown.
        return TraitConfig.enabled() && traits.has(t);
    }

    /** Server-side trait roll. A no-op once rolled. */
    public void ensureTraits() {
        if (traits.isRolled()) return;
        // Client copies never roll, so the traits stay unrolled there unless filled some other
        // way.
        if (!(m_9236_() instanceof ServerLevel)) return; // only rolled on the server
        // Stats are applied and the birth logged only when roll reports true.
        if (traits.roll(role, militaryClass, m_217043_())) {
            applyTraitStats();
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Traits] {} ({}{}) was born with: {}{}",
                    getLogName(), role,
                    militaryClass != null && militaryClass != MilitaryClass.NONE ? "/" + militaryClass : "",
                    traits.describe(),
                    traits.isShortOfUnique() ? "  — ⚠ NO ROLE TRAIT: the " + role
                            + " pool is empty, so its guaranteed unique could not be drawn" : "");
        }
    }

    // ─── Trait levers (common/entity/social/MimicTrait) ────────────────────────
    // Every lever degrades to a neutral when the kill switch is thrown.

    /** Sum a per-trait value over the traits whose condition currently holds.
     *  Guarded against re-entry: a condition (FLEEING) that asks for a lever value
     *  from inside traitSum gets 0 for the inner call. */
    private double traitSum(java.util.function.ToDoubleFunction<MimicTrait> get) {
        if (!TraitConfig.enabled()) return 0;
        // The busy flag makes nested lever reads return 0 instead of recursing. The warning is
        // logged once per mimic instance, and the finally block clears the flag even if a getter
        // throws.
        if (traitSumBusy) {
            if (!traitReentryLogged) {
                traitReentryLogged = true;
                com.lannoto.insanitywithothers.IWOMod.LOGGER.warn(
                        "[Traits] {} asked a trait lever from inside a trait condition (FLEEING?) "
                                + "— the inner answer is 0, the mimic's value without its traits",
                        getBaseName());
            }
            return 0;
        }
        traitSumBusy = true;
        try {
            double sum = 0;
            for (MimicTrait t : traits.all()) {
                if (!whenHolds(t)) continue;
                sum += get.applyAsDouble(t);
            }
            return sum;
        } finally {
            traitSumBusy = false;
        }
    }
    private boolean traitSumBusy;
    private boolean traitReentryLogged;

    // Answers for whenHolds() conditions that scan the world or the inventory are
    // cached for 20 ticks, each on its own timestamp field.
    private boolean companyCached; private int companyCachedAt = -1000;
    private boolean bookCached; private int bookCachedAt = -1000;
    private boolean plantCached; private int plantCachedAt = -1000;
    private boolean outsiderCached; private int outsiderCachedAt = -1000;
    private boolean thiefCached; private int thiefCachedAt = -1000;
    private boolean forestCached; private int forestCachedAt = -1000;
    // One shared animal scan feeds both ANIMALS_NEAR and BIG_ANIMALS_NEAR.
    private boolean beastNear, beastBigNear; private int beastCachedAt = -1000;
    private boolean crampedCached; private int crampedCachedAt = -1000;
    private boolean loadCached; private int loadCachedAt = -1000;
    private static final int CRAMPED_HEADROOM = 3;
    // Time-window conditions — read straight off the mimic's own attack/theft timestamps,
    // seeded far enough back that a fresh mimic fails both (nothing "just" happened).
    private int lastSwingTick = -1 << 30;
    private int lastTheftTick = -1 << 30;
    /** Mined goods (ores, raw ores, stone-type blocks, coal, gravel), by registry path. */
    private static boolean isMinedGoods(ItemStack s) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(s.m_41720_());
        // Only the registry path is compared and the namespace is ignored, so an item from any mod
        // with a matching path counts.
        return id != null && (id.m_135815_().endsWith("_ore") || id.m_135815_().startsWith("raw_")
                || id.m_135815_().equals("cobblestone") || id.m_135815_().equals("stone")
                || id.m_135815_().contains("deepslate") || id.m_135815_().equals("cobbled_deepslate")
                || id.m_135815_().equals("coal") || id.m_135815_().equals("gravel")
                || id.m_135815_().equals("andesite") || id.m_135815_().equals("diorite")
                || id.m_135815_().equals("granite") || id.m_135815_().equals("tuff"));
    }

    /** Whether the trait's condition holds right now. A trait without a condition always holds. */
    public boolean whenHolds(MimicTrait t) {
        // A null trait never holds, while a trait with no condition always does.
        if (t == null) return false;
        MimicTrait.When w = t.when();
        if (w == null) return true;
        if (w == MimicTrait.When.TODAY) {
            // Only if the trait was rolled into today's procs on waking.
            return dayProcs.contains(t);
        }
        switch (w) {
            case NIGHT: case DAY: {
                if (m_9236_() instanceof ServerLevel sl) {
                    // Day time keeps counting across days, so the modulo brings it back into one
                    // 24000-tick day.
                    boolean night = sl.m_46468_() % 24000 >= 12541; // vanilla day/night split
                    return w == MimicTrait.When.NIGHT ? night : !night;
                }
                return false;
            }
            case RIDING:    return m_20159_();
            case ON_FOOT:   return !m_20159_();
            case RAINING:   return m_9236_().m_46471_();
            // Underground and sheltered both need no sky view and split at y 55. High up starts at
            // 65, so an open-sky position between 55 and 65 matches none of the three.
            case UNDERGROUND: return !m_9236_().m_45527_(m_20183_()) && m_20186_() < 55.0;
            case HIGH_UP:   return m_20186_() >= 65.0;
            case ANIMALS_NEAR:
            case BIG_ANIMALS_NEAR: {
                // One shared 12-block scan, cached 20 ticks.
                if (f_19797_ - beastCachedAt > 20) {
                    beastNear = false;
                    beastBigNear = false;
                    if (m_9236_() instanceof ServerLevel sl) {
                        for (net.minecraft.world.entity.animal.Animal a : sl.m_6443_(
                                net.minecraft.world.entity.animal.Animal.class,
                                m_20191_().m_82400_(12), net.minecraft.world.entity.LivingEntity::m_6084_)) {
                            // "near" means within 10 blocks, not just anywhere in the scan box
                            if (a.m_20280_(this) <= 100.0) beastNear = true;
                            // Size is tested on every animal in the scan box, not only those
                            // within 10 blocks. A big animal 11 blocks away still sets
                            // BIG_ANIMALS_NEAR while ANIMALS_NEAR stays false.
                            if (a.m_20206_() >= 1.3f) beastBigNear = true;
                            // The scan stops early once both answers are known.
                            if (beastNear && beastBigNear) break;
                        }
                    }
                    beastCachedAt = f_19797_;
                }
                return w == MimicTrait.When.ANIMALS_NEAR ? beastNear : beastBigNear;
            }
            case METAL_ARMOUR: return getArmorTier() >= 1;
            case ORDER_OTHER: return isHired() && getHireOrder() != HireOrder.CRAFT;
            // Dividing health by max health is guarded against a zero max. cowardice() may itself
            // read a lever, which the re-entry guard in traitSum answers with 0.
            case FLEEING:   return m_21233_() > 0 && m_21223_() / m_21233_() <= cowardice();
            case HOLDING_BOOK: {
                if (f_19797_ - bookCachedAt > 20) {
                    bookCached = false;
                    MimicInventory inv = getInventory();
                    // The scan stops at the first book found.
                    for (int i = 0; i < inv.m_6643_() && !bookCached; i++) {
                        ItemStack s = inv.m_8020_(i);
                        bookCached = !s.m_41619_() && (s.m_150930_(Items.f_42517_)
                                || s.m_150930_(Items.f_42615_) || s.m_150930_(Items.f_42614_)
                                || s.m_150930_(Items.f_42690_) || s.m_150930_(Items.f_42750_));
                    }
                    bookCachedAt = f_19797_;
                }
                return bookCached;
            }
            case NEAR_PLANTS: {
                // Any plant around the feet, sampled every other block, cached 20 ticks.
                if (f_19797_ - plantCachedAt > 20) {
                    plantCached = false;
                    net.minecraft.core.BlockPos c = m_20183_();
                    plantScan:
                    for (int dx = -4; dx <= 4; dx += 2)
                        for (int dz = -4; dz <= 4; dz += 2)
                            for (int dy = -1; dy <= 2; dy++) {
                                net.minecraft.world.level.block.state.BlockState st =
                                        m_9236_().m_8055_(c.m_7918_(dx, dy, dz));
                                if (com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers.isPlant(st)
                                        || st.m_60713_(net.minecraft.world.level.block.Blocks.f_50440_)) {
                                    plantCached = true;
                                    break plantScan;
                                }
                            }
                    plantCachedAt = f_19797_;
                }
                return plantCached;
            }
            case OUTSIDERS_NEAR: {
                // Another living mimic within 10 blocks that isn't a cook or a waiter.
                if (f_19797_ - outsiderCachedAt > 20) {
                    outsiderCached = false;
                    if (m_9236_() instanceof ServerLevel sl) {
                        outsiderCached = !sl.m_6443_(PlayerMimic.class, m_20191_().m_82400_(10),
                                o -> o != this && o.m_6084_() && o.getRole() != MimicRole.COOK && o.getRole() != MimicRole.WAITER).isEmpty();
                    }
                    outsiderCachedAt = f_19797_;
                }
                return outsiderCached;
            }
            case THIEF_NEAR: {
                // Another living mimic within 12 blocks that is currently wanted.
                if (f_19797_ - thiefCachedAt > 20) {
                    thiefCached = false;
                    if (m_9236_() instanceof ServerLevel sl) {
                        thiefCached = !sl.m_6443_(PlayerMimic.class, m_20191_().m_82400_(12),
                                o -> o != this && o.m_6084_() && o.isWanted()).isEmpty();
                    }
                    thiefCachedAt = f_19797_;
                }
                return thiefCached;
            }
            case IN_FOREST: {
                // A block in either of the two forest block tags around and above the mimic.
                if (f_19797_ - forestCachedAt > 20) {
                    forestCached = false;
                    net.minecraft.core.BlockPos c = m_20183_();
                    canopyScan:
                    for (int dx = -5; dx <= 5; dx += 2)
                        for (int dz = -5; dz <= 5; dz += 2)
                            for (int dy = -1; dy <= 4; dy += 2) {
                                net.minecraft.world.level.block.state.BlockState st =
                                        m_9236_().m_8055_(c.m_7918_(dx, dy, dz));
                                if (st.m_204336_(net.minecraft.tags.BlockTags.f_13106_)
                                        || st.m_204336_(net.minecraft.tags.BlockTags.f_13035_)) {
                                    forestCached = true;
                                    break canopyScan;
                                }
                            }
                    forestCachedAt = f_19797_;
                }
                return forestCached;
            }
            case HOT_BIOME: return m_9236_().m_204166_(m_20183_()).m_203334_().m_47554_() >= 1.0f;
            case AXE_IN_HAND: return m_21205_().m_41720_() instanceof net.minecraft.world.item.AxeItem;
            case SHELTERED: return !m_9236_().m_45527_(m_20183_()) && m_20186_() >= 55.0;
            case UNHIRED:   return !isHired();
            case HAS_FRIEND: {
                // A player friend, or else any friend among its relations.
                for (int v : playerRelationships.values()) if (v >= 50) return true;
                return getRelations() != null && getRelations().hasAnyFriend();
            }
            case JUST_ATTACKED: return f_19797_ - lastSwingTick < 100;   // ~5s
            case JUST_STOLE:    return f_19797_ - lastTheftTick < 1200;  // ~60s
            case CRAMPED: {
                // A solid block that isn't in the leaf-side tag within CRAMPED_HEADROOM
                // blocks above the feet.
                if (f_19797_ - crampedCachedAt > 20) {
                    crampedCached = false;
                    net.minecraft.core.BlockPos c = m_20183_();
                    // Only the 1..3 blocks straight above the feet are tested; the block at the
                    // feet itself is not.
                    for (int dy = 1; dy <= CRAMPED_HEADROOM; dy++) {
                        net.minecraft.world.level.block.state.BlockState st =
                                m_9236_().m_8055_(c.m_6630_(dy));
                        if (!st.m_60795_() && !st.m_204336_(net.minecraft.tags.BlockTags.f_13035_)
                                && st.m_60804_(m_9236_(), c.m_6630_(dy))) {
                            crampedCached = true;
                            break;
                        }
                    }
                    crampedCachedAt = f_19797_;
                }
                return crampedCached;
            }
            case HEAVY_LOAD: {
                // More than half of the occupied slots hold heavy goods: items in one of
                // three item tags, or mined goods.
                if (f_19797_ - loadCachedAt > 20) {
                    MimicInventory inv = getInventory();
                    int carried = 0, heavy = 0;
                    for (int i = 0; i < inv.m_6643_(); i++) {
                        ItemStack s = inv.m_8020_(i);
                        if (s.m_41619_()) continue;
                        carried++;
                        if (s.m_204117_(net.minecraft.tags.ItemTags.f_13165_)
                                || s.m_204117_(net.minecraft.tags.ItemTags.f_13160_)
                                || s.m_204117_(net.minecraft.tags.ItemTags.f_13166_)
                                || isMinedGoods(s)) {
                            heavy++;
                        }
                    }
                    // Heavy must be a strict majority of occupied slots. For example, 3 of 5 gives
                    // 6 > 5 (true), 2 of 4 gives 4 > 4 (false), and an empty inventory gives
                    // false.
                    loadCached = carried > 0 && heavy * 2 > carried;
                    loadCachedAt = f_19797_;
                }
                return loadCached;
            }
            case COMPANY:   case ALONE: {
                // hasMimicCompany(), cached 20 ticks; ALONE is its negation.
                if (f_19797_ - companyCachedAt > 20) {
                    companyCached = hasMimicCompany();
                    companyCachedAt = f_19797_;
                }
                // The cached company answer is returned as is for COMPANY and negated for ALONE.
                return (w == MimicTrait.When.COMPANY) == companyCached;
            }
            case MINING:
            case FARMING:
            case CHOPPING:
            case FISHING:
            case COOKING:
            case CRAFTING:
            case SMITHING:
            case BUILDING:
            case HEALING:
            case ANIMALS:
            case TRADING:
            case PERFORMING:
                return currentActivity() == w;
            default: break; // hire-order conditions are answered below
        }
        // A hired mimic's assignment; an unhired mimic has no order to read.
        if (!isHired()) return false;
        HireOrder order = getHireOrder();
        return switch (w) {
            case ORDER_GUARD  -> order == HireOrder.GUARD;
            case ORDER_GATHER -> order == HireOrder.GATHER;
            case ORDER_HAUL   -> order == HireOrder.HAUL;
            case ORDER_CRAFT  -> order == HireOrder.CRAFT;
            default -> false;
        };
    }

    /** Traits that came up on today's wake roll (the TODAY condition). */
    private final EnumSet<MimicTrait> dayProcs = EnumSet.noneOf(MimicTrait.class);
    private static final double XP_FLOOR = 0.1;

    /** Going to bed clears today's procs and notes whether another mimic sleeps within 20 blocks. */
    @Override
    public void m_5802_(BlockPos pos) {
        // Going to bed drops today's procs, so a TODAY trait ends at bedtime rather than at the
        // next wake roll.
        dayProcs.clear();
        sleptTonight = true;
        // Off the server, a mimic always counts as sleeping alone.
        sleptAlone = !(m_9236_() instanceof ServerLevel ssl)
                || ssl.m_6443_(PlayerMimic.class, m_20191_().m_82400_(20.0), o -> o != this && o.m_6084_()).isEmpty();
        super.m_5802_(pos);
    }

    /** Runs the wake roll for a mimic that has gone a full day without sleeping. */
    private void tickMorningFallback() {
        // Sleeping mimics never take this path, because going to bed clears the day's procs and
        // waking is expected to roll instead.
        if (!m_5803_() && m_9236_() instanceof ServerLevel sl) {
            // With the kill switch thrown or no traits, no stamp is written at all.
            if (!TraitConfig.enabled() || traits.all().isEmpty()) return;
            CompoundTag tag = getPersistentData();
            long now = sl.m_46468_();
            // A stamp later than the current time, for example after the time was set back, counts
            // as unusable and is re-seeded. Otherwise the fallback fires once 24000 ticks have
            // passed since the last roll.
            if (tag.m_128441_("IWOLastWakeRoll") && tag.m_128454_("IWOLastWakeRoll") <= now) {
                if (now - tag.m_128454_("IWOLastWakeRoll") >= 24000L) {
                    IWOMod.LOGGER.info("[Traits] {} had a morning without a bed", getLogName());
                    rollWakeTraits();
                }
                return;
            }
            // No usable stamp yet: seed one half a day back.
            tag.m_128356_("IWOLastWakeRoll", now - 12000L);
        }
    }

    /** The morning roll: daily sanity, then each trait's wake chance. */
    private void rollWakeTraits() {
        if (!TraitConfig.enabled()) return;
        if (m_9236_() instanceof ServerLevel sl) {
            CompoundTag tag = getPersistentData();
            long now = sl.m_46468_();
            if (tag.m_128441_("IWOLastWakeRoll")) {
                long last = tag.m_128454_("IWOLastWakeRoll");
                // At most one roll per half day.
                if (now >= last && now - last < 12000L) return;
            }
            // The stamp is written before any effects apply. Off the server no stamp is kept, so
            // the half-day gate does not apply there.
            tag.m_128356_("IWOLastWakeRoll", now);
        }
        dayProcs.clear();
        pushDailyAura();
        double perDay = traitSum(t -> t.sanityPerDay());
        if (perDay != 0.0) addSanity((float) perDay);
        for (MimicTrait t : traits.all()) {
            // The random value is 0..99, so wakeChance reads as a percent. For example, 25 fires
            // on 25 of 100 values, and 100 or more always fires.
            if (t.wakeChance() > 0 && m_217043_().m_188503_(100) < t.wakeChance()) {
                // Traits that skip orders or use the TODAY condition go into dayProcs and last the
                // day. All others apply their wake effect once and are not kept.
                if (!t.skipsOrders() && t.when() != MimicTrait.When.TODAY) {
                    // One-off wake effects.
                    if (t.wakeFlower()) {
                        Item[] flowers = {Items.f_41939_, Items.f_41940_, Items.f_41949_, Items.f_41942_,
                                Items.f_41948_, Items.f_41943_};
                        inventory.add(flowers[m_217043_().m_188503_(flowers.length)], 1);
                    }
                    if (t.wakeSanity() != 0.0) addSanity((float) t.wakeSanity());
                    if (t.wakeHealth() != 0.0) {
                        // Health after a wake effect stays within 1..max health, so this can never
                        // kill. For example, health 3 with wakeHealth -5 ends at 1.
                        m_21153_((float) Math.max(1.0, Math.min(m_21233_(), m_21223_() + t.wakeHealth())));
                    }
                    IWOMod.LOGGER.info("[Traits] {} woke up with {}", getLogName(), t.key());
                    continue;
                }
                // Traits that last the day hold under the TODAY condition.
                dayProcs.add(t);
                IWOMod.LOGGER.info("[Traits] {} got out of bed {}", getLogName(), t.key());
            }
        }
    }

    /** Whether any trait matching {@code has} currently holds. */
    public boolean traitFlag(Predicate<MimicTrait> has) {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) {
            if (has.test(t) && whenHolds(t)) return true;
        }
        return false;
    }

    public double traitPercent(ToDoubleFunction<MimicTrait> get) {
        return traitSum(get);
    }

    /** Own and aura work percentages combined, clamped to 0.1..3. */
    public double traitWorkFactor() {
        // A positive workPct lowers the factor and a negative one raises it. For example, own 20
        // and aura 10 give 0.8 × 0.9 = 0.72.
        double own = 1.0 - traitSum(t -> t.workPct()) / 100.0;
        double them = 1.0 - auraWorkPct() / 100.0;
        return Math.min(3.0, Math.max(0.1, own * them));
    }

    public double traitXpFactor() {
        // Own and aura bonuses multiply; for example, +50% and +20% give 1.5 × 1.2 = 1.8. The
        // result never drops below XP_FLOOR.
        return Math.max(XP_FLOOR, (1.0 + traitSum(t -> t.xpPct()) / 100.0) * (1.0 + auraXpPct() / 100.0));
    }

    public double traitSanityFactor() {
        // For example, 30% resistance gives 0.7, and 100% or more gives 0.
        return Math.max(0.0, 1.0 - traitSum(t -> t.sanityResistPct()) / 100.0);
    }

    public int traitHireCost() {
        // Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
        return (int) Math.round(traitSum(t -> t.hireCost()));
    }

    public int traitLoyaltyPerDay() {
        return (int) Math.round(traitSum(t -> t.loyaltyPerDay()));
    }

    public double traitXpPerDay() {
        return traitSum(t -> t.xpPerDay());
    }

    public int traitSleeplessLoyalty() {
        return (int) Math.round(traitSum(t -> t.sleeplessLoyalty()));
    }

    private final MimicInventory inventory = new MimicInventory();

}
