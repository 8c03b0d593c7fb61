// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;

/** The attribute instances of one entity, made from its kind's supplier when first asked for. */
public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> instances = new HashMap<>();

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    /** The instance; attributes the kind lacks get one at their default (the mod checks for null anyway). */
    @Nullable
    public AttributeInstance m_22146_(Attribute attribute) {
        return instances.computeIfAbsent(attribute, a -> {
            AttributeInstance i = supplier.m_22250_(a);
            return i != null ? i : new AttributeInstance(a, a.m_22082_());
        });
    }
    public boolean m_22171_(Attribute attribute) { return instances.containsKey(attribute) || supplier.m_22258_(attribute); }
    /**
     * For an attribute the kind lacks, this gives that attribute's default via the instance made
     * above; Minecraft reads it from the kind's supplier instead, which throws for a missing
     * attribute.
     */
    public double m_22181_(Attribute attribute) { return m_22146_(attribute).m_22135_(); }
    public double m_22185_(Attribute attribute) { return m_22146_(attribute).m_22115_(); }

    /** Base values and permanent modifiers, by attribute id. */
    public CompoundTag save() {
        // Keys each instance by its description id and numbers its modifier tags; Minecraft saves
        // a list of compounds named by registry id with a "Modifiers" list, so the two formats do
        // not read each other.
        CompoundTag all = new CompoundTag();
        for (AttributeInstance i : instances.values()) {
            CompoundTag one = new CompoundTag();
            one.m_128347_("Base", i.m_22115_());
            int n = 0;
            for (AttributeModifier m : i.permanentModifiers()) {
                CompoundTag mt = new CompoundTag();
                mt.m_128362_("UUID", m.m_22209_());
                mt.m_128359_("Name", m.m_22214_());
                mt.m_128347_("Amount", m.m_22218_());
                mt.m_128405_("Operation", m.m_22217_().m_22235_());
                one.m_128365_("Modifier" + n++, mt);
            }
            one.m_128405_("Modifiers", n);
            all.m_128365_(i.m_22099_().m_22087_(), one);
        }
        return all;
    }
    public void load(CompoundTag all) {
        for (String key : all.m_128431_()) {
            Attribute a = byDescriptionId(key);
            if (a == null) continue;
            CompoundTag one = all.m_128469_(key);
            AttributeInstance i = m_22146_(a);
            i.m_22100_(one.m_128459_("Base"));
            int n = one.m_128451_("Modifiers");
            for (int k = 0; k < n; k++) {
                CompoundTag mt = one.m_128469_("Modifier" + k);
                UUID id = mt.m_128342_("UUID");
                i.m_22120_(id);
                i.m_22118_(new AttributeModifier(id, mt.m_128461_("Name"), mt.m_128459_("Amount"),
                    AttributeModifier.Operation.m_22236_(mt.m_128451_("Operation"))));
            }
        }
    }
    @Nullable
    private static Attribute byDescriptionId(String key) {
        for (Attribute a : net.minecraft.core.registries.BuiltInRegistries.<Attribute>registry("attribute")) {
            if (a.m_22087_().equals(key)) return a;
        }
        return null;
    }
}
