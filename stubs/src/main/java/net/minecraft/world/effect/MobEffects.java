// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.effect;

import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** The vanilla effects, each registered under its id. */
public class MobEffects {
    public static final MobEffect f_19596_ = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF)
        .m_19472_(Attributes.f_22279_, "91AEAA56-376B-4498-935B-2F7F68070635", 0.2, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19597_ = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0)
        .m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19598_ = register("haste", new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043)
        .m_19472_(Attributes.f_22283_, "AF8B6E3F-3328-4C0A-AA36-5BA2BB9DBEF3", 0.1, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19599_ = register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217)
        .m_19472_(Attributes.f_22283_, "55FCED67-E92A-486E-9800-B47F202C4386", -0.1, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19600_ = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700)
        .m_19472_(Attributes.f_22281_, "648D7064-6A60-4F59-8ABE-C2C23A6DD7A9", 3.0, AttributeModifier.Operation.ADDITION));
    public static final MobEffect f_19601_ = register("instant_health", new Instant(MobEffectCategory.BENEFICIAL, 0xF82423, true));
    public static final MobEffect f_19602_ = register("instant_damage", new Instant(MobEffectCategory.HARMFUL, 0xA9656A, false));
    public static final MobEffect f_19603_ = register("jump_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFDFF84));
    public static final MobEffect f_19604_ = register("nausea", new MobEffect(MobEffectCategory.HARMFUL, 0x551D4A));
    public static final MobEffect f_19605_ = register("regeneration", new Periodic(MobEffectCategory.BENEFICIAL, 0xCD5CAB, 50, 1.0F));
    public static final MobEffect f_19606_ = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));
    public static final MobEffect f_19607_ = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900));
    public static final MobEffect f_19608_ = register("water_breathing", new MobEffect(MobEffectCategory.BENEFICIAL, 0x98DAC0));
    public static final MobEffect f_19609_ = register("invisibility", new Invisibility());
    public static final MobEffect f_19610_ = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23));
    public static final MobEffect f_19611_ = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66));
    /**
     * Hunger here is a plain effect that does nothing per tick; in the game it adds food
     * exhaustion every tick.
     */
    public static final MobEffect f_19612_ = register("hunger", new MobEffect(MobEffectCategory.HARMFUL, 0x587653));
    public static final MobEffect f_19613_ = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48)
        .m_19472_(Attributes.f_22281_, "22653B89-116E-49DC-9B6B-9971489B5BE5", -4.0, AttributeModifier.Operation.ADDITION));
    public static final MobEffect f_19614_ = register("poison", new Periodic(MobEffectCategory.HARMFUL, 0x87A363, 25, -1.0F));
    public static final MobEffect f_19615_ = register("wither", new Periodic(MobEffectCategory.HARMFUL, 0x736156, 40, -1.0F));
    public static final MobEffect f_19616_ = register("health_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF87D23)
        .m_19472_(Attributes.f_22276_, "5D6F0BA2-1186-46AC-B896-C61C5CEE99CC", 4.0, AttributeModifier.Operation.ADDITION));
    public static final MobEffect f_19619_ = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061));
    public static final MobEffect f_19620_ = register("levitation", new MobEffect(MobEffectCategory.HARMFUL, 0xCEFFFF));
    public static final MobEffect f_19591_ = register("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9));

    private static MobEffect register(String id, MobEffect effect) {
        return BuiltInRegistries.<MobEffect>registry("mob_effect").register(new ResourceLocation("minecraft", id), effect);
    }

    /** Heals (or, for poison and wither, hurts) one point every interval >> amplifier ticks. */
    private static final class Periodic extends MobEffect {
        private final int interval;
        private final float amount;

        Periodic(MobEffectCategory category, int color, int interval, float amount) {
            super(category, color);
            this.interval = interval;
            this.amount = amount;
        }
        @Override public boolean m_6584_(int duration, int amplifier) {
            int every = interval >> amplifier;
            return every <= 0 || duration % every == 0;
        }
        @Override public void m_6742_(LivingEntity e, int amplifier) {
            if (amount > 0) {
                if (e.m_21223_() < e.m_21233_()) e.m_5634_(amount);
            } else if (this == f_19614_) {
                if (e.m_21223_() > 1.0F) e.m_6469_(e.m_269291_().m_269425_(), 1.0F);
            } else {
                // Wither hurts with the magic source here; the game uses its own wither damage
                // source.
                e.m_6469_(e.m_269291_().m_269425_(), 1.0F);
            }
        }
    }

    /** Instant health or damage: 4 << amplifier at once. */
    private static final class Instant extends MobEffect {
        private final boolean heal;

        Instant(MobEffectCategory category, int color, boolean heal) {
            super(category, color);
            this.heal = heal;
        }
        @Override public boolean m_8093_() { return true; }
        @Override public boolean m_6584_(int duration, int amplifier) { return duration >= 1; }
        @Override public void m_6742_(LivingEntity e, int amplifier) { m_19461_(null, null, e, amplifier, 1.0); }
        @Override public void m_19461_(@Nullable Entity direct, @Nullable Entity causing, LivingEntity target, int amplifier, double scale) {
            // Damage uses 4 << amplifier like healing here, where the game uses 6 << amplifier for
            // instant damage; the game also swaps healing and harm for undead targets, which this
            // ignores.
            int amount = (int) (scale * (4 << amplifier) + 0.5);
            if (heal) target.m_5634_(amount);
            else target.m_6469_(direct == null ? target.m_269291_().m_269425_() : target.m_269291_().m_269104_(direct, causing), amount);
        }
    }

    /** Makes the entity invisible while it lasts. */
    private static final class Invisibility extends MobEffect {
        Invisibility() { super(MobEffectCategory.BENEFICIAL, 0xF6F6F6); }
        /**
         * The effect sets the invisible flag itself here; in the game the entity recomputes that
         * flag from its active effects.
         */
        @Override public void onAdded(LivingEntity e, int amplifier) { e.m_6842_(true); }
        @Override public void onRemoved(LivingEntity e, int amplifier) { e.m_6842_(false); }
    }
}
