// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A registry: entries keyed by ResourceLocation, looked up both ways, in registration order.
 * Stand-in helpers (readable names): register, holder, addToTag, isIn, tagMembers.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final List<T> byNum = new ArrayList<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();
    private final Map<ResourceLocation, Set<String>> tags = new HashMap<>();
    private final Map<ResourceLocation, Set<ResourceLocation>> resolved = new java.util.concurrent.ConcurrentHashMap<>();

    /** defaultId: what get/getKey answer for an unknown entry (as the game's defaulted registries do), or null. */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    // ---- stand-in helpers ----

    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        // Writes are never refused here, and a repeated id replaces the old entry; the game's
        // registries refuse writes once frozen.
        T old = byId.put(id, value);
        if (old != null) { byValue.remove(old); byNum.remove(old); }
        byValue.put(value, id);
        byNum.add(value);
        return value;
    }

    /** The holder of a value (created on first use; its key is looked up when asked). */
    public synchronized Holder.Reference<T> holder(T value) {
        return holders.computeIfAbsent(value, v -> new Holder.Reference<>(this, v));
    }

    /** Adds members to a tag: "minecraft:oak_log", "oak_log" or "#minecraft:logs" (another tag). */
    public synchronized void addToTag(TagKey<T> tag, String... members) {
        members(tag.f_203868_()).addAll(Arrays.asList(members));
        resolved.clear();
    }

    public boolean isIn(TagKey<T> tag, T value) {
        ResourceLocation id = byValue.get(value);
        if (id == null) return false;
        Set<ResourceLocation> ids = resolved.get(tag.f_203868_());
        if (ids == null) ids = resolve(tag.f_203868_());
        return ids.contains(id);
    }

    /** A tag's member ids with nested tags flattened (cached until the next addToTag). */
    private synchronized Set<ResourceLocation> resolve(ResourceLocation tag) {
        Set<ResourceLocation> ids = resolved.get(tag);
        if (ids != null) return ids;
        ids = new HashSet<>();
        expand(tag, ids, new HashSet<>());
        resolved.put(tag, ids);
        return ids;
    }

    private void expand(ResourceLocation tag, Set<ResourceLocation> out, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        for (String m : members(tag)) {
            if (m.startsWith("#")) expand(new ResourceLocation(m.substring(1)), out, seen);
            else out.add(new ResourceLocation(m));
        }
    }

    /** A tag's members: those added in code plus data/<ns>/tags/<dir>/<path>.json files on the classpath (read once). */
    private Set<String> members(ResourceLocation tag) {
        return tags.computeIfAbsent(tag, t -> {
            Set<String> out = new LinkedHashSet<>();
            String reg = key.m_135782_().m_135815_();
            String dir = switch (reg) { case "item", "block", "fluid", "entity_type", "game_event" -> reg + "s"; default -> reg; };
            String file = "data/" + t.m_135827_() + "/tags/" + dir + "/" + t.m_135815_() + ".json";
            try {
                Enumeration<java.net.URL> urls = Registry.class.getClassLoader().getResources(file);
                while (urls.hasMoreElements()) {
                    try (java.io.Reader r = new java.io.InputStreamReader(urls.nextElement().openStream(), java.nio.charset.StandardCharsets.UTF_8)) {
                        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(r).getAsJsonObject();
                        // All copies of the file merge here: "replace" is ignored and a missing
                        // required entry is no error, unlike the game.
                        for (com.google.gson.JsonElement e : json.getAsJsonArray("values")) {
                            out.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Couldn't read tag file " + file, e);
            }
            return out;
        });
    }

    public List<T> tagMembers(TagKey<T> tag) {
        List<T> out = new ArrayList<>();
        for (T v : this) if (isIn(tag, v)) out.add(v);
        return out;
    }

    public Stream<TagKey<T>> tagsOf(T value) {
        List<TagKey<T>> out = new ArrayList<>();
        // Lists only tags already added in code or looked up, not every tag that has a file, as
        // the game does.
        for (ResourceLocation t : new ArrayList<>(tags.keySet())) {
            TagKey<T> tk = TagKey.m_203882_(key, t);
            if (isIn(tk, value)) out.add(tk);
        }
        return out.stream();
    }

    // ---- the game's API ----

    public static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) { return registry.register(id, value); }

    public static <V, T extends V> T m_122961_(Registry<V> registry, String id, T value) { return registry.register(new ResourceLocation(id), value); }

    public synchronized ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    public Optional<ResourceKey<T>> m_7854_(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.m_135785_(key, id));
    }

    public synchronized T m_7745_(ResourceLocation id) {
        T v = id == null ? null : byId.get(id);
        return v != null || defaultId == null ? v : byId.get(defaultId);
    }

    /**
     * Compares only the key's location; the game compares whole keys, registry included.
     */
    public T m_6246_(ResourceKey<T> k) { return k == null ? null : byId.get(k.m_135782_()); }

    public Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(id == null ? null : byId.get(id)); }

    public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }

    public synchronized Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet())); }

    public synchronized Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        byId.forEach((id, v) -> out.add(Map.entry(ResourceKey.m_135785_(key, id), v)));
        return out;
    }

    /**
     * Ids are list positions, so a replacement in register shifts later ids down one; the game's
     * ids stay fixed.
     */
    public int m_7447_(T value) { return byNum.indexOf(value); }

    public T m_7942_(int id) { return id >= 0 && id < byNum.size() ? byNum.get(id) : null; }

    public int m_13562_() { return byNum.size(); }

    public Stream<T> m_123024_() { return new ArrayList<>(byNum).stream(); }

    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) {
        T v = m_6246_(k);
        return v == null ? Optional.empty() : Optional.of(holder(v));
    }

    public Holder.Reference<T> m_246971_(ResourceKey<T> k) {
        return m_203636_(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + k));
    }

    /** createIntrusiveHolder: the value's holder, made before it is registered. */
    public Holder.Reference<T> m_203693_(T value) { return holder(value); }

    public Holder<T> m_263177_(T value) { return holder(value); }

    public HolderGetter<T> m_255303_() { return this::m_203636_; }

    @Override public Iterator<T> iterator() { return m_123024_().iterator(); }

    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
