package com.lannoto.insanitywithothers.common.entity.village;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.command.StructureSpawner;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A faction's defensive wall.
 *
 * <p>The wall is a four-sided border band, three blocks thick, laid a few
 * blocks clear of the village plan's built footprint, with a corner tower per
 * corner, a gate on the side facing the approach and a stair up to the wall
 * top just inside the gate. Each column is piled up from the ground it stands
 * on rather than cut to a fixed Y.
 *
 * <p>The wall's extent is recorded on the {@link Faction} as a bare
 * rectangle (see {@link Faction#setWall}).
 */
public final class FactionWalls {

    /** Clear margin between the outermost built structure and the wall line. */
    private static final int MARGIN = 6;
    /** Wall body height above the ground it stands on. */
    private static final int HEIGHT = 4;
    /** Belt thickness: walkway plus rampart. */
    private static final int THICKNESS = 3;
    /** Beyond this span a wall no longer reads as an enclosure. */
    private static final int MAX_SPAN = 192;
    /** Sections per wall side. */
    public static final int SECTIONS = 3;
    /** Total pieces: 3 sections x 4 sides, 4 towers, 1 gate stair. */
    public static final int PIECES = 17;

    private FactionWalls() {}

    /** Public reads for the wall geometry. */
    public static int maxSpan() { return MAX_SPAN; }
    public static int margin()  { return MARGIN; }

    /** Five construction grades, each with a body block, a crown block for
     *  the parapet and the matching house tier for its towers. */
    public enum Grade {
        DIRT(Blocks.f_50493_, Blocks.f_50546_, HouseTier.DIRT),
        WOOD(Blocks.f_50705_, Blocks.f_49999_, HouseTier.WOOD),
        STONE(Blocks.f_50222_, Blocks.f_50411_, HouseTier.STONE),
        DEEPSLATE(Blocks.f_152555_, Blocks.f_152561_, HouseTier.DEEPSLATE),
        OBSIDIAN(Blocks.f_50080_, Blocks.f_50080_, HouseTier.OBSIDIAN);

        public final Block body;
        /** Parapet course laid along the top of the wall. */
        public final Block crown;
        public final HouseTier tier;
        Grade(Block body, Block crown, HouseTier tier) {
            this.body = body;
            this.crown = crown;
            this.tier = tier;
        }
    }

    /**
     * The grade a faction can attempt right now, judged on its held materials
     * alone.
     */
    public static Grade gradeFor(Faction f) {
        return gradeFor(null, f);
    }

    /**
     * The grade a faction can attempt right now: the best grade whose
     * qualifying stock it holds, with dirt as the floor. With a {@code level}
     * the stock also counts every store of the faction ({@link FactionStores}).
     */
    public static Grade gradeFor(ServerLevel level, Faction f) {
        // Checked from the best grade down, so the first stock that qualifies wins. Deepslate and
        // stone each accept either of two items. A faction with nothing qualifying gets dirt.
        if (stock(level, f, Items.f_41999_) >= qualifyingStock(Grade.OBSIDIAN)) return Grade.OBSIDIAN;
        if (stock(level, f, Items.f_151035_) >= qualifyingStock(Grade.DEEPSLATE)
                || stock(level, f, Items.f_151034_) >= qualifyingStock(Grade.DEEPSLATE)) return Grade.DEEPSLATE;
        if (stock(level, f, Items.f_41905_) >= qualifyingStock(Grade.STONE)
                || stock(level, f, Items.f_42594_) >= qualifyingStock(Grade.STONE)) return Grade.STONE;
        if (stock(level, f, Items.f_41837_) >= qualifyingStock(Grade.WOOD)) return Grade.WOOD;
        return Grade.DIRT;
    }

    /** The grade recorded on the faction's wall, or dirt when out of range. */
    private static Grade gradeOf(Faction f) {
        int g = f.getWallGrade();
        // A stored grade of, say, -1 or 7 reads as dirt rather than throwing.
        return g >= 0 && g < Grade.values().length ? Grade.values()[g] : Grade.DIRT;
    }

    /** How much of {@code item} the faction holds: its own purse plus, given
     *  a {@code level}, what sits in its stores ({@link FactionStores}). */
    private static int stock(ServerLevel level, Faction f, Item item) {
        int pool = f.countMaterial(item);
        if (level == null) return pool;
        // Store items are matched by identity against the one Item.
        return pool + FactionStores.countInStores(level, f, i -> i == item);
    }

    /** Item the faction pays to build at this grade. Dirt costs nothing. */
    public static Item payItem(Grade grade) {
        // No default branch, so adding a Grade without a case here fails to compile. Dirt yields
        // null, and callers must handle it.
        return switch (grade) {
            case OBSIDIAN  -> Items.f_41999_;
            case DEEPSLATE -> Items.f_151035_;
            case STONE     -> Items.f_42594_;
            case WOOD      -> Items.f_41837_;
            case DIRT      -> null;
        };
    }

    /**
     * Pay items required to qualify for a grade. Dirt is free; wood, stone,
     * deepslate and obsidian have escalating prerequisites.
     */
    public static int qualifyingStock(Grade grade) {
        // Exhaustive like payItem. Deepslate and stone both ask 256, obsidian only 128.
        return switch (grade) {
            case OBSIDIAN  -> 128;
            case DEEPSLATE -> 256;
            case STONE     -> 256;
            case WOOD      -> 96;
            case DIRT      -> 0;
        };
    }

    /** Top of the natural ground at (x,z), looking through air and wall
     *  blocks down to at most 24 below the solid ground reading. */
    private static int terrainY(ServerLevel level, int x, int z) {
        int y = BuilderHelpers.solidGroundY(level, x, z);
        int floor = Math.max(level.m_141937_() + 1, y - 24);
        // Steps down through air and wall material until natural ground, so a standing or
        // half-built wall is never read as terrain. It stops at most 24 below the first reading
        // and never at or below the world's minimum build height. If only air and wall lie in that
        // range, the floor is returned.
        while (y > floor) {
            BlockState st = level.m_8055_(new BlockPos(x, y, z));
            if (isWallMaterial(st)) {
                y--;                         // standing on our previous wall
                continue;
            }
            // The first block that is neither air nor wall material ends the scan. Its Y is the
            // answer.
            if (!st.m_60795_()) break;
            y--;
        }
        return y;
    }

    private static boolean isWallMaterial(BlockState st) {
        for (Grade g : Grade.values()) {
            // Dirt-grade blocks are not treated as wall material, so a dirt wall reads as ground.
            // A rebuild then stands on top of it.
            if (g == Grade.DIRT) continue;
            if (st.m_60713_(g.body) || st.m_60713_(g.crown)) return true;
        }
        return false;
    }

    /**
     * Tear a faction's ring down so it can be re-planned. Clears the towers,
     * the border band and the gate stair back to air above the recorded
     * ground, so the terrain below is untouched.
     */
    public static void demolish(ServerLevel level, Faction f) {
        if (!f.hasWall()) return;
        BlockState air = Blocks.f_50016_.m_49966_();
        int w = BuildingType.WATCHTOWER.width;

        // Corner towers, cleared from their base up past the platform.
        for (BlockPos t : f.getTowers()) {
            // Covers the tower footprint (origin..origin+w-1) plus a one-block rim on every side.
            // It runs from the tower's base up to 8 above its platform.
            for (int x = t.m_123341_() - 1; x <= t.m_123341_() + w; x++) {
                for (int z = t.m_123343_() - 1; z <= t.m_123343_() + w; z++) {
                    for (int y = t.m_123342_(); y <= platformY(t) + 8; y++) {
                        level.m_7731_(new BlockPos(x, y, z), air, 3);
                    }
                }
            }
        }

        // The ground is recovered from the recorded top (see planWall), not read from terrain.
        int ground = f.wallTopY() - HEIGHT - 1;
        for (int x = f.wallMinX(); x <= f.wallMaxX(); x++) {
            for (int z = f.wallMinZ(); z <= f.wallMaxZ(); z++) {
                // A column is band when it lies within THICKNESS of any edge. Only the band is
                // cleared, so the enclosed interior is never touched.
                boolean band = x - f.wallMinX() < THICKNESS
                        || f.wallMaxX() - x < THICKNESS
                        || z - f.wallMinZ() < THICKNESS
                        || f.wallMaxZ() - z < THICKNESS;
                if (band) clearColumn(level, air, x, z, ground);
            }
        }
        // The gate stair points inward from the gate post.
        BlockPos gate = f.getGate();
        // Same geometry as buildStair and demolishPiece's stair case. Change all of them and
        // stairFoot/stairTop together.
        if (gate != null) {
            boolean gateOnX = gate.m_123341_() == f.wallMinX() || gate.m_123341_() == f.wallMaxX();
            boolean atMax = gateOnX ? gate.m_123341_() == f.wallMaxX() : gate.m_123343_() == f.wallMaxZ();
            int inward = atMax ? -1 : 1;
            int face = gateOnX ? gate.m_123341_() + inward * 2 : gate.m_123343_() + inward * 2;
            for (int d = 1; d < 4; d++) {
                for (int w2 = 0; w2 < 2; w2++) {
                    clearColumn(level, air,
                            gateOnX ? face + inward * d : gate.m_123341_() + 3 + w2,
                            gateOnX ? gate.m_123343_() + 3 + w2 : face + inward * d, ground);
                }
            }
        }
    }

    private static void clearColumn(ServerLevel level, BlockState air, int x, int z, int ground) {
        // With a recorded ground at or below the minimum build height, the whole column is left
        // alone.
        if (ground <= level.m_141937_()) return;
        // Clears body, crown and one above. Example: ground 64 clears 65..70.
        for (int y = ground + 1; y <= ground + HEIGHT + 2; y++) {
            level.m_7731_(new BlockPos(x, y, z), air, 3);
        }
    }

    /**
     * The planned ring for a layout: the plan's own footprint grown by
     * {@link #MARGIN}, as {@code {minX, minZ, maxX, maxZ}}. When that sprawls
     * beyond {@link #MAX_SPAN}, only the plots near the plan's centre are
     * walled; {@code null} with no plots, or when none lies near enough.
     * Coordinates only — nothing depends on the wall having been dug yet.
     */
    public static int[] ringOf(VillagePlan plan) {
        if (plan == null || plan.getPlots().isEmpty()) return null;
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (VillagePlan.Plot p : plan.getPlots()) {
            // Every plot is treated as a square of its larger dimension, reaching from origin - 1
            // to origin + span on both axes.
            int[] size = BuildingGenerator.sizeFor(p.origin(), p.type());
            int span = Math.max(size[0], size[1]);
            minX = Math.min(minX, p.origin().m_123341_() - 1);
            maxX = Math.max(maxX, p.origin().m_123341_() + span);
            minZ = Math.min(minZ, p.origin().m_123343_() - 1);
            maxZ = Math.max(maxZ, p.origin().m_123343_() + span);
        }
        minX -= MARGIN; maxX += MARGIN; minZ -= MARGIN; maxZ += MARGIN;
        // The span is tested after the margin is added, so the margin counts toward MAX_SPAN.
        if (maxX - minX > MAX_SPAN || maxZ - minZ > MAX_SPAN) {
            // Too wide: wall only the plots that lie wholly within reach of
            // the plan's centre.
            final int half = 90;
            BlockPos c = plan.getCenter();
            minX = Integer.MAX_VALUE; maxX = Integer.MIN_VALUE;
            minZ = Integer.MAX_VALUE; maxZ = Integer.MIN_VALUE;
            for (VillagePlan.Plot p : plan.getPlots()) {
                int[] size = BuildingGenerator.sizeFor(p.origin(), p.type());
                int span = Math.max(size[0], size[1]);
                int x0 = p.origin().m_123341_() - 1, x1 = p.origin().m_123341_() + span;
                int z0 = p.origin().m_123343_() - 1, z1 = p.origin().m_123343_() + span;
                if (x0 >= c.m_123341_() - half && x1 <= c.m_123341_() + half
                        && z0 >= c.m_123343_() - half && z1 <= c.m_123343_() + half) {
                    minX = Math.min(minX, x0);
                    maxX = Math.max(maxX, x1);
                    minZ = Math.min(minZ, z0);
                    maxZ = Math.max(maxZ, z1);
                }
            }
            // Not one plot fits inside the window.
            if (minX == Integer.MAX_VALUE) return null;
            minX -= MARGIN; maxX += MARGIN; minZ -= MARGIN; maxZ += MARGIN;
        }
        return new int[] { minX, minZ, maxX, maxZ };
    }

    /** Spot just inside the gate for a ring: five blocks in from the wall
     *  middle on the side facing {@code approach}. */
    public static BlockPos gateSpot(ServerLevel level, int[] box, BlockPos approach) {
        int cx = (box[0] + box[2]) / 2;
        int cz = (box[1] + box[3]) / 2;
        int dx = approach.m_123341_() - cx;
        int dz = approach.m_123343_() - cz;
        // Ties go to the x sides, matching planWall.
        boolean gateOnX = Math.abs(dx) >= Math.abs(dz);
        // Five in from the edge is two past the three-block belt.
        int in = 5;
        int gx = gateOnX ? (dx >= 0 ? box[2] - in : box[0] + in) : cx;
        int gz = gateOnX ? cz : (dz >= 0 ? box[3] - in : box[1] + in);
        return new BlockPos(gx, terrainY(level, gx, gz) + 1, gz);
    }

    /**
     * Where the faction's gate should face: the nearest rival claim. Falls
     * back to a point 48 blocks east of home when no rival is known;
     * {@code null} when the faction has no claim centre.
     */
    public static BlockPos approachBearing(ServerLevel level, Faction f) {
        BlockPos home = f.claimCenter();
        if (home == null) return null;
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        // The faction itself is skipped, and so is any faction without a claim or claim centre.
        // The smallest distance value wins.
        for (Faction other : FactionManager.get(level).getAllFactions()) {
            if (other.getId().equals(f.getId()) || !other.hasClaim()
                    || other.claimCenter() == null) continue;
            double d = other.claimCenter().m_123331_(home);
            if (d < bestSq) {
                bestSq = d;
                best = other.claimCenter();
            }
        }
        // With no rival, the bearing is 48 blocks toward +x of home.
        return best != null ? best : home.m_7918_(48, 0, 0);
    }

    /** Plan the ring and lay every piece at once. Returns the blocks placed,
     *  0 when no ring could be planned. */
    public static int build(ServerLevel level, Faction f, VillagePlan plan, BlockPos approach) {
        // planWall resets progress, so every piece below is laid afresh.
        if (!planWall(level, f, plan, approach)) return 0;
        int placed = 0;
        for (int piece : ORDER) placed += buildPiece(level, f, piece);
        IWOMod.LOGGER.info("[Walls] {} raised a {} wall around its town \u2014 {}x{}, {} blocks, gate facing {}, {} corner towers",
                f.getName(), Grade.values()[f.getWallGrade()].name().toLowerCase(),
                f.wallMaxX() - f.wallMinX(), f.wallMaxZ() - f.wallMinZ(),
                placed, facing(f), f.getTowers().size());
        return placed;
    }

    // =========================================================================
    //  Staged construction.
    //
    //  The ring is split into 17 pieces: twelve wall sections (0-11), four
    //  corner towers (12-15) and the gate stair (16). planWall fixes the
    //  ring's extent, gate and grade; each piece is then laid on its own.
    // =========================================================================

    /** Order the pieces are laid in, clockwise from the north-west tower:
     *  each corner tower before the run of wall that follows it, then the
     *  gate stair. */
    public static final int[] ORDER = {
        12, 0, 1, 2,   13, 3, 4, 5,
        14, 6, 7, 8,   15, 9, 10, 11,   16
    };

    /**
     * Seventeen low bits, 0x1FFFF. Bits above them are ignored by complete.
     */
    private static final int ALL_PIECES = (1 << PIECES) - 1;
    /** A banner hangs every Nth block along the wall's outer face, and one
     *  this far to each side of the gate. */
    private static final int BANNER_SPACING = 8;
    private static final int BANNER_OFF_GATE = 2;

    public static boolean complete(Faction f) {
        return f.hasWall() && (f.getWallProgress() & ALL_PIECES) == ALL_PIECES;
    }

    /** The piece id to lay next in {@link #ORDER}, or -1 once the ring
     * is complete or no ring exists. */
    public static int nextPiece(Faction f) {
        if (!f.hasWall()) return -1;
        // ORDER lists each id once, so this returns the first undone piece in laying order.
        for (int piece : ORDER) {
            if (!f.wallPieceDone(piece)) return piece;
        }
        return -1;
    }

    /**
     * Fix the ring's extent, gate and grade and reset its progress. Nothing
     * is built here. Returns false when the plan gives no ring.
     */
    public static boolean planWall(ServerLevel level, Faction f,
                                   VillagePlan plan, BlockPos approach) {
        int[] ring = ringOf(plan);
        if (ring == null) {
            if (plan != null && !plan.getPlots().isEmpty())
                IWOMod.LOGGER.info("[Walls] {}'s built area is too sprawling to wall", f.getName());
            return false;
        }
        int minX = ring[0], minZ = ring[1], maxX = ring[2], maxZ = ring[3];

        // A ring with a new extent tears the old one down first.
        boolean sameBox = f.hasWall() && f.wallMinX() == minX && f.wallMinZ() == minZ
                && f.wallMaxX() == maxX && f.wallMaxZ() == maxZ;
        // This must run before setWall below. demolish reads the old rectangle, gate and towers
        // off the faction, and they are overwritten a few lines on.
        if (f.hasWall() && !sameBox) {
            demolish(level, f);
            f.razeWall();
        }

        // The gate sits on the side facing the approach; its ground sets the
        // wall's recorded top height.
        int cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
        // approach is dereferenced here, so it must be non-null. approachBearing returns null when
        // the faction has no claim centre.
        int dx = approach.m_123341_() - cx, dz = approach.m_123343_() - cz;
        // The axis with the larger offset from the centre gets the gate, and ties go to the x
        // sides. The gate sits on the edge itself, at the midpoint of that side.
        boolean gateOnX = Math.abs(dx) >= Math.abs(dz);
        int gateX = gateOnX ? (dx >= 0 ? maxX : minX) : cx;
        int gateZ = gateOnX ? cz : (dz >= 0 ? maxZ : minZ);
        // Replanning the same box keeps the recorded ground instead of reading the terrain again.
        // Repeated planning therefore never shifts the wall height, even once the gate column is
        // built over.
        int gateGround = sameBox ? f.wallTopY() - HEIGHT - 1
                                 : terrainY(level, gateX, gateZ);
        // The stored top is the gate's ground plus HEIGHT + 1, which is the crown course. Every
        // other method recovers the ground as wallTopY() - HEIGHT - 1. Example: gate ground 64
        // gives a top of 69, wall body at 65..68 and crown at 69.
        f.setWall(minX, minZ, maxX, maxZ, gateGround + HEIGHT + 1);
        f.setGate(new BlockPos(gateX, gateGround + 1, gateZ));

        // The grade is fixed at plan time.
        f.setWallGrade(gradeFor(level, f).ordinal());

        // Start with no pieces done and no towers.
        f.setWallProgress(0);
        f.setTowers(List.of());
        return true;
    }

    /** Lay one ring piece ({@code 0-11} section, {@code 12-15} tower,
     *  {@code 16} gate stair). Returns the blocks placed. */
    public static int buildPiece(ServerLevel level, Faction f, int piece) {
        return layPiece(level, f, piece, false);
    }

    /** Blocks a piece would lay, counted without placing anything — the same
     *  work {@link #buildPiece} does, read without laying. */
    public static int pieceQuote(ServerLevel level, Faction f, int piece) {
        return layPiece(level, f, piece, true);
    }

    /**
     * The one body of the wall-laying spine. With {@code quote} it counts the
     * blocks a wall/tower/stair would set WITHOUT writing a thing; without, it
     * lays, crowns, places signs/banners and counts. A quote is therefore
     * exact by construction — the work and its costing can never diverge.
     */
    private static int layPiece(ServerLevel level, Faction f, int piece, boolean quote) {
        // Out-of-range ids return 0 and mark nothing.
        if (!f.hasWall() || piece < 0 || piece >= PIECES) return 0;
        // The stored grade is clamped into the enum's range.
        Grade grade = Grade.values()[Math.max(0, Math.min(Grade.values().length - 1,
                f.getWallGrade()))];
        BlockState body = grade.body.m_49966_();
        BlockState crown = grade.crown.m_49966_();
        // Only a real lay clears the piece's site first (a quote never
        // touches the terrain).
        if (!quote) demolishPiece(level, f, piece);
        // The site was just cleared on a real lay, so a relaid piece replaces the old blocks
        // instead of stacking on them.
        int placed;
        // Sections map as side = piece / 3, section = piece % 3. Example: piece 7 is side 2
        // (south), section 1.
        if (piece < 12) {
            placed = buildSection(level, f, piece / SECTIONS, piece % SECTIONS, body, crown, quote);
        } else if (piece < 16) {
            placed = raiseCornerTower(level, f, piece - 12, quote);
        } else {
            placed = buildStairFor(level, f, body, quote);
        }
        // The piece is marked done even when it placed nothing, e.g. on unusable ground, so
        // nextPiece moves on.
        if (!quote) f.markWallPiece(piece);
        return placed;
    }

    /** Set a block — or, when quoting, just count it. */
    private static int put(ServerLevel level, boolean quote, BlockPos p, BlockState s) {
        // The count is 1 whether or not the block is written, which is what keeps a quote equal to
        // the real lay.
        if (!quote) level.m_7731_(p, s, 3);
        else if (quoteStamp != null) quoteStamp.put(p, s);
        return 1;
    }

    /** Carve a cell to air — a no-op count-wise (a cleared cell adds no cost),
     *  but still a real write when building so the gate/stair spaces are honoured. */
    private static void carve(ServerLevel level, boolean quote, BlockPos p, BlockState s) {
        // Carved cells are written on a lay but never counted.
        if (!quote) level.m_7731_(p, s, 3);
        else if (quoteStamp != null) quoteStamp.put(p, s);
    }

    /** The state at {@code at}: while quoting a tower, what the quote has set
     *  there so far, else the level's own block. */
    private static BlockState seen(ServerLevel level, boolean quote, BlockPos at) {
        BlockState s = quote && quoteStamp != null ? quoteStamp.get(at) : null;
        return s != null ? s : level.m_8055_(at);
    }

    /** 1-based position of a piece in {@link #ORDER}, 0 when not one. */
    public static int pieceOrdinal(int piece) {
        // Example: tower 12 is 1, section 0 is 2 and the stair 16 is 17.
        for (int i = 0; i < ORDER.length; i++) if (ORDER[i] == piece) return i + 1;
        return 0;
    }

    /** Human name for a piece id (twelve sections, four towers, a stair). */
    public static String pieceName(int piece) {
        // Every id from 16 upward reads as the stair.
        if (piece >= 16) return "the gate stair";
        if (piece >= 12) return switch (piece - 12) {
            case 0 -> "the north-west tower";
            case 1 -> "the north-east tower";
            case 2 -> "the south-east tower";
            default -> "the south-west tower";
        };
        String side = switch (piece / SECTIONS) {
            case 0 -> "north";
            case 1 -> "east";
            case 2 -> "south";
            default -> "west";
        };
        return "the " + side + " wall, stretch " + ((piece % SECTIONS) + 1) + " of " + SECTIONS;
    }

    // =========================================================================
    //  Per-block wall costing: the grade's pay item is charged by the blocks
    //  laid, scaled down by the grade's blocks-per-item ratio.
    // =========================================================================

    /** Blocks laid per single pay item at {@code grade}: four for wood, one
     *  for the rest. {@code DIRT} charges nothing. */
    public static int blocksPerPay(Grade grade) {
        return switch (grade) {
            case DIRT      -> 0;
            case WOOD      -> 4;
            case STONE -> 1;
            default        -> 1;
        };
    }

    /** Pay items to settle {@code blocks} laid at {@code grade}: one per
     *  {@link #blocksPerPay}, never less than 1 for real work (0 only for a free
     *  grade or zero work). */
    public static int payFor(Grade grade, int blocks) {
        int per = blocksPerPay(grade);
        if (per <= 0 || blocks <= 0) return 0;
        // Ceiling division. Example: 10 blocks at wood (4 per item) cost (10 + 3) / 4 = 3 items;
        // at stone they cost 10.
        return Math.max(1, (blocks + per - 1) / per);
    }

    /** Exact total block count for raising the standing ring — the sum of
     *  quoting every piece, so it matches what {@link #build} will place.
     *  0 when no ring stands. */
    public static int ringQuote(ServerLevel level, Faction f) {
        if (!f.hasWall()) return 0;
        int total = 0;
        for (int piece : ORDER) total += pieceQuote(level, f, piece);
        return total;
    }

    /** Where a piece's construction goes up — the spot a builder stands to work
     *  it, just inside the belt. Sections sit at their span's midpoint; towers
     *  and the stair read the recorded rectangle and gate. {@code null} with
     *  no ring. */
    public static BlockPos pieceSite(ServerLevel level, Faction f, int piece) {
        if (!f.hasWall()) return null;
        int minX = f.wallMinX(), minZ = f.wallMinZ(),
            maxX = f.wallMaxX(), maxZ = f.wallMaxZ();
        int cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
        int x, z;
        // THICKNESS + 2 puts the builder two blocks past the belt's inner course.
        int in = THICKNESS + 2;                          // just inside the belt
        if (piece < 12) {
            int side = piece / SECTIONS;
            int[] span = sectionSpan(f, side, piece % SECTIONS);
            if (span == null) return null;
            int mid = (span[0] + span[1]) / 2;
            switch (side) {
                case 0 -> { x = mid; z = minZ + in; }
                case 1 -> { x = maxX - in; z = mid; }
                case 2 -> { x = mid; z = maxZ - in; }
                default -> { x = minX + in; z = mid; }
            }
        } else if (piece < 16) {
            int[] c = cornerOf(f, piece - 12);
            // Each corner steps in toward the ring's interior.
            x = c[0] + (c[0] == minX ? in : -in);
            z = c[1] + (c[1] == minZ ? in : -in);
        } else {
            BlockPos gate = f.getGate();
            if (gate == null) return null;
            boolean gateOnX = gate.m_123341_() == minX || gate.m_123341_() == maxX;
            // The stair site is five in from the gate edge, on the gate's own line.
            x = gateOnX ? (gate.m_123341_() == maxX ? maxX - in : minX + in) : gate.m_123341_();
            z = gateOnX ? gate.m_123343_() : (gate.m_123343_() == maxZ ? maxZ - in : minZ + in);
        }
        return new BlockPos(x, terrainY(level, x, z) + 1, z);
    }

    /** The (x,z) of corner tower {@code corner} (0 NW, 1 NE, 2 SE, 3 SW). */
    private static int[] cornerOf(Faction f, int corner) {
        // floorMod wraps any int, e.g. -1 to 3 (SW).
        return switch (Math.floorMod(corner, 4)) {
            case 0 -> new int[] { f.wallMinX(), f.wallMinZ() };
            case 1 -> new int[] { f.wallMaxX(), f.wallMinZ() };
            case 2 -> new int[] { f.wallMaxX(), f.wallMaxZ() };
            default -> new int[] { f.wallMinX(), f.wallMaxZ() };
        };
    }

    /**
     * Air-out exactly what {@code piece} is about to lay — no more. Demolition
     * is scoped to the piece so a partially-built ring keeps every piece that is
     * still standing.
     */
    public static void demolishPiece(ServerLevel level, Faction f, int piece) {
        if (!f.hasWall()) return;
        BlockState air = Blocks.f_50016_.m_49966_();
        int ground = f.wallTopY() - HEIGHT - 1;

        if (piece < 12) {
            int side = piece / SECTIONS;
            int[] span = sectionSpan(f, side, piece % SECTIONS);
            if (span == null) return;
            // The three nested belt rectangles, cleared only along this
            // section's span.
            for (int t = 0; t < THICKNESS; t++) {
                // Each t is one of the three nested rectangles, t in from the edge. The side picks
                // one row of each.
                int x0 = f.wallMinX() + t, x1 = f.wallMaxX() - t;
                int z0 = f.wallMinZ() + t, z1 = f.wallMaxZ() - t;
                // A box narrower than the band collapses the inner rectangles; those are skipped.
                if (x0 > x1 || z0 > z1) continue;
                int fromX, toX, fromZ, toZ;
                switch (side) {
                    case 0 -> { fromX = span[0]; toX = span[1]; fromZ = z0; toZ = z0; }
                    case 1 -> { fromX = x1; toX = x1; fromZ = span[0]; toZ = span[1]; }
                    case 2 -> { fromX = span[0]; toX = span[1]; fromZ = z1; toZ = z1; }
                    default -> { fromX = x0; toX = x0; fromZ = span[0]; toZ = span[1]; }
                }
                for (int x = fromX; x <= toX; x++) {
                    for (int z = fromZ; z <= toZ; z++) {
                        clearColumn(level, air, x, z, ground);
                    }
                }
            }
        } else if (piece < 16) {
            int[] c = cornerOf(f, piece - 12);
            // Within the tower footprint clear from the ground up; around it,
            // only above the wall's crown.
            int top = ground + BuildingType.WATCHTOWER.height + 8;
            // Tower clearing reaches 8 above the watchtower height over the ring's recorded
            // ground. Around the footprint's rim only cells above ground + HEIGHT + 1 are cleared,
            // so the neighbouring wall sections and their crown survive.
            for (int x = c[0] - TOWER_HALF - 1; x <= c[0] + TOWER_HALF + 1; x++) {
                for (int z = c[1] - TOWER_HALF - 1; z <= c[1] + TOWER_HALF + 1; z++) {
                    boolean own = Math.abs(x - c[0]) <= TOWER_HALF
                            && Math.abs(z - c[1]) <= TOWER_HALF;
                    for (int y = own ? ground + 1 : ground + HEIGHT + 2; y <= top; y++) {
                        level.m_7731_(new BlockPos(x, y, z), air, 3);
                    }
                }
            }
        } else {
            BlockPos gate = f.getGate();
            if (gate == null) return;
            boolean gateOnX = gate.m_123341_() == f.wallMinX() || gate.m_123341_() == f.wallMaxX();
            boolean atMax = gateOnX ? gate.m_123341_() == f.wallMaxX() : gate.m_123343_() == f.wallMaxZ();
            int inward = atMax ? -1 : 1;
            int face = gateOnX ? gate.m_123341_() + inward * 2 : gate.m_123343_() + inward * 2;
            for (int d = 1; d < 4; d++) {
                for (int w = 0; w < 2; w++) {
                    clearColumn(level, air,
                            gateOnX ? face + inward * d : gate.m_123341_() + 3 + w,
                            gateOnX ? gate.m_123343_() + 3 + w : face + inward * d, ground);
                }
            }
        }
    }

    // -- Section geometry. Sections split each side's straight run between
    //    the corner towers into thirds.

    /** The x (north/south sides) or z (east/west sides) extent section
     *  {@code section} of 3 owns on a side, or null when it is empty. */
    private static int[] sectionSpan(Faction f, int side, int section) {
        boolean alongX = side == 0 || side == 2;
        // Leave the tower footprints at each end out.
        int lo = (alongX ? f.wallMinX() : f.wallMinZ()) + TOWER_HALF + 1;
        // The run starts and ends one past each tower footprint, which spans corner ± TOWER_HALF.
        int hi = (alongX ? f.wallMaxX() : f.wallMaxZ()) - TOWER_HALF - 1;
        if (hi < lo) return null;
        // Runs are shorter than three whenever a section comes out empty and null. Example, len 2:
        // section 0 runs from lo to lo - 1.
        int len = hi - lo + 1;
        // Products are taken in long to avoid overflow. Integer division hands the remainder to
        // the later sections. Example, len 10: sections cover lo..lo+2, lo+3..lo+5 and lo+6..lo+9.
        int from = lo + (int) ((long) len * section / SECTIONS);
        int to   = lo + (int) ((long) len * (section + 1) / SECTIONS) - 1;
        return to < from ? null : new int[] { from, to };
    }

    /**
     * Pile one section up from the ground it stands on, to full wall height.
     * Each column follows its own ground rather than a cut level, so the wall
     * follows the land.
     */
    private static int buildSection(ServerLevel level, Faction f, int side, int section,
                                    BlockState body, BlockState crown, boolean quote) {
        int[] span = sectionSpan(f, side, section);
        if (span == null) return 0;
        int minX = f.wallMinX(), minZ = f.wallMinZ(),
            maxX = f.wallMaxX(), maxZ = f.wallMaxZ();
        BlockPos gate = f.getGate();
        boolean gateOnX = gate != null && (gate.m_123341_() == minX || gate.m_123341_() == maxX);
        int placed = 0;

        for (int t = 0; t < THICKNESS; t++) {
            int x0 = minX + t, x1 = maxX - t, z0 = minZ + t, z1 = maxZ - t;
            if (x0 > x1 || z0 > z1) continue;
            int fromX, toX, fromZ, toZ;
            switch (side) {
                case 0 -> { fromX = span[0]; toX = span[1]; fromZ = z0; toZ = z0; }
                case 1 -> { fromX = x1; toX = x1; fromZ = span[0]; toZ = span[1]; }
                case 2 -> { fromX = span[0]; toX = span[1]; fromZ = z1; toZ = z1; }
                default -> { fromX = x0; toX = x0; fromZ = span[0]; toZ = span[1]; }
            }
            for (int x = fromX; x <= toX; x++) {
                for (int z = fromZ; z <= toZ; z++) {
                    boolean isGate = false;
                    if (gate != null) {
                        if (gateOnX) {
                            // The gate row is taken per course (x0/x1 or z0/z1 of this t). The
                            // three-wide opening at gate ±1 therefore cuts through all three
                            // courses.
                            int gx = gate.m_123341_() == maxX ? x1 : x0;
                            isGate = x == gx && Math.abs(z - gate.m_123343_()) <= 1;
                        } else {
                            int gz = gate.m_123343_() == maxZ ? z1 : z0;
                            isGate = z == gz && Math.abs(x - gate.m_123341_()) <= 1;
                        }
                    }
                    int ground = terrainY(level, x, z);
                    // Columns with no real ground are skipped. So are columns whose ground lies
                    // more than 6 off the recorded ring ground. Example: recorded ground 64 skips
                    // columns grounded at 57 or 71, which leaves gaps over cliffs and hollows.
                    if (ground <= level.m_141937_()) continue;
                    // Skip columns whose ground lies far off the ring's
                    // recorded ground.
                    if (Math.abs(ground - (f.wallTopY() - HEIGHT - 1)) > 6) continue;
                    // The gate passage is air at ground+1..ground+3 under a body lintel at
                    // ground+4. The carved air costs nothing in a quote.
                    if (isGate) {
                        // Gate: an open passage under a lintel.
                        for (int y = 1; y <= HEIGHT - 1; y++) {
                            carve(level, quote, new BlockPos(x, ground + y, z), Blocks.f_50016_.m_49966_());
                        }
                        placed += put(level, quote, new BlockPos(x, ground + HEIGHT, z), body);
                    } else {
                        for (int y = 1; y <= HEIGHT; y++) {
                            placed += put(level, quote, new BlockPos(x, ground + y, z), body);
                        }
                        // Parapet on the outer course, checkered, with the
                        // outer corners always closed.
                        if (t == 0) {
                            // The crown goes on the outer course only, on cells where x + z is
                            // even, giving a one-on, one-off parapet.
                            boolean outerCorner = (x == x0 || x == x1) && (z == z0 || z == z1);
                            if (((x + z) & 1) == 0 || outerCorner) {
                                placed += put(level, quote, new BlockPos(x, ground + HEIGHT + 1, z), crown);
                            }
                        }
                    }
                }
            }
        }
        // Banners go up only on a real lay and after the masonry. Their mount check needs the wall
        // face already standing.
        if (!quote) hangBanners(level, f, side, span);
        return placed;
    }

    /**
     * Banners along one section's outer face: one every
     * {@link #BANNER_SPACING} blocks and one {@link #BANNER_OFF_GATE} blocks
     * to each side of the gate, wherever the spot is clear.
     */
    private static void hangBanners(ServerLevel level, Faction f, int side, int[] span) {
        int minX = f.wallMinX(), minZ = f.wallMinZ(),
            maxX = f.wallMaxX(), maxZ = f.wallMaxZ();
        Direction out = switch (side) {
            case 0 -> Direction.NORTH;
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            default -> Direction.WEST;
        };
        BlockPos gate = f.getGate();
        boolean gateHere = gate != null && switch (side) {
            case 0 -> gate.m_123343_() == minZ;
            case 1 -> gate.m_123341_() == maxX;
            case 2 -> gate.m_123343_() == maxZ;
            default -> gate.m_123341_() == minX;
        };
        Integer gateAt = gateHere
                ? (side == 0 || side == 2 ? gate.m_123341_() : gate.m_123343_()) : null;

        for (int i = span[0]; i <= span[1]; i++) {
            // Gate banners sit at ±2 along the side. That is the first solid column past the
            // three-wide opening.
            boolean atGate = gateAt != null && (i == gateAt - BANNER_OFF_GATE
                    || i == gateAt + BANNER_OFF_GATE);
            // Spacing is on the absolute coordinate, and floorMod keeps negative coordinates in
            // step (…, -8, 0, 8, …). Banners therefore line up across section boundaries.
            if (!atGate && Math.floorMod(i, BANNER_SPACING) != 0) continue;
            int x, z;
            switch (side) {
                case 0 -> { x = i; z = minZ; }
                case 1 -> { x = maxX; z = i; }
                case 2 -> { x = i; z = maxZ; }
                default -> { x = minX; z = i; }
            }
            int ground = terrainY(level, x, z);
            if (ground <= level.m_141937_()) continue;
            // Mount on the outside face, one below the wall body's top.
            BlockPos face = new BlockPos(x, ground + HEIGHT - 1, z).m_121945_(out);
            // The banner mounts one block outside the wall face, one below the body's top. It is
            // placed only into air, so running this again leaves existing banners alone.
            if (level.m_8055_(face).m_60795_()) {
                FactionBannerPlacer.placeWallBanner(level, f, face, out);
            }
        }
    }

    /**
     * Hang banners along every section of this faction's standing wall — a
     * paint-only pass, never new masonry. Spots already taken are left alone.
     */
    public static void dressWall(ServerLevel level, Faction f) {
        if (f == null || !f.hasWall()) return;
        for (int side = 0; side < 4; side++) {
            for (int s = 0; s < SECTIONS; s++) {
                int[] span = sectionSpan(f, side, s);
                if (span == null) continue;
                hangBanners(level, f, side, span);
            }
        }
    }

    /**
     * The gate stair: three steps, two blocks wide, climbing inside the wall
     * beside the gate, piled up from the ground.
     */
    private static int buildStairFor(ServerLevel level, Faction f, BlockState body, boolean quote) {
        BlockPos gate = f.getGate();
        if (gate == null) return 0;
        boolean gateOnX = gate.m_123341_() == f.wallMinX() || gate.m_123341_() == f.wallMaxX();
        return buildStair(level, body, gateOnX, gate.m_123341_(), gate.m_123343_(),
                f.wallMinX(), f.wallMaxX(), f.wallMinZ(), f.wallMaxZ(), quote);
    }

    /** Cardinal name of a faction's gate, for build reports. */
    private static String facing(Faction f) {
        BlockPos gate = f.getGate();
        if (gate == null) return "nowhere";
        if (gate.m_123341_() == f.wallMinX()) return "west";
        if (gate.m_123341_() == f.wallMaxX()) return "east";
        return gate.m_123343_() == f.wallMinZ() ? "north" : "south";
    }

    // =========================================================================
    //  Corner towers.
    //
    //  Each tower is a watchtower from the BuildingGenerator, stamped centred
    //  on a ring corner in the faction's wall tier and the local biome's
    //  style, with a stair cut from the wall walk up its core to the platform.
    // =========================================================================

    /** Half the watchtower's width: a tower's footprint spans its centre
     *  ± {@code TOWER_HALF}. */
    private static final int TOWER_HALF = BuildingType.WATCHTOWER.width / 2;

    /** Cells a tower quote has set so far, read in place of the level. */
    private static Map<BlockPos, BlockState> quoteStamp;

    /**
     * Stamp corner tower {@code corner} (0 NW, 1 NE, 2 SE, 3 SW) as a
     * watchtower on the ring corner. Returns the blocks placed (or that would
     * be placed when quoting).
     */
    public static int raiseCornerTower(ServerLevel level, Faction f, int corner, boolean quote) {
        if (!f.hasWall()) return 0;
        int minX = f.wallMinX(), minZ = f.wallMinZ(),
            maxX = f.wallMaxX(), maxZ = f.wallMaxZ();
        // Each corner with the inward direction along x and z.
        int[][] corners = {
            {minX, minZ, 1, 1}, {maxX, minZ, -1, 1},
            {maxX, maxZ, -1, -1}, {minX, maxZ, 1, -1}
        };
        int[] c = corners[Math.floorMod(corner, 4)];
        return raiseTower(level, f, c[0], c[1], c[2], c[3], quote);
    }

    /** Stamp one watchtower centred on the corner at {@code (cx,cz)}. */
    private static int raiseTower(ServerLevel level, Faction f, int cx, int cz, int sx, int sz, boolean quote) {
        // The tower stands on the terrain at its own corner, which may differ from the ring's
        // recorded ground.
        int ground = terrainY(level, cx, cz);
        if (ground <= level.m_141937_()) return 0;
        // The origin is the footprint's low corner, so the tower is centred on the ring corner.
        BlockPos origin = new BlockPos(cx - TOWER_HALF, ground + 1, cz - TOWER_HALF);
        HouseTier tier = gradeOf(f).tier;
        // Built in the faction's wall tier and the local biome's style.
        MimicStyle style = BuildMaterials.biomeStyle(level, origin);
        // The random source is seeded from the origin.
        var gen = new BuildingGenerator(tier, style,
                RandomSource.m_216335_(BuildingGenerator.seedFor(origin)),
                StructureSpawner.isDesert(level, origin),
                StructureSpawner.isCold(level, origin),
                StructureSpawner.isForest(level, origin),
                StructureSpawner.isSwamp(level, origin)).withGround(level).withoutPad(); // its rim is the wall
        int placed = 0;
        quoteStamp = quote ? new HashMap<>() : null;
        for (var step : gen.generate(BuildingType.WATCHTOWER, origin)) {
            placed += put(level, quote, step.pos(), step.state());
        }

        // Signs and the faction's door banner go up only on a real lay.
        if (!quote) BuildingSigns.placeFor(level, BuildingType.WATCHTOWER, origin);
        if (!quote) FactionBannerPlacer.placeDoorBanner(level, f, BuildingType.WATCHTOWER, origin);

        // A stair from the wall walk up to the tower's platform.
        placed += cutTowerStair(level, f, origin, cx, cz, sx, sz, ground + HEIGHT + 1,
                tier.styledFloor(style).m_49966_(),
                tier.styledWall(style).m_49966_(), quote);
        quoteStamp = null;
        // The tower is recorded only on a real lay.
        if (!quote) f.addTower(origin);
        return placed;
    }

    /**
     * Cut a spiral stair up a corner tower's core, from the wall walk at
     * {@code walkY} to the platform, and notch the platform rim. Returns the
     * blocks placed.
     */
    private static int cutTowerStair(ServerLevel level, Faction f, BlockPos origin,
                                     int cx, int cz, int sx, int sz, int walkY,
                                     BlockState floor, BlockState shell, boolean quote) {
        BlockState body = gradeOf(f).body.m_49966_();
        BlockState air  = Blocks.f_50016_.m_49966_();
        int placed = 0;
        int platform = platformY(origin);
        // Steps span from the walk to just under the platform. A tower too short for one step gets
        // no stair.
        int steps = platform - walkY - 1;
        if (steps < 1) return 0;
        // Hollow the 3x3 core below the platform.
        for (int y = origin.m_123342_() + 1; y < platform - 1; y++) {
            // The 3x3 core is hollowed from one above the base to two below the platform.
            for (int dx = -1; dx <= 1; dx++) for (int dz2 = -1; dz2 <= 1; dz2++) {
                carve(level, quote, new BlockPos(cx + dx, y, cz + dz2), air);
            }
        }
        // Fill the core's base up to just under the wall walk.
        for (int y = origin.m_123342_() + 1; y <= walkY - 1; y++) {
            // The core is filled solid up to just under the walk, so the stair starts level with
            // the wall walk.
            for (int dx = -1; dx <= 1; dx++) for (int dz2 = -1; dz2 <= 1; dz2++) {
                placed += put(level, quote, new BlockPos(cx + dx, y, cz + dz2), body);
            }
        }
        // Wall up the tower's doors below the walk.
        int sxMin = origin.m_123341_(), szMin = origin.m_123343_();
        // Doors below the walk are walled up with the tier's wall block, so the tower opens only
        // from the wall walk.
        for (int x = sxMin; x < sxMin + BuildingType.WATCHTOWER.width; x++) {
            for (int z = szMin; z < szMin + BuildingType.WATCHTOWER.width; z++) {
                for (int y = origin.m_123342_(); y < walkY; y++) {
                    BlockPos at = new BlockPos(x, y, z);
                    if (!(seen(level, quote, at).m_60734_() instanceof DoorBlock)) continue;
                    placed += put(level, quote, at, shell);
                }
            }
        }
        // Blocks.f_50155_ cells in the footprint: floor just under the
        // platform, air everywhere else.
        for (int x = sxMin; x < sxMin + BuildingType.WATCHTOWER.width; x++) {
            for (int z = szMin; z < szMin + BuildingType.WATCHTOWER.width; z++) {
                for (int y = origin.m_123342_(); y <= platform; y++) {
                    BlockPos at = new BlockPos(x, y, z);
                    if (!seen(level, quote, at).m_60713_(Blocks.f_50155_)) continue;
                    // Cells one under the platform become floor; the rest become air.
                    if (y == platform - 1) placed += put(level, quote, at, floor);
                    else carve(level, quote, at, air);
                }
            }
        }
        // Open the way in from the wall walk.
        for (int y = walkY; y <= walkY + 1; y++) {
            // The two openings face the two wall runs meeting at this corner, one on each axis.
            carve(level, quote, new BlockPos(cx + sx, y, cz + sz * 2), air);
            carve(level, quote, new BlockPos(cx + sx * 2, y, cz + sz), air);
        }
        // Spiral the stair up around the core, one step per cell, with
        // headroom carved above each step.
        int[][] ring = {{sx, sz}, {0, sz}, {-sx, sz}, {-sx, 0}, {-sx, -sz}, {0, -sz}, {sx, -sz}, {sx, 0}};
        // The 8-cell ring starts at the inward corner and repeats every 8 steps, rising one per
        // step. Example: walk 70 and platform 80 give 9 steps at y 69..78. Each step gets three
        // cells of headroom above it.
        for (int i = 0; i <= steps; i++) {
            int[] cell = ring[i % ring.length];
            BlockPos at = new BlockPos(cx + cell[0], walkY - 1 + i, cz + cell[1]);
            placed += put(level, quote, at, body);
            carve(level, quote, at.m_7494_(), air);
            carve(level, quote, at.m_6630_(2), air);
            carve(level, quote, at.m_6630_(3), air);
        }
        // Battlements only on a real lay.
        if (!quote) crenellate(level, origin, platform, air);
        return placed;
    }

    /**
     * Roof a raised tower as a battlement: at {@code platform} height, clear
     * anything hanging just outside the footprint and notch every other
     * non-corner rim cell to air.
     */
    private static void crenellate(ServerLevel level, BlockPos origin, int platform, BlockState air) {
        int w = BuildingType.WATCHTOWER.width;
        int fx0 = origin.m_123341_(),         fx1 = origin.m_123341_() + w - 1;
        int fz0 = origin.m_123343_(),         fz1 = origin.m_123343_() + w - 1;
        for (int x = fx0 - 1; x <= fx1 + 1; x++) {
            for (int z = fz0 - 1; z <= fz1 + 1; z++) {
                boolean inFootprint = x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1;
                BlockPos at = new BlockPos(x, platform, z);
                if (!inFootprint) {
                    if (!level.m_8055_(at).m_60795_()) level.m_7731_(at, air, 3);
                } else {
                    // Rim cells other than the four footprint corners are notched where x + z is
                    // even. The corners always stay.
                    boolean rim = x == fx0 || x == fx1 || z == fz0 || z == fz1;
                    if (rim && ((x != fx0 && x != fx1) || (z != fz0 && z != fz1))
                            && ((x + z) & 1) == 0) {
                        if (!level.m_8055_(at).m_60795_()) level.m_7731_(at, air, 3);
                    }
                }
            }
        }
    }

    private static int walkTopAt(ServerLevel level, int x, int z) {
        return BuilderHelpers.solidGroundY(level, x, z) + 1;
    }

    /** The platform Y of a watchtower rooted at {@code towerOrigin}. */
    public static int platformY(BlockPos towerOrigin) {
        // One above the tower's full height.
        return towerOrigin.m_123342_() + BuildingType.WATCHTOWER.height + 1;
    }

    /**
     * Where a guard stands on a tower: the first standable platform cell from
     * a list that favours the side facing away from the ring's centre, else
     * the platform centre.
     */
    public static BlockPos towerPost(ServerLevel level, Faction f, BlockPos towerOrigin) {
        int y = platformY(towerOrigin);
        int cx = towerOrigin.m_123341_() + TOWER_HALF, cz = towerOrigin.m_123343_() + TOWER_HALF;
        // Signs pointing from the ring's centre to this tower, so the first candidates lie on the
        // outward side.
        int ox = Integer.signum(cx - (f.wallMinX() + f.wallMaxX()) / 2);
        int oz = Integer.signum(cz - (f.wallMinZ() + f.wallMaxZ()) / 2);
        int[][] cells = {
            {2 * ox, 2 * oz}, {2 * ox, oz}, {ox, 2 * oz},
            {2 * ox, 0}, {0, 2 * oz}, {ox, oz},
            {ox, 0}, {0, oz}, {0, 0}, {-ox, oz}, {ox, -oz}, {-ox, -oz}
        };
        for (int[] c : cells) {
            BlockPos at = new BlockPos(cx + c[0], y, cz + c[1]);
            if (standable(level, at)) return at;
        }
        // If nothing is standable, the platform centre is returned anyway.
        return new BlockPos(cx, y, cz);
    }

    /** Air at feet and head, something solid beneath. */
    private static boolean standable(ServerLevel level, BlockPos at) {
        return level.m_8055_(at).m_60795_()
                && level.m_8055_(at.m_7494_()).m_60795_()
                && !level.m_8055_(at.m_7495_()).m_60795_();
    }

    /**
     * The standable platform cell nearest ({@code tx},{@code tz}), or null
     * when none is standable.
     */
    public static BlockPos firingStep(ServerLevel level, BlockPos towerOrigin, double tx, double tz) {
        int y = platformY(towerOrigin);
        int cx = towerOrigin.m_123341_() + TOWER_HALF, cz = towerOrigin.m_123343_() + TOWER_HALF;
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -TOWER_HALF; dx <= TOWER_HALF; dx++) {
            for (int dz = -TOWER_HALF; dz <= TOWER_HALF; dz++) {
                BlockPos at = new BlockPos(cx + dx, y, cz + dz);
                if (!standable(level, at)) continue;
                // Squared distance from the cell's centre (+0.5) to the target. On ties the first
                // cell found is kept.
                double d = (at.m_123341_() + 0.5 - tx) * (at.m_123341_() + 0.5 - tx)
                        + (at.m_123343_() + 0.5 - tz) * (at.m_123343_() + 0.5 - tz);
                if (d < bestD) { bestD = d; best = at; }
            }
        }
        return best;
    }

    /** The faction's tower whose platform {@code at} is standing on, or null:
     *  within the footprint square and from one below to three above the
     *  platform. */
    public static BlockPos towerUnder(Faction f, BlockPos at) {
        if (f == null || at == null) return null;
        for (BlockPos t : f.getTowers()) {
            // Counts from one below the platform to three above, within the footprint square.
            if (Math.abs(at.m_123341_() - (t.m_123341_() + TOWER_HALF)) <= TOWER_HALF
                    && Math.abs(at.m_123343_() - (t.m_123343_() + TOWER_HALF)) <= TOWER_HALF
                    && at.m_123342_() >= platformY(t) - 1 && at.m_123342_() <= platformY(t) + 3) {
                return t;
            }
        }
        return null;
    }

    // =========================================================================
    //  Guards on the wall: sight lines, posts and the walk along the ring.
    // =========================================================================

    /**
     * The eye a guard sights from. On a wall post, looking at a target more
     * than two blocks below, the eye is moved 0.9 blocks out towards the
     * target so it looks past the parapet; otherwise it is the guard's own eye.
     */
    public static Vec3 parapetEye(Faction f, PlayerMimic m, Entity at) {
        Vec3 eye = m.m_146892_();
        if (at == null || postAt(f, m.m_20183_()) == Post.NONE) return eye;
        // Targets less than two blocks below the mimic's feet keep the plain eye.
        if (at.m_20186_() > m.m_20186_() - 2.0) return eye;
        Vec3 out = new Vec3(at.m_20185_() - m.m_20185_(), 0.0, at.m_20189_() - m.m_20189_());
        // A target almost straight below has no horizontal direction to normalise; the plain eye
        // is used.
        if (out.m_82556_() < 0.0001) return eye;
        return eye.m_82549_(out.m_82541_().m_82490_(0.9));
    }

    /** Whether nothing solid stands between the guard's parapet eye and the
     *  target's eye. */
    public static boolean seesFromWall(ServerLevel level, Faction f, PlayerMimic m, LivingEntity at) {
        Vec3 from = parapetEye(f, m, at);
        Vec3 to = at.m_146892_();
        // Only block colliders stop the ray; fluids are ignored.
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, m))
                .m_6662_() == HitResult.Type.MISS;
    }

    /** Whether {@code at} lies within the ring's rectangle. */
    public static boolean insideWalls(Faction f, BlockPos at) {
        return f != null && f.hasWall() && at != null
                && at.m_123341_() >= f.wallMinX() && at.m_123341_() <= f.wallMaxX()
                && at.m_123343_() >= f.wallMinZ() && at.m_123343_() <= f.wallMaxZ();
    }

    /** Whether {@code at} is on a wall post or anywhere in a tower, from its
     *  base to three above its platform. */
    public static boolean onFortification(Faction f, BlockPos at) {
        if (f == null || !f.hasWall() || at == null) return false;
        if (postAt(f, at) != Post.NONE) return true;
        for (BlockPos t : f.getTowers()) {
            if (Math.abs(at.m_123341_() - (t.m_123341_() + TOWER_HALF)) <= TOWER_HALF
                    && Math.abs(at.m_123343_() - (t.m_123343_() + TOWER_HALF)) <= TOWER_HALF
                    && at.m_123342_() >= t.m_123342_() && at.m_123342_() <= platformY(t) + 3) {
                return true;
            }
        }
        return false;
    }

    /** How many blocks {@code at} lies outside the ring (0 inside it), or
     *  {@link Integer#MAX_VALUE} with no ring. */
    public static int blocksOutside(Faction f, BlockPos at) {
        if (f == null || !f.hasWall() || at == null) return Integer.MAX_VALUE;
        // The larger of the two axis overshoots. Example: ring x 0..100, z 0..60 and a point at
        // (-3, -4) gives 4.
        int outX = Math.max(f.wallMinX() - at.m_123341_(), at.m_123341_() - f.wallMaxX());
        int outZ = Math.max(f.wallMinZ() - at.m_123343_(), at.m_123343_() - f.wallMaxZ());
        return Math.max(0, Math.max(outX, outZ));
    }

    /** The centre of a tower's platform. */
    public static BlockPos towerCentre(BlockPos towerOrigin) {
        return new BlockPos(towerOrigin.m_123341_() + TOWER_HALF, platformY(towerOrigin),
                towerOrigin.m_123343_() + TOWER_HALF);
    }

    /** Where a climber enters a tower's stair: one cell diagonally in from
     *  its centre towards the ring's interior, four above its base. */
    public static BlockPos towerEntry(ServerLevel level, Faction f, BlockPos towerOrigin) {
        int cx = towerOrigin.m_123341_() + TOWER_HALF;
        int cz = towerOrigin.m_123343_() + TOWER_HALF;
        // Steps toward the interior along whichever edge the tower lies nearer.
        int sx = cx - f.wallMinX() <= f.wallMaxX() - cx ? 1 : -1;
        int sz = cz - f.wallMinZ() <= f.wallMaxZ() - cz ? 1 : -1;
        return new BlockPos(cx + sx, towerOrigin.m_123342_() + 4, cz + sz);
    }

    /** The kind of wall post a position is on. */
    public enum Post {
        NONE,
        RAMPART,
        TOWER
    }

    /** The post a mimic stands on, judged against its own faction's wall. */
    public static Post postAt(ServerLevel level, PlayerMimic m) {
        // The faction is looked up by the mimic's UUID. No faction gives NONE.
        Faction f = FactionManager.get(level).getFactionOf(m.m_20148_());
        return postAt(f, m.m_20183_());
    }

    /** {@link Post#TOWER} on a tower platform, {@link Post#RAMPART} on the
     *  border band within three of the wall top, else {@link Post#NONE}. */
    public static Post postAt(Faction f, BlockPos at) {
        if (f == null || !f.hasWall() || at == null) return Post.NONE;
        if (towerUnder(f, at) != null) return Post.TOWER;
        int y = at.m_123342_();
        int top = f.wallTopY();
        // Within ±3 of the recorded top. Example: top 69 accepts y 66..72.
        if (y < top - 3 || y > top + 3) return Post.NONE;
        int x = at.m_123341_();
        int z = at.m_123343_();
        if (x < f.wallMinX() || x > f.wallMaxX() || z < f.wallMinZ() || z > f.wallMaxZ()) return Post.NONE;
        boolean onBand = x - f.wallMinX() < THICKNESS
                || f.wallMaxX() - x < THICKNESS
                || z - f.wallMinZ() < THICKNESS
                || f.wallMaxZ() - z < THICKNESS;
        return onBand ? Post.RAMPART : Post.NONE;
    }

    /** How far in from the ring's edge the wall walk runs. */
    private static int walkInset() {
        // An inset of 1 puts the walk loop on the belt's middle course.
        return 1;
    }

    /** Length of the wall walk loop. */
    public static int perimeter(Faction f) {
        return 2 * (walkSpanX(f) + walkSpanZ(f));
    }

    private static int walkSpanX(Faction f) {
        // Example: ring x 0..100 gives a walk span of 98. With z 0..60 the span is 58 and the
        // perimeter 312.
        return f.wallMaxX() - walkInset() - (f.wallMinX() + walkInset());
    }

    private static int walkSpanZ(Faction f) {
        return f.wallMaxZ() - walkInset() - (f.wallMinZ() + walkInset());
    }

    /**
     * The point {@code s} blocks along the wall walk, measured clockwise
     * from its north-west corner and wrapping round the loop.
     */
    public static BlockPos walkPoint(ServerLevel level, Faction f, int s) {
        int w = walkSpanX(f);
        int d = walkSpanZ(f);
        // floorMod wraps negative and oversized offsets. max(1, …) avoids a zero modulus on a
        // degenerate ring.
        int p = Math.floorMod(s, Math.max(1, perimeter(f)));
        int x0 = f.wallMinX() + walkInset();
        int z0 = f.wallMinZ() + walkInset();
        int x, z;
        // Segments run clockwise: north from x0, east, south back west, then west back north.
        // Example with w = 98: s = 100 lands at (x0 + 98, z0 + 2).
        if (p < w) {
            x = x0 + p;
            z = z0;
        } else if (p < w + d) {
            x = x0 + w;
            z = z0 + (p - w);
        } else if (p < 2 * w + d) {
            x = x0 + w - (p - w - d);
            z = z0 + d;
        } else {
            x = x0;
            z = z0 + d - (p - 2 * w - d);
        }
        return new BlockPos(x, walkTopAt(level, x, z), z);
    }

    /**
     * The stretch of walk along one side (0 north, 1 east, 2 south, 3 west),
     * as {@code {from, to}} offsets kept clear of the corner towers; a side
     * too short for that gives its midpoint.
     */
    public static int[] beat(Faction f, int side) {
        int w = walkSpanX(f);
        int d = walkSpanZ(f);
        // Loop offsets of the four corners, ending with the full perimeter, so side 3 ends where
        // side 0 began.
        int[] corner = {0, w, w + d, 2 * w + d, perimeter(f)};
        // Keeps the beat two past the tower footprint at each corner.
        int clear = TOWER_HALF + 2;
        int from = corner[side % 4] + clear;
        int to = corner[side % 4 + 1] - clear;
        // A side too short for the clearance collapses to its midpoint.
        if (to <= from) {
            int mid = (corner[side % 4] + corner[side % 4 + 1]) / 2;
            to = mid;
            from = mid;
        }
        return new int[] { from, to };
    }

    /** The walk offset of the point on the loop nearest {@code at}, taken on
     *  the side it is closest to. */
    public static int walkOffset(Faction f, BlockPos at) {
        int w = walkSpanX(f);
        int d = walkSpanZ(f);
        int x0 = f.wallMinX() + walkInset();
        int z0 = f.wallMinZ() + walkInset();
        // The point is first clamped onto the loop's rectangle.
        int x = Math.max(x0, Math.min(x0 + w, at.m_123341_()));
        int z = Math.max(z0, Math.min(z0 + d, at.m_123343_()));
        int dN = z - z0;
        int dS = z0 + d - z;
        int dW = x - x0;
        int dE = x0 + w - x;
        // Ties pick north, then east, south and west, matching walkPoint's segment order.
        int best = Math.min(Math.min(dN, dS), Math.min(dW, dE));
        if (best == dN) return x - x0;
        if (best == dE) return w + (z - z0);
        if (best == dS) return w + d + (x0 + w - x);
        return 2 * w + d + (z0 + d - z);
    }

    /** The shorter signed distance round the loop from {@code from} to
     *  {@code to}. */
    public static int walkDelta(Faction f, int from, int to) {
        int p = Math.max(1, perimeter(f));
        int diff = Math.floorMod(to - from, p);
        // Exactly half the loop counts as forward. Example: perimeter 312, from 300 to 10 is +22;
        // from 10 to 300 is -22.
        return diff <= p / 2 ? diff : diff - p;
    }

    /** The ground cell at the foot of the gate stair, or null with no gate. */
    public static BlockPos stairFoot(ServerLevel level, Faction f) {
        BlockPos gate = f.getGate();
        if (gate == null) return null;
        boolean gateOnX = gate.m_123341_() == f.wallMinX() || gate.m_123341_() == f.wallMaxX();
        boolean atMax = gateOnX ? gate.m_123341_() == f.wallMaxX() : gate.m_123343_() == f.wallMaxZ();
        int inward = atMax ? -1 : 1;
        int face = gateOnX ? gate.m_123341_() + inward * 2 : gate.m_123343_() + inward * 2;
        int d = 4;
        // The foot is one past the lowest step (d = 4), at the stair's first column.
        int x = gateOnX ? face + inward * d : gate.m_123341_() + 3;
        int z = gateOnX ? gate.m_123343_() + 3 : face + inward * d;
        return new BlockPos(x, BuilderHelpers.solidGroundY(level, x, z) + 1, z);
    }

    /** The wall-top cell the gate stair climbs to, or null with no gate. */
    public static BlockPos stairTop(ServerLevel level, Faction f) {
        BlockPos gate = f.getGate();
        if (gate == null) return null;
        boolean gateOnX = gate.m_123341_() == f.wallMinX() || gate.m_123341_() == f.wallMaxX();
        boolean atMax = gateOnX ? gate.m_123341_() == f.wallMaxX() : gate.m_123343_() == f.wallMaxZ();
        int inward = atMax ? -1 : 1;
        // The top is on the innermost course, at the stair's first column.
        int x = gateOnX ? gate.m_123341_() + inward * 2 : gate.m_123341_() + 3;
        int z = gateOnX ? gate.m_123343_() + 3 : gate.m_123343_() + inward * 2;
        return new BlockPos(x, walkTopAt(level, x, z), z);
    }

    /** Pile the gate stair's three steps, two wide, each one lower further
     *  in from the wall face. */
    private static int buildStair(ServerLevel level, BlockState body, boolean gateOnX, int gateX, int gateZ,
                                  int minX, int maxX, int minZ, int maxZ, boolean quote) {
        int placed = 0;
        boolean atMax = gateOnX ? gateX == maxX : gateZ == maxZ;
        int inward = atMax ? -1 : 1;
        // The face is the innermost course (edge + 2). Steps stand 3, 4 and 5 blocks in from the
        // edge.
        int face = gateOnX ? gateX + inward * 2 : gateZ + inward * 2;
        for (int d = 1; d < 4; d++) {
            // Steps are HEIGHT - d high, so 3, 2 and 1 above their own ground. The top step is one
            // below the wall body's top.
            int fill = HEIGHT - d;
            for (int w = 0; w < 2; w++) {
                // The stair is two wide, at gate + 3 and gate + 4 along the wall. Position gate +
                // 2 stays solid wall beside the opening. Example: a west gate at (0, 50) gives
                // step columns x = 3, 4, 5 at z = 53 and 54.
                int x = gateOnX ? face + inward * d : gateX + 3 + w;
                int z = gateOnX ? gateZ + 3 + w : face + inward * d;
                int ground = terrainY(level, x, z);
                if (ground > level.m_141937_()) {
                    for (int y = 1; y <= fill; y++) {
                        placed += put(level, quote, new BlockPos(x, ground + y, z), body);
                    }
                }
            }
        }
        return placed;
    }
}
