// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.util.random.Weight;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    private final Map<MobCategory, List<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);

    /**
     * Only this stub lets spawns be added to existing settings; Minecraft builds them once through
     * MobSpawnSettings.Builder and cannot change them afterwards.
     */
    public MobSpawnSettings add(MobCategory cat, SpawnerData data) {
        spawners.computeIfAbsent(cat, c -> new ArrayList<>()).add(data);
        return this;
    }

    /** getMobs */
    public WeightedRandomList<SpawnerData> m_151798_(MobCategory cat) { return WeightedRandomList.m_146328_(spawners.getOrDefault(cat, List.of())); }

    public static class SpawnerData implements WeightedEntry {
        public final EntityType<?> f_48404_;
        public final int f_48405_;
        public final int f_48406_;
        private final Weight weight;

        public SpawnerData(EntityType<?> type, int weight, int min, int max) {
            this.f_48404_ = type; this.weight = Weight.m_146282_(weight); this.f_48405_ = min; this.f_48406_ = max;
        }

        /** getWeight */
        @Override public Weight m_142631_() { return weight; }
    }
}
