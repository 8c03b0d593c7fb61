package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.client.ClientSanityData;
import com.lannoto.insanitywithothers.common.capability.SanityCapability;
import com.lannoto.insanitywithothers.common.capability.SanityCapability.PlayerSanity;
import com.lannoto.insanitywithothers.common.debug.MimicDebug;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.item.ModItems;
import com.lannoto.insanitywithothers.core.SanityConfig;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.standin.Console;
import net.minecraftforge.standin.Launcher;

/** SANITY: the player's sanity drifts, is shaken, kept, shown, whispered about and moved by fragments. */
class SanityJobsTest {
    private final Launcher game = GameTestSupport.start();

    @AfterEach
    void spawnsOn() {
        MimicDebug.setSpawningPaused(false);
        SanityConfig.EFFECT_SPACING.set(SanityConfig.EFFECT_SPACING.getDefault());
    }

    /** No company: wild mimics are kept away, so only the rules under test move the value. */
    private void alone() {
        MimicDebug.setSpawningPaused(true);
        for (Entity e : game.level().allEntities()) {
            if (e instanceof PlayerMimic) e.m_146870_();
        }
    }

    private PlayerSanity sanity() {
        return SanityCapability.get(game.player()).orElseThrow();
    }

    /** SANITY-1: alone in the open at night it drains; out in daylight it comes back. */
    @Test
    void driftDrainsAtNightAndRestoresByDay() {
        alone();
        GameTestSupport.run(game, "wait 1", "/sanity set 50");
        game.level().m_8615_(18000L);
        GameTestSupport.run(game, "wait 200");
        // night 0.005 + dark 0.01 + alone 0.004 + idle 0.001, times 1.5, for 10 seconds
        assertEquals(49.7f, sanity().getSanity(), 0.02f);
        game.level().m_8615_(1000L);
        GameTestSupport.run(game, "/sanity set 50", "wait 200");
        // daylight 0.01 times 1.5 for 10 seconds
        assertEquals(50.15f, sanity().getSanity(), 0.02f);
    }

    /** SANITY-1 rule: a thunderstorm adds its drain at night; plain rain does not. */
    @Test
    void thunderDrainsButRainDoesNot() {
        alone();
        game.level().m_8615_(18000L);
        GameTestSupport.run(game, "wait 1", "/weather rain", "/sanity set 50", "wait 200");
        // the night drains of the first test
        assertEquals(49.7f, sanity().getSanity(), 0.02f);
        GameTestSupport.run(game, "/weather thunder", "/sanity set 50", "wait 200");
        // and thunder 0.005, times 1.5
        assertEquals(49.625f, sanity().getSanity(), 0.02f);
    }

    /** SANITY-1 rules: a calming totem restores, a cursed fragment drains, creative players are left alone. */
    @Test
    void driftCountsCarriedItemsAndSparesCreative() {
        alone();
        GameTestSupport.run(game, "wait 1", "/sanity set 50", "hold insanitywithothers:calming_totem", "wait 200");
        // daylight 0.015 + totem 0.03 a second
        assertEquals(50.45f, sanity().getSanity(), 0.02f);
        GameTestSupport.run(game, "/sanity set 50", "hold insanitywithothers:cursed_fragment", "wait 200");
        // daylight 0.015 - cursed 3 x 0.02 x 1.5 a second
        assertEquals(49.25f, sanity().getSanity(), 0.02f);
        game.player().setGameMode("creative");
        GameTestSupport.run(game, "/sanity set 50", "wait 200");
        assertEquals(50.0f, sanity().getSanity(), 0.001f);
    }

    /** SANITY-1 rule: running out brings deep insanity (the lost-mind icon, drains x1.5) until full recovery. */
    @Test
    void deepInsanityLastsUntilFull() {
        alone();
        String out = GameTestSupport.run(game, "wait 1", "/sanity set 0", "/sanity", "wait 1", "hud");
        assertTrue(out.contains("DEEP INSANITY ACTIVE"), out);
        assertTrue(out.contains("textures/hud/sanity_lost.png"), out);
        game.level().m_8615_(18000L);
        GameTestSupport.run(game, "/sanity set 50", "wait 200");
        assertTrue(sanity().isDeepInsanity());
        // the night drains of the first test, times 1.5
        assertEquals(49.55f, sanity().getSanity(), 0.02f);
        GameTestSupport.run(game, "/sanity set 100");
        assertFalse(sanity().isDeepInsanity());
        assertFalse(ClientSanityData.isDeepInsanity());
    }

