// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** An IForgeRegistry over the game's Registry: both see the same entries. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;

    public ForgeRegistry(Registry<V> registry) { this.registry = registry; }

    /** The game registry behind this one. */
    public Registry<V> registry() { return registry; }

    @Override
    @SuppressWarnings("unchecked")
    public ResourceKey<Registry<V>> getRegistryKey() { return (ResourceKey<Registry<V>>) registry.m_123023_(); }

    @Override
    public ResourceLocation getRegistryName() { return registry.m_123023_().m_135782_(); }

    @Override
    public void register(String name, V value) { register(new ResourceLocation(name), value); }

    @Override
    public void register(ResourceLocation id, V value) { registry.register(id, value); }

    @Override
    public boolean containsKey(ResourceLocation id) { return registry.m_7804_(id); }

    @Override
    public boolean containsValue(V value) { return registry.m_7854_(value).isPresent(); }

    /** Null when absent (the game's defaulted registries would answer their default). */
    @Override
    public V getValue(ResourceLocation id) { return registry.m_6612_(id).orElse(null); }

    /** Null when the value is not registered. */
    @Override
    public ResourceLocation getKey(V value) { return registry.m_7854_(value).map(ResourceKey::m_135782_).orElse(null); }

    @Override
    public Set<ResourceLocation> getKeys() { return registry.m_6566_(); }

    @Override
    public Collection<V> getValues() {
        Collection<V> out = new ArrayList<>();
        registry.forEach(out::add);
        return out;
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() { return registry.m_6579_(); }

    @Override
    public Iterator<V> iterator() { return registry.iterator(); }

    @Override
    public String toString() { return "ForgeRegistry[" + getRegistryName() + "]"; }
}
