package com.lannoto.insanitywithothers.common.compat;

import com.lannoto.insanitywithothers.IWOMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The bridge to Serene Seasons, by reflection only.
 *
 * <p>A mimic should sow only what the mod considers fertile in the current season. When the
 * season API cannot be resolved, every method here gives the year-round answer.
 */
public final class SeasonsCompat {

    private SeasonsCompat() {}

    /**
     * False until init() has resolved every handle. All queries check this before touching the
     * reflected members.
     */
    private static boolean ACTIVE = false;

    private static Method isCropFertile;
    private static Method getSeasonState;
    private static Method getSeason;
    private static Field fertilityConfig;
    private static Field seasonalCrops;

    /** One reflective pass, fenced: a renamed class leaves {@link #ACTIVE} false, which simply makes every method below the old year-round behaviour. */
    public static void init() {
        // Throwable, not Exception, so linkage errors from a missing or changed class also fall
        // back to year-round.
        try {
            Class<?> fertility = Class.forName("sereneseasons.init.ModFertility");
            // isCropFertile(String id, Level, BlockPos)
            isCropFertile = fertility.getMethod("isCropFertile", String.class,
                Level.class, BlockPos.class);

            Class<?> helper = Class.forName("sereneseasons.api.season.SeasonHelper");
            getSeasonState = helper.getMethod("getSeasonState", Level.class);

            Class<?> state = Class.forName("sereneseasons.api.season.ISeasonState");
            getSeason = state.getMethod("getSeason");

            // Seasonal crops are a config switch of the mod; honour the pack's choice.
            Class<?> config = Class.forName("sereneseasons.init.ModConfig");
            fertilityConfig = config.getField("fertility");
            seasonalCrops = Class.forName("sereneseasons.config.FertilityConfig").getField("seasonalCrops");

            // Set only after every lookup succeeds, so a partial resolve never enables the checks.
            ACTIVE = true;
            IWOMod.LOGGER.info("[Compat] sereneseasons - a mimic will only sow what is in season"
                + " (and any modded crop tagged into a season comes with it)");
        } catch (Throwable t) {
            // Handles left over from a partial pass are ignored because everything is gated on
            // ACTIVE.
            ACTIVE = false;
            IWOMod.LOGGER.warn("[Compat] sereneseasons is installed but its season API did not resolve"
                + " ({}) — mimics will farm year-round, as they did before", t.toString());
        }
    }

    public static boolean active() {
        return ACTIVE;
    }

    /**
     * May this crop grow at this spot, as the mod's own fertility check answers?
     *
     * <p>TRUE when the season API is unavailable, when the seasonal crop rule is switched off,
     * when the block has no registry id, or when anything goes wrong.
     */
    public static boolean canGrowNow(Level level, BlockPos pos, Block crop) {
        // Missing arguments get the year-round answer instead of an error.
        if (!ACTIVE || level == null || pos == null || crop == null) return true;
        try {
            // Static field, hence the null receiver. It is read on every call, so a config change
            // takes effect without re-running init().
            Object cfg = fertilityConfig.get(null);
            if (cfg == null || !seasonalCrops.getBoolean(cfg)) return true;

            ResourceLocation id =
                ForgeRegistries.BLOCKS.getKey(crop);
            // A block with no registry id can't be looked up by the mod, so it may always grow.
            if (id == null) return true;

            // If the call returns null, the unboxing throws and the catch below answers true.
            return (boolean) isCropFertile.invoke(null, id.toString(), level, pos);
        } catch (Throwable t) {
            // Fail open: an error never stops a mimic from farming.
            return true;
        }
    }

    /** The current season's name, or {@code null} if unknown. */
    public static String seasonName(Level level) {
        if (!ACTIVE || level == null) return null;
        try {
            Object state = getSeasonState.invoke(null, level);
            if (state == null) return null;
            Object season = getSeason.invoke(state);
            return season == null ? null : season.toString();
        } catch (Throwable t) {
            return null;
        }
    }
}
