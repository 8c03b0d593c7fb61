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

    public String m_6834_(String key) { return table.getOrDefault(key, key); }

    public String m_118919_(String key, String fallback) { return table.getOrDefault(key, fallback); }

    public boolean m_6722_(String key) { return table.containsKey(key); }
}
