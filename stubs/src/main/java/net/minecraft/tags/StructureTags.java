// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.tags;

import net.minecraft.world.level.levelgen.structure.Structure;

public class StructureTags {
    /**
     * Members are fixed here at class load; the game loads them from data packs.
     */
    public static final TagKey<Structure> f_215886_ = t("on_treasure_maps", "buried_treasure");
    public static final TagKey<Structure> f_215889_ = t("village", "village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga");
    public static final TagKey<Structure> f_215890_ = t("mineshaft", "mineshaft", "mineshaft_mesa");
    public static final TagKey<Structure> f_215892_ = t("ruined_portal", "ruined_portal", "ruined_portal_desert", "ruined_portal_jungle", "ruined_portal_swamp",
            "ruined_portal_mountain", "ruined_portal_ocean", "ruined_portal_nether");

    private static TagKey<Structure> t(String name, String... members) { return TagKey.define("worldgen/structure", name, members); }
}
