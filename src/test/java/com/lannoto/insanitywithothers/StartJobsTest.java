/*
 * Checks that the mod starts up with its content. It looks up registry entries by id, counts the
 * creative tab, and checks that /sanity answers in chat. It also counts the config files written
 * and checks that every sound, texture and post effect named in code is in the jar. A static
 * @BeforeAll seeds an old common.toml before any instance field starts the game. That order lets
 * the migration check see the mod reading and rewriting that file.
 */
package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannoto.insanitywithothers.common.item.ModItems;
import com.lannoto.insanitywithothers.core.SanityConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.standin.Launcher;

/** START: the mod loads with its content, and writes its config files. */
class StartJobsTest {
    /**
     * The path is relative to the working directory. Both the seeding step and the migration check
     * use it.
     */
    private static final Path COMMON = Path.of("target", "run", "config", "insanitywithothers", "common.toml");

    /** Before the mod loads (once in this JVM): a common.toml from before the 0.9 effect tuning. */
    @BeforeAll
    static void oldCommonConfig() throws Exception {
        // The directory is created first, so the seed file can be written on a clean tree.
        Files.createDirectories(COMMON.getParent());
        // 300 stands for an old default that should be replaced, 123 for a hand-set value that
        // should be kept, and revision 0 marks the file as not yet migrated.
        Files.writeString(COMMON, "[RandomEvents]\n\teventInterval60 = 300\n\teventInterval40 = 123\n\tpaceRevision = 0\n");
    }

    private final Launcher game = GameTestSupport.start();

    @Test
    void modLoadsItsItemsEntityAndCommands() {
        assertEquals(ModItems.CALMING_TOTEM.get(),
                BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("insanitywithothers", "calming_totem")));
        assertEquals(IWOMod.NEUTRAL_MIMIC.get(),
                BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("insanitywithothers", "neutral_mimic")));
        // The tab must hold exactly 14 entries, so adding or removing a tab item means updating
        // this number.
        assertEquals(14, game.loader().getTabContents().get(IWOMod.INSANITY_TAB.getKey()).size());
        String out = GameTestSupport.run(game, "/sanity");
        // Only checks that the command produced some chat line, not what it said.
        assertTrue(out.contains("[chat]"), out);
    }

    @Test
    void configFilesAreWritten() throws Exception {
        try (var files = Files.list(Path.of("target", "run", "config", "insanitywithothers"))) {
            // The count is exact at 10 and includes the seeded common.toml. Try-with-resources
            // closes the directory stream.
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

    /** The jar holds what the code names: a sounds.json entry and its file for each registered sound, the textures, the post effects (parsed). */
    @Test
    void resourcesTheCodeNamesArePacked() throws Exception {
        ClassLoader jar = IWOMod.class.getClassLoader();
        // sounds.json is read from the mod's own class loader, so the check covers what is packed,
        // not the source tree.
        JsonObject sounds = JsonParser.parseReader(new InputStreamReader(jar.getResourceAsStream("assets/insanitywithothers/sounds.json"))).getAsJsonObject();
        List<String> missing = new ArrayList<>();
        int registered = 0;
        for (ResourceLocation id : BuiltInRegistries.f_256894_.m_6566_()) {
            // Only sounds in the mod's namespace are checked.
            if (!id.m_135827_().equals("insanitywithothers")) continue;
            registered++;
            JsonObject entry = sounds.getAsJsonObject(id.m_135815_());
            // Only the first file listed for each entry is checked. The namespace prefix is
            // stripped to build a jar path under sounds/.
            String file = entry == null ? "" : entry.getAsJsonArray("sounds").get(0).getAsString().replace("insanitywithothers:", "");
            if (jar.getResource("assets/insanitywithothers/sounds/" + file + ".ogg") == null) missing.add(id.toString());
        }
        // The entry count must equal the registered count, so an extra entry with no registered
        // sound also fails.
        assertEquals(registered, sounds.size());
        // Walks src/main/java relative to the working directory. It finds only literal pairs
        // written with exactly this quoting and spacing.
        try (var files = Files.walk(Path.of("src/main/java"))) {
            for (Path src : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                Matcher m = Pattern.compile("\"insanitywithothers\", \"((?:textures|shaders)/[^\"]+)\"").matcher(Files.readString(src));
                while (m.find()) {
                    String path = "assets/insanitywithothers/" + m.group(1);
                    // Missing files are gathered rather than asserted one at a time, so one
                    // failure reports them all. Any .json found must also parse and have a passes
                    // key.
                    if (jar.getResource(path) == null) missing.add(path);
                    else if (path.endsWith(".json")) assertTrue(JsonParser.parseReader(new InputStreamReader(jar.getResourceAsStream(path))).getAsJsonObject().has("passes"), path);
                }
            }
        }
        // Comparing with an empty list puts every missing id or path into the failure message.
        assertEquals(List.of(), missing);
    }
}
