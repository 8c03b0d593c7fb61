package com.lannoto.insanitywithothers.common.entity.village;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

/**
 * Building types a village can raise.
 *
 * Each carries its base footprint (width along X, depth along Z before
 * rotation) and height in blocks, a priority, a minimum member count and
 * whether it is unique.
 */
public enum BuildingType {
    /**
     * Columns: width, depth, height, priority, minMembers, unique. Keep the constant order stable,
     * because the ordinal feeds BuildingSigns.nameFor and reordering renames standing buildings.
     */
    TOWN_HALL(9, 9, 7, 1, 3, true),
    WALL_SEGMENT(1, 1, 5, 2, 2, false),
    WATCHTOWER(5, 5, 12, 2, 2, false),
    BARRACKS(16, 9, 5, 3, 3, false),
    STORAGE_WAREHOUSE(7, 9, 5, 4, 2, false),
    GATE_HOUSE(5, 3, 6, 4, 3, false),
    /** Gaol. */
    JAIL(15, 13, 9, 5, 3, true),
    COMMON_HOUSE(7, 7, 5, 5, 2, false),
    MARKET(9, 9, 4, 6, 4, true),
    TAVERN(15, 11, 5, 6, 4, true),
    /** Inn: rooms with beds, see {@link #bedFeet}. */
    INN(15, 11, 5, 5, 3, true),
    BAKERY(13, 11, 5, 6, 3, true),
    RESTAURANT(15, 11, 5, 6, 4, true),
    STABLES(19, 13, 5, 6, 3, true),
    MINE(11, 9, 6, 5, 3, true),
    CASTLE(15, 13, 6, 2, 5, true),
    FARM_PLOT(9, 9, 1, 6, 2, false),
    TREE_FARM(11, 11, 1, 6, 2, false),
    ANIMAL_PEN_LARGE(11, 11, 2, 6, 2, false),
    LIBRARY(9, 9, 6, 6, 4, true),
    SMITHY(11, 9, 5, 3, 3, true),
    ALCHEMIST(9, 9, 6, 6, 4, true),
    PORTAL_HALL(11, 11, 7, 7, 5, true),
    HUNTERS_LODGE(11, 11, 5, 4, 4, true),
    SAWMILL(13, 9, 5, 4, 3, true),
    FISHING_PORT(11, 9, 5, 7, 4, true),
    FLORIST(9, 9, 5, 6, 5, true),
    BARN(13, 11, 6, 6, 3, true);

    public final int width;
    public final int depth;
    public final int height;
    public final int priority;
    public final int minMembers;
    public final boolean unique;

    BuildingType(int width, int depth, int height, int priority,
                 int minMembers, boolean unique) {
        this.width = width;
        this.depth = depth;
        this.height = height;
        this.priority = priority;
        this.minMembers = minMembers;
        this.unique = unique;
    }

    /** Town hall and castle: at most one of each. */
    public boolean oneOnly() {
        // Stricter than unique: many types set unique, but only these two count here.
        return this == TOWN_HALL || this == CASTLE;
    }

    /** Walls, towers, gates and barracks. */
    public boolean isDefensive() {
        return this == WALL_SEGMENT || this == WATCHTOWER
            || this == GATE_HOUSE   || this == BARRACKS;
    }

    /** Footprint area with the size variation added to both sides. */
    public int area() {
        // Adds sizeVary to depth even where depthVaries is false; INN gives (15 + 8) * (11 + 8) =
        // 437.
        return (width + sizeVary()) * (depth + sizeVary());
    }

    /** How many blocks a type's footprint may vary by; 0 for fixed builds. */
    public int sizeVary() {
        // 0 for every type not listed, e.g. WALL_SEGMENT and WATCHTOWER.
        return switch (this) {
            case INN                -> 8;
            case STABLES, BARRACKS, JAIL -> 6;
            case BARN, MINE         -> 4;
            case SMITHY, FARM_PLOT, ANIMAL_PEN_LARGE -> 4;
            case TOWN_HALL, MARKET, LIBRARY, ALCHEMIST, TREE_FARM -> 3;
            case TAVERN, RESTAURANT -> 4;
            case BAKERY             -> 4;
            case CASTLE             -> 4;
            case STORAGE_WAREHOUSE  -> 4;
            default                 -> 0;
        };
    }

    /** Does the depth vary too, not only the width? */
    public boolean depthVaries() {
        return switch (this) {
            case STORAGE_WAREHOUSE, TOWN_HALL, MARKET, LIBRARY, ALCHEMIST,
                 SMITHY, FARM_PLOT, ANIMAL_PEN_LARGE, TREE_FARM   -> true;
            default -> false;
        };
    }

    /**
     * The bed feet of an INN before rotation: one room per five blocks of
     * width by the {@code (width - 5) / 5 + 1} rule, room {@code i}'s bed at
     * origin + (5 * i + 2, 1, 1). Empty for any non-inn type.
     */
    public List<BlockPos> bedFeetLocal(BlockPos origin) {
        List<BlockPos> beds = new ArrayList<>();
        if (this != INN) return beds;
        // Room count follows the site's actual width from sizeFor, not the base width.
        int w = BuildingGenerator.sizeFor(origin, this)[0];
        // Integer division: width 15 gives 3 rooms with beds at x 2, 7 and 12, and width 23 gives
        // 4. Widths 1 to 4 still give 1 room.
        int rooms = (w - 5) / 5 + 1;
        for (int i = 0; i < rooms; i++) {
            beds.add(origin.m_7918_(5 * i + 2, 1, 1));
        }
        return beds;
    }

    /**
     * {@link #bedFeetLocal} turned by the site's rotation into world positions.
     */
    public List<BlockPos> bedFeet(BlockPos origin) {
        List<BlockPos> beds = new ArrayList<>();
        if (this != INN) return beds;
        int[] sz = BuildingGenerator.sizeFor(origin, this);
        Rotation rot = BuildingGenerator.rotationFor(origin);
        for (BlockPos local : bedFeetLocal(origin)) {
            // Subtracting origin turns each bed back into a local offset, which is rotated with
            // the same site size and then added to origin again.
            BlockPos off = BuildingGenerator.rotateOffset(
                local.m_123341_() - origin.m_123341_(),
                local.m_123342_() - origin.m_123342_(),
                local.m_123343_() - origin.m_123343_(), sz[0], sz[1], rot);
            beds.add(origin.m_7918_(off.m_123341_(), off.m_123342_(), off.m_123343_()));
        }
        return beds;
    }
}
