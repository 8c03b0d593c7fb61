// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client's side of the game packets the mod sends (the client stand-in overrides what it shows). */
public interface ClientGamePacketListener extends PacketListener {
    default void m_7791_(ClientboundAnimatePacket packet) { }

    default void m_7832_(ClientboundSetEquipmentPacket packet) { }

    default void m_6176_(ClientboundStopSoundPacket packet) { }
}
