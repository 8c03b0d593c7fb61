// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * The player on the client. Client and server run in one process, so it follows the server's player:
 * position, rotation and health are copied each client tick, and the inventory and game mode are the server
 * player's own. Messages shown to it go to the console (as Player's do).
 */
public class LocalPlayer extends Player {
    private Player serverPlayer;
    /** The rotation at the last sync. */
    private float syncedYaw, syncedPitch;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
    }

    /** Makes this player follow the server's player for the same profile. */
    public void follow(Player serverPlayer) {
        this.serverPlayer = serverPlayer;
        syncFromServer();
    }

    /** The server's player this one follows, or null. */
    public Player serverPlayer() { return serverPlayer; }

    /** closeContainer: the server's player closes its menu too (the game sends it a close packet) */
    @Override
    public void m_6915_() {
        if (serverPlayer != null && serverPlayer.f_36096_ != serverPlayer.f_36095_) serverPlayer.m_6915_();
        super.m_6915_();
    }

    /** Copies position, rotation and health from the server's player. The client owns the view, as in the game:
     *  when this player was turned since the last sync (by the client's own code), the server's player takes the turn. */
    public void syncFromServer() {
        Player p = this.serverPlayer;
        if (p == null) return;
        this.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
        if (this.m_146908_() != syncedYaw || this.m_146909_() != syncedPitch) {
            p.m_146922_(this.m_146908_());
            p.m_146926_(this.m_146909_());
        }
        this.m_146922_(p.m_146908_());
        this.m_146926_(p.m_146909_());
        this.syncedYaw = this.m_146908_();
        this.syncedPitch = this.m_146909_();
        this.m_21153_(p.m_21223_());
        this.m_20256_(p.m_20184_());
    }

    /** The sneak key, read each client tick: this player sneaks while it is held, and the server's player is told
     *  when that changes (as the game's input packet does). */
    public void sneakKey(boolean down) {
        if (down == m_6144_()) return;
        m_20260_(down);
        if (serverPlayer != null) serverPlayer.m_20260_(down);
    }

    @Override
    public Inventory m_150109_() {
        return serverPlayer != null ? serverPlayer.m_150109_() : super.m_150109_();
    }

    /** isCreative */
    @Override
    public boolean m_7500_() {
        return serverPlayer != null ? serverPlayer.m_7500_() : super.m_7500_();
    }

    /** isSpectator */
    @Override
    public boolean m_5833_() {
        return serverPlayer != null && serverPlayer.m_5833_();
    }
}
