// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** Stops a sound (by id and/or source; null means any). */
public class ClientboundStopSoundPacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation name;
    private final SoundSource source;

    public ClientboundStopSoundPacket(ResourceLocation name, SoundSource source) {
        this.name = name;
        this.source = source;
    }

    public ClientboundStopSoundPacket(FriendlyByteBuf buf) {
        int flags = buf.readByte();
        this.source = (flags & 1) != 0 ? buf.m_130066_(SoundSource.class) : null;
        this.name = (flags & 2) != 0 ? buf.m_130281_() : null;
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte((source != null ? 1 : 0) | (name != null ? 2 : 0));
        if (source != null) buf.m_130068_(source);
        if (name != null) buf.m_130085_(name);
    }

    @Override public void m_5797_(ClientGamePacketListener listener) { listener.m_6176_(this); }

    public ResourceLocation m_133237_() { return name; }

    public SoundSource m_133238_() { return source; }
}
