// Stand-in for the game (Minecraft 1.20.1 / Forge 47): which players have a client in this process.
package net.minecraftforge.standin;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;

/**
 * The connection between the client and the server in this one process: the launcher names the
 * server-side player of the local client; SimpleChannel routes messages through it.
 */
public final class Network {
    private static Supplier<ServerPlayer> localPlayer = () -> null;
    private static final AtomicLong TO_SERVER = new AtomicLong();
    private static final AtomicLong TO_CLIENT = new AtomicLong();

    private Network() {}

    /** The server-side player of the local client (the launcher's one player), found when asked. */
    public static synchronized void connectClient(Supplier<ServerPlayer> serverPlayer) {
        localPlayer = serverPlayer;
    }

    public static synchronized void disconnectClient() {
        localPlayer = () -> null;
    }

    public static synchronized ServerPlayer serverPlayerOfClient() { return localPlayer.get(); }

    /** Does this server player have a client in this process to receive messages? */
    public static synchronized boolean hasClient(ServerPlayer player) {
        return player != null && player == localPlayer.get();
    }

    public static void count(NetworkDirection direction) {
        (direction == NetworkDirection.PLAY_TO_SERVER ? TO_SERVER : TO_CLIENT).incrementAndGet();
    }

    /** Messages delivered so far, to the server and to the client (tests read them). */
    public static long toServer() { return TO_SERVER.get(); }

    public static long toClient() { return TO_CLIENT.get(); }

    public static void log(String text) { Console.log("[network] " + text); }
}
