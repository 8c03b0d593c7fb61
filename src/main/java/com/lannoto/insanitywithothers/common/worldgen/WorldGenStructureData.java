/*
 * Keeps a set of packed region-cell keys in saved data, so each cell can be checked and recorded
 * as already holding a built structure across restarts. get fetches the shared instance, isBuilt
 * and markBuilt query and add keys, and m_7176_ and load convert the set to and from a long-array
 * tag.
 */
package com.lannoto.insanitywithothers.common.worldgen;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved record (kept in the overworld's data storage) of which region-grid
 * cells already hold a built structure.
 *
 * <p>Cells are keyed by {@code gridX | gridZ << 32}.
 */
public class WorldGenStructureData extends SavedData {
    private static final String DATA_NAME = "iwo_worldgen_structures";

    private final Set<Long> built = new HashSet<>();

    public static WorldGenStructureData get(ServerLevel level) {
        // Storage is taken from the server's overworld rather than from level, so every dimension
        // shares one record; load rebuilds it from a saved tag and the constructor makes an empty
        // one.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                WorldGenStructureData::load, WorldGenStructureData::new, DATA_NAME);
    }

    public boolean isBuilt(int gridX, int gridZ) {
        return built.contains(key(gridX, gridZ));
    }

    public void markBuilt(int gridX, int gridZ) {
        // The data is flagged only when the key is new, so repeated calls for an already built
        // cell cause no extra save.
        if (built.add(key(gridX, gridZ))) {
            m_77762_();
        }
    }

    private static long key(int gridX, int gridZ) {
        // The mask stops a negative gridX from sign-extending into the high half; unmasked, (-1,
        // 0) and (-1, 5) would both give all ones.
        return (gridX & 0xFFFFFFFFL) | ((long) gridZ << 32);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The set is written as one long array under "built"; iteration order does not matter
        // because load puts the values back into a set.
        long[] arr = new long[built.size()];
        int i = 0;
        for (long v : built) arr[i++] = v;
        tag.m_128388_("built", arr);
        return tag;
    }

    public static WorldGenStructureData load(CompoundTag tag) {
        WorldGenStructureData data = new WorldGenStructureData();
        for (long v : tag.m_128467_("built")) data.built.add(v);
        return data;
    }
}
