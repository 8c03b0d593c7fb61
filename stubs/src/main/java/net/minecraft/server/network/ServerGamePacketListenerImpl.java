// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's connection on the server. Vanilla packets sent here are kept (the stand-in's client
 * draws nothing from them); the last ones can be read by tests.
 */
public class ServerGamePacketListenerImpl {
    private static final int KEEP = 64;

    public final ServerPlayer f_9743_;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.f_9743_ = player; }

    public void m_9829_(Packet<?> packet) {
        synchronized (sent) {
            sent.add(packet);
            if (sent.size() > KEEP) sent.remove(0);
        }
    }
    public List<Packet<?>> sentPackets() {
        synchronized (sent) { return new ArrayList<>(sent); }
    }
}
