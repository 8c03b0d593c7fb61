/*
 * Bootstraps the mod under Forge: the constructor hooks the deferred registers for items, menus,
 * sounds, loot modifiers, creative tabs and entity types onto the mod event bus, registers the
 * network and the common and client config files, and puts the gameplay handlers on the global
 * Forge bus. Work that needs registered objects waits for later lifecycle events: common setup
 * binds coin tiers and runs compat init, client setup links menu types to their screens, and
 * attribute creation and tab building fill in mimic attributes and the mod's creative tab.
 */
package com.lannoto.insanitywithothers;

import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.event.FriendlyFireHandler;
import com.lannoto.insanitywithothers.common.event.MimicFeelingsHandler;
import com.lannoto.insanitywithothers.common.event.SanityEventHandler;
import com.lannoto.insanitywithothers.common.item.ModItems;
import com.lannoto.insanitywithothers.common.menu.ModMenus;
import com.lannoto.insanitywithothers.core.AccessibilityConfig;
import com.lannoto.insanitywithothers.core.EffectToggles;
import com.lannoto.insanitywithothers.core.HudConfig;
import com.lannoto.insanitywithothers.core.LevelConfig;
import com.lannoto.insanitywithothers.core.MimicConfig;
import com.lannoto.insanitywithothers.core.MimicSanityConfig;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;
import com.lannoto.insanitywithothers.core.SanityConfig;
import com.lannoto.insanitywithothers.core.TraitConfig;
import com.lannoto.insanitywithothers.core.WorldGenConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Forge builds one instance of this class during mod loading, matched by the id in MOD_ID, so all
 * wiring happens in the constructor.
 */
@Mod(IWOMod.MOD_ID)
public class IWOMod {

    public static final String MOD_ID = "insanitywithothers";
    /**
     * Prefix for each config file name registered below, so common.toml, for example, is written
     * as insanitywithothers/common.toml inside the config folder.
     */
    public static final String CONFIG_DIR = MOD_ID + "/";

    public static final org.apache.logging.log4j.Logger LOGGER = org.apache.logging.log4j.LogManager.getLogger();

