// Stand-in for the game's host: the launcher that starts the mod, a server and a client, and takes the player's inputs.
package net.minecraftforge.standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

/**
 * The host: loads the mod, starts a server with one flat level and one operator player, starts the client beside it,
 * and turns the player's inputs (one a line) into what the game would do. What the player would see goes through
 * {@link Console}. Run {@link #main} for standard input (ticking 20 times a second while waiting), or, in tests,
 * {@code Launcher l = Launcher.start(); l.input("/sanity")} (ticks only on {@code wait N}, {@code key} and {@code sneak}).
 */
public final class Launcher {
    public static final String PLAYER_NAME = "Dev";
    private static final String INPUTS = "/command, wait N, hold ITEM [COUNT], use, useon X Y Z, interact ENTITY, attack ENTITY, "
            + "key [NAME], sneak on|off, screen, click LABEL|slot N, type TEXT, close, hud, look YAW PITCH, f3, tp X Y Z, "
            + "setblock X Y Z BLOCK, summon TYPE X Y Z [DATA], block X Y Z, break X Y Z, entities, quit";
    private static boolean clientStarted;
    private static Launcher current;

    private final Loader loader;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Minecraft client = Minecraft.m_91087_();
    private final LocalPlayer localPlayer;
    private final Commands clientCommands = new Commands(false);
    private ServerPlayer player;
    private boolean stopped;
    private String lastError;

    /** Starts the game in ./run (config files in run/config). */
    public static Launcher start() { return start(Path.of(System.getProperty("standin.gameDir", "run"))); }

    /** Starts the game; a launcher started before in this JVM is stopped first (the mod itself loads once). */
    public static synchronized Launcher start(Path gameDir) {
        if (current != null) current.stop();
        current = new Launcher(gameDir);
        return current;
    }

    private Launcher(Path gameDir) {
        loader = Loader.load(gameDir, true);
        server = new MinecraftServer(gameDir.resolve("world"));
        level = server.addLevel(new ServerLevel(server));
        // Client start: key mappings (once per JVM, they are global), renderers, client commands.
        if (!clientStarted) loader.registerKeyMappings();
        clientStarted = true;
        loader.registerRenderers();
        loader.registerClientCommands(clientCommands.m_82094_());
        // Server start: commands, then started.
        loader.registerCommands(server.m_129892_().m_82094_());
        loader.serverStarted(server);
        // The player joins: on the server as an operator, then the client follows them.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        player = new ServerPlayer(server, level, profile);
        player.setPermissionLevel(4);
        player.setGameMode("survival");
        level.m_8834_(player);
        server.m_6846_().add(player);
        Network.connectClient(() -> player);
        ClientLevel clientLevel = new ClientLevel(level);
        localPlayer = new LocalPlayer(clientLevel, profile);
        localPlayer.follow(player);
        client.joinSingleplayer(server, clientLevel, localPlayer);
        loader.playerLoggedIn(player);
        MainThread.runAll();
    }

    public Loader loader() { return loader; }
    public MinecraftServer server() { return server; }
    public ServerLevel level() { return level; }
    /** The server's player (a new object after a respawn). */
    public ServerPlayer player() { return player; }
    public LocalPlayer localPlayer() { return localPlayer; }
    public Minecraft client() { return client; }
    public boolean stopped() { return stopped; }

    /** The player leaves and the server stops. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        loader.playerLoggedOut(player);
        client.leave();
        Network.disconnectClient();
        loader.serverStopping(server);
        server.m_6846_().remove(player);
    }

    /** One game tick: the server's (with its Forge tick events), then the client's and a frame. */
    public void tick() {
        guard("server tick", () -> loader.serverTick(server, server::tickServer));
        if (player.m_21224_() && player.f_20919_ >= 20) respawn();
        guard("client tick", () -> {
            client.m_91398_();
            MainThread.runAll();
            client.renderFrame(1.0F);
        });
    }

    private void respawn() {
        ServerPlayer old = player;
        player = old.respawn();
        server.m_6846_().remove(old);
        server.m_6846_().add(player);
        localPlayer.follow(player);
        Console.screen("respawned at " + player.m_20183_().m_123344_());
    }

    /** Runs one input line; returns the lines it printed. */
    public List<String> input(String line) {
        int from = Console.lines().size();
        guard(line, () -> {
            MainThread.runAll();
            run(line.trim());
            // Messages sent meanwhile are handled on the main thread once the input is done.
            MainThread.runAll();
        });
        List<String> all = Console.lines();
        return new ArrayList<>(all.subList(Math.min(from, all.size()), all.size()));
    }

