// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.multiplayer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The client's view of the world. Client and server run in one process, so it shares the server level's world. */
public class ClientLevel extends Level {
    public ClientLevel(Level shared) {
        super(shared);
    }

    /** playSound(except, x, y, z, ...): on the client only the local player's own sounds play, and only for it. */
    @Override
    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (except != null && except == Minecraft.m_91087_().f_91074_) m_7785_(x, y, z, sound, source, volume, pitch, false);
    }

    /** The world's entities as the client knows them: its own player is the LocalPlayer, not the server's one. */
    @Override
    public java.util.List<Entity> allEntities() {
        java.util.List<Entity> all = super.allEntities();
        net.minecraft.client.player.LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local != null && local.m_9236_() == this) all.replaceAll(e -> e == local.serverPlayer() ? local : e);
        return all;
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        return this.allEntities();
    }
}
