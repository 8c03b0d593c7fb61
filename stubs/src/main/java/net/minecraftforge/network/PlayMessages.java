// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

/** Forge's play-phase messages. */
public class PlayMessages {
    /** Spawns a modded entity on the client: here it carries the entity itself (client and server share the process). */
    public static class SpawnEntity implements Packet<ClientGamePacketListener> {
        private final Entity entity;

        public SpawnEntity(Entity entity) { this.entity = entity; }

        public Entity getEntity() { return entity; }

        /** The entity's network id. */
        @Override
        public void m_5779_(FriendlyByteBuf buf) { buf.m_130130_(entity.m_19879_()); }

        /** Nothing to build: the client's level shows the server's entities in this process. */
        @Override
        public void m_5797_(ClientGamePacketListener listener) {}
    }
}
