package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.client.event.MadnessVisualEffects;
import com.lannoto.insanitywithothers.common.capability.SanityCapability;
import com.lannoto.insanitywithothers.common.debug.MimicDebug;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.SocialTemperament;
import com.lannoto.insanitywithothers.core.AccessibilityConfig;
import com.lannoto.insanitywithothers.core.SanityConfig;

import net.minecraft.core.BlockPos;
import net.minecraftforge.standin.Launcher;

/** CMD: the mod's commands, as an operator (and a plain player) types them. */
class CommandJobsTest {
    private final Launcher game = GameTestSupport.start();

    @AfterEach
    void debugOff() {
        SanityConfig.ENABLE_DEBUG.set(false);
        MimicDebug.setSpawningPaused(false);
        MadnessVisualEffects.debugSetSanityOverride(null);
    }

    private float sanity() {
        return SanityCapability.get(game.player()).orElseThrow().getSanity();
    }

    /** CMD-1: own value in its band colour, others with their mood, set within 0-100. */
    @Test
    void sanityShowsAndSets() {
        String out = GameTestSupport.runCoded(game, "wait 1", "/sanity set 15", "/sanity", "/sanity set 70 Dev", "/sanity Dev");
        assertTrue(out.contains("\u00A7c15.0"), out);
        assertEquals(70.0f, sanity(), 0.001f);
        assertTrue(out.contains("Dev: \u00A7a70.0\u00A77/100 \u2014 \u00A7auneasy"), out);
        out = GameTestSupport.runCoded(game, "/sanity set 5", "/sanity", "/sanity set 45", "/sanity Dev");
        assertTrue(out.contains("\u00A745.0"), out);
        assertTrue(out.contains("\u00A7e45.0\u00A77/100 \u2014 \u00A7edisturbed"), out);
        GameTestSupport.run(game, "/sanity set 150");
        assertEquals(45.0f, sanity(), 0.001f);
    }

    /** CMD-1 rule: a plain player sees only their own value and cannot set it. */
    @Test
    void sanityOthersAndSetNeedOperator() {
        GameTestSupport.run(game, "wait 1", "/sanity set 60");
        game.player().setPermissionLevel(0);
        String out = GameTestSupport.runCoded(game, "/sanity set 10", "/sanity Dev", "/skinpool", "/sanity");
        assertEquals(60.0f, sanity(), 0.001f);
        assertFalse(out.contains("Dev: "), out);
        assertFalse(out.contains("[SkinPool]"), out);
        assertTrue(out.contains("\u00A7a60.0"), out);
    }

    /** CMD-2: the pool holds the nine default faces; reload rebuilds it to the same. */
    @Test
    void skinPoolListsAndReloads() {
        String out = GameTestSupport.run(game, "/skinpool");
        assertTrue(out.contains("Resolved: 9"), out);
        assertTrue(out.contains("Steve(NO TEXTURE)") && out.contains("Zuri(NO TEXTURE)"), out);
        out = GameTestSupport.run(game, "/skinpool reload", "/skinpool");
        assertTrue(out.contains("Pool cleared and reloaded"), out);
        assertTrue(out.contains("Resolved: 9"), out);
    }

    /** CMD-3: refused while debug is off; then pins a goal, sets a flag, forces a biome and pauses spawns; the stick reports or maddens. */
    @Test
    void debugCommandAndStick() {
        PlayerMimic mimic = GameTestSupport.mimic(game, 0.5, -60, 3.5);
        // A born bandit refuses every dealing, the stick's too.
        GameTestSupport.run(game, "/iwo admin bornhostile clear");
        String off = GameTestSupport.run(game, "/iwo debug spawning pause", "/iwo debug solo farm",
                "hold insanitywithothers:mimic_debug_stick", "interact " + mimic.m_19879_());
        assertTrue(off.contains("enableDebug"), off);
        assertFalse(MimicDebug.isSpawningPaused());
        assertNull(mimic.getDebugSoloGoal());

        SanityConfig.ENABLE_DEBUG.set(true);
        String on = GameTestSupport.run(game, "/iwo debug spawning pause", "/iwo debug solo farm", "/iwo debug solo nosuch",
                "/iwo debug biome desert", "interact " + mimic.m_19879_());
        assertTrue(MimicDebug.isSpawningPaused());
        assertEquals("farm", mimic.getDebugSoloGoal());
        assertTrue(on.contains("Unknown goal 'nosuch'"), on);
        assertEquals(MimicDebug.BiomeKind.DESERT, MimicDebug.getBiomeOverride());
        assertTrue(on.contains("=== " + mimic.getLogName() + " ==="), on);
        assertEquals(100.0f, mimic.getSanity(), 0.001f);
        game.player().m_20260_(true);
        GameTestSupport.run(game, "interact " + mimic.m_19879_());
        assertEquals(5.0f, mimic.getSanity(), 0.001f);
        GameTestSupport.run(game, "/iwo debug biome default");
    }