    /** SANITY-2: the first join takes 2 to 8 points once and tells the eight rules; a reload does not repeat it. */
    @Test
    void welcomeOnFirstJoinOnly() {
        GameTestSupport.run(game, "wait 1");
        List<String> rules = Console.lines().stream().filter(l -> l.startsWith("[chat]")).toList();
        assertEquals(8, rules.size(), rules::toString);
        float after = sanity().getSanity();
        assertTrue(after >= 92.0f && after <= 98.0f, "welcome loss " + (100 - after));
        assertTrue(sanity().getFirstJoinTick() >= 0);

        String out = GameTestSupport.run(game, "wait 20");
        assertTrue(GameTestSupport.lines(out, "[chat]").isEmpty(), out);
        // The store that a reload brings back still marks the welcome as given.
        PlayerSanity back = SanityCapability.get(relog()).orElseThrow();
        assertEquals(sanity().getFirstJoinTick(), back.getFirstJoinTick());
    }

    /** SANITY-3: a hit costs damage squared x 0.009, death raises the count, below 10 brings nausea. */
    @Test
    void shocksFromDamageDeathAndLowSanity() {
        GameTestSupport.run(game, "wait 1", "/sanity set 50");
        game.player().m_6469_(game.level().m_269111_().m_269425_(), 10.0f);
        assertEquals(49.1f, sanity().getSanity(), 0.001f);

        String out = GameTestSupport.run(game, "/sanity set 5", "wait 101");
        assertTrue(out.contains("[effect] minecraft:nausea"), "nausea below 10: " + out);

        int deaths = sanity().getDeathCount();
        GameTestSupport.run(game, "/sanity set 50");
        game.player().m_6469_(game.level().m_269111_().m_269425_(), 20.0f);
        GameTestSupport.run(game, "wait 25");
        assertEquals(deaths + 1, sanity().getDeathCount());

        game.player().setGameMode("creative");
        GameTestSupport.run(game, "/sanity set 50");
        game.player().m_6469_(game.level().m_269111_().m_269425_(), 4.0f);
        assertEquals(50.0f, sanity().getSanity(), 0.001f);
    }

    /** SANITY-3 rule: held at zero, the Final Event raises the death count once, not once a second. */
    @Test
    void finalEventOnceWhileHeldAtZero() {
        alone();
        game.level().m_8615_(18000L);
        GameTestSupport.run(game, "wait 1");
        int deaths = sanity().getDeathCount();
        GameTestSupport.run(game, "/sanity set 0", "wait 200");
        assertEquals(0.0f, sanity().getSanity(), 0.001f);
        assertEquals(deaths + 1, sanity().getDeathCount());
    }

    /** SANITY-4: the value survives death and a reload, the client follows it and the HUD shows it. */
    @Test
    void keptThroughDeathAndReloadAndShown() {
        GameTestSupport.run(game, "wait 1", "/sanity set 42");
        assertEquals(42.0f, ClientSanityData.getSanity(), 0.001f);
        String hud = String.join("\n", GameTestSupport.run(game, "wait 1", "hud"));
        assertTrue(hud.contains("\"42.0/100\""), hud);

        ServerPlayer before = game.player();
        before.m_6469_(game.level().m_269111_().m_269425_(), 20.0f);
        GameTestSupport.run(game, "wait 25");
        assertTrue(game.player() != before, "respawned");
        // 42 less the shock of the killing blow (20 x 20 x 0.009), give or take a second of drift
        assertEquals(38.4f, sanity().getSanity(), 0.1f);
        assertEquals(sanity().getSanity(), ClientSanityData.getSanity(), 0.001f);

        float now = sanity().getSanity();
        ServerPlayer back = relog();
        assertEquals(now, SanityCapability.get(back).orElseThrow().getSanity(), 0.001f);
    }

