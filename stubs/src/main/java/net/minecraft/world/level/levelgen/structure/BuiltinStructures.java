// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The vanilla structures the mod names or asks for (by key or through StructureTags), registered in the structure registry. */
public class BuiltinStructures {
    private static final Registry<Structure> REGISTRY = BuiltInRegistries.registry(Registries.f_256944_);

    public static final ResourceKey<Structure> f_209846_ = key("mineshaft");
    public static final ResourceKey<Structure> f_209848_ = key("mansion");

    static {
        for (String id : new String[] {"mineshaft_mesa", "village_plains", "village_desert", "village_savanna", "village_snowy",
                "village_taiga", "ruined_portal", "ruined_portal_desert", "ruined_portal_jungle", "ruined_portal_swamp",
                "ruined_portal_mountain", "ruined_portal_ocean", "ruined_portal_nether", "buried_treasure"}) key(id);
    }

    private static ResourceKey<Structure> key(String id) {
        REGISTRY.register(new ResourceLocation(id), new Structure());
        return ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation(id));
    }
}
