// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.tags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A named tag of one registry; members live in that registry (Registry.addToTag / isIn). Interned. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> f_203867_, ResourceLocation f_203868_) {
    private static final Map<Id, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    private record Id(ResourceLocation registry, ResourceLocation location) { }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (TagKey<T>) VALUES.computeIfAbsent(new Id(registry.m_135782_(), location), k -> new TagKey<>(registry, location));
    }

    public boolean m_207645_(ResourceKey<? extends Registry<?>> registry) { return f_203867_ == registry; }

    /** Stand-in: a tag of a registry with its members ("oak_log", "minecraft:oak_log", "#minecraft:logs"). */
    static <T> TagKey<T> define(String registry, String name, String... members) {
        Registry<T> reg = BuiltInRegistries.registry(registry);
        TagKey<T> tag = m_203882_(reg.m_123023_(), new ResourceLocation(name));
        reg.addToTag(tag, members);
        return tag;
    }

    /** Stand-in: expands "%s_planks" over names, e.g. wood types or colours. */
    static String[] each(String pattern, String... names) {
        String[] out = new String[names.length];
        for (int i = 0; i < names.length; i++) out[i] = String.format(pattern, names[i]);
        return out;
    }

    static String[] join(String[]... parts) {
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
    }

    static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "bamboo", "crimson", "warped"};
    static final String[] TREES = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"};
    static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray",
            "cyan", "purple", "blue", "brown", "green", "red", "black"};

    @Override public String toString() { return "TagKey[" + f_203867_.m_135782_() + " / " + f_203868_ + "]"; }
}
