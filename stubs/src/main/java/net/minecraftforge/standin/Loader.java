// Stand-in for the game (Minecraft 1.20.1 / Forge 47): Forge's mod loading, for the launcher and tests.
package net.minecraftforge.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Forge's part of the start: finds the @Mod class and constructs it, registers the mod's
 * @Mod.EventBusSubscriber classes, fills the registries, loads the config files and runs the
 * setup events. The mod's static state lives once per JVM, so the mod loads once: later calls
 * of {@link #load} return the same loader (and run client setup if it is now wanted).
 *
 * <p>The launcher's order: {@code Loader l = Loader.load(gameDir, true)}; client start:
 * {@code l.registerKeyMappings(); l.registerRenderers(); l.registerClientCommands(clientDispatcher)};
 * server start: {@code l.registerCommands(dispatcher); l.serverStarted(server)}; when the player
 * joins: {@code Network.connectClient(() -> serverPlayer)} first (so messages reach the client),
 * then {@code l.playerLoggedIn(serverPlayer)}; each server tick: {@code l.serverTick(server, body)}.
 */
public final class Loader {
    public static final String MOD_ID = "insanitywithothers";
    public static final String MOD_PACKAGE = "com.lannoto.insanitywithothers";

    /** Registries filled first, as Forge does; the others follow in the order the mod named them. */
    private static final List<String> FIRST_REGISTRIES = List.of("block", "item");

    /** The vanilla content classes: loading each registers its constants under their vanilla ids (the game's Bootstrap). */
    private static final List<String> BOOTSTRAP = List.of(
            "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityType", "net.minecraft.world.level.block.entity.BlockEntityType",
            "net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.effect.MobEffects", "net.minecraft.world.item.alchemy.Potions",
            "net.minecraft.world.item.enchantment.Enchantments", "net.minecraft.world.item.crafting.RecipeType",
            "net.minecraft.world.inventory.MenuType", "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.level.levelgen.structure.BuiltinStructures");

    private static Loader instance;

    private final Path configDir;
    private final List<Class<?>> modClasses;
    private final List<Class<?>> subscribers = new ArrayList<>();
    private final List<ModConfig> loadedConfigs = new ArrayList<>();
    private final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents = new LinkedHashMap<>();
    private Object mod;
    private boolean clientLoaded;

    private Loader(Path gameDir, List<Class<?>> modClasses) {
        this.configDir = gameDir.resolve("config");
        this.modClasses = modClasses;
    }

    /**
     * Loads the mod (once per JVM). gameDir holds config/; client: whether a client runs in this
     * process (client-side subscribers, CLIENT configs, client setup).
     */
    public static synchronized Loader load(Path gameDir, boolean client) {
        if (instance == null) {
            FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
            bootstrap();
            instance = new Loader(gameDir, scan(MOD_PACKAGE, Thread.currentThread().getContextClassLoader()));
            instance.loadCommon();
        }
        if (client && !instance.clientLoaded) {
            if (FMLEnvironment.dist != Dist.CLIENT)
                throw new IllegalStateException("the mod was loaded for a dedicated server; a client cannot join this JVM");
            instance.loadClient();
        }
        return instance;
    }

    /** Initializes the vanilla content classes, so look-ups by id find their constants from the start. */
    public static void bootstrap() {
        ClassLoader cl = Loader.class.getClassLoader();
        for (String name : BOOTSTRAP) {
            try {
                Class.forName(name, true, cl);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("missing vanilla content class " + name, e);
            }
        }
    }

    /** The loader, once load() has run; null before. */
    public static synchronized Loader get() { return instance; }

    public Object getMod() { return mod; }

    public IEventBus modBus() { return FMLJavaModLoadingContext.get().getModEventBus(); }

    public IEventBus forgeBus() { return MinecraftForge.EVENT_BUS; }

    /** The @Mod.EventBusSubscriber classes registered, in registration order. */
    public List<Class<?>> getSubscribers() { return Collections.unmodifiableList(subscribers); }

    public List<ModConfig> getLoadedConfigs() { return Collections.unmodifiableList(loadedConfigs); }

    public Path getConfigDir() { return configDir; }

    /** What BuildCreativeModeTabContentsEvent put in each creative tab. */
    public Map<ResourceKey<CreativeModeTab>, List<ItemStack>> getTabContents() { return Collections.unmodifiableMap(tabContents); }

    private void loadCommon() {
        Class<?> modClass = modClasses.stream()
                .filter(c -> c.isAnnotationPresent(Mod.class) && MOD_ID.equals(c.getAnnotation(Mod.class).value()))
                .findFirst().orElseThrow(() -> new IllegalStateException("no @Mod(\"" + MOD_ID + "\") class in " + MOD_PACKAGE));
        ModLoadingContext.get().setActiveModId(MOD_ID);
        mod = construct(modClass);
        registerSubscribers();
        fillRegistries();
        postMod(new EntityAttributeCreationEvent());
        loadConfigs(ModConfig.Type.COMMON);
        postMod(new FMLCommonSetupEvent());
        MainThread.runAll();
        buildCreativeTabs();
    }

    private void loadClient() {
        clientLoaded = true;
        loadConfigs(ModConfig.Type.CLIENT);
        postMod(new FMLClientSetupEvent());
        MainThread.runAll();
    }

    private static Object construct(Class<?> modClass) {
        try {
            var ctor = modClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException("constructing " + modClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + modClass.getName(), e);
        }
    }

    /** Each subscriber's static @SubscribeEvent methods go on the bus it names, on the sides it names. */
    private void registerSubscribers() {
        for (Class<?> c : modClasses) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null) continue;
            if (!sub.modid().isEmpty() && !MOD_ID.equals(sub.modid())) continue;
            if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            sub.bus().bus().register(c);
            subscribers.add(c);
        }
        Console.log("[loader] " + subscribers.size() + " event subscriber classes registered");
    }

    /** Posts RegisterEvent for each registry: block and item first, then those the mod's DeferredRegisters name. */
    private void fillRegistries() {
        Set<ResourceKey<? extends Registry<?>>> keys = new LinkedHashSet<>();
        for (String name : FIRST_REGISTRIES) keys.add(ResourceKey.m_135788_(new ResourceLocation(name)));
        keys.addAll(DeferredRegister.registryKeys());
        for (ResourceKey<? extends Registry<?>> key : keys) postMod(new RegisterEvent(key));
    }

    private void loadConfigs(ModConfig.Type type) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (config.getType() != type) continue;
            config.load(configDir);
            loadedConfigs.add(config);
            postMod(new ModConfigEvent.Loading(config));
        }
    }

    /** Reads every loaded config file again (edited on disk, say) and posts ModConfigEvent.Reloading. */
    public void reloadConfigs() {
        for (ModConfig config : loadedConfigs) {
            config.load(configDir);
            postMod(new ModConfigEvent.Reloading(config));
        }
    }

    private void buildCreativeTabs() {
        Registry<CreativeModeTab> tabs = BuiltInRegistries.registry(Registries.f_279569_);
        for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> e : tabs.m_6579_()) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(e.getValue(), e.getKey());
            postMod(event);
            tabContents.put(e.getKey(), List.copyOf(event.getEntries()));
        }
    }

    // ---- events the launcher fires later ----

    public boolean postMod(Event event) { return modBus().post(event); }

    public boolean postForge(Event event) { return MinecraftForge.EVENT_BUS.post(event); }

    /** Client start: the mod adds its key mappings to the client's options. */
    public void registerKeyMappings() { postMod(new RegisterKeyMappingsEvent(Minecraft.m_91087_().f_91066_)); }

    /** Client start: the mod pairs its entity types with renderer providers, and the client builds the renderers. */
    public void registerRenderers() {
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        postMod(new EntityRenderersEvent.RegisterRenderers(providers));
        Minecraft.m_91087_().m_91290_().createRenderers(providers);
    }

    /** One server tick: ServerTickEvent START, the tick itself, END; then work queued for the main thread. */
    public void serverTick(MinecraftServer server, Runnable tick) {
        postForge(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        tick.run();
        postForge(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        MainThread.runAll();
    }

    /** Server start: the server's command tree. */
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        postForge(new RegisterCommandsEvent(dispatcher));
    }

    /** Client start: the client-side command tree. */
    public void registerClientCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        postForge(new RegisterClientCommandsEvent(dispatcher));
    }

    public void serverStarted(MinecraftServer server) {
        ServerLifecycleHooks.setCurrentServer(server);
        postForge(new ServerStartedEvent(server));
    }

    public void serverStopping(MinecraftServer server) {
        postForge(new ServerStoppingEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** A player joined: data packs are synced to them, then PlayerLoggedInEvent. */
    public void playerLoggedIn(ServerPlayer player) {
        postForge(new OnDatapackSyncEvent(player));
        postForge(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void playerLoggedOut(ServerPlayer player) { postForge(new PlayerEvent.PlayerLoggedOutEvent(player)); }

    // ---- finding the mod's classes ----

    /** Every class under the package on the classpath (directories and jars), loaded without initializing. */
    static List<Class<?>> scan(String pkg, ClassLoader loader) {
        String path = pkg.replace('.', '/');
        Set<String> names = new LinkedHashSet<>();
        try {
            Enumeration<URL> roots = loader.getResources(path);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            String n = e.nextElement().getName();
                            if (n.startsWith(path + "/") && n.endsWith(".class")) names.add(n);
                        }
                    }
                } else {
                    Path dir = Paths.get(url.toURI());
                    Path base = dir;
                    for (int i = 0; i < path.split("/").length; i++) base = base.getParent();
                    try (Stream<Path> files = Files.walk(dir)) {
                        Path root = base;
                        files.filter(f -> f.toString().endsWith(".class"))
                                .forEach(f -> names.add(root.relativize(f).toString().replace('\\', '/')));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> out = new ArrayList<>();
        for (String n : names.stream().sorted().toList()) {
            String cls = n.substring(0, n.length() - ".class".length()).replace('/', '.');
            if (cls.matches(".*\\$\\d+.*")) continue;
            try {
                out.add(Class.forName(cls, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                Console.log("[loader] skipped " + cls + ": " + e);
            }
        }
        return out;
    }
}
