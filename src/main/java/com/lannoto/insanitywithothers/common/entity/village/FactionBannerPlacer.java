package com.lannoto.insanitywithothers.common.entity.village;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.HouseDesign;
import com.lannoto.insanitywithothers.common.entity.building.HousePlans;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.social.Faction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Puts a faction's banner on its buildings: over a door, on a wall, or standing on
 * the corner fence posts of a field.
 */
public final class FactionBannerPlacer {

	private FactionBannerPlacer() {
	}

	/** The door-opening's top. */
	private static final int DOOR_TOP_Y = 2;

	/** Blocks between the front of the door and the wall banner. */
	private static final int GAP_ABOVE_DOOR = 2;

	/**
	 * A banner on the outside of a building's front. Fields get banners on their
	 * corner posts instead; other buildings only get one if they carry a nameplate.
	 */
	public static void placeDoorBanner(ServerLevel level, Faction faction, BuildingType type, BlockPos origin) {
		if (faction == null) {
			return;
		}
		// Fields take corner-post banners and return here, so they need no nameplate.
		if (type == BuildingType.FARM_PLOT || type == BuildingType.ANIMAL_PEN_LARGE
				|| type == BuildingType.TREE_FARM) {
			placeFieldBanners(level, faction, type, origin);
			return;
		}
		if (!BuildingSigns.hasNameplate(type)) {
			return;
		}
		Rotation rot = BuildingGenerator.rotationFor(origin);
		int[] sz = BuildingGenerator.sizeFor(origin, type);
		// Worked clamp below: h = 2 or 4 gives y = 3, h = 6 gives y = 4.
		int w = sz[0], d = sz[1], h = sz[2];
		// One course below the roof, clamped to 3..4 blocks up.
		int bannerY = Math.min(4, Math.max(3, h - 1));
		// The banner faces out of the building's rotated front.
		Direction facing = rot.m_55954_(Direction.SOUTH);
		// Centered across the width (w = 7 gives x = 3) at local z = d, then rotated with the
		// building so position and facing turn together.
		BlockPos off = BuildingGenerator.rotateOffset(w / 2, bannerY, d, w, d, rot);
		BlockPos bannerPos = origin.m_7918_(off.m_123341_(), off.m_123342_(), off.m_123343_());
		place(level, faction, bannerPos, facing);
	}

	/** A wall banner at {@code pos}, facing {@code facing}. */
	public static void placeWallBanner(ServerLevel level, Faction faction, BlockPos pos, Direction facing) {
		if (faction == null) {
			return;
		}
		place(level, faction, pos, facing);
	}

	/**
	 * A standing banner on each corner fence post of a pen or plot. A corner without a
	 * fence post gets none. Returns how many were planted.
	 */
	public static int placeFieldBanners(ServerLevel level, Faction faction, BuildingType type, BlockPos origin) {
		if (faction == null) {
			return 0;
		}
		int[] span = BuildingGenerator.worldSpanFor(origin, type);
		// At least 1, so corner offsets are never negative; with w = 1 both X corners fall on the
		// same column.
		int w = Math.max(1, span[0]), d = Math.max(1, span[1]);
		int flown = 0;
		// The four footprint corners: a 5 by 4 span gives (0,0), (4,0), (0,3), (4,3).
		int[][] corners = { { 0, 0 }, { w - 1, 0 }, { 0, d - 1 }, { w - 1, d - 1 } };
		for (int[] c : corners) {
			BlockPos col = origin.m_7918_(c[0], 0, c[1]);
			// Searches up and down because the ground at a corner need not be level with the
			// origin.
			BlockPos post = fenceTop(level, col);
			if (post == null) {
				continue;
			}
			BlockPos at = post.m_7494_();
			BlockState there = level.m_8055_(at);
			// A banner already there is reused: its base color stays and only its patterns are
			// rewritten. Any block other than air or a replaceable one skips the corner.
			boolean already = level.m_7702_(at) instanceof BannerBlockEntity;
			if (!already) {
				if (!there.m_60795_() && !there.m_247087_()) {
					continue;
				}
				// One of the 16 standing rotations, picked at random per post.
				level.m_7731_(at, standingBannerBlock(faction.getBannerBaseColor()).m_49966_()
						.m_61124_(BannerBlock.f_49007_, level.m_213780_().m_188503_(16)), 3);
			}

			// Re-read after placing: if no banner entity exists there, nothing is stitched and the
			// corner is not counted.
			if (level.m_7702_(at) instanceof BannerBlockEntity banner) {
				CompoundTag tag = new CompoundTag();
				tag.m_128365_("Patterns", patternsTag(level, faction));
				banner.m_142466_(tag);
				banner.m_6596_();
				BlockState st = level.m_8055_(at);
				// Same state on both sides; this only resends the block so clients see the new
				// patterns.
				level.m_7260_(at, st, st, 3);
				flown++;
			}
		}
		return flown;
	}

	/**
	 * A wall banner above the block just outside a house's door, facing away from
	 * the door.
	 */
	public static void placeHouseBanner(ServerLevel level, Faction faction, HouseDesign design, BlockPos origin) {
		if (faction == null || design == null) {
			return;
		}
		// The outward face is read off the door path, not the footprint.
		BlockPos door = design.doorPos(origin);
		BlockPos front = design.frontOfDoor(origin);
		// The door-to-front offset, e.g. (0, 0, 1), gives the outward direction; Y is 0 so it
		// stays horizontal.
		Direction out = Direction.m_122372_(
				front.m_123341_() - door.m_123341_(), 0f, front.m_123343_() - door.m_123343_());
		// Two blocks above the ground outside the door; place() still needs a non-air block on the
		// door side of it.
		place(level, faction, front.m_6630_(GAP_ABOVE_DOOR), out);
	}

