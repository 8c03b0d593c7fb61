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

    /**
     * Builds a supplier from the table below or from the kind's category when none was put;
     * Minecraft's lookup has no such fallback and gives null for a kind with no registered
     * supplier.
     */
    public static AttributeSupplier m_22297_(EntityType<?> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        return s != null ? s : fallback(type);
    }
    /**
     * False for vanilla kinds, since they are never put here; in Minecraft those are in its
     * built-in map, so this is true for them.
     */
    public static boolean m_22301_(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    /** Vanilla kinds: max health, movement speed, attack damage (0: none). */
    private static final Map<String, double[]> VANILLA = Map.ofEntries(
        Map.entry("cow", new double[] {10, 0.2, 0}), Map.entry("mooshroom", new double[] {10, 0.2, 0}),
        Map.entry("pig", new double[] {10, 0.25, 0}), Map.entry("sheep", new double[] {8, 0.23, 0}),
        Map.entry("chicken", new double[] {4, 0.25, 0}), Map.entry("rabbit", new double[] {3, 0.3, 0}),
        Map.entry("goat", new double[] {10, 0.2, 2}), Map.entry("wolf", new double[] {8, 0.3, 2}),
        Map.entry("horse", new double[] {22, 0.225, 0}), Map.entry("donkey", new double[] {15, 0.175, 0}),
        Map.entry("llama", new double[] {22, 0.175, 0}), Map.entry("villager", new double[] {20, 0.5, 0}),
        Map.entry("zombie", new double[] {20, 0.23, 3}), Map.entry("zombie_villager", new double[] {20, 0.23, 3}),
        Map.entry("skeleton", new double[] {20, 0.25, 2}), Map.entry("creeper", new double[] {20, 0.25, 2}),
        Map.entry("spider", new double[] {16, 0.3, 2}), Map.entry("cave_spider", new double[] {12, 0.3, 2}),
        Map.entry("enderman", new double[] {40, 0.3, 7}), Map.entry("witch", new double[] {26, 0.25, 2}),
        Map.entry("slime", new double[] {4, 0.3, 2}));

    private static AttributeSupplier fallback(EntityType<?> type) {
        String id = String.valueOf(EntityType.m_20613_(type));
        if (id.equals("minecraft:player")) return Player.m_36340_().m_22265_();
        double[] v = id.startsWith("minecraft:") ? VANILLA.get(id.substring(10)) : null;
        if (v != null) {
            AttributeSupplier.Builder b = (v[2] > 0 ? Monster.m_33035_().m_22268_(Attributes.f_22281_, v[2]) : Mob.m_21552_())
                .m_22268_(Attributes.f_22276_, v[0]).m_22268_(Attributes.f_22279_, v[1]);
            return b.m_22265_();
        }
        if (type != null && type.m_20674_() == net.minecraft.world.entity.MobCategory.MONSTER) return Monster.m_33035_().m_22265_();
        if (type != null && type.m_20674_() == net.minecraft.world.entity.MobCategory.MISC) return LivingEntity.m_21183_().m_22265_();
        return Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22276_, 10.0).m_22265_();
    }
}
