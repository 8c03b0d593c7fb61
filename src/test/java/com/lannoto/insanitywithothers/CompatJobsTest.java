package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.compat.AngelsCompat;
import com.lannoto.insanitywithothers.common.compat.EasyMobFarmCompat;
import com.lannoto.insanitywithothers.common.compat.MelodiesCompat;
import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.compat.SeasonsCompat;
import com.lannoto.insanitywithothers.common.compat.SteamaticCompat;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraftforge.standin.Launcher;

/**
 * COMPAT: the mods the compat classes look for are absent in the stand-in, so the mod must start and play without them.
 * What a present mod would add cannot run here (see the report); the modded-material scan runs on whatever the block
 * registry holds, so a few blocks under a made-up "testmod" namespace stand for another mod's content.
 */
class CompatJobsTest {
    static {
        // Registered before the game starts, as another mod's blocks would be.
        block("testmod:slate");
        block("testmod:slate_slab");
        block("testmod:slate_stairs");
        block("testmod:slate_bricks");
        block("testmod:slate_bricks_slab");
        block("testmod:slate_bricks_stairs");
        block("testmod:marl");
        block("testmod:marl_slab");
        CropBlock rice = BuiltInRegistries.f_256975_.register(new ResourceLocation("testmod:rice"), new CropBlock());
        BuiltInRegistries.f_257033_.register(new ResourceLocation("testmod:rice"), new BlockItem(rice, new Item.Properties()));
    }

    private static Block block(String id) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation(id), new Block());
    }

    private final Launcher game = GameTestSupport.start();

    /** COMPAT-1..4: with Angels, Immersive Melodies, Serene Seasons, Farmer's Delight and Steamatic absent, nothing of theirs is used. */
    @Test
    void gameRunsWithoutTheOtherMods() {
        for (String mod : new String[] {AngelsCompat.MOD_ID, MelodiesCompat.MOD, "sereneseasons", "farmersdelight", SteamaticCompat.MOD}) {
            assertFalse(ModCompat.isLoaded(mod), mod);
        }
        // COMPAT-1: no dread biomes, so the drift has none to count.
        assertEquals(0, ModCompat.dreadBiomeCount());
        assertFalse(ModCompat.isDreadBiome(game.level(), game.player().m_20183_()));
        // COMPAT-3: crops grow the year round; no season is named.
        assertFalse(ModCompat.seasonsActive());
        assertTrue(ModCompat.canGrowNow(game.level(), BlockPos.f_121853_, Blocks.f_50092_));
        assertNull(ModCompat.seasonName(game.level()));
        assertTrue(ModCompat.crops().stream().noneMatch(c -> BuiltInRegistries.f_256975_.m_7981_(c.crop()).m_135827_().equals("farmersdelight")));
        // COMPAT-2 and COMPAT-4: bards have no instruments to craft, soldiers no guns.
        assertFalse(MelodiesCompat.active());
        assertTrue(MelodiesCompat.instruments().isEmpty());
        assertFalse(SteamaticCompat.active());
        assertFalse(SteamaticCompat.isFirearm(new ItemStack(net.minecraft.world.item.Items.f_42411_)));

        // A bard and a soldier live through a while, and talking to the bard is not hindered.
        PlayerMimic bard = GameTestSupport.mimic(game, 3.5, -60, 0.5);
        bard.setRole(MimicRole.BARD);
        PlayerMimic guard = GameTestSupport.mimic(game, -3.5, -60, 0.5);
        guard.setRole(MimicRole.GUARD);
        String out = GameTestSupport.run(game, "wait 200", "interact " + bard.m_19879_());
        assertTrue(bard.m_6084_() && guard.m_6084_());
        assertTrue(out.contains("[interact] SUCCESS") || out.contains("[interact] CONSUME"), out);
    }

    /** COMPAT-5: without EasyMobFarm nothing is refused: a click on a mimic goes through and drops join the world. */
    @Test
    void noCaptureRefusalWithoutEasyMobFarm() {
        assertFalse(ModCompat.isLoaded(EasyMobFarmCompat.MOD));
        PlayerMimic mimic = GameTestSupport.mimic(game, 2.5, -60, 0.5);
        String out = GameTestSupport.run(game, "wait 1", "hold minecraft:egg", "interact " + mimic.m_19879_());
        assertFalse(out.contains("[interact] FAIL"), out);
        ItemEntity drop = new ItemEntity(game.level(), 1.5, -60, 1.5, new ItemStack(net.minecraft.world.item.Items.f_42521_));
        assertTrue(game.level().m_7967_(drop), "a drop joins the world");
    }

    /** COMPAT-6: at start-up another mod's slab-and-stairs families become stone and brick styles, and its crops sowable; half sets are left. */
    @Test
    void moddedMaterialsFoundAtStartUp() {
        assertTrue(MimicStyle.StoneType.exists("TESTMOD_SLATE"));
        assertTrue(MimicStyle.StoneType.exists("TESTMOD_SLATE_BRICKS"));
        assertTrue(MimicStyle.BrickType.exists("TESTMOD_SLATE_BRICKS"));
        assertFalse(MimicStyle.BrickType.exists("TESTMOD_SLATE"), "a plain stone is no brick");
        assertFalse(MimicStyle.StoneType.exists("TESTMOD_MARL"), "a slab without stairs makes no family");
        assertFalse(MimicStyle.StoneType.exists("MINECRAFT_STONE"), "vanilla blocks are not scanned");

        Block rice = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("testmod:rice"));
        assertEquals(1, ModCompat.crops().stream().filter(c -> c.crop() == rice).count(), "rice is sowable once");
        // The scan runs again at each server start without doubling what it found.
        GameTestSupport.start();
        assertEquals(1, ModCompat.crops().stream().filter(c -> c.crop() == rice).count());
    }
}
