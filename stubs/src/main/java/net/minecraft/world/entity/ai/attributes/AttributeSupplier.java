// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;

/** The attributes an entity kind has, with their base values. */
public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    public AttributeSupplier(Map<Attribute, Double> values) { this.values = Map.copyOf(values); }

    public static Builder m_22244_() { return new Builder(); }

    public boolean m_22258_(Attribute attribute) { return values.containsKey(attribute); }
    public double m_22253_(Attribute attribute) {
        Double v = values.get(attribute);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return v;
    }
    @Nullable public AttributeInstance m_22250_(Attribute attribute) {
        Double v = values.get(attribute);
        return v == null ? null : new AttributeInstance(attribute, v);
    }

    public static class Builder {
        private final Map<Attribute, Double> values = new HashMap<>();

        public Builder() {}
        public Builder(AttributeSupplier from) { values.putAll(from.values); }
        public Builder m_22266_(Attribute attribute) { values.put(attribute, attribute.m_22082_()); return this; }
        public Builder m_22268_(Attribute attribute, double value) { values.put(attribute, value); return this; }
        /**
         * The builder can still be changed after building; Minecraft's builder throws if an
         * attribute is added or set once it has built.
         */
        public AttributeSupplier m_22265_() { return new AttributeSupplier(values); }
    }
}
