package com.lannoto.insanitywithothers.common.entity.village;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Finds the nearest prize worth sending a party after: a dungeon, an old
 * mineshaft, the mansion, or another raidable modded structure.
 */
public final class DungeonTargets {

	/**
	 * Radii are in chunks and the spawner scan grows as a square: 8 means (2*8+1)^2 = 289 loaded
	 * chunks checked block by block.
	 */
	private static final int DUNGEON_CHUNKS = 8;
	private static final int MINESHAFT_CHUNKS = 24;
	private static final int MANSION_CHUNKS = 100;

	private DungeonTargets() {
	}

	/** What a party is being sent after. */
	public enum Kind {
		DUNGEON("a dungeon"),
		MINESHAFT("an old mineshaft"),
		MANSION("the mansion in the woods"),
		RUIN("a ruin out in the world");

		public final String label;

		Kind(String label) {
			this.label = label;
		}
	}

	/** Where the nearest raidable prize is, and what it is. */
	public record Target(BlockPos pos, Kind kind) {
	}

	/**
	 * The nearest raidable prize within {@code maxBlocks}, of any kind. Every kind is
	 * looked up and the nearest one wins.
	 */
	public static Target find(ServerLevel level, BlockPos from, int maxBlocks) {
		return find(level, from, maxBlocks, p -> false);
	}

	/** As {@link #find(ServerLevel, BlockPos, int)}, passing over the candidates {@code skip} accepts. */
	public static Target find(ServerLevel level, BlockPos from, int maxBlocks, Predicate<BlockPos> skip) {
		Target best = null;
		// Seeding with maxBlocks squared rejects anything farther out; the double cast keeps the
		// square from overflowing int. For maxBlocks 200 the cut-off is 40000.
		double bestSq = (double) maxBlocks * maxBlocks;

		// Kinds are tried in this order and only a strictly nearer one replaces the best, so on a
		// tie the earlier kind wins.
		BlockPos spawner = nearestSpawner(level, from, DUNGEON_CHUNKS, skip);
		if (spawner != null && spawner.m_123331_(from) < bestSq) {
			bestSq = spawner.m_123331_(from);
			best = new Target(spawner, Kind.DUNGEON);
		}

		BlockPos shaft = nearestStructure(level, from, BuiltinStructures.f_209846_, MINESHAFT_CHUNKS);
		if (shaft != null && !skip.test(shaft) && shaft.m_123331_(from) < bestSq) {
			bestSq = shaft.m_123331_(from);
			best = new Target(shaft, Kind.MINESHAFT);
		}

		BlockPos mansion = nearestStructure(level, from, BuiltinStructures.f_209848_, MANSION_CHUNKS);
		if (mansion != null && !skip.test(mansion) && mansion.m_123331_(from) < bestSq) {
			bestSq = mansion.m_123331_(from);
			best = new Target(mansion, Kind.MANSION);
		}

		// Any structure a mod or datapack added.
		BlockPos ruin = nearestModded(level, from, MODDED_CHUNKS);
		// Last candidate, so the best distance needs no update.
		if (ruin != null && !skip.test(ruin) && ruin.m_123331_(from) < bestSq) {
			best = new Target(ruin, Kind.RUIN);
		}

		if (best != null) {
			// Structure positions were moved to ground height, so the logged distance includes the
			// vertical gap.
			IWOMod.LOGGER.info("[Expedition] nearest prize is {} at {} ({} blocks off)",
					best.kind(), best.pos().m_123344_(), (int) Math.sqrt(best.pos().m_123331_(from)));
		}
		return best;
	}

