package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.item.ModItems;
import com.lannoto.insanitywithothers.core.SanityConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.standin.Launcher;

/** START: the mod loads with its content, and writes its config files. */
class StartJobsTest {
    private static final Path COMMON = Path.of("target", "run", "config", "insanitywithothers", "common.toml");

    /** Before the mod loads (once in this JVM): a common.toml from before the 0.9 effect tuning. */
    @BeforeAll
    static void oldCommonConfig() throws Exception {
        Files.createDirectories(COMMON.getParent());
        Files.writeString(COMMON, "[RandomEvents]\n\teventInterval60 = 300\n\teventInterval40 = 123\n\tpaceRevision = 0\n");
    }

    private final Launcher game = GameTestSupport.start();

    @Test
    void modLoadsItsItemsEntityAndCommands() {
        assertEquals(ModItems.CALMING_TOTEM.get(),
                BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("insanitywithothers", "calming_totem")));
        assertEquals(IWOMod.NEUTRAL_MIMIC.get(),
                BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("insanitywithothers", "neutral_mimic")));
        assertEquals(14, game.loader().getTabContents().get(IWOMod.INSANITY_TAB.getKey()).size());
        String out = GameTestSupport.run(game, "/sanity");
        assertTrue(out.contains("[chat]"), out);
    }

    @Test
    void configFilesAreWritten() throws Exception {
        try (var files = Files.list(Path.of("target", "run", "config", "insanitywithothers"))) {
            assertEquals(10, files.filter(p -> p.toString().endsWith(".toml")).count());
        }
    }

    /** START-2 rule: on first load an old default timing is moved to today's, a hand-set one is kept, and that is saved once. */
    @Test
    void oldEffectTimingsMigratedOnce() throws Exception {
        assertEquals(500, SanityConfig.EVENT_INTERVAL_60.get());
        assertEquals(123, SanityConfig.EVENT_INTERVAL_40.get());
        assertEquals(1, SanityConfig.PACE_REVISION.get());
        String saved = Files.readString(COMMON);
        assertTrue(saved.contains("eventInterval60 = 500") && saved.contains("paceRevision = 1"), saved);
    }
}
