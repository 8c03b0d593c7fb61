// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

public class BuiltInLootTables {
    public static final ResourceLocation f_78720_ = new ResourceLocation("gameplay/fishing");
    public static final ResourceLocation f_78721_ = new ResourceLocation("gameplay/fishing/junk");
    public static final ResourceLocation f_78723_ = new ResourceLocation("gameplay/fishing/fish");
}
