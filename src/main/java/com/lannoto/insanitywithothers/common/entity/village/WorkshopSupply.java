/*
 * Keeps a fixed table from building type to the items and quantities it wants stocked, filled once
 * by the static initializer. needsOf reads one type's list, wants scans that list for an item, and
 * suppliable lists the registered types in registration order. The lists are built with List.of,
 * so callers cannot modify them, and the map is only written during class initialisation.
 */
package com.lannoto.insanitywithothers.common.entity.village;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Static table of the items each working building type wants kept in stock.
 */
public final class WorkshopSupply {
    /**
     * No instances; everything is reached through the static methods.
     */
    private WorkshopSupply() {}

    /** One line of a supply list: keep {@code want} of {@code item}. */
    public record Need(Item item, int want) {}

    /** Supply lists per building type, in insertion order. */
    private static final Map<BuildingType, List<Need>> NEEDS = new LinkedHashMap<>();

    static {
        needs(BuildingType.ALCHEMIST,
                new Need(Items.f_42417_, 8),
                new Need(Items.f_42451_, 16),
                new Need(Items.f_42405_, 8), new Need(Items.f_42732_, 4),
                new Need(Items.f_42575_, 4), new Need(Items.f_42410_, 4),
                new Need(Items.f_42619_, 4), new Need(Items.f_42588_, 4),
                new Need(Items.f_42546_, 4));
        needs(BuildingType.SAWMILL,
                new Need(Items.f_41837_, 32), new Need(Items.f_41838_, 16), new Need(Items.f_41839_, 16));
        // Bakery, restaurant and tavern share one kitchen list.
        List<Need> kitchen = List.of(
                new Need(Items.f_42405_, 16), new Need(Items.f_42619_, 8), new Need(Items.f_42620_, 8),
                new Need(Items.f_42410_, 8), new Need(Items.f_42501_, 4), new Need(Items.f_42521_, 4));
        // All three types map to the same list object, so changing kitchen changes the stock of
        // all three together.
        NEEDS.put(BuildingType.BAKERY, kitchen);
        NEEDS.put(BuildingType.RESTAURANT, kitchen);
        NEEDS.put(BuildingType.TAVERN, kitchen);
        needs(BuildingType.LIBRARY,
                new Need(Items.f_42516_, 16), new Need(Items.f_42517_, 8),
                new Need(Items.f_42532_, 4), new Need(Items.f_42534_, 8));
        needs(BuildingType.MINE,
                new Need(Items.f_42000_, 32), new Need(Items.f_41963_, 16),
                new Need(Items.f_42413_, 8));
        needs(BuildingType.HUNTERS_LODGE,
                new Need(Items.f_42412_, 32), new Need(Items.f_42401_, 8),
                new Need(Items.f_42402_, 8), new Need(Items.f_42484_, 8));
        needs(BuildingType.FISHING_PORT,
                new Need(Items.f_42401_, 16), new Need(Items.f_42398_, 8));
        needs(BuildingType.FLORIST,
                new Need(Items.f_42499_, 16), new Need(Items.f_42799_, 8), new Need(Items.f_42404_, 8));
        needs(BuildingType.BARN,
                new Need(Items.f_42405_, 32), new Need(Items.f_42619_, 16), new Need(Items.f_42620_, 16),
                new Need(Items.f_42732_, 16), new Need(Items.f_42404_, 16));
        needs(BuildingType.BARRACKS,
                new Need(Items.f_42412_, 64), new Need(Items.f_42406_, 16));
    }

    /**
     * Later calls for the same type replace the earlier list, because put overwrites, and List.of
     * rejects a null item.
     */
    private static void needs(BuildingType type, Need... items) {
        NEEDS.put(type, List.of(items));
    }

    /**
     * A type with no entry gets an empty list rather than null, so callers can loop over it
     * without a check.
     */
    public static List<Need> needsOf(BuildingType type) {
        return NEEDS.getOrDefault(type, List.of());
    }

    /** The building types that have a supply list. */
    public static List<BuildingType> suppliable() {
        // Returns a new copy, so callers may change it without touching the table, and its order
        // starts ALCHEMIST, SAWMILL, BAKERY.
        return new ArrayList<>(NEEDS.keySet());
    }

    /** True when {@code item} is in {@code type}'s supply list. */
    public static boolean wants(BuildingType type, net.minecraft.world.item.Item item) {
        // Compares with ==, so only the identical Item object matches, and the wanted count plays
        // no part.
        for (Need n : needsOf(type)) if (n.item() == item) return true;
        return false;
    }

}
