// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.common.loot;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The active global loot modifiers, read from the data packs on the classpath:
 * data/forge/loot_modifiers/global_loot_modifiers.json lists them, and each
 * data/NS/loot_modifiers/NAME.json names its serializer ("type") and fields.
 */
public final class LootModifierManager {
    private static List<IGlobalLootModifier> modifiers;

    private LootModifierManager() {}

    /** The modifiers in list order, read on first use (after the registries are filled). */
    public static synchronized List<IGlobalLootModifier> getAllLootMods() {
        // Forge reads the modifiers from the server's data packs and reads them again on each
        // data-pack reload. This stub reads the classpath only once, on the first call, and keeps
        // that list for the rest of the run.
        if (modifiers == null) modifiers = Collections.unmodifiableList(load());
        return modifiers;
    }

    private static List<IGlobalLootModifier> load() {
        ClassLoader cl = LootModifierManager.class.getClassLoader();
        Set<ResourceLocation> entries = new LinkedHashSet<>();
        try {
            Enumeration<URL> lists = cl.getResources("data/forge/loot_modifiers/global_loot_modifiers.json");
            while (lists.hasMoreElements()) {
                JsonObject list = read(lists.nextElement()).getAsJsonObject();
                if (list.has("replace") && list.get("replace").getAsBoolean()) entries.clear();
                for (JsonElement e : list.getAsJsonArray("entries")) entries.add(new ResourceLocation(e.getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Registry<Codec<? extends IGlobalLootModifier>> serializers =
                BuiltInRegistries.registry(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        List<IGlobalLootModifier> out = new ArrayList<>();
        for (ResourceLocation id : entries) {
            URL url = cl.getResource("data/" + id.m_135827_() + "/loot_modifiers/" + id.m_135815_() + ".json");
            if (url == null) throw new IllegalStateException("loot modifier " + id + " is listed but has no file");
            JsonObject json = read(url).getAsJsonObject();
            ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
            Codec<? extends IGlobalLootModifier> codec = serializers.m_7745_(type);
            if (codec == null) throw new IllegalStateException("loot modifier " + id + ": unknown type " + type);
            out.add(codec.decode(json));
        }
        return out;
    }

    private static JsonElement read(URL url) {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