	/** The banner over the door of the mimic's house, if it has one. */
	public static void placeHouseBanner(ServerLevel level, Faction faction, PlayerMimic npc) {
		if (faction == null || npc == null || npc.getHousePos() == null) {
			return;
		}
		HouseTier tier = HouseTier.fromLevel(npc.getHouseTier());
		// A negative stored scale is treated as 0.
		int scale = Math.max(0, npc.getHouseScale());
		// The design is rebuilt from the mimic's stored tier, materials and scale rather than read
		// from the world.
		HouseDesign design = HousePlans.designFor(npc, tier,
				BuildMaterials.resolve(npc, tier, false), scale, false, null);
		placeHouseBanner(level, faction, design, npc.getHousePos());
	}

	/** The topmost fence block within three blocks above or below {@code col}, or null. */
	private static BlockPos fenceTop(ServerLevel level, BlockPos col) {
		// Scans from 3 above down to 3 below, so the highest fence block of the seven wins.
		for (int dy = 3; dy >= -3; dy--) {
			BlockPos p = col.m_6630_(dy);
			if (level.m_8055_(p).m_204336_(BlockTags.f_13039_)) {
				return p.m_7949_();
			}
		}
		return null;
	}

	/** A wall banner at {@code pos} with the faction's pattern stitched on. */
	private static void place(ServerLevel level, Faction faction, BlockPos pos, Direction facing) {
		// Nothing to hang against: skip.
		BlockPos wall = pos.m_121945_(facing.m_122424_());
		// Only air counts as nothing to hang on; any other block behind, even a replaceable one,
		// lets the banner go up.
		if (level.m_8055_(wall).m_60795_()) {
			return;
		}

		BlockState cur = level.m_8055_(pos);
		// An existing banner keeps its base color and facing; only its patterns are replaced
		// below.
		if (!(level.m_7702_(pos) instanceof BannerBlockEntity)) {
			// Only take air or replaceable blocks.
			if (!cur.m_60795_() && !cur.m_247087_()) {
				return;
			}
			level.m_7731_(pos, wallBannerBlock(faction.getBannerBaseColor()).m_49966_()
					.m_61124_(BlockStateProperties.f_61374_, facing), 3);
		}

		if (level.m_7702_(pos) instanceof BannerBlockEntity banner) {
			CompoundTag tag = new CompoundTag();
			tag.m_128365_("Patterns", patternsTag(level, faction));
			banner.m_142466_(tag);
			banner.m_6596_();

			// Push the new patterns to clients already watching the block.
			BlockState st = level.m_8055_(pos);
			level.m_7260_(pos, st, st, 3);
		}
	}

	/** The faction's banner layers as a banner's pattern list; unknown patterns are skipped. */
	private static ListTag patternsTag(ServerLevel level, Faction faction) {
		Registry<BannerPattern> registry = level.m_9598_().m_175515_(Registries.f_256969_);
		ListTag list = new ListTag();
		for (Faction.BannerLayer layer : faction.getBannerLayers()) {
			// A key the registry lacks yields null and that layer is dropped; the remaining layers
			// keep their order.
			BannerPattern pattern = registry.m_6246_(layer.pattern());
			if (pattern == null) {
				continue;
			}
			CompoundTag entry = new CompoundTag();
			entry.m_128359_("Pattern", pattern.m_58579_());
			entry.m_128405_("Color", layer.color().m_41060_());
			list.add(entry);
		}
		return list;
	}

	/** The standing banner block of this base color. */
	private static Block standingBannerBlock(DyeColor color) {
		// No default: every DyeColor needs a case, so a color added later stops this from
		// compiling.
		return switch (color) {
			case WHITE -> Blocks.f_50414_;
			case ORANGE -> Blocks.f_50415_;
			case MAGENTA -> Blocks.f_50416_;
			case LIGHT_BLUE -> Blocks.f_50417_;
			case YELLOW -> Blocks.f_50418_;
			case LIME -> Blocks.f_50419_;
			case PINK -> Blocks.f_50420_;
			case GRAY -> Blocks.f_50421_;
			case LIGHT_GRAY -> Blocks.f_50422_;
			case CYAN -> Blocks.f_50423_;
			case PURPLE -> Blocks.f_50424_;
			case BLUE -> Blocks.f_50425_;
			case BROWN -> Blocks.f_50426_;
			case GREEN -> Blocks.f_50427_;
			case RED -> Blocks.f_50428_;
			case BLACK -> Blocks.f_50429_;
		};
	}

	/** The wall banner block of this base color. */
	private static Block wallBannerBlock(DyeColor color) {
		return switch (color) {
			case WHITE -> Blocks.f_50430_;
			case ORANGE -> Blocks.f_50431_;
			case MAGENTA -> Blocks.f_50432_;
			case LIGHT_BLUE -> Blocks.f_50433_;
			case YELLOW -> Blocks.f_50434_;
			case LIME -> Blocks.f_50435_;
			case PINK -> Blocks.f_50436_;
			case GRAY -> Blocks.f_50437_;
			case LIGHT_GRAY -> Blocks.f_50438_;
			case CYAN -> Blocks.f_50439_;
			case PURPLE -> Blocks.f_50388_;
			case BLUE -> Blocks.f_50389_;
			case BROWN -> Blocks.f_50390_;
			case GREEN -> Blocks.f_50391_;
			case RED -> Blocks.f_50392_;
			case BLACK -> Blocks.f_50393_;
		};
	}
}
