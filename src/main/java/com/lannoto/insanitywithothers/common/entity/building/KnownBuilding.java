package com.lannoto.insanitywithothers.common.entity.building;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A building a resident has learned: its bounds, its doorways, a label and the time it was learned.
 */
public class KnownBuilding {

    /** One remembered entrance: the doorway cell, a tile just outside it and a tile just inside it. */
    public record Doorway(BlockPos door, BlockPos outside, BlockPos inside) {
    }

    private final BlockPos min, max;
    private final List<Doorway> doors;
    private final String label;

    private final long learnedAt;

    public KnownBuilding(BlockPos min, BlockPos max, List<Doorway> doors, String label, long learnedAt) {
        this.min = min;
        this.max = max;
        // The list is stored as given, and doors() hands out the same instance.
        this.doors = doors;
        this.label = label;
        this.learnedAt = learnedAt;
    }

    public BlockPos min() {
        return min;
    }

    public BlockPos max() {
        return max;
    }

    public List<Doorway> doors() {
        return doors;
    }

    public String label() {
        return label;
    }

    public long learnedAt() {
        return learnedAt;
    }

    /** Whether {@code p} lies within the remembered bounds (with a one-block slack). */
    public boolean contains(BlockPos p) {
        // With min x=10 and max x=14, any x from 9 to 15 counts as inside. The same slack applies
        // on y and z.
        return p.m_123341_() >= min.m_123341_() - 1 && p.m_123341_() <= max.m_123341_() + 1
                && p.m_123342_() >= min.m_123342_() - 1 && p.m_123342_() <= max.m_123342_() + 1
                && p.m_123343_() >= min.m_123343_() - 1 && p.m_123343_() <= max.m_123343_() + 1;
    }

    /** Squared distance from {@code p} to this building's centre, for picking the nearer of two. */
    public double distSqr(BlockPos p) {
        // The centre may be a half block: min 10 and max 15 give 12.5. The value stays squared
        // because it is only compared, never reported as a length.
        double cx = (min.m_123341_() + max.m_123341_()) / 2.0;
        double cy = (min.m_123342_() + max.m_123342_()) / 2.0;
        double cz = (min.m_123343_() + max.m_123343_()) / 2.0;
        double dx = cx - p.m_123341_(), dy = cy - p.m_123342_(), dz = cz - p.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Whether the structure is plausibly still standing: every remembered doorway cell still holds a door
     * or is passable. False when there are no doorways at all.
     */
    public boolean stillTrue(ServerLevel level) {
        if (doors.isEmpty()) {
            return false;
        }

        for (Doorway d : doors) {
            BlockState st = level.m_8055_(d.door());
            // A doorway passes if it holds a door or its cell has an empty collision shape. One
            // blocked doorway fails the whole building.
            if (!(st.m_60734_() instanceof DoorBlock) && !st.m_60812_(level, d.door()).m_83281_()) {
                return false;
            }
        }

        return true;
    }

    // ---- NBT

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // Positions are packed into one long each, and load must read back the same keys.
        t.m_128356_("Min", min.m_121878_());
        t.m_128356_("Max", max.m_121878_());
        t.m_128359_("Label", label);
        t.m_128356_("At", learnedAt);

        ListTag ds = new ListTag();
        for (Doorway d : doors) {
            CompoundTag dt = new CompoundTag();
            dt.m_128356_("D", d.door().m_121878_());
            dt.m_128356_("O", d.outside().m_121878_());
            dt.m_128356_("I", d.inside().m_121878_());
            ds.add(dt);
        }

        t.m_128365_("Doors", ds);
        return t;
    }

    public static KnownBuilding load(CompoundTag t) {
        List<Doorway> ds = new ArrayList<>();
        // Type 10 selects compound entries. A missing "Doors" list loads as no doorways, so
        // stillTrue then returns false.
        ListTag list = t.m_128437_("Doors", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag dt = list.m_128728_(i);
            ds.add(new Doorway(BlockPos.m_122022_(dt.m_128454_("D")), BlockPos.m_122022_(dt.m_128454_("O")),
                    BlockPos.m_122022_(dt.m_128454_("I"))));
        }

        // Missing keys load with default values instead of throwing.
        return new KnownBuilding(BlockPos.m_122022_(t.m_128454_("Min")), BlockPos.m_122022_(t.m_128454_("Max")), ds,
                t.m_128461_("Label"), t.m_128454_("At"));
    }
}
