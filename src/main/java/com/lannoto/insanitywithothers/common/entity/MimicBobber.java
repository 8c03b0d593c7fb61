package com.lannoto.insanitywithothers.common.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * A player mimic's fishing bobber — deliberately not a
 * {@link net.minecraft.world.entity.projectile.FishingHook}, which expects an owning
 * {@code Player}. It has no physics, gravity, collision or logic of its own.
 */
public class MimicBobber extends Entity {

    public MimicBobber(EntityType<? extends MimicBobber> type, Level level) {
        // The flags are set in the constructor so they hold from the moment it spawns.
        super(type, level);
        this.f_19794_ = true;  // no physics
        this.m_20242_(true);   // no gravity
    }

    /**
     * These empty overrides and false returns keep it inert. It carries no state or interaction of
     * its own.
     */
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_6094_() { return false; }

    /** Does nothing; the bobber has no behaviour of its own. */
    @Override
    public void m_8119_() {}

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // A modded entity type uses Forge's spawn packet so clients can create it.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
