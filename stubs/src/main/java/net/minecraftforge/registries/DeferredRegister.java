// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/** Entries named now and built later, when the mod bus posts the RegisterEvent of their registry. */
public class DeferredRegister<T> {
    /** Every registry key a DeferredRegister was made for, in order (the loader posts a RegisterEvent for each). */
    private static final Set<ResourceKey<? extends Registry<?>>> KEYS = new LinkedHashSet<>();

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modId;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        this.registryKey = registryKey;
        this.modId = modId;
        synchronized (KEYS) {
            KEYS.add(registryKey);
        }
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modId) {
        return new DeferredRegister<>(registry.getRegistryKey(), modId);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modId) {
        return new DeferredRegister<>(key, modId);
    }

    public static List<ResourceKey<? extends Registry<?>>> registryKeys() {
        synchronized (KEYS) {
            return new ArrayList<>(KEYS);
        }
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() { return registryKey; }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (seenRegisterEvent) throw new IllegalStateException("cannot register " + name + " after the RegisterEvent");
        RegistryObject<I> obj = new RegistryObject<>(registryKey, new ResourceLocation(modId, name));
        if (entries.putIfAbsent(obj, sup) != null) throw new IllegalArgumentException("duplicate registration " + name);
        return obj;
    }

    /** Adds the entries when the bus posts this registry's RegisterEvent. */
    public void register(IEventBus bus) {
        // Forge throws an IllegalStateException when one DeferredRegister is registered to a
        // second event bus. This stub adds another listener, so its entries would be built and
        // registered again.
        bus.addListener(this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (event.getRegistryKey() != registryKey) return;
        seenRegisterEvent = true;
        Registry<T> registry = BuiltInRegistries.registry(registryKey);
        for (Map.Entry<RegistryObject<? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            if (value == null) throw new NullPointerException("supplier for " + e.getKey().getId() + " returned null");
            registry.register(e.getKey().getId(), value);
            ((RegistryObject<T>) e.getKey()).bind(value);
        }
    }

    public Collection<RegistryObject<T>> getEntries() {
        // This is a snapshot of the entries at the time of the call. Forge returns a live,
        // unmodifiable view that also shows entries registered later.
        List<RegistryObject<T>> out = new ArrayList<>();
        for (RegistryObject<? extends T> o : entries.keySet()) out.add(cast(o));
        return Collections.unmodifiableList(out);
    }

    @SuppressWarnings("unchecked")
    private static <T> RegistryObject<T> cast(RegistryObject<? extends T> o) { return (RegistryObject<T>) o; }
}
