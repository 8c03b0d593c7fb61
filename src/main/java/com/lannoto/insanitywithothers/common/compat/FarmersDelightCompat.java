/*
 * Registers up to three Farmer's Delight crops for mimic farming: init passes each seed, crop
 * block and food id triple to crop, counts the triples that resolved, then logs the total or a
 * warning.
 */
package com.lannoto.insanitywithothers.common.compat;

import com.lannoto.insanitywithothers.IWOMod;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Teaches mimics Farmer's Delight's crops. Cabbage, tomato and onion are each registered
 * as a seed, the crop block it grows into, and the food it yields, when all three resolve.
 */
public final class FarmersDelightCompat {

    private static final String MOD = "farmersdelight";

    private FarmersDelightCompat() {}

    /**
     * Each resolved crop adds one, so crops ends between 0 and 3; the seasons check only changes
     * the log text.
     */
    public static void init() {
        int crops = 0;
        crops += crop("cabbage_seeds", "cabbages", "cabbage") ? 1 : 0;
        crops += crop("tomato_seeds", "tomatoes", "tomato") ? 1 : 0;
        // The onion item is both seed and food, so one missing id skips the whole entry.
        crops += crop("onion", "onions", "onion") ? 1 : 0;

        if (crops > 0) {
            IWOMod.LOGGER.info("[Compat] farmersdelight - {} crop(s) a mimic can now sow{}",
                    crops, ModCompat.seasonsActive() ? " (and cabbage means it has a WINTER crop for the first time)" : "");
        } else {
            IWOMod.LOGGER.warn("[Compat] farmersdelight is loaded but NONE of its crops resolved — the ids have changed; mimics will farm vanilla crops only");
        }
    }

    private static boolean crop(String seedId, String cropId, String produceId) {
        Item seed = ModCompat.item(MOD, seedId);
        Block grown = ModCompat.block(MOD, cropId);
        Item food = ModCompat.item(MOD, produceId);
        // Any null lookup skips registration, so a partial triple is never registered; the warning
        // shows which parts were found.
        if (seed == null || grown == null || food == null) {
            IWOMod.LOGGER.warn("[Compat] farmersdelight: skipped {} (seed={} crop={} food={})",
                    cropId, seed != null, grown != null, food != null);
            return false;
        }
        ModCompat.registerCrop(seed, grown, food);
        return true;
    }
}
