package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.common.command.StructureSpawner;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The catalog of things the debug menu can order built, plus the BUILD PLAN —
 * the list of block changes a build would make, computed from the same
 * plan functions the real builds use ({@link StructureSpawner#housePlan} /
 * {@link StructureSpawner#buildingPlan}) so the preview cannot drift from what
 * the build actually does.
 *
 * <p><b>Keys</b> are strings — {@code "house:WOOD"}, {@code "building:CASTLE"},
 * {@code "building:TOWN_HALL:STONE"}.
 */
public final class BuildCatalog {
    private BuildCatalog() {}

    /** A catalog line: the order key plus the menu's display name and icon. */
    public record Option(String key, String display, Item icon) {
        public String titleKey() { return titleKeyFor(key); }
    }

    /** One planned block change. */
    public record PlanStep(BlockPos pos, BlockState state) {}

    /** The debug-menu catalog, in display order. */
    public static List<Option> options() {
        List<Option> out = new ArrayList<>();
        out.add(new Option("house:DIRT", "Dirt Shelter", Items.f_42329_));
        out.add(new Option("house:WOOD", "Wooden Cabin", Items.f_42647_));
        out.add(new Option("house:STONE", "Stone House", Items.f_42018_));
        out.add(new Option("house:BRICK", "Brick Manor", Items.f_41995_));
        out.add(new Option("house:DEEPSLATE", "Deepslate Keep", Items.f_151022_));
        out.add(new Option("house:OBSIDIAN", "Obsidian Fortress", Items.f_41999_));
        out.add(new Option("building:WATCHTOWER", "Watchtower", Items.f_42594_));
        out.add(new Option("building:BARRACKS", "Barracks", Items.f_42383_));
        out.add(new Option("building:MARKET", "Market", Items.f_42616_));
        out.add(new Option("building:TAVERN", "Tavern", Items.f_42768_));
        out.add(new Option("building:INN", "Inn", Items.f_42570_));
        out.add(new Option("building:BAKERY", "Bakery", Items.f_42406_));
        out.add(new Option("building:BARN", "Barn", Items.f_42129_));
        out.add(new Option("building:RESTAURANT", "Restaurant", Items.f_42580_));
        out.add(new Option("building:STABLES", "Stables", Items.f_42450_));
        out.add(new Option("building:MINE", "Mine", Items.f_42385_));
        out.add(new Option("building:CASTLE", "Castle", Items.f_41912_));
        out.add(new Option("building:TOWN_HALL", "Town hall", Items.f_42777_));
        out.add(new Option("building:STORAGE_WAREHOUSE", "Warehouse", Items.f_42009_));
        out.add(new Option("building:COMMON_HOUSE", "Common house", Items.f_42570_));
        out.add(new Option("building:JAIL", "Jail", Items.f_42025_));
        out.add(new Option("building:GATE_HOUSE", "Gate house", Items.f_42030_));
        out.add(new Option("building:SMITHY", "Smithy", Items.f_42146_));
        out.add(new Option("building:ALCHEMIST", "Alchemist", Items.f_42543_));
        out.add(new Option("building:FARM_PLOT", "Farm plot", Items.f_42405_));
        out.add(new Option("building:ANIMAL_PEN_LARGE", "Animal pen", Items.f_42129_));
        out.add(new Option("building:LIBRARY", "Library", Items.f_42100_));
        out.add(new Option("building:PORTAL_HALL", "Portal hall", Items.f_41999_));
        return out;
    }

    /** Translation key for an order key's title, or null when the key has no
     *  known prefix. */
    public static String titleKeyFor(String key) {
        if (key == null) return null;
        String[] p = key.split(":");
        if (p.length < 2) return null;
        String what = p[1].toLowerCase(Locale.ROOT);
        if (p[0].equals("house")) return "housetier.insanitywithothers." + what;
        if (p[0].equals("building")) return "building.insanitywithothers." + what;
        return null;
    }

    /** The translated title for an order key; keys without a translation key
     *  fall back to the display name. */
    public static Component titleFor(String key) {
        String k = titleKeyFor(key);
        return k != null ? Component.m_237115_(k)
                : Component.m_237113_(displayFor(key));
    }

    /** The catalog display name for an order key; unknown keys return the raw key. */
    public static String displayFor(String key) {
        if (key == null) return "—";
        for (Option o : options()) if (o.key().equals(key)) return o.display();
        return key;
    }

    /**
     * Plan an order at {@code origin}. With a builder the plan uses its style
     * and role; without one it uses the biome's style and the builder role.
     * Unknown keys give an empty plan.
     */
    public static List<PlanStep> plan(String key, ServerLevel level, BlockPos origin, PlayerMimic npc) {
        List<PlanStep> out = new ArrayList<>();
        if (key == null) return out;
        RandomSource rng = level.m_213780_();
        MimicStyle style = npc != null ? npc.getStyle() : BuildMaterials.biomeStyle(level, origin);
        MimicRole role = npc != null ? npc.getRole() : MimicRole.BUILDER;
        if (key.startsWith("house:")) {
            HouseTier tier = safeTier(key.substring("house:".length()));
            for (HouseDesign.PlaceStep s : StructureSpawner.housePlan(level, origin, tier, style, role, rng)) {
                if (s.state() != null) out.add(new PlanStep(s.pos(), s.state()));
            }
        } else if (key.startsWith("building:")) {
            String rest = key.substring("building:".length());
            int sep = rest.indexOf(':');
            HouseTier tier = sep < 0 ? HouseTier.STONE : safeTier(rest.substring(sep + 1));
            BuildingType type = safeBuilding(sep < 0 ? rest : rest.substring(0, sep));
            if (type == null) return out;
            for (BuildingGenerator.PlaceStep s : StructureSpawner.buildingPlan(level, origin, type, tier, style, rng)) {
                if (s.state() != null) out.add(new PlanStep(s.pos(), s.state()));
            }
        }
        return out;
    }

    private static HouseTier safeTier(String name) {
        try { return HouseTier.valueOf(name); } catch (Exception e) { return HouseTier.WOOD; }
    }

    private static BuildingType safeBuilding(String name) {
        try { return BuildingType.valueOf(name); } catch (Exception e) { return null; }
    }
}
