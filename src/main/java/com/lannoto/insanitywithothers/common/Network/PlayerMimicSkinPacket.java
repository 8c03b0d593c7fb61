/*
 * Moves a PlayerMimic's skin data to the client: profile UUID, name, textures value and slim flag.
 * There, ClientPacketBridge.applySkin applies it to the entity with that id. forNeutral builds the
 * packet from the mimic's loaded profile, and encode, decode and handle are static rather than
 * instance methods.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.google.common.collect.Iterables;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.lannoto.insanitywithothers.client.net.ClientPacketBridge;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries a PlayerMimic's skin data to the client, which applies it to the entity.
 */
public class PlayerMimicSkinPacket {

    /**
     * Written with writeInt as a fixed four bytes.
     */
    private final int entityId;
    private final String profileUUID;
    private final String profileName;
    private final String textureValue;    // value of the profile's "textures" property
    private final boolean slim;

    public int entityId() { return entityId; }
    public String profileUUID() { return profileUUID; }
    public String profileName() { return profileName; }
    public String textureValue() { return textureValue; }
    public boolean slim() { return slim; }

    public PlayerMimicSkinPacket(int entityId, String profileUUID, String profileName,
                                 String textureValue, boolean slim) {
        this.entityId = entityId;
        this.profileUUID = profileUUID;
        this.profileName = profileName;
        this.textureValue = textureValue;
        this.slim = slim;
    }

    /**
     * Writes the fields in the order decode reads them, and the string limits of 64, 32 and 2000
     * must match on both sides.
     */
    public static void encode(PlayerMimicSkinPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
        buf.m_130072_(pkt.profileUUID, 64);
        buf.m_130072_(pkt.profileName, 32);
        // The textures value gets by far the largest limit of the three strings.
        buf.m_130072_(pkt.textureValue, 2000);
        buf.writeBoolean(pkt.slim);
    }

    public static PlayerMimicSkinPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.readInt();
        String uuid = buf.m_130136_(64);
        String name = buf.m_130136_(32);
        String texture = buf.m_130136_(2000);
        boolean slim = buf.readBoolean();
        return new PlayerMimicSkinPacket(entityId, uuid, name, texture, slim);
    }

    /**
     * Applies the skin only on a client's main thread. This handler returns nothing, unlike the
     * handlers in HealerPackets and KitPackets.
     */
    public static void handle(PlayerMimicSkinPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketBridge.applySkin(pkt)));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Convenience: pulls skin data out of a GameProfile already loaded on a PlayerMimic.
     */
    public static PlayerMimicSkinPacket forNeutral(PlayerMimic mimic) {
        GameProfile p = mimic.getGameProfile();
        String tex = "";
        if (p != null) {
            // Takes the first "textures" property, if there is one. With no profile, no such
            // property or a null value, tex keeps its initial value.
            Property prop = Iterables.getFirst(p.getProperties().get("textures"), null);
            if (prop != null && prop.getValue() != null) tex = prop.getValue();
        }
        // The UUID and name come from the mimic's own getters, not from the profile, so they are
        // sent even when the profile is null.
        return new PlayerMimicSkinPacket(
                mimic.m_19879_(),
                mimic.getProfileUUID(),
                mimic.getLogName(),
                tex,
                mimic.isSlim());
    }
}