    /** CMD-4: level and loyalty of the mimic looked at, the trait editor, a faction's stance; nothing when looking away. */
    @Test
    void adminCommands() {
        PlayerMimic mimic = GameTestSupport.mimic(game, 0.5, -60, 3.5);
        Faction f = FactionManager.get(game.level()).createFaction(mimic.m_20148_(), Faction.Stance.PEACEFUL, new Random(1));
        String out = GameTestSupport.run(game, "/iwo admin level set 10", "/iwo admin loyalty set 80", "/iwo admin traits",
                "/iwo admin faction list", "/iwo admin faction stance DEFENSIVE " + f.getName());
        assertEquals(10, mimic.getLevel());
        assertEquals(80, mimic.getLoyalty());
        assertTrue(out.contains("(MimicTraitPickerScreen)"), out);
        assertTrue(out.contains(f.getName()), out);
        assertEquals(Faction.Stance.DEFENSIVE, f.getStance());
        GameTestSupport.run(game, "close", "tp 20 -60 20", "/iwo admin level set 3");
        assertEquals(10, mimic.getLevel());
        // Inside a claim the nearest one says so, with the distance to its edge.
        out = GameTestSupport.run(game, "tp 300 -60 0", "/iwo structure natural faction", "/iwo admin faction nearest");
        assertTrue(out.matches("(?s).*you stand inside it, \\d+ block\\(s\\) from its edge.*"), out);
        game.player().setPermissionLevel(0);
        GameTestSupport.run(game, "tp 0.5 -60 0.5", "/iwo admin level set 3");
        assertEquals(10, mimic.getLevel());
    }

    /** CMD-5: a house of a tier is built at the player; an unknown tier is refused. */
    @Test
    void structureHouseAtPlayer() {
        String out = GameTestSupport.run(game, "tp 40 -60 40", "/iwo structure house nosuch");
        assertTrue(out.contains("Unknown tier 'nosuch'"), out);
        out = GameTestSupport.run(game, "/iwo structure house wood");
        assertTrue(out.matches("(?s).*Placed a .* \\(\\d+ blocks\\) at 40 -6[01] 40.*"), out);
        int solid = 0;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(35, -60, 35), new BlockPos(50, -52, 50))) {
            if (!game.level().m_8055_(p).m_60795_()) solid++;
        }
        assertTrue(solid > 100, "house blocks above ground: " + solid);
        // The ground round the walls, under the roof's overhang, is left whole.
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(35, -61, 35), new BlockPos(50, -61, 50)))
            assertFalse(game.level().m_8055_(p).m_60795_(), "ditch round the house at " + p);
        // With a resident: the ground floor is hollow (footing only under the floor), so the resident stands free.
        out = GameTestSupport.run(game, "tp 80 -60 80", "/iwo structure house wood any any false true");
        String name = out.replaceAll("(?s).*\\[chat\\] (\\S+) \\(\\w+\\) moved in.*", "$1");
        PlayerMimic resident = GameTestSupport.mimics(game).stream().filter(m -> name.equals(m.getBaseName())).findFirst().orElseThrow();
        BlockPos feet = resident.m_20183_();
        assertTrue(game.level().m_8055_(feet).m_60795_() && game.level().m_8055_(feet.m_7494_()).m_60795_(),
                out + " resident at " + feet + " in " + game.level().m_8055_(feet));
    }

    /** CMD-6: rename and set up the mimic looked at; a dead one is listed and revived by name; unknown names refused. */
    @Test
    void mimicControlAndRevive() {
        PlayerMimic mimic = GameTestSupport.mimic(game, 0.5, -60, 3.5);
        String out = GameTestSupport.run(game, "/mimic name Bob", "/mimic temperament LONER", "/mimic temperament NOSUCH");
        assertEquals("Bob", mimic.getBaseName());
        assertEquals(SocialTemperament.LONER, mimic.getTemperament());
        assertTrue(out.contains("Unknown temperament 'NOSUCH'"), out);

        mimic.m_6469_(game.level().m_269111_().m_269075_(game.player()), 1000.0f);
        out = GameTestSupport.run(game, "wait 30", "/mimic corpses", "/mimic revive Zed", "/mimic revive Bob");
        assertTrue(out.contains("Bob"), out);
        assertTrue(out.contains("Unknown corpse 'Zed'"), out);
        PlayerMimic back = game.level().m_45976_(PlayerMimic.class, game.player().m_20191_().m_82400_(4.0)).stream()
                .filter(m -> m.m_6084_() && "Bob".equals(m.getBaseName())).findFirst().orElse(null);
        assertNotNull(back, out);
        out = GameTestSupport.run(game, "/mimic corpses");
        assertFalse(out.contains("Bob"), out);
    }

    /** CMD-7: /iwosafe on and off set reduced flashing and save it. */
    @Test
    void safeModeIsSaved() throws Exception {
        GameTestSupport.run(game, "/iwosafe on");
        assertTrue(AccessibilityConfig.reducedFlashing());
        Path toml = Path.of("target", "run", "config", "insanitywithothers", "accessibility.toml");
        assertTrue(Files.readString(toml).contains("reducedFlashing = true"));
        GameTestSupport.run(game, "/iwosafe");
        assertFalse(AccessibilityConfig.reducedFlashing());
        assertTrue(Files.readString(toml).contains("reducedFlashing = false"));
    }

    /** CMD-8: a fake sanity for the visuals only; the lurker and effects count follow it; operators only. */
    @Test
    void effectTestCommands() {
        String out = GameTestSupport.run(game, "wait 1", "/iwotest sanity 5", "/iwotest lurker", "wait 40", "/iwotest active");
        float real = sanity();
        assertTrue(real > 90.0f, "real sanity untouched: " + real);
        assertTrue(out.contains("Lurker drawing now"), out);
        assertTrue(out.matches("(?s).*\\[iwotest\\] [1-9]\\d* / \\d+ effects running at sanity 5\\.0.*"), out);
        out = GameTestSupport.run(game, "/iwotest sanity clear", "/iwotest lurker");
        assertTrue(out.contains("it will NOT draw"), out);
        game.player().setPermissionLevel(0);
        out = GameTestSupport.run(game, "/iwotest sanity 5");
        assertNull(MadnessVisualEffects.debugGetSanityOverride(), out);
    }
}
