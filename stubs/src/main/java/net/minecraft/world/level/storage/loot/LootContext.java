// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.storage.loot;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/** One roll of a loot table: its parameters, its random and the table's id. */
public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private final ResourceLocation tableId;

    public LootContext(LootParams params, RandomSource random, ResourceLocation tableId) {
        this.params = params; this.random = random; this.tableId = tableId;
    }

    /** getRandom */
    public RandomSource m_230907_() { return random; }
    /** getLevel */
    public ServerLevel m_78952_() { return params.m_287258_(); }
    /** getLuck */
    public float m_78945_() { return params.m_287245_(); }
    /** hasParam */
    public boolean m_78936_(LootContextParam<?> p) { return params.m_287249_(p); }
    /** getParamOrNull */
    @Nullable public <T> T m_78953_(LootContextParam<T> p) { return params.m_287159_(p); }
    /** Forge: the id of the table being rolled */
    public ResourceLocation getQueriedLootTableId() { return tableId; }
}
