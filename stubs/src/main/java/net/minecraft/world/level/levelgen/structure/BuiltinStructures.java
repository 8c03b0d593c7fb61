// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BuiltinStructures {
    public static final ResourceKey<Structure> f_209846_ = key("mineshaft");
    public static final ResourceKey<Structure> f_209848_ = key("mansion");

    private static ResourceKey<Structure> key(String id) { return ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation(id)); }
}
