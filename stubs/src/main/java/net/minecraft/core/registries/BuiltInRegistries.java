// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> ROOT = new ConcurrentHashMap<>();

    /**
     * These start empty: no vanilla entries, not even the default air, exist until something
     * registers them, so an unknown id gives null where the game gives air.
     */
    public static final Registry<Item> f_257033_ = defaulted("item", "air");
    public static final Registry<Block> f_256975_ = defaulted("block", "air");
    public static final Registry<EntityType<?>> f_256780_ = defaulted("entity_type", "pig");
    public static final Registry<RecipeType<?>> f_256990_ = registry("recipe_type");
    public static final Registry<Potion> f_256980_ = defaulted("potion", "empty");
    public static final Registry<MenuType<?>> f_256818_ = registry("menu");
    public static final Registry<Enchantment> f_256876_ = registry("enchantment");
    public static final Registry<SoundEvent> f_256894_ = registry("sound_event");

    private static <T> Registry<T> defaulted(String name, String defaultId) {
        Registry<T> r = new Registry<>(ResourceKey.m_135788_(new ResourceLocation(name)), new ResourceLocation(defaultId));
        ROOT.put(r.m_123023_().m_135782_(), r);
        return r;
    }

    /** Stand-in: the registry under a key (created empty on first use), e.g. Registries.f_256944_ or a DeferredRegister's key. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ROOT.computeIfAbsent(key.m_135782_(), k -> new Registry<>(key, null));
    }

    /** Stand-in: the registry by name, e.g. "sound_event", "mob_effect", "particle_type", "block_entity_type", "menu". */
    public static <T> Registry<T> registry(String name) {
        return registry(ResourceKey.<T>m_135788_(new ResourceLocation(name)));
    }
}
