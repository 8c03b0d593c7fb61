// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/** en_us translations read with Gson from assets/insanitywithothers/lang/en_us.json on the classpath. */
public class Language {
    private static volatile Language instance;
    private final Map<String, String> table;

    public Language(Map<String, String> table) { this.table = table; }

    public static Language m_128107_() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = load("assets/insanitywithothers/lang/en_us.json");
                l = instance;
            }
        }
        return l;
    }

    public static void m_128114_(Language language) { instance = language; }

    /** Stand-in: every copy of the resource on the classpath, later ones adding to earlier ones. */
    public static Language load(String resource) {
        Map<String, String> table = new HashMap<>();
        try {
            Enumeration<URL> urls = Language.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't read " + resource, e);
        }
        return new Language(table);
    }

    /** getOrDefault: the translation, else the game's own name for a vanilla key, else the key. */
    public String m_6834_(String key) {
        String s = table.get(key);
        if (s != null) return s;
        String vanilla = vanillaName(key);
        return vanilla != null ? vanilla : key;
    }

    /** getOrDefault(key, fallback): the translation in the file, else the fallback. */
    public String m_118919_(String key, String fallback) { return table.getOrDefault(key, fallback); }

    public boolean m_6722_(String key) { return table.containsKey(key) || vanillaName(key) != null; }

    private static final java.util.regex.Pattern VANILLA =
            java.util.regex.Pattern.compile("(item|block|entity|effect|enchantment|biome)\\.minecraft\\.([a-z0-9_.]+)");

    /** The game's own names are not in the mod's file: "item.minecraft.iron_sword" reads "Iron Sword". */
    /** The game's own texts that the stand-in's screens and messages, or the mod, show. */
    private static final Map<String, String> GAME_TEXTS = Map.ofEntries(Map.entry("container.inventory", "Inventory"),
            Map.entry("container.chest", "Chest"), Map.entry("container.chestDouble", "Large Chest"), Map.entry("container.barrel", "Barrel"),
            Map.entry("multiplayer.player.joined", "%s joined the game"), Map.entry("multiplayer.player.left", "%s left the game"),
            Map.entry("block.minecraft.bed.no_sleep", "You can sleep only at night or during thunderstorms"),
            Map.entry("block.minecraft.bed.not_safe", "You may not rest now; there are monsters nearby"),
            Map.entry("block.minecraft.bed.obstructed", "This bed is obstructed"),
            Map.entry("block.minecraft.bed.occupied", "This bed is occupied"),
            Map.entry("block.minecraft.bed.too_far_away", "You may not rest now; the bed is too far away"),
            Map.entry("block.minecraft.set_spawn", "Respawn point set"));

    private static String vanillaName(String key) {
        String text = GAME_TEXTS.get(key);
        if (text != null) return text;
        java.util.regex.Matcher m = VANILLA.matcher(key);
        if (!m.matches()) return null;
        String id = m.group(2);
        int effect = id.indexOf(".effect.");
        if (effect > 0) {
            String what = id.substring(0, effect), of = words(id.substring(effect + 8));
            return switch (what) {
                case "tipped_arrow" -> "Arrow of " + of;
                default -> words(what) + " of " + of;
            };
        }
        return words(id);
    }

    private static String words(String id) {
        StringBuilder b = new StringBuilder();
        for (String w : id.split("[_.]")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }
}
