package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Per-mimic construction order: a reorder of the placement plan that
 * changes only the sequence in which blocks are placed.
 */
public enum BuildStyle {
    /** Bottom to top, layer by layer. */
    COURSES,
    /** Floor, then one wall at a time, then roof. */
    WALL_BY_WALL,
    /** Floor, then furniture and decoration, then walls, then roof. */
    FURNISH_FIRST;

    /** Sort key that puts the roof after every wall. */
    private static final int ROOF_LAST = 1000;

    /** Stable per-mimic style (hash of uuid), or the forced one if set. */
    public static BuildStyle of(PlayerMimic npc) {
        BuildStyle forced = npc.getForcedBuildStyle();
        if (forced != null) return forced;
        // floorMod keeps the index non-negative for negative hash codes. Adding or reordering
        // constants reassigns every unforced mimic's style.
        return values()[Math.floorMod(npc.m_20148_().hashCode(), values().length)];
    }

    /** Stable reorder of the plan in place according to this style. */
    public void apply(List<HouseDesign.PlaceStep> plan, BlockPos origin, int w, int d) {
        if (plan.isEmpty()) return;
        // The plan must be mutable. Steps with equal keys keep their original relative order,
        // which preserves the order inside each group.
        plan.sort(Comparator.comparingInt(s -> key(s, origin, w, d)));
    }

    private int key(HouseDesign.PlaceStep s, BlockPos origin, int w, int d) {
        HouseDesign.Category cat = s.category();
        // Anything at or below origin Y counts as floor before category is checked, so a roof step
        // at that height sorts as floor.
        boolean isFloor = s.pos().m_123342_() <= origin.m_123342_();
        return switch (this) {
            // Steps on the same Y keep their original plan order.
            case COURSES -> s.pos().m_123342_();
            case WALL_BY_WALL -> {
                if (isFloor) yield 0;
                if (cat == HouseDesign.Category.ROOF) yield ROOF_LAST;
                // Wall keys run 1 to 5: west 1, east 2, north 3, south 4, interior 5. All of them
                // stay below ROOF_LAST.
                yield 1 + side(s.pos(), origin, w, d);
            }
            case FURNISH_FIRST -> {
                if (isFloor) yield 0;
                if (cat == HouseDesign.Category.FURNITURE
                        || cat == HouseDesign.Category.DECORATION) yield 1;
                // Resulting order is floor 0, furniture/decoration 1, everything else 2, roof 3.
                if (cat == HouseDesign.Category.ROOF) yield 3;
                yield 2;
            }
        };
    }

    /** Which wall face a position belongs to (corners go to the first matching face). */
    private static int side(BlockPos p, BlockPos origin, int w, int d) {
        // The far faces sit at origin + size − 1. With w=5 and origin x=10, the east face is x=14.
        // West and east are tested before north and south, so corners fall to them.
        if (p.m_123341_() == origin.m_123341_()) return 0;           // west
        if (p.m_123341_() == origin.m_123341_() + w - 1) return 1;   // east
        if (p.m_123343_() == origin.m_123343_()) return 2;           // north
        if (p.m_123343_() == origin.m_123343_() + d - 1) return 3;   // south
        return 4; // interior
    }
}
