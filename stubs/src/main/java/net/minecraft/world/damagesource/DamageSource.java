// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** What hurt something: its damage type, the entity that caused it and the one that struck. */
public class DamageSource {
    private final ResourceKey<DamageType> type;
    @Nullable private final Entity causingEntity, directEntity;

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) {
        this.type = type;
        this.directEntity = direct;
        this.causingEntity = causing;
    }
    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }
    public DamageSource(ResourceKey<DamageType> type) { this(type, null, null); }

    private static Registry<DamageType> registry() { return BuiltInRegistries.registry("damage_type"); }

    @Nullable public Entity m_7639_() { return causingEntity; }
    @Nullable public Entity m_7640_() { return directEntity; }
    public boolean m_19390_() { return causingEntity != directEntity; }
    public DamageType m_269415_() { return registry().m_6246_(type); }
    public String m_19385_() { return m_269415_().m_269415_(); }
    public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_135782_().equals(key.m_135782_()); }
    public boolean m_269533_(TagKey<DamageType> tag) {
        DamageType t = m_269415_();
        return t != null && registry().isIn(tag, t);
    }
    public Component m_6157_(LivingEntity victim) {
        String base = "death.attack." + m_19385_();
        Entity by = causingEntity != null ? causingEntity : directEntity;
        // Here the game uses the victim's kill credit when present, with the .player key; this
        // stub always gives the plain key.
        if (by == null) return translatable(base, "%s died", victim.m_5446_());
        // The game uses the plain key here, or .item for a custom-named main-hand weapon.
        return translatable(base + ".player", "%s was slain by %s", victim.m_5446_(), by.m_5446_());
    }
    private static Component translatable(String key, String fallback, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
    }
    @Override public String toString() { return "DamageSource (" + type.m_135782_() + ")"; }
}
