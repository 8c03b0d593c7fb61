// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A handle on an entry a DeferredRegister adds; get() works once registration has run. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final ResourceKey<T> key;
    private T value;

    RegistryObject(ResourceKey<? extends Registry<? super T>> registryKey, ResourceLocation id) {
        this.id = id;
        this.key = ResourceKey.m_135785_(cast(registryKey), id);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<Registry<T>> cast(ResourceKey<?> key) { return (ResourceKey<Registry<T>>) key; }

    /**
     * The value is only ever set by this call, unlike Forge's RegistryObject, which looks its
     * value up in the registry once registration runs.
     */
    void bind(T registered) { value = registered; }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return value;
    }

    public ResourceLocation getId() { return id; }

    public ResourceKey<T> getKey() { return key; }

    public boolean isPresent() { return value != null; }

    public Optional<T> asOptional() { return Optional.ofNullable(value); }

    public T orElse(T other) { return value != null ? value : other; }

    @Override
    public String toString() { return "RegistryObject[" + id + "]"; }
}
