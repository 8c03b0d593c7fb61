// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** An entity's animation: 0 swing main hand, 1 wake up, 2 swing off hand, 3 critical hit, 4 magic critical hit. */
public class ClientboundAnimatePacket implements Packet<ClientGamePacketListener> {
    public static final int f_178697_ = 0, f_178698_ = 2, f_178699_ = 1, f_178700_ = 3, f_178701_ = 4;
    private final int id;
    private final int action;

    public ClientboundAnimatePacket(Entity entity, int action) {
        this.id = entity.m_19879_();
        this.action = action;
    }

    public ClientboundAnimatePacket(FriendlyByteBuf buf) {
        this.id = buf.m_130242_();
        this.action = buf.readUnsignedByte();
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        buf.writeByte(action);
    }

    @Override public void m_5797_(ClientGamePacketListener listener) { listener.m_7791_(this); }

    public int m_133192_() { return id; }

    public int m_133195_() { return action; }
}
