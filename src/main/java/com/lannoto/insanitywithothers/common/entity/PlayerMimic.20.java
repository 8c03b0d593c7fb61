package com.lannoto.insanitywithothers.common.entity;

import com.lannoto.insanitywithothers.common.entity.social.MimicSanityTraits;
import com.lannoto.insanitywithothers.common.entity.social.MimicTrait;
import com.lannoto.insanitywithothers.common.entity.social.MimicTraits;
import com.lannoto.insanitywithothers.core.TraitConfig;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.TieredItem;

public class PlayerMimic extends PathfinderMob {
    private int mimicMood = 0;

    private int invisAttacksLeft = 0;

    /**
     * -2^30 marks "never" while keeping tick minus this value inside int range, so the first gap
     * check reads as a long gap.
     */
    private int combatSince = -1073741824;

    private final MimicTraits traits = new MimicTraits();

    private int lastSwingTick = -1073741824;

    public int traitSleeplessRep() {
        return (int) Math.round(traitSum(MimicTrait::sleeplessRep));
    }

    public boolean traitMadnessImmune() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.madnessImmune()) return true;
        return false;
    }

    public int[] traitRelBounds() {
        int lo = -200;
        int hi =  200;
        if (!TraitConfig.enabled()) return new int[] { lo, hi };
        for (MimicTrait t : traits.all()) {
            if (t.relFloor() != 0) lo = Math.max(lo, t.relFloor());
            if (t.relCeil() != 0) hi = Math.min(hi, t.relCeil());
        }
        // Zero in relFloor or relCeil means "no bound", so no trait can set a bound of exactly 0.
        // The tightest floor and ceiling win. If the floor ends above the ceiling, the ceiling is
        // raised to it so the range never inverts. Example: floors -50 and -20 give lo -20.
        return new int[] { lo, Math.max(lo, hi) };
    }

    public int traitInvSlots() {
        return (int) Math.round(traitSum(MimicTrait::invSlots));
    }

    public int traitCourage() {
        return (int) Math.round(traitSum(MimicTrait::courageBonus));
    }

    public static MimicTrait.Foe foeOf(Entity e) {
        if (e instanceof Creeper) return MimicTrait.Foe.CREEPER;
        if (e instanceof Zombie) return MimicTrait.Foe.ZOMBIE;
        if (e instanceof AbstractSkeleton) return MimicTrait.Foe.SKELETON;
        if (e instanceof Spider) return MimicTrait.Foe.SPIDER;
        if (e instanceof EnderMan) return MimicTrait.Foe.ENDERMAN;
        if (e instanceof Witch) return MimicTrait.Foe.WITCH;
        if (e instanceof Chicken) return MimicTrait.Foe.CHICKEN;
        if (e instanceof Cow) return MimicTrait.Foe.COW;
        if (e instanceof Pig) return MimicTrait.Foe.PIG;
        if (e instanceof Sheep) return MimicTrait.Foe.SHEEP;
        // Name fallback for monsters that don't extend the classes above. The checks run in order,
        // so an id containing both "zombie" and "skeleton" maps to ZOMBIE.
        if (e instanceof Monster) {
            String id = EntityType.m_20613_(e.m_6095_()).m_135815_();
            if (id.contains("creeper")) return MimicTrait.Foe.CREEPER;
            if (id.contains("zombie")) return MimicTrait.Foe.ZOMBIE;
            if (id.contains("skeleton")) return MimicTrait.Foe.SKELETON;
            if (id.contains("spider")) return MimicTrait.Foe.SPIDER;
            if (id.contains("enderman")) return MimicTrait.Foe.ENDERMAN;
            if (id.contains("witch")) return MimicTrait.Foe.WITCH;
        }
        // Returns null for anything unmatched. Every caller here treats null as "no effect".
        return null;
    }

    private boolean fearlessOf(MimicTrait.Foe f) {
        for (MimicTrait t : traits.all())
            if (f.livestock() ? t.fearlessLivestock() : t.fearlessHostiles()) return true;
        return false;
    }

    public double traitHumanFoeDamage() {
        return traitSum(MimicTrait::humanFoeDamage);
    }

    public double traitHumanFoeResist() {
        return traitSum(MimicTrait::humanFoeResistPct);
    }

    public double traitFoeDamage(Entity target) {
        if (!TraitConfig.enabled() || target == null) return 0;
        MimicTrait.Foe f = foeOf(target);
        if (f == null) return 0;
        boolean calm = fearlessOf(f);
        double d = 0;
        for (MimicTrait t : traits.all()) {
            double own = t.foeDamage(f);
            // A fearless trait drops only negative damage contributions against this foe. Positive
            // ones still count.
            if (own < 0 && calm) continue;
            d += own;
        }
        return d;
    }

    public float traitFoeBreakShift(Entity target) {
        if (!TraitConfig.enabled() || target == null) return 0f;
        MimicTrait.Foe f = foeOf(target);
        if (f == null) return 0f;
        boolean calm = fearlessOf(f);
        double shift = 0;
        for (MimicTrait t : traits.all()) {
            double own = t.foeBreakShift(f);
            // With fearlessness, positive shifts are dropped and negative ones kept. The total is
            // then clamped to [-0.30, 0.45].
            if (own > 0 && calm) continue;
            shift += own;
        }
        return (float) Math.max(-0.30, Math.min(0.45, shift));
    }

    public boolean fearsPrey(Entity animal) {
        if (!TraitConfig.enabled() || animal == null) return false;
        MimicTrait.Foe f = foeOf(animal);
        if (f == null || !f.livestock()) return false;
        if (fearlessOf(f)) return false;
        for (MimicTrait t : traits.all()) if (t.fearsFoe(f)) return true;
        // When no trait fears this animal, it still counts as feared if it is the rolled prey.
        return f == traitRolledPrey();
    }

    @Override
    public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) {
        double pct = traitSum(t -> t.potionPct());
        if (instance != null && instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
            pct += traitSum(t -> t.potionBadPct());
        if (instance != null && instance.m_19544_() == MobEffects.f_19609_)
            pct += traitSum(t -> t.invisibilityPct());
        if (instance != null && pct != 0 && !instance.m_19544_().m_8093_()) {
            // Scales only the duration, never below 1 tick; the factor is floored at 0.1. Example:
            // 200 ticks at -50% gives 100, and at -95% the floor gives 20. Amplifier and the other
            // flags carry over unchanged.
            int dur = Math.max(1, (int) Math.round(instance.m_19557_() * Math.max(0.1, 1 + pct / 100.0)));
            instance = new MobEffectInstance(instance.m_19544_(), dur, instance.m_19564_(),
                    instance.m_19571_(), instance.m_19572_(), instance.m_19575_());
        }
        return super.m_147207_(instance, source);
    }

    private double regenCharge = 0;

    private static final double REGEN_SECONDS = 30.0;

    private void tickNaturalRegen() {
        if (m_21223_() >= m_21233_() || !m_6084_()) {
            regenCharge = 0;
            return;
        }
        // Having a target or a recent hit (under 200 ticks) restarts the charge from zero.
        if (m_5448_() != null) { regenCharge = 0; return; }
        if (f_19797_ - m_21213_() < 200) { regenCharge = 0; return; }
        // Each call adds the factor. One point heals at 30. Example: factor 1 takes 30 calls, +50%
        // takes 20, and the 0.1 floor takes 300. Leftover charge is discarded.
        double factor = TraitConfig.enabled()
                ? Math.max(0.1, 1 + traitSum(t -> t.regenPct()) / 100.0) : 1.0;
        regenCharge += factor;
        if (regenCharge >= REGEN_SECONDS) {
            regenCharge = 0;
            m_5634_(1.0f);
        }
    }

    private static final UUID FOE_DAMAGE_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e031");

    @Override
    public boolean m_7327_(Entity target) {
        // A gap of more than 300 ticks since the last swing starts a new fight. This runs before
        // the early returns, so refused swings also count.
        if (f_19797_ - lastSwingTick > 300) combatSince = f_19797_;
        lastSwingTick = f_19797_;
        if (m_20159_() && traitNoAttackWhileRiding()) return false;
        if (m_6047_() && traitCrouchInvisible()) return false;
        // While invisible, each attack spends one of invisAttacksLeft. An attack made at zero ends
        // the invisibility.
        if (m_21023_(MobEffects.f_19609_)) {
            if (invisAttacksLeft > 0) invisAttacksLeft--;
            else m_21195_(MobEffects.f_19609_);
        }
        double miss = traitSum(t -> t.missPct());
        if (target instanceof Animal a && a.m_20206_() >= 1.3f)
            miss += traitSum(t -> t.missBigPreyPct());
        // A miss still swings the hand but deals nothing. It returns before the bonus modifier is
        // added, so there is nothing to undo.
        if (traitRoll(miss)) {
            m_6674_(InteractionHand.MAIN_HAND);
            return false;
        }
        double bite = 0;
        if (target instanceof Animal) bite = traitSum(t -> t.preyBitePct());
        boolean bitten = traitRoll(bite);
        if (bitten) {
            // A bite costs 1 health but never drops it below 1. It also takes 1 off this swing's
            // damage below.
            m_21153_((float) Math.max(1.0, m_21223_() - 1.0));
        }
        double bonus = traitFoeDamage(target) + traitRampDamage() + (bitten ? -1.0 : 0)
                + traitWitnessDamagePenalty();
        if (target instanceof PlayerMimic || target instanceof Player)
            bonus += traitHumanFoeDamage();
        AttributeInstance attr = m_21051_(Attributes.f_22281_);
        boolean applied = false;
        if (bonus != 0 && attr != null) {
            attr.m_22118_(new AttributeModifier(FOE_DAMAGE_ID, "mimic trait nemesis", bonus,
                    AttributeModifier.Operation.ADDITION));
            applied = true;
        }
        try {
            boolean hit = super.m_7327_(target);
            int amp = traitPoisonBlade();
            if (hit && amp > 0 && target instanceof LivingEntity le) {
                boolean good = m_21205_().m_41720_() instanceof TieredItem ti
                        && ti.m_43314_().m_6604_() >= 2;
                // Poison lasts 100 ticks. Its level is amp-1, floored at 0, unless the held item
                // is a TieredItem whose tier value is at least 2.
                le.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100,
                        Math.max(0, good ? amp : amp - 1)));
            }
            return hit;
        } finally {
            // The bonus lives only for this one swing. Removing it in finally keeps an exception
            // in the attack from leaving it on the attribute.
            if (applied) attr.m_22120_(FOE_DAMAGE_ID);
        }
    }

    private double traitHpTotal() {
        return traitSum(MimicTrait::hp);
    }

    private double traitDamageTotal() {
        return traitSum(MimicTrait::damage);
    }

    private double traitSpeedTotal() {
        return traitSum(MimicTrait::speedFactor);
    }

    /**
     * Names each floor whose modifier is currently nonzero, comma-separated. Returns null when
     * none are active.
     */
    public String traitFloorNote() {
        StringBuilder sb = new StringBuilder();
        for (Object[] pair : new Object[][] {
                { Attributes.f_22276_, FLOOR_HEALTH_ID, "health" },
                { Attributes.f_22281_, FLOOR_DAMAGE_ID, "damage" },
                { Attributes.f_22279_, FLOOR_SPEED_ID, "speed" } }) {
            AttributeInstance attr = m_21051_((Attribute) pair[0]);
            if (attr == null) continue;
            AttributeModifier mod = attr.m_22111_((UUID) pair[1]);
            if (mod == null || mod.m_22218_() == 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(pair[2]);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    public double navSearchRange() {
        AttributeInstance a = m_21051_(Attributes.f_22277_);
        // Uses the larger of the two attribute values. Without the attribute it falls back to 32.
        return a == null ? 32.0 : Math.max(a.m_22135_(), a.m_22115_());
    }

    /**
     * Must use the same loop as enforceSightCap. Returns the smallest positive cap among traits
     * whose condition holds, or 0 when there is none.
     */
    public double traitSightCapNote() {
        if (!TraitConfig.enabled()) return 0;
        double cap = 0;
        for (MimicTrait t : traits.all()) {
            double c = t.sightCap();
            if (c <= 0 || !whenHolds(t)) continue;
            cap = cap <= 0 ? c : Math.min(cap, c);
        }
        return cap;
    }

    /**
     * The cap modifier is zeroed before measuring so the old cap does not lower the reading and
     * stack. Example: sight 40 with cap 24 gives a modifier of -16.
     */
    private void enforceSightCap() {
        setAttributeBonus(Attributes.f_22277_, SIGHT_CAP_ID, "mimic trait sight cap", 0,
                AttributeModifier.Operation.ADDITION);
        if (!TraitConfig.enabled()) return;
        double cap = 0;
        for (MimicTrait t : traits.all()) {
            double c = t.sightCap();
            if (c <= 0 || !whenHolds(t)) continue;
            cap = cap <= 0 ? c : Math.min(cap, c);
        }
        if (cap <= 0) return;
        double now = m_21133_(Attributes.f_22277_);
        if (now <= cap) return;
        setAttributeBonus(Attributes.f_22277_, SIGHT_CAP_ID, "mimic trait sight cap",
                cap - now, AttributeModifier.Operation.ADDITION);
    }

    /**
     * Each floor modifier is cleared first, so the value read reflects trait penalties only and
     * not an earlier floor.
     */
    private void enforceTraitFloors() {
        //health floor: trait penalties may not push max health below FLOOR_HEALTH
        setAttributeBonus(Attributes.f_22276_, FLOOR_HEALTH_ID, "mimic trait floor health", 0,
                AttributeModifier.Operation.ADDITION);
        // Gives back at most what traits took. Example: traits -8 with max 3 gives min(2, 8) = 2,
        // bringing it to 5.
        double took = Math.max(0, -traitHpTotal());
        double give = Math.min(Math.max(0, FLOOR_HEALTH - m_21233_()), took);
        if (give > 0) setAttributeBonus(Attributes.f_22276_, FLOOR_HEALTH_ID, "mimic trait floor health",
                give, AttributeModifier.Operation.ADDITION);
        //damage floor
        setAttributeBonus(Attributes.f_22281_, FLOOR_DAMAGE_ID, "mimic trait floor damage", 0,
                AttributeModifier.Operation.ADDITION);
        took = Math.max(0, -traitDamageTotal());
        give = Math.min(Math.max(0, FLOOR_DAMAGE - m_21133_(Attributes.f_22281_)), took);
        if (give > 0) setAttributeBonus(Attributes.f_22281_, FLOOR_DAMAGE_ID, "mimic trait floor damage",
                give, AttributeModifier.Operation.ADDITION);
        //speed floor: keep at least a quarter of base speed, undoing no more than the trait slowdown
        setAttributeBonus(Attributes.f_22279_, FLOOR_SPEED_ID, "mimic trait floor speed", 0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        double base = m_21172_(Attributes.f_22279_);
        double now = m_21133_(Attributes.f_22279_);
        double want = base * FLOOR_SPEED_FRACTION;
        double slowed = traitSpeedTotal();
        if (now > 0 && now < want && slowed < 0) {
            // undo cancels the whole trait slowdown under MULTIPLY_TOTAL. Example: slowed -0.6
            // gives undo 1.5. With base 0.3 and now 0.05, want is 0.075 and need 0.5, so 0.5 is
            // applied.
            double undo = 1.0 / (1.0 + slowed) - 1.0;
            double need = want / now - 1.0;
            setAttributeBonus(Attributes.f_22279_, FLOOR_SPEED_ID, "mimic trait floor speed",
                    Math.min(need, undo), AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
    }

    public float traitCauseFactor(MimicSanityTraits.Cause c) {
        if (c == null || !TraitConfig.enabled()) return 1f;
        double pct = 0;
        for (MimicTrait t : traits.all()) pct += t.causePct(c);
        // Never negative. Example: a total of -150% gives 0, which blocks the cause entirely.
        return (float) Math.max(0.0, 1.0 + pct / 100.0);
    }

    private final Map<UUID, Float> traitRelCarry = new HashMap<>();
    private float traitMimicCarry = 0f;

    private static final double WORK_CEILING = 3.0;
    private static final int MIN_PACK_SLOTS = 3;

    private static final double RATE_FLOOR = 0.1;

    public int traitScaleMimicGain(int d) {
        if (d <= 0 || !TraitConfig.enabled()) return d;
        double pct = traitSum(t -> t.relMimicPct());
        if (pct == 0) return d;
        // Fractions carry over between calls, and the rate is floored at RATE_FLOOR. Example: d=3
        // at -50% returns 1 and keeps 0.5, and the next d=3 returns 2.
        traitMimicCarry += (float)(d * Math.max(RATE_FLOOR, 1 + pct / 100.0));
        int whole = (int) traitMimicCarry;
        traitMimicCarry -= whole;
        return whole;
    }

    public int traitScaleRelationshipGain(UUID player, int d) {
        if (d <= 0 || !TraitConfig.enabled()) return d;
        double pct = traitSum(t -> t.relPlayerPct());
        if (pct == 0) return d;
        // Each player has their own carry, so fractions never leak between players.
        float carry = traitRelCarry.getOrDefault(player, 0f)
                + (float)(d * Math.max(RATE_FLOOR, 1 + pct / 100.0));
        int whole = (int) carry;
        traitRelCarry.put(player, carry - whole);
        return whole;
    }

    private static final UUID TRAIT_HEALTH_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e001");
    private static final UUID TRAIT_DAMAGE_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e002");
    private static final UUID TRAIT_SPEED_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e003");
    private static final UUID TRAIT_RANGE_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e004");
    private static final UUID TRAIT_ARMOR_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e005");
    private static final UUID TRAIT_KNOCK_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e006");
    private static final UUID TRAIT_ASPEED_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e007");

    private static final UUID COND_HEALTH_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e011");
    private static final UUID COND_DAMAGE_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e012");
    private static final UUID COND_SPEED_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e013");
    private static final UUID COND_RANGE_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e014");
    private static final UUID COND_ARMOR_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e015");
    private static final UUID COND_KNOCK_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e016");
    private static final UUID COND_ASPEED_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e017");

    private static final UUID FLOOR_HEALTH_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e021");
    private static final UUID FLOOR_DAMAGE_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e022");
    private static final UUID FLOOR_SPEED_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e023");
    private static final UUID SIGHT_CAP_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e024");
    private static final UUID MOUNT_SPEED_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e031");
    private static final UUID MOUNT_ARMOR_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e032");
    private static final UUID MOUNT_SIGHT_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e033");

    private static final double FLOOR_HEALTH = 5.0;
    private static final double FLOOR_DAMAGE = 0.5;
    private static final double FLOOR_SPEED_FRACTION = 0.25;

    /**
     * Order matters. Base trait modifiers go first, because the sight cap and floors measure the
     * results. Floors come last so they can undo penalties.
     */
    public void applyTraitStats() {
        boolean on = TraitConfig.enabled();
        double hp = 0, dmg = 0, speed = 0, range = 0, armor = 0, knock = 0, aspeed = 0;
        if (on) {
            for (MimicTrait t : traits.all()) {
                // Traits with a when() condition are left out of these permanent modifiers.
                if (t.when() != null) continue; //conditional traits are skipped here
                hp += t.hp();
                dmg += t.damage();
                speed += t.speedFactor();
                range += t.followRange();
                armor += t.armor();
                knock += t.knockback();
                aspeed += t.attackSpeedPct() / 100.0;
            }
        }
        setAttributeBonus(Attributes.f_22276_, TRAIT_HEALTH_ID, "mimic trait health", hp,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22281_, TRAIT_DAMAGE_ID, "mimic trait damage", dmg,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22279_, TRAIT_SPEED_ID, "mimic trait speed", speed,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        setAttributeBonus(Attributes.f_22277_, TRAIT_RANGE_ID, "mimic trait sight", range,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22284_, TRAIT_ARMOR_ID, "mimic trait armour", armor,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22278_, TRAIT_KNOCK_ID, "mimic trait knockback", knock,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22283_, TRAIT_ASPEED_ID, "mimic trait attack speed", aspeed,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        enforceSightCap();
        enforceTraitFloors();
        // Lowering the maximum can leave the current value above it, so it is clamped here.
        if (m_21223_() > m_21233_()) m_21153_(m_21233_());
    }

    public int getMood() { return mimicMood; }

    public void adjustMood(int d) {
        // Mood always stays within [-100, 100].
        mimicMood = Math.max(-100, Math.min(100, mimicMood + d));
    }

    public enum ChatWelcome { FRESH, TIRED, ANGRY }

    private final Map<String, Integer> chatToday = new HashMap<>();
    private long chatTodayDay = Long.MIN_VALUE;
    private final Map<UUID, Integer> chatRelToday = new HashMap<>();

    private static String chatKey(@Nullable UUID player, String kind) {
        // A null player becomes "-", so shared entries keep one key per kind.
        return (player == null ? "-" : player.toString()) + "|" + kind;
    }
}
