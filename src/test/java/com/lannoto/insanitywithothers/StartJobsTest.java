package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.item.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.standin.Launcher;

/** START: the mod loads with its content, and writes its config files. */
class StartJobsTest {
    private final Launcher game = GameTestSupport.start();

    @Test
    void modLoadsItsItemsEntityAndCommands() {
        assertEquals(ModItems.CALMING_TOTEM.get(),
                BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("insanitywithothers", "calming_totem")));
        assertEquals(IWOMod.NEUTRAL_MIMIC.get(),
                BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("insanitywithothers", "neutral_mimic")));
        String out = GameTestSupport.run(game, "/sanity");
        assertTrue(out.contains("[chat]"), out);
    }

    @Test
    void configFilesAreWritten() throws Exception {
        try (var files = Files.list(Path.of("target", "run", "config", "insanitywithothers"))) {
            assertEquals(10, files.filter(p -> p.toString().endsWith(".toml")).count());
        }
    }
}
