// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.server;

import com.mojang.authlib.Agent;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.GameProfileRepository;
import com.mojang.authlib.ProfileLookupCallback;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.yggdrasil.ProfileNotFoundException;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.standin.Console;

/**
 * The server: its levels, players, commands and tick count. The launcher adds the levels (addLevel), the players
 * (m_6846_().add) and calls tickServer() 20 times a second; tasks handed to execute() run on that thread at the next tick.
 */
public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final LootDataManager lootData = new LootDataManager();
    private final Path worldDir;
    private volatile Thread serverThread;
    private int tickCount;

    /** Sign-in answers with no profile: lookups fail as "not found", profiles come back without textures. */
    private final MinecraftSessionService sessionService = new MinecraftSessionService() {
        public GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure) { return profile; }

        public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile, boolean requireSecure) { return Map.of(); }
    };
    private final GameProfileRepository profileRepository = (names, agent, callback) -> {
        for (String name : names) callback.onProfileLookupFailed(new GameProfile(null, name),
                new ProfileNotFoundException("Server did not find the requested profile"));
    };

    public MinecraftServer() { this(Path.of("world")); }

    public MinecraftServer(Path worldDir) { this.worldDir = worldDir; }

    // ---- stand-in: what the launcher drives ----

    public ServerLevel addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
        return level;
    }

    /** One server tick: queued tasks, then every level (which ticks its entities). */
    public void tickServer() {
        serverThread = Thread.currentThread();
        tickCount++;
        runTasks();
        for (ServerLevel level : new ArrayList<>(levels.values())) level.m_8793_(() -> true);
        runTasks();
    }

    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    /** A command typed by a player ("/..." or without the slash); returns the command's result, 0 on failure. */
    public int runCommand(ServerPlayer player, String command) { return commands.m_230957_(CommandSourceStack.forPlayer(player), command); }

    // ---- the game's API ----

    @Override public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else tasks.add(task);
    }

    public boolean m_18695_() { return serverThread == null || Thread.currentThread() == serverThread; }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    public Set<ResourceKey<Level>> m_129784_() { return levels.keySet(); }

    public PlayerList m_6846_() { return playerList; }

    public Commands m_129892_() { return commands; }

    public int m_129921_() { return tickCount; }

    public int m_7416_() { return playerList.m_11309_(); }

    public int m_7418_() { return playerList.m_11310_(); }

    public boolean m_6982_() { return false; }

    public boolean m_129792_() { return false; }

    public MinecraftSessionService m_129925_() { return sessionService; }

    public GameProfileRepository m_129926_() { return profileRepository; }

    /** The world's save data; its seed is the overworld's. */
    public WorldData m_129910_() {
        ServerLevel overworld = m_129783_();
        return new PrimaryLevelData(overworld == null ? 0L : overworld.m_7328_());
    }

    public LootDataManager m_278653_() { return lootData; }

    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.m_78187_()); }

    /** The server console as a command source: permission 4, feedback to the log. */
    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        CommandSource console = message -> Console.log(message.getString());
        return new CommandSourceStack(console, Vec3.f_82478_, overworld, 4, "Server", Component.m_237113_("Server"), this, null);
    }
}