    /** SANITY-5: nothing is whispered at 80 and above; at the bottom eerie mod sounds come. */
    @Test
    void whispersOnlyBelowEighty() {
        // Effects four times closer together than by default (the closest the config allows).
        SanityConfig.EFFECT_SPACING.set(0.25);
        String calm = GameTestSupport.run(game, "wait 1", "/sanity set 90", "wait 400");
        assertTrue(GameTestSupport.lines(calm, "[sound] insanitywithothers:").isEmpty(), calm);
        String low = GameTestSupport.run(game, "/sanity set 2", "wait 400");
        assertFalse(GameTestSupport.lines(low, "[sound] insanitywithothers:").isEmpty(), low);
    }

    /** SANITY-6: nether and end chests get 1-2 of each fragment about a third of the time; using them moves sanity 25. */
    @Test
    void fragmentsInDungeonLootAndUsed() {
        int withStability = 0;
        int withCursed = 0;
        for (int i = 0; i < 200; i++) {
            for (ItemStack s : roll("chests/bastion_treasure")) {
                if (s.m_150930_(ModItems.STABILITY_FRAGMENT.get())) withStability++;
                if (s.m_150930_(ModItems.CURSED_FRAGMENT.get())) withCursed++;
                if (s.m_150930_(ModItems.STABILITY_FRAGMENT.get()) || s.m_150930_(ModItems.CURSED_FRAGMENT.get())) {
                    assertTrue(s.m_41613_() >= 1 && s.m_41613_() <= 2, "count " + s.m_41613_());
                }
            }
        }
        assertTrue(withStability > 40 && withStability < 110, "stability in " + withStability + " of 200");
        assertTrue(withCursed > 40 && withCursed < 110, "cursed in " + withCursed + " of 200");
        for (int i = 0; i < 50; i++) {
            assertTrue(roll("gameplay/fishing").stream().noneMatch(s -> s.m_150930_(ModItems.STABILITY_FRAGMENT.get())
                    || s.m_150930_(ModItems.CURSED_FRAGMENT.get())), "no fragments outside the listed chests");
        }

        GameTestSupport.run(game, "wait 1", "/sanity set 50", "hold insanitywithothers:stability_fragment 2", "use");
        assertEquals(75.0f, sanity().getSanity(), 0.001f);
        assertEquals(1, game.player().m_21205_().m_41613_());
        GameTestSupport.run(game, "hold insanitywithothers:cursed_fragment 1", "use");
        assertEquals(50.0f, sanity().getSanity(), 0.001f);
        assertTrue(game.player().m_21205_().m_41619_());
    }

    /** SANITY-6 in play: a bastion chest's loot, rolled when it is first opened, holds fragments about half the time. */
    @Test
    void fragmentsFoundInABastionChest() {
        String out = "";
        for (int x = 2; x < 18 && !out.contains("_fragment"); x++) {
            out = GameTestSupport.run(game, "setblock " + x + " -60 0 minecraft:chest{LootTable:\"minecraft:chests/bastion_treasure\"}",
                    "tp " + x + " -60 1", "useon " + x + " -60 0", "screen", "close");
        }
        assertTrue(out.contains("insanitywithothers:stability_fragment") || out.contains("insanitywithothers:cursed_fragment"), out);
        assertTrue(out.contains("minecraft:gold_ingot") || out.contains("minecraft:iron_ingot") || out.contains("minecraft:obsidian")
                || out.contains("minecraft:diamond"), "the table's own loot beside them\n" + out);
    }

    private ObjectArrayList<ItemStack> roll(String table) {
        LootParams params = new LootParams.Builder(game.level())
                .m_287286_(LootContextParams.f_81460_, game.player().m_20182_())
                .m_287286_(LootContextParams.f_81463_, ItemStack.f_41583_)
                .m_287235_(LootContextParamSets.f_81414_);
        return game.server().m_278653_().m_278676_(new ResourceLocation(table)).m_287195_(params);
    }

    /** The player leaves and joins again: saved, then loaded into a new player. */
    private ServerPlayer relog() {
        CompoundTag saved = game.player().m_20240_(new CompoundTag());
        ServerPlayer back = new ServerPlayer(game.server(), game.level(), game.player().m_36316_());
        back.m_20258_(saved);
        return back;
    }
}