	/** The nearest spawner block in loaded chunks within {@code chunkRadius} that {@code skip} passes, or null. */
	public static BlockPos nearestSpawner(ServerLevel level, BlockPos from, int chunkRadius, Predicate<BlockPos> skip) {
		// Shifting by 4 turns block coordinates into chunk coordinates and rounds down for
		// negatives too: x = -1 falls in chunk -1.
		int cx = from.m_123341_() >> 4;
		int cz = from.m_123343_() >> 4;
		BlockPos best = null;
		double bestSq = Double.MAX_VALUE;
		for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
			for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
				// Only already-loaded chunks; never force generation.
				ChunkAccess chunk = level.m_7726_()
						.m_7587_(cx + dx, cz + dz, ChunkStatus.f_62326_, false);
				if (chunk == null) {
					continue;
				}
				// Walks only the positions the chunk lists, not every block; a position whose
				// block isn't the sought one is skipped.
				for (BlockPos p : chunk.m_5928_()) {
					if (!level.m_8055_(p).m_60713_(Blocks.f_50085_) || skip.test(p)) {
						continue;
					}
					double d = p.m_123331_(from);
					if (d < bestSq) {
						bestSq = d;
						best = p;
					}
				}
			}
		}
		return best;
	}

	/**
	 * The surface height at a column. Asks the generator itself, so it needs no
	 * chunk loaded.
	 */
	public static int terrainHeight(ServerLevel level, int x, int z) {
		return level.m_7726_().m_8481_().m_214096_(
				x, z, Heightmap.Types.WORLD_SURFACE_WG, level, level.m_7726_().m_214994_());
	}

	/** A structure's location, moved to the terrain height at its column. */
	private static BlockPos onTheGround(ServerLevel level, BlockPos flat) {
		if (flat == null) {
			return null;
		}
		// Only Y changes; X and Z stay the structure's own.
		return new BlockPos(flat.m_123341_(), terrainHeight(level, flat.m_123341_(), flat.m_123343_()), flat.m_123343_());
	}

	/** The nearest structure of any of these, out to {@code chunkRadius} chunks, or null. */
	public static BlockPos nearestOf(ServerLevel level, BlockPos from,
			HolderSet<Structure> which, int chunkRadius) {
		// An empty set, as when no modded structures are registered, skips the search entirely.
		if (which == null || which.m_203632_() == 0) {
			return null;
		}
		try {
			Pair<BlockPos, Holder<Structure>> found = level.m_7726_().m_8481_()
					.m_223037_(level, which, from, chunkRadius, false);
			return found == null ? null : onTheGround(level, found.getFirst());
		} catch (Exception e) {
			// A broken modded structure must not take the whole search down.
			IWOMod.LOGGER.warn("[Expedition] modded structure search failed: {}", e.toString());
			return null;
		}
	}

	/** Modded structures a party on foot can never reach. */
	private static final Set<String> TOO_HIGH_TO_WALK_TO = Set.of(
			"dungeons_arise:heavenly_challenger",
			"dungeons_arise:heavenly_conqueror",
			"dungeons_arise:heavenly_rider",
			"dungeons_arise:mechanical_nest");

	/** Cached set of reachable non-vanilla structures; null until first looked up. */
	private static HolderSet<Structure> raidable = null;

	private static int raidableCount = 0;

	private static final int MODDED_CHUNKS = 48;

	/** Every registered non-vanilla structure a party could reach on foot. */
	private static HolderSet<Structure> raidable(ServerLevel level) {
		// Built once from the first level's registry and reused for every later call, whatever
		// level is passed, until forgetStructures clears it. An empty result is cached too, so the
		// registry is not walked again.
		if (raidable != null) {
			return raidable;
		}
		Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
		List<Holder<Structure>> out = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (Map.Entry<ResourceKey<Structure>, Structure> entry : registry.m_6579_()) {
			ResourceLocation id = entry.getKey().m_135782_();
			// Vanilla structures are left to the dedicated lookups; the excluded list is matched
			// on the full "namespace:path" id.
			if (id.m_135827_().equals("minecraft") || TOO_HIGH_TO_WALK_TO.contains(id.toString())) {
				continue;
			}
			out.add(registry.m_246971_(entry.getKey()));
			// The log lists paths only, without their namespace.
			names.add(id.m_135815_());
		}
		raidableCount = out.size();
		raidable = HolderSet.m_205800_(out);
		if (raidableCount > 0) {
			Collections.sort(names);
			IWOMod.LOGGER.info("[Compat] discovered {} modded structure(s) an expedition can be sent to: {}{}",
					raidableCount, String.join(", ", names.subList(0, Math.min(8, names.size()))),
					names.size() > 8 ? ", \u2026" : "");
			// This lists the whole excluded set, whether or not those ids are registered.
			IWOMod.LOGGER.info("[Compat] \u2026and {} left out as unreachable on foot: {}",
					TOO_HIGH_TO_WALK_TO.size(), String.join(", ", TOO_HIGH_TO_WALK_TO));
		}
		return raidable;
	}

	/** The nearest reachable modded structure, out to {@code chunkRadius} chunks, or null. */
	public static BlockPos nearestModded(ServerLevel level, BlockPos from, int chunkRadius) {
		return nearestOf(level, from, raidable(level), chunkRadius);
	}

	/**
	 * Drops the cached set; the next lookup rebuilds it from the registry of the level it is
	 * given.
	 */
	public static void forgetStructures() {
		raidable = null;
		raidableCount = 0;
	}

	/** The nearest structure of this kind, out to {@code chunkRadius} chunks, or null. */
	public static BlockPos nearestStructure(ServerLevel level, BlockPos from, ResourceKey<Structure> which, int chunkRadius) {
		// Any failure in the lookup or the search is logged and read as nothing found.
		try {
			Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
			Holder<Structure> holder = registry.m_246971_(which);
			Pair<BlockPos, Holder<Structure>> found = level.m_7726_().m_8481_()
					.m_223037_(level, HolderSet.m_205809_(holder), from, chunkRadius, false);
			return found == null ? null : onTheGround(level, found.getFirst());
		} catch (Exception e) {
			IWOMod.LOGGER.warn("[Expedition] could not look up {}: {}", which.m_135782_(), e.toString());
			return null;
		}
	}
}
