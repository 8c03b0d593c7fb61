package com.lannoto.insanitywithothers.common.capability;

import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.SanitySyncPacket;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.AutoRegisterCapability;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The player's sanity: attached to every player, saved with him, carried over to the new body on
 * respawn and sent to his own client (ClientSanityData) on login, respawn, change of dimension and
 * whenever a value changes.
 */
public class SanityCapability {

    public static final Capability<PlayerSanity> SANITY = CapabilityManager.get(new CapabilityToken<>() {});
    private static final ResourceLocation KEY = new ResourceLocation("insanitywithothers", "sanity");

    public static LazyOptional<PlayerSanity> get(Player player) {
        return player.getCapability(SANITY);
    }

    /** One player's sanity. The defaults are ClientSanityData's. */
    @AutoRegisterCapability
    public static class PlayerSanity {
        private final Player player;
        private float sanity = 100.0f;
        private int deathCount = 0;
        private boolean deepInsanity = false;
        /** Game time of the welcome penalty; -1 until it has been applied. */
        private int firstJoinTick = -1;

        public PlayerSanity(Player player) {
            this.player = player;
        }

        public float getSanity() { return sanity; }
        public int getDeathCount() { return deathCount; }
        public boolean isDeepInsanity() { return deepInsanity; }
        public int getFirstJoinTick() { return firstJoinTick; }

        /**
         * Kept within 0 to 100. Deep insanity begins when sanity runs out (the Final Event) and
         * outlasts every band above it: only a full recovery to 100 ends it.
         */
        public void setSanity(float value) {
            float was = sanity;
            boolean wasDeep = deepInsanity;
            sanity = Math.max(0.0f, Math.min(100.0f, value));
            if (sanity <= 0.0f) deepInsanity = true;
            else if (sanity >= 100.0f) deepInsanity = false;
            if (sanity != was || deepInsanity != wasDeep) sync();
        }

        public void addSanity(float delta) { setSanity(sanity + delta); }

        public void incrementDeathCount() {
            deathCount++;
            sync();
        }

        public void setFirstJoinTick(int tick) {
            firstJoinTick = tick;
            sync();
        }

        /** Sends the values to this player's client. Does nothing on the client side. */
        public void sync() {
            if (player instanceof ServerPlayer sp) {
                SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new SanitySyncPacket(sanity, deathCount, deepInsanity, firstJoinTick));
            }
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128350_("Sanity", sanity);
            tag.m_128405_("DeathCount", deathCount);
            tag.m_128379_("DeepInsanity", deepInsanity);
            tag.m_128405_("FirstJoinTick", firstJoinTick);
            return tag;
        }

        /** Loading and copying set the fields without syncing; the client is told on login or respawn. */
        public void load(CompoundTag tag) {
            sanity = tag.m_128457_("Sanity");
            deathCount = tag.m_128451_("DeathCount");
            deepInsanity = tag.m_128471_("DeepInsanity");
            firstJoinTick = tag.m_128451_("FirstJoinTick");
        }
    }

    private static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final PlayerSanity store;
        private final LazyOptional<PlayerSanity> optional;

        Provider(Player player) {
            store = new PlayerSanity(player);
            optional = LazyOptional.of(() -> store);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
            return SANITY.orEmpty(cap, optional);
        }

        @Override
        public CompoundTag serializeNBT() { return store.save(); }

        @Override
        public void deserializeNBT(CompoundTag tag) { store.load(tag); }
    }

    /** Registered on the Forge bus by IWOMod. */
    public static class EventHandler {

        @SubscribeEvent
        public void onAttach(AttachCapabilitiesEvent<Entity> event) {
            if (event.getObject() instanceof Player player) {
                event.addCapability(KEY, new Provider(player));
            }
        }

        /** The new body takes over every value, after a death too. */
        @SubscribeEvent
        public void onClone(PlayerEvent.Clone event) {
            // A dead body's capabilities are already invalidated, so they are revived to be read.
            event.getOriginal().reviveCaps();
            get(event.getOriginal()).ifPresent(old -> get(event.getEntity())
                    .ifPresent(store -> store.load(old.save())));
            event.getOriginal().invalidateCaps();
        }

        @SubscribeEvent
        public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            get(event.getEntity()).ifPresent(PlayerSanity::sync);
        }

        @SubscribeEvent
        public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
            get(event.getEntity()).ifPresent(PlayerSanity::sync);
        }

        @SubscribeEvent
        public void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            get(event.getEntity()).ifPresent(PlayerSanity::sync);
        }
    }
}
