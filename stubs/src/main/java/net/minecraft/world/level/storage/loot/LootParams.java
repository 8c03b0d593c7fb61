// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/** The values a loot roll sees (the killed entity, the tool, the origin...). */
public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;

    public LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
        this.level = level; this.params = Map.copyOf(params); this.luck = luck;
    }

    /** getLevel */
    public ServerLevel m_287258_() { return level; }
    /** hasParam */
    public boolean m_287249_(LootContextParam<?> p) { return params.containsKey(p); }
    /** getParamOrNull */
    @SuppressWarnings("unchecked") @Nullable public <T> T m_287159_(LootContextParam<T> p) { return (T) params.get(p); }
    /** getLuck */
    public float m_287245_() { return luck; }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) { this.level = level; }

        /** getLevel */
        public ServerLevel m_287258_() { return level; }
        /** withParameter */
        public <T> Builder m_287286_(LootContextParam<T> p, T value) { params.put(p, value); return this; }
        /** withOptionalParameter */
        public <T> Builder m_287289_(LootContextParam<T> p, @Nullable T value) { if (value == null) params.remove(p); else params.put(p, value); return this; }
        /** withLuck */
        public Builder m_287239_(float luck) { this.luck = luck; return this; }
        /** getOptionalParameter */
        @SuppressWarnings("unchecked") @Nullable public <T> T m_287159_(LootContextParam<T> p) { return (T) params.get(p); }
        /** create */
        public LootParams m_287235_(LootContextParamSet set) {
            // The game also rejects parameters outside the set's allowed ones and reports every
            // missing one at once; this stub checks only required ones and stops at the first
            // missing.
            for (LootContextParam<?> p : set.m_81394_()) {
                if (!params.containsKey(p)) throw new IllegalArgumentException("Missing required parameters: " + p);
            }
            return new LootParams(level, params, luck);
        }
    }
}
