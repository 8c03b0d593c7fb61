// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.standin.Console;

/** The server's player: connection, permissions, game mode, respawn point, menus. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    private int permissionLevel;
    private boolean spectator;
    private int containerCounter;
    @Nullable private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private float respawnAngle;
    private boolean respawnForced;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    @Override public MinecraftServer m_20194_() { return f_8924_; }

    // ---- permissions and game mode ----
    public void setPermissionLevel(int level) { permissionLevel = level; }
    @Override public boolean m_20310_(int level) { return permissionLevel >= level; }
    @Override public boolean m_5833_() { return spectator; }
    /** Stand-in: sets the game mode by name (survival, creative, adventure, spectator). */
    public void setGameMode(String mode) {
        spectator = mode.equals("spectator");
        m_150110_().f_35937_ = mode.equals("creative");
        m_150110_().f_35936_ = spectator || mode.equals("creative");
        m_150110_().f_35934_ = m_150110_().f_35936_;
        m_150110_().f_35938_ = !mode.equals("adventure") && !spectator;
    }
    public String gameModeName() {
        return spectator ? "spectator" : m_150110_().f_35937_ ? "creative" : m_150110_().f_35938_ ? "survival" : "adventure";
    }

    // ---- respawn point ----
    @Nullable public BlockPos m_8961_() { return respawnPosition; }
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    public float m_8962_() { return respawnAngle; }
    public boolean m_8964_() { return respawnForced; }
    public void m_9158_(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced, boolean message) {
        if (pos != null && message && !pos.equals(respawnPosition)) m_213846_(Component.m_237115_("block.minecraft.set_spawn"));
        respawnDimension = dimension;
        respawnPosition = pos;
        respawnAngle = angle;
        respawnForced = forced;
    }
    /** Sleeping in a bed makes it the respawn point (the player's base, e.g. for RaidTrigger's PlayerHome). */
    @Override
    @Nullable
    public BedSleepingProblem startSleepInBed(BlockPos bed) {
        BedSleepingProblem problem = super.startSleepInBed(bed);
        if (problem == null) m_9158_(m_9236_().m_46472_(), bed, m_146908_(), false, true);
        return problem;
    }

    // ---- menus ----
    /** Opens a menu: the server side is made here; the client (in the stand-in, sharing the menu) opens its screen. */
    @Override
    public OptionalInt m_5893_(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        Console.screen("menu opened: " + provider.m_5446_().getString());
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        if (net.minecraftforge.standin.Network.hasClient(this) && net.minecraft.client.Minecraft.m_91087_().f_91074_ != null) {
            net.minecraft.client.Minecraft.m_91087_().f_91074_.f_36096_ = menu;
            net.minecraft.client.gui.screens.MenuScreens.open(menu.m_6772_(), menu, provider.m_5446_());
        }
        return OptionalInt.of(containerCounter);
    }
    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }
    @Override
    public void m_6915_() {
        if (f_36096_ != f_36095_) {
            MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, f_36096_));
            f_36096_.m_6877_(this);
        }
        super.m_6915_();
    }

    // ---- effects ----
    /** An effect added (or renewed): the client is told and shows it, printed as the console prints sounds. */
    @Override
    public boolean m_147207_(net.minecraft.world.effect.MobEffectInstance effect, @Nullable net.minecraft.world.entity.Entity source) {
        boolean changed = super.m_147207_(effect, source);
        if (changed) Console.effect(String.valueOf(net.minecraft.core.registries.BuiltInRegistries.<net.minecraft.world.effect.MobEffect>registry("mob_effect").m_7981_(effect.m_19544_())));
        return changed;
    }

    // ---- death ----
    @Override
    public void m_6667_(DamageSource source) {
        boolean wasAlive = m_20089_() != net.minecraft.world.entity.Pose.DYING;
        super.m_6667_(source);
        if (wasAlive && m_20089_() == net.minecraft.world.entity.Pose.DYING) {
            Console.chat(source.m_6157_(this).getString());
            for (int i = 0; i < m_150109_().m_6643_(); i++) {
                ItemStack st = m_150109_().m_8016_(i);
                if (!st.m_41619_()) m_36176_(st, true);
            }
        }
    }
    @Override protected void tickDeath() { f_20919_++; }

    /**
     * Respawn, the game's way: a new ServerPlayer for the same profile takes over what is kept
     * (Forge's PlayerEvent.Clone lets mods copy their data), stands at the respawn point (a bed it
     * set, else the level's spawn) and joins the level; this one is removed. The caller swaps its
     * reference to the returned player (then PlayerRespawnEvent has been posted too).
     */
    public ServerPlayer respawn() {
        ServerLevel level = m_284548_();
        ServerPlayer next = new ServerPlayer(f_8924_, level, m_36316_());
        next.f_8906_ = f_8906_;
        next.m_9015_(this, false);
        BlockPos at = respawnPosition != null ? respawnPosition.m_7494_() : level.m_220360_();
        next.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, respawnAngle, 0.0F);
        reviveCaps();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(next, this, true));
        invalidateCaps();
        m_142687_(RemovalReason.DISCARDED);
        level.m_7967_(next);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(next, false));
        return next;
    }

    /** Takes over from an old player: permissions, game mode, respawn point (and all when nothing was lost). */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        permissionLevel = old.permissionLevel;
        setGameMode(old.gameModeName());
        respawnPosition = old.respawnPosition;
        respawnDimension = old.respawnDimension;
        respawnAngle = old.respawnAngle;
        respawnForced = old.respawnForced;
        getPersistentData().m_128391_(old.getPersistentData());
        if (keepEverything) {
            for (int i = 0; i < old.m_150109_().m_6643_(); i++) m_150109_().m_6836_(i, old.m_150109_().m_8020_(i));
            m_21153_(old.m_21223_());
            f_36078_ = old.f_36078_;
        }
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (respawnPosition != null) {
            tag.m_128405_("SpawnX", respawnPosition.m_123341_());
            tag.m_128405_("SpawnY", respawnPosition.m_123342_());
            tag.m_128405_("SpawnZ", respawnPosition.m_123343_());
            tag.m_128350_("SpawnAngle", respawnAngle);
            tag.m_128379_("SpawnForced", respawnForced);
        }
        tag.m_128359_("GameMode", gameModeName());
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("SpawnX")) {
            respawnPosition = new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ"));
            respawnAngle = tag.m_128457_("SpawnAngle");
            respawnForced = tag.m_128471_("SpawnForced");
        }
        if (tag.m_128441_("GameMode")) setGameMode(tag.m_128461_("GameMode"));
    }
}