    private void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (stopped) {
            say("game", "stopped");
            return;
        }
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).trim();
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "wait" -> {
                int n = w.length > 1 ? (int) num(w, 1) : 1;
                for (int i = 0; i < n; i++) tick();
            }
            case "hold" -> hold(id(w, 1), w.length > 2 ? (int) num(w, 2) : 1);
            case "use" -> use();
            case "useon" -> useOn(pos(w, 1));
            case "interact" -> withEntity(rest, this::interact);
            case "attack" -> withEntity(rest, this::attack);
            case "key" -> {
                if (rest.isEmpty()) {
                    for (KeyMapping k : KeyMapping.all()) say("key", k.m_90860_() + " (" + keyName(k.getDefaultKey()) + ")");
                    return;
                }
                say("key", ClientUi.key(rest));
                tick();
            }
            case "sneak" -> {
                // The sneak key held down or let go; the client reads it on its tick, as it reads the keyboard.
                if (!rest.equals("on") && !rest.equals("off")) throw new BadInput("sneak takes on or off");
                client.f_91066_.f_92090_.m_7249_(rest.equals("on"));
                tick();
                say("sneak", player.m_6144_() ? "sneaking" : "not sneaking");
            }
            case "screen" -> ClientUi.screen().forEach(s -> say("screen", s));
            case "click" -> say("click", ClientUi.click(rest));
            case "type" -> say("type", ClientUi.type(rest));
            case "close" -> say("close", ClientUi.close());
            case "hud" -> ClientUi.hud().forEach(s -> say("hud", s));
            case "look" -> {
                // The player turns the view (the mouse): the client turns, the server's player follows.
                localPlayer.m_146922_((float) num(w, 1));
                localPlayer.m_146926_((float) num(w, 2));
                localPlayer.syncFromServer();
                say("look", String.format(Locale.ROOT, "yaw %.1f pitch %.1f", player.m_146908_(), player.m_146909_()));
            }
            case "f3" -> {
                client.f_91066_.f_92063_ = !client.f_91066_.f_92063_;
                say("f3", "debug screen " + (client.f_91066_.f_92063_ ? "shown (hud prints it)" : "hidden"));
            }
            case "tp" -> {
                player.m_6021_(num(w, 1), num(w, 2), num(w, 3));
                localPlayer.syncFromServer();
                say("tp", "at " + describePos(player));
            }
            case "setblock" -> setBlock(pos(w, 1), w.length > 4 ? w[4] : "");
            case "summon" -> summon(id(w, 1), num(w, 2), num(w, 3), num(w, 4), line.indexOf('{') < 0 ? "" : line.substring(line.indexOf('{')));
            case "block" -> {
                BlockPos pos = pos(w, 1);
                say("block", level.m_8055_(pos) + (level.m_7702_(pos) != null ? " with block entity" : ""));
            }
            case "break" -> breakBlock(pos(w, 1));
            case "entities" -> entities();
            case "quit" -> stop();
            default -> say("game", "unknown input \"" + line + "\"; inputs: " + INPUTS);
        }
    }

    // ---- commands: the client's first, then the server's ----

    private void command(String command) {
        CommandSourceStack source = clientSource();
        String first = command.split(" ", 2)[0];
        CommandNode<CommandSourceStack> node = clientCommands.m_82094_().getRoot().getChild(first);
        if (node != null && node.canUse(source)) clientCommands.m_230957_(source, command);
        else server.runCommand(player, command);
    }

    /** The client's command source: the local player, with the permission the server gives them. */
    private CommandSourceStack clientSource() {
        int permission = 0;
        while (permission < 4 && player.m_20310_(permission + 1)) permission++;
        return new CommandSourceStack(localPlayer::m_213846_, localPlayer.m_20182_(), level, permission,
                PLAYER_NAME, localPlayer.m_5446_(), server, localPlayer);
    }

    // ---- the player's hands ----

    private void hold(ResourceLocation key, int count) {
        if (!BuiltInRegistries.f_257033_.m_7804_(key)) {
            say("hold", "no item " + key);
            return;
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(key);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, count));
        say("hold", count + " " + key);
    }

    /** Right-click in the air: each hand's item in turn until one acts. */
    private void use() {
        InteractionResult result = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.m_21120_(hand);
            if (held.m_41619_()) continue;
            InteractionResultHolder<ItemStack> r = held.m_41682_(level, player, hand);
            if (r.m_19095_() != held || held.m_41619_()) player.m_21008_(hand, r.m_19095_().m_41619_() ? ItemStack.f_41583_ : r.m_19095_());
            result = r.m_19089_();
            if (result.m_19077_()) break;
        }
        say("use", result.toString());
    }

    /** Right-click on the top face of a block within 8 blocks: the block's own answer (unless sneaking), then the held item's. */
    private void useOn(BlockPos pos) {
        if (player.m_146892_().m_82557_(Vec3.m_82512_(pos)) >= 64.0) {
            say("useon", pos.m_123344_() + " is out of reach (tp closer)");
            return;
        }
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5),
                Direction.UP, pos, false);
        InteractionResult r = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.m_21120_(hand);
            if (!player.m_6144_() || held.m_41619_()) r = level.m_8055_(pos).m_60664_(level, player, hand, hit);
            if (!r.m_19077_() && !held.m_41619_()) r = held.m_41661_(new UseOnContext(player, hand, hit));
            if (player.m_21120_(hand).m_41619_()) player.m_21008_(hand, ItemStack.f_41583_);
            if (r.m_19077_()) break;
        }
        say("useon", r.toString());
    }

    private void interact(Entity target) {
        InteractionResult r = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            r = player.m_36157_(target, hand);
            if (r.m_19077_()) break;
        }
        say("interact", r + " on " + describe(target));
    }

    private void attack(Entity target) {
        player.m_5706_(target);
        say("attack", describe(target));
    }

    // ---- the world ----

    /** BLOCK as the game writes it: an id, with properties if wanted ("minecraft:red_bed[part=head]"), and block entity data
     *  of plain values if wanted ("minecraft:chest{LootTable:\"minecraft:chests/bastion_treasure\"}"). */
    private void setBlock(BlockPos pos, String block) {
        BlockState state;
        CompoundTag data = null;
        int brace = block.indexOf('{');
        try {
            if (brace >= 0) {
                data = Snbt.parse(block.substring(brace));
                block = block.substring(0, brace);
            }
            state = BlockStates.parse(block.contains(":") ? block : "minecraft:" + block);
        } catch (IllegalArgumentException e) {
            say("setblock", e.getMessage());
            return;
        }
        level.m_7731_(pos, state, 3);
        if (data != null && level.m_7702_(pos) != null) level.m_7702_(pos).m_142466_(data);
        say("setblock", pos.m_123344_() + " = " + level.m_8055_(pos) + (data != null ? " " + data : ""));
    }

    /** The player breaks a block within 8 blocks: Forge's BreakEvent first (cancelled: the block stays), then the block drops. */
    private void breakBlock(BlockPos pos) {
        if (player.m_146892_().m_82557_(Vec3.m_82512_(pos)) >= 64.0) {
            say("break", pos.m_123344_() + " is out of reach (tp closer)");
            return;
        }
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            say("break", pos.m_123344_() + " is air");
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) {
            say("break", pos.m_123344_() + " " + state + " kept (cancelled)");
            return;
        }
        level.m_46953_(pos, true, player);
        say("break", pos.m_123344_() + " " + state + " broken");
    }

    /** DATA as the game's /summon takes it ("{Tame:1b}"): the entity loads it, and is then not set up as a new spawn. */
    private void summon(ResourceLocation key, double x, double y, double z, String data) {
        if (!BuiltInRegistries.f_256780_.m_7804_(key)) {
            say("summon", "no entity type " + key);
            return;
        }
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(key);
        Entity e = type.m_20615_(level);
        if (e == null) {
            say("summon", key + " cannot be made");
            return;
        }
        try {
            if (!data.isEmpty()) e.m_20258_(Snbt.parse(data));
        } catch (IllegalArgumentException ex) {
            say("summon", ex.getMessage());
            return;
        }
        e.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        if (e instanceof Mob mob && data.isEmpty()) mob.m_6518_(level, level.m_6436_(e.m_20183_()), MobSpawnType.COMMAND, null, null);
        if (level.m_7967_(e)) say("summon", describe(e));
        else say("summon", key + " was not added");
    }

    private void entities() {
        List<Entity> all = new ArrayList<>(level.allEntities());
        all.removeIf(Entity::m_213877_);
        all.sort(Comparator.comparingInt(Entity::m_19879_));
        for (Entity e : all) say("entities", describe(e) + (e == player ? " (you)" : ""));
        if (all.isEmpty()) say("entities", "none");
    }

    /** ENTITY: an id, else a name, else a type id (full or its path); the nearest to the player first. Reach: 6 blocks, as the server allows. */
    private void withEntity(String name, Consumer<Entity> action) {
        Entity found = null;
        if (name.matches("#?\\d+")) found = level.m_6815_(Integer.parseInt(name.replace("#", "")));
        if (found == player) found = null;
        if (found == null) {
            String want = name.toLowerCase(Locale.ROOT);
            found = level.allEntities().stream()
                    .filter(e -> e != player && !e.m_213877_())
                    .filter(e -> e.m_7755_().getString().equalsIgnoreCase(want) || typeId(e).equals(want)
                            || typeId(e).endsWith(":" + want))
                    .min(Comparator.comparingDouble(e -> e.m_20280_(player))).orElse(null);
        }
        if (found == null || found.m_213877_()) say("game", "no entity " + name);
        else if (found.m_20280_(player) >= 36.0) say("game", describe(found) + " is out of reach (tp closer)");
        else action.accept(found);
    }

    private static String keyName(int code) {
        return code > 32 && code < 127 ? String.valueOf((char) code) : "key code " + code;
    }

    private static String typeId(Entity e) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
        return id == null ? "?" : id.toString();
    }

    private static String describe(Entity e) {
        String s = "#" + e.m_19879_() + " " + e.m_7755_().getString() + " (" + typeId(e) + ") at " + describePos(e);
        if (e instanceof LivingEntity l) s += String.format(Locale.ROOT, " health %.1f/%.1f", l.m_21223_(), l.m_21233_());
        return s;
    }

    private static String describePos(Entity e) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", e.m_20185_(), e.m_20186_(), e.m_20189_());
    }

    private static BlockPos pos(String[] w, int at) {
        return BlockPos.m_274561_(num(w, at), num(w, at + 1), num(w, at + 2));
    }

    /** A number argument (or a wrong input). */
    private static double num(String[] w, int at) {
        try {
            return Double.parseDouble(w[at]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new BadInput(at < w.length ? "not a number: " + w[at] : "missing arguments");
        }
    }

    /** An id argument: "stone" means "minecraft:stone". */
    private static ResourceLocation id(String[] w, int at) {
        if (at >= w.length) throw new BadInput("missing arguments");
        ResourceLocation id = ResourceLocation.m_135820_(w[at].toLowerCase(Locale.ROOT));
        if (id == null) throw new BadInput("not an id: " + w[at]);
        return id;
    }

    /** The player typed an input wrongly: told so, not an error of the game. */
    private static final class BadInput extends RuntimeException {
        BadInput(String message) { super(message); }
    }

    private static void say(String kind, String text) { Console.print(kind, text); }

    /** Runs a step; a failure is printed with its stack trace on stderr (a tick's only once while it repeats) and the game goes on. */
    private void guard(String what, Runnable step) {
        boolean tick = what.endsWith(" tick");
        try {
            step.run();
        } catch (BadInput e) {
            say("game", e.getMessage() + " in \"" + what + "\"; inputs: " + INPUTS);
        } catch (RuntimeException | LinkageError e) {
            String msg = what + ": " + e;
            if (tick && msg.equals(lastError)) return;
            if (tick) lastError = msg;
            say("error", msg);
            e.printStackTrace();
        }
    }

    // ---- standard input ----

    /** Reads inputs from standard input; between them the game ticks 20 times a second. */
    public static void main(String[] args) throws InterruptedException {
        Launcher game = start();
        boolean echo = System.console() == null;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            // Read through a channel, so that interrupting this thread at "quit" ends a read that waits for a line.
            FileChannel stdin = new FileInputStream(FileDescriptor.in).getChannel();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(stdin), StandardCharsets.UTF_8))) {
                for (String s; (s = in.readLine()) != null; ) lines.add(s);
                lines.add("quit");
            } catch (ClosedByInterruptException e) {
                // quit
            } catch (IOException e) {
                Console.log("standard input: " + e);
                lines.add("quit");
            }
        }, "standard input");
        reader.setDaemon(true);
        reader.start();
        System.out.println("[game] ready; inputs: " + INPUTS);
        long next = System.nanoTime();
        while (!game.stopped()) {
            String line = lines.poll(Math.max(0L, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                if (echo) System.out.println("> " + line);
                game.input(line);
                continue;
            }
            game.tick();
            next = Math.max(next + 50_000_000L, System.nanoTime() - 50_000_000L);
        }
        reader.interrupt();
    }
}
