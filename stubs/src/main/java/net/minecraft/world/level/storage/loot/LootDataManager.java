// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.standin.LootTableData;

/** The server's loot tables (plain vanilla ones from LootTableData; unknown ids give the empty table). */
public class LootDataManager {
    public LootTable m_278676_(ResourceLocation id) { return LootTableData.get(id); }
}
