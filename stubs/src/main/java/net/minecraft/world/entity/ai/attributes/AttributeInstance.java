// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;

/** One attribute of one entity: base value and modifiers; the value is worked out from both. */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new HashSet<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Attribute m_22099_() { return attribute; }
    public double m_22115_() { return baseValue; }
    public void m_22100_(double value) { baseValue = value; }

    public Set<AttributeModifier> m_22122_() { return Set.copyOf(modifiers.values()); }
    @Nullable public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }
    public boolean m_22109_(AttributeModifier m) { return modifiers.containsKey(m.m_22209_()); }

    public void m_22125_(AttributeModifier m) {
        if (modifiers.putIfAbsent(m.m_22209_(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }
    public void m_22118_(AttributeModifier m) {
        m_22125_(m);
        permanent.add(m.m_22209_());
    }
    public void m_22130_(AttributeModifier m) { m_22120_(m.m_22209_()); }
    public void m_22120_(UUID id) {
        modifiers.remove(id);
        permanent.remove(id);
    }
    public boolean m_22127_(UUID id) {
        boolean had = permanent.contains(id);
        m_22120_(id);
        return had;
    }
    public void m_22132_() { modifiers.clear(); permanent.clear(); }
    public Set<AttributeModifier> permanentModifiers() {
        Set<AttributeModifier> out = new HashSet<>();
        for (UUID id : permanent) out.add(modifiers.get(id));
        return out;
    }

    /**
     * Works the value out again on every call; Minecraft caches it and recomputes only after the
     * base or a modifier changes, and a change also tells the owning map so the value can be
     * synced.
     */
    public double m_22135_() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) base += m.m_22218_();
        double v = base;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) v += base * m.m_22218_();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) v *= 1.0 + m.m_22218_();
        return attribute.m_6740_(v);
    }
}
