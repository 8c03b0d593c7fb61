// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * The attribute suppliers per entity kind (Forge's EntityAttributeCreationEvent adds to them). A kind
 * with none gets the plain one for living things, mobs or monsters.
 */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }

    public static AttributeSupplier m_22297_(EntityType<?> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        return s != null ? s : fallback(type);
    }
    public static boolean m_22301_(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    private static AttributeSupplier fallback(EntityType<?> type) {
        String id = String.valueOf(EntityType.m_20613_(type));
        if (id.equals("minecraft:player")) return Player.m_36340_().m_22265_();
        if (type != null && type.m_20674_() == net.minecraft.world.entity.MobCategory.MONSTER) return Monster.m_33035_().m_22265_();
        if (type != null && type.m_20674_() == net.minecraft.world.entity.MobCategory.MISC && !id.endsWith("villager")) return LivingEntity.m_21183_().m_22265_();
        return Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22276_, 10.0).m_22265_();
    }
}
