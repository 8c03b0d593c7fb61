package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.common.compat.ModCompat;

import java.util.Locale;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The tier a built shelter sits at. Each tier has its own set of blocks
 * (walls / floor / corner / roof / accent / window), and the styled variants map each tier onto the
 * resident's {@link MimicStyle} materials.
 *
 * <p>{@link #level} is the stable value that gets persisted.
 */
public enum HouseTier {
    /**
     * Each constant's level must equal its position in the list: next() and isMax() index values()
     * by level. Reordering constants or leaving gaps in level breaks upgrades.
     */
    DIRT(0, "Dirt Shelter", Blocks.f_50493_, Blocks.f_50493_, Blocks.f_50546_, Blocks.f_50493_, Blocks.f_50546_, Blocks.f_50132_),
    WOOD(1, "Wooden Cabin", Blocks.f_50705_, Blocks.f_50705_, Blocks.f_49999_, Blocks.f_50398_, Blocks.f_50705_, Blocks.f_50185_),
    STONE(2, "Stone House", Blocks.f_50652_, Blocks.f_50222_, Blocks.f_50609_, Blocks.f_50411_, Blocks.f_50225_, Blocks.f_50185_),
    BRICK(3, "Brick Manor", Blocks.f_50076_, Blocks.f_50222_, Blocks.f_50609_, Blocks.f_50410_, Blocks.f_50225_, Blocks.f_50185_),
    DEEPSLATE(4, "Deepslate Keep", Blocks.f_152555_, Blocks.f_152559_, Blocks.f_152592_, Blocks.f_152561_, Blocks.f_152593_, Blocks.f_50185_),
    OBSIDIAN(5, "Obsidian Fortress", Blocks.f_152555_, Blocks.f_152559_, Blocks.f_50080_, Blocks.f_152561_, Blocks.f_50723_, Blocks.f_152498_);

    /**
     * Per-tier translation key for {@link #displayName}.
     */
    public String titleKey() {
        // The key is built from the constant name, so BRICK becomes
        // "housetier.insanitywithothers.brick". Renaming a constant changes its key.
        return "housetier.insanitywithothers." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * This value is what gets persisted, so an existing tier must never be renumbered.
     */
    public final int level;
    public final String displayName;
    /**
     * Generic-material blocks for this tier, used where no {@link MimicStyle} applies.
     */
    public final Block wall, floor, corner, roof, accent, window;

    HouseTier(int level, String displayName, Block wall, Block floor, Block corner, Block roof, Block accent, Block window) {
        this.level = level;
        this.displayName = displayName;
        this.wall = wall;
        this.floor = floor;
        this.corner = corner;
        this.roof = roof;
        this.accent = accent;
        this.window = window;
    }

    /** The tier the next upgrade steps to; caps at the top. */
    public HouseTier next() {
        HouseTier[] values = values();
        // STONE (level 2) steps to values[3], which is BRICK. OBSIDIAN (level 5) returns itself.
        return level + 1 < values.length ? values[level + 1] : this;
    }

    public boolean isMax() {
        // With six tiers, only level 5 (OBSIDIAN) is the max.
        return level == values().length - 1;
    }

    /** Recovers a tier from its stable {@link #level}, defaulting to the shelter for an unknown value. */
    public static HouseTier fromLevel(int level) {
        for (HouseTier t : values()) {
            if (t.level == level) {
                return t;
            }
        }

        // An unknown or corrupted saved level loads as the dirt shelter rather than failing.
        return DIRT;
    }

    /** This tier's wall in the resident's {@code style} materials (stone tier -> their stone wall,
     *  brick tier -> their bricks, wood -> their planks). */
    public Block styledWall(MimicStyle style) {
        // Every tier except DEEPSLATE dereferences style, so style must not be null here. Adding a
        // tier needs a case in each styled switch.
        return switch (this) {
            case DIRT -> style.earth().solid();
            case WOOD -> style.wood().planks;
            case STONE -> style.stone().wall;
            case BRICK -> style.brick().brick;
            case DEEPSLATE -> wall; // deepslate keeps its generic wall
            case OBSIDIAN -> style.elite().wall;
        };
    }

    /** This tier's floor in {@code style}; the wood tier floors in the style's planks. */
    public Block styledFloor(MimicStyle style) {
        return switch (this) {
            case DIRT -> style.earth().solid();
            case WOOD -> style.wood().planks;
            case STONE -> style.stone().floor;
            case BRICK -> floor; // brick tier keeps the generic floor
            case DEEPSLATE -> floor;
            case OBSIDIAN -> style.elite().floor;
        };
    }

    /** This tier's corner in {@code style}. */
    public Block styledCorner(MimicStyle style) {
        return switch (this) {
            case DIRT -> style.earth().coarse;
            case WOOD -> style.wood().log;
            case STONE -> style.stone().accent;
            case BRICK -> corner;
            case DEEPSLATE -> corner;
            case OBSIDIAN -> style.elite().corner;
        };
    }

    /** This tier's roof in {@code style}; the dirt shelter uses a solid block, the styled tiers slabs. */
    public Block styledRoof(MimicStyle style) {
        return switch (this) {
            case DIRT -> style.earth().solid();
            case WOOD -> style.wood().slab;
            case STONE -> style.stone().slab;
            case BRICK -> style.brick().slab;
            case DEEPSLATE -> roof;
            case OBSIDIAN -> style.elite().roof;
        };
    }

    /** This tier's stairs in {@code style}. */
    public Block styledStairs(MimicStyle style) {
        return switch (this) {
            case DIRT -> Blocks.f_50086_;
            case WOOD -> style.wood().stairs;
            case STONE -> style.stone().stairs;
            case BRICK -> style.brick().stairs;
            case DEEPSLATE -> Blocks.f_152560_;
            case OBSIDIAN -> Blocks.f_152560_;
        };
    }

    /** The door a finished shell gets: the wood tier uses its style's wooden door, every other tier
     *  the same fixed door. */
    public Block styledDoor(MimicStyle style) {
        // Only the wood tier reads style, so other tiers may pass null.
        return this == WOOD ? style.wood().door : Blocks.f_50154_;
    }

    /** The window block for this tier, or null where the tier has no glass (the dirt shelter). The
     * obsidian tier uses its style's elite window and the wood tier a compat window when one exists;
     * everything else falls back to the style-less overload. */
    public Block styledWindow(MimicStyle style) {
        // A null style is accepted and falls through to the style-less window.
        if (this == OBSIDIAN && style != null){
            return style.elite().window;
        }

        if (this == WOOD && style != null) {
            Block framed = ModCompat.windowFor(style.wood());
            if (framed != null) {
                return framed;
            }
        }

        return styledWindow();
    }

    /** The style-less window fallback. */
    public Block styledWindow() {
        // Callers must handle null for the dirt tier.
        if (this == DIRT)return null;
        if (this == OBSIDIAN) {
            return Blocks.f_152498_;
        }

        return Blocks.f_50058_;
    }

    /**
     * The amount of stone-type material this tier's upgrade costs; the dirt and wood tiers cost none.
     */
    public int upgradeStoneCost() {
        return switch (this) {
            case DIRT -> 0;
            case WOOD -> 0;
            case STONE -> 64;
            case BRICK -> 96;
            case DEEPSLATE -> 128;
            case OBSIDIAN -> 64;
        };
    }

    public int upgradeObsidianCost() {
        return this == OBSIDIAN ? 16 : 0;
    }

    /** The trim fee for the top tier, priced by the style; without a style it falls back to the
     * obsidian cost. Other tiers owe none. */
    public int upgradeTrimCost(MimicStyle style) {
        if (this != OBSIDIAN) {
            return 0;
        }

        // Without a style, the trim cost is the obsidian cost of 16.
        return style == null ? upgradeObsidianCost() : style.elite().trimPrice();
    }

    /**
     * Returns null for every tier except OBSIDIAN. Without a style, that tier falls back to a
     * fixed item.
     */
    public Item upgradeTrimItem(MimicStyle style) {
        if (this != OBSIDIAN) {
            return null;
        }

        return style == null ? Items.f_41999_ : style.elite().trim();
    }

}
