/*
 * Serializes four values in a fixed order and, on the receiving client, passes them to
 * ClientSanityData.update on the main thread.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.client.ClientSanityData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SanitySyncPacket {

    private final float sanity;
    private final int deathCount;
    private final boolean deepInsanity;
    private final int firstJoinTick;

    public SanitySyncPacket(float sanity, int deathCount, boolean deepInsanity, int firstJoinTick) {
        this.sanity = sanity;
        this.deathCount = deathCount;
        this.deepInsanity = deepInsanity;
        this.firstJoinTick = firstJoinTick;
    }

    /**
     * Writes a float, an int, a boolean and an int. The buffer carries no field tags, so decode
     * must read in exactly this order; swapping the two int reads would put deathCount into
     * firstJoinTick.
     */
    public static void encode(SanitySyncPacket packet, FriendlyByteBuf buf) {
        buf.writeFloat(packet.sanity);
        buf.writeInt(packet.deathCount);
        buf.writeBoolean(packet.deepInsanity);
        buf.writeInt(packet.firstJoinTick);
    }

    public static SanitySyncPacket decode(FriendlyByteBuf buf) {
        return new SanitySyncPacket(
                buf.readFloat(),
                buf.readInt(),
                buf.readBoolean(),
                buf.readInt()
        );
    }

    /**
     * enqueueWork moves the update off the network thread onto the main thread. DistExecutor runs
     * it only on a client dist, so on a dedicated server the packet is marked handled and nothing
     * changes. The nested lambda keeps the client class from loading there.
     */
    public static void handle(SanitySyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientSanityData.update(packet.sanity, packet.deathCount, packet.deepInsanity, packet.firstJoinTick);
            });
        });
        context.setPacketHandled(true);
    }
}
