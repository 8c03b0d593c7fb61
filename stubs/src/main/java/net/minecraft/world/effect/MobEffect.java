// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.effect;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** A status effect: what it does each tick or at once, and the attribute changes it brings. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> modifiers = new HashMap<>();
    @Nullable private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory m_19483_() { return category; }
    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }
    public int m_19484_() { return color; }
    public boolean m_8093_() { return false; }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation op) {
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), "effect modifier", amount, op));
        return this;
    }
    public Map<Attribute, AttributeModifier> m_19485_() { return modifiers; }

    /** Whether this tick (by remaining duration) is one where the effect acts. */
    public boolean m_6584_(int duration, int amplifier) { return false; }
    public void m_6742_(LivingEntity entity, int amplifier) {}
    public void m_19461_(@Nullable Entity direct, @Nullable Entity causing, LivingEntity target, int amplifier, double health) {
        m_6742_(target, amplifier);
    }

    /** Called by the entity when the effect starts: adds its attribute changes. */
    public void onAdded(LivingEntity entity, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entrySet()) {
            AttributeInstance inst = entity.m_21051_(e.getKey());
            if (inst == null) continue;
            AttributeModifier m = e.getValue();
            inst.m_22120_(m.m_22209_());
            // The modifier is named from the stored name plus the amplifier; the game names it
            // from the effect's description id and adds it to the entity's attribute map.
            inst.m_22118_(new AttributeModifier(m.m_22209_(), m.m_22214_() + " " + amplifier, m.m_22218_() * (amplifier + 1), m.m_22217_()));
        }
    }
    /** Called by the entity when the effect ends: takes its attribute changes away. */
    public void onRemoved(LivingEntity entity, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entrySet()) {
            AttributeInstance inst = entity.m_21051_(e.getKey());
            if (inst != null) inst.m_22120_(e.getValue().m_22209_());
        }
    }

    public String m_19481_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.<MobEffect>registry("mob_effect").m_7981_(this);
            descriptionId = id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_();
        }
        return descriptionId;
    }
    public Component m_19482_() {
        String id = m_19481_();
        // The text here falls back to a name built from the id's last part; the game gives a plain
        // translatable component of the description id.
        return Component.m_264568_(id, net.minecraft.world.entity.EntityType.englishName(id.substring(id.lastIndexOf('.') + 1)));
    }
    @Override public String toString() { return m_19481_(); }
}
