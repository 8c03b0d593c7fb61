// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    @Nullable private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(@Nullable EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    /** Forge: the type when the stack names none; ForgeSpawnEggItem answers from its supplier. */
    protected EntityType<?> getDefaultType() { return defaultType; }

    /** getColor */
    public int m_43211_(int layer) { return layer == 0 ? backgroundColor : highlightColor; }

    /** getType: the stack's EntityTag.id if it names one, else the egg's own type */
    public EntityType<?> m_43228_(@Nullable CompoundTag tag) {
        if (tag != null && tag.m_128441_("EntityTag")) {
            CompoundTag entityTag = tag.m_128469_("EntityTag");
            if (entityTag.m_128441_("id")) {
                ResourceLocation id = ResourceLocation.m_135820_(entityTag.m_128461_("id"));
                EntityType<?> type = id == null ? null : BuiltInRegistries.f_256780_.m_7745_(id);
                if (type != null) return type;
            }
        }
        return getDefaultType();
    }
}