    /**
     * The suppliers passed to register only run when the registry event fires, after this register
     * is attached to the mod bus in the constructor; before that, the RegistryObject fields hold
     * no value.
     */
    public static final DeferredRegister<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);

    /**
     * Mimic entity type built from the PlayerMimic constructor in the CREATURE category; its
     * builder id is the same insanitywithothers:neutral_mimic key the register assigns, and its
     * attributes come from the listener in the constructor.
     */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.entity.EntityType<com.lannoto.insanitywithothers.common.entity.PlayerMimic>> NEUTRAL_MIMIC =
            ENTITY_TYPES.register("neutral_mimic", () -> EntityType.Builder.<com.lannoto.insanitywithothers.common.entity.PlayerMimic>m_20704_(
                            com.lannoto.insanitywithothers.common.entity.PlayerMimic::new,
                            net.minecraft.world.entity.MobCategory.CREATURE
                    )
                    .m_20699_(0.6f, 1.8f)
                    .m_20702_(64)
                    .m_20712_(new ResourceLocation("insanitywithothers", "neutral_mimic").toString()));

    /**
     * Bobber entity type for MimicBobber in the MISC category; unlike the mimic, it gets no
     * attribute listener.
     */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.entity.EntityType<com.lannoto.insanitywithothers.common.entity.MimicBobber>> MIMIC_BOBBER =
            ENTITY_TYPES.register("mimic_bobber", () -> EntityType.Builder.<com.lannoto.insanitywithothers.common.entity.MimicBobber>m_20704_(
                            com.lannoto.insanitywithothers.common.entity.MimicBobber::new,
                            net.minecraft.world.entity.MobCategory.MISC
                    )
                    .m_20699_(0.25f, 0.25f)
                    .m_20702_(32)
                    .m_20717_(4)
                    .m_20698_()
                    .m_20712_(new ResourceLocation("insanitywithothers", "mimic_bobber").toString()));

    /**
     * Every register and listener must be attached here, before Forge fires the registry and setup
     * events that they depend on.
     */
    public IWOMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModItems.ITEMS.register(modBus);
        // Bind coin tiers to their registered items once registration is done
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(() -> {
            // enqueueWork runs this on the main thread after the parallel setup phase, when
            // ModItems has already registered, so get() returns the coin items.
            com.lannoto.insanitywithothers.common.economy.Coin.IRON.setItem(ModItems.IRON_COIN.get());
            com.lannoto.insanitywithothers.common.economy.Coin.GOLD.setItem(ModItems.GOLD_COIN.get());
            com.lannoto.insanitywithothers.common.economy.Coin.DIAMOND.setItem(ModItems.DIAMOND_COIN.get());
        }));

        com.lannoto.insanitywithothers.common.menu.ModMenus.MENUS.register(modBus);

        com.lannoto.insanitywithothers.core.ModSounds.SOUNDS.register(modBus);

        com.lannoto.insanitywithothers.core.ModLootModifiers.LOOT_MODIFIERS.register(modBus);

        // CREATIVE_TABS is declared further down, but as a static field it is initialised before
        // any constructor runs, so it is not null here.
        CREATIVE_TABS.register(modBus);

        modBus.addListener(this::addCreativeTabItems);

        modBus.addListener(this::commonSetup);
        modBus.addListener(this::clientSetup);

        ENTITY_TYPES.register(modBus);
        // Mimics need their attributes before the first one can be created.
        modBus.addListener((EntityAttributeCreationEvent e) -> e.put(NEUTRAL_MIMIC.get(),
                com.lannoto.insanitywithothers.common.entity.PlayerMimic.createAttributes().m_22265_()));

        com.lannoto.insanitywithothers.common.Network.SanityNetwork.register();

        // COMMON configs load on both client and server; only SanityConfig gets an onLoad
        // listener, and the other specs register none here.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SanityConfig.SPEC, CONFIG_DIR + "common.toml");
        modBus.addListener(SanityConfig::onLoad);

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, MimicConfig.SPEC, CONFIG_DIR + "mimics.toml");

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, WorldGenConfig.SPEC, CONFIG_DIR + "worldgen.toml");

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, PlayerInteractionConfig.SPEC, CONFIG_DIR + "player.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, MimicSanityConfig.SPEC, CONFIG_DIR + "mimic-sanity.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, LevelConfig.SPEC, CONFIG_DIR + "levelSystem.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TraitConfig.SPEC, CONFIG_DIR + "traits.toml");

        // CLIENT configs load only on the client side.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, HudConfig.SPEC, CONFIG_DIR + "hud.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, AccessibilityConfig.SPEC, CONFIG_DIR + "accessibility.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, EffectToggles.SPEC, CONFIG_DIR + "effects.toml");

        // These handlers go on the global Forge bus, which carries in-game events, not on the mod
        // bus used above for lifecycle and registry events; registering instances subscribes their
        // non-static handler methods.
        MinecraftForge.EVENT_BUS.register(new SanityEventHandler());
        MinecraftForge.EVENT_BUS.register(new com.lannoto.insanitywithothers.common.capability.SanityCapability.EventHandler());
        MinecraftForge.EVENT_BUS.register(new MimicFeelingsHandler());
        MinecraftForge.EVENT_BUS.register(new FriendlyFireHandler());
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("Insanity With Others - Common Setup");

        // Compat init is deferred to the main thread rather than run on the parallel setup worker.
        event.enqueueWork(ModCompat::init);
    }

    /**
     * Fires only on the client; the screen classes are referenced only inside these lambdas.
     */
    private void clientSetup(final FMLClientSetupEvent event) {
        LOGGER.info("Insanity With Others - Client Setup");

        // Pairs each menu type with a factory that builds its screen when that menu opens.
        event.enqueueWork(() ->
                net.minecraft.client.gui.screens.MenuScreens.m_96206_(
                        ModMenus.PURSE.get(),
                        (menu, inv, title) -> new com.lannoto.insanitywithothers.client.screen.PurseScreen(menu, inv, title)
                )
        );
        event.enqueueWork(() ->
                net.minecraft.client.gui.screens.MenuScreens.m_96206_(
                        ModMenus.MIMIC_KIT.get(),
                        (menu, inv, title) -> new com.lannoto.insanitywithothers.client.screen.MimicKitContainerScreen(menu, inv, title)
                )
        );
    }

    /**
     * Runs for every creative tab being built and returns at once unless the key matches
     * INSANITY_TAB, so these items go only into the mod's own tab.
     */
    private void addCreativeTabItems(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != INSANITY_TAB.getKey()) return;
        event.m_246326_(ModItems.STABILITY_FRAGMENT.get());
        event.m_246326_(ModItems.CALMING_TOTEM.get());
        event.m_246326_(ModItems.CURSED_FRAGMENT.get());
        event.m_246326_(ModItems.CURSED_TOTEM.get());
        event.m_246326_(ModItems.NEUTRAL_MIMIC_SPAWN_EGG.get());
        event.m_246326_(ModItems.MIMIC_DEBUG_STICK.get());
        event.m_246326_(ModItems.MIMIC_COMMAND_WAND.get());
        event.m_246326_(ModItems.COIN_PURSE.get());
        event.m_246326_(ModItems.IRON_MONOCLE.get());
        event.m_246326_(ModItems.GOLD_MONOCLE.get());
        event.m_246326_(ModItems.DIAMOND_MONOCLE.get());
        event.m_246326_(ModItems.IRON_COIN.get());
        event.m_246326_(ModItems.GOLD_COIN.get());
        event.m_246326_(ModItems.DIAMOND_COIN.get());
    }

    /**
     * Holds the mod's creative tab; it is attached to the mod bus in the constructor.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(net.minecraft.core.registries.Registries.f_279569_, MOD_ID);

    /**
     * The lambda defers looking up the spawn egg until it runs, not while this static field is
     * initialised, when items are not yet registered.
     */
    public static final net.minecraftforge.registries.RegistryObject<CreativeModeTab> INSANITY_TAB =
            CREATIVE_TABS.register("insanity_tab", () -> CreativeModeTab.builder()
                    .m_257941_(net.minecraft.network.chat.Component.m_237115_("itemGroup.insanitywithothers.tab"))
                    .m_257737_(() -> ModItems.NEUTRAL_MIMIC_SPAWN_EGG.get().m_7968_())
                    .m_257652_());

}
