/*
 * A request and reply pair. Ask carries no data; when a player sends it, the server collects
 * string ids from a lookup on that player and returns them in a Reply to that player alone. The
 * Reply's handler then passes the list to ScoutAskScreen.acceptStructures on the client.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.client.screen.ScoutAskScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class ScoutPackets {
    private ScoutPackets(){}

    public static class Ask {
        public Ask() {}
        public Ask(FriendlyByteBuf buf) {}
        public void encode(FriendlyByteBuf buf) {}

        /**
         * getSender is null when this arrives on the client, so nothing runs there. The boolean
         * result is dropped by the channel's consumer-style handler.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                if (p == null) return;
                List<String> ids = new ArrayList<>();
                // Each key from the lookup chained on the sender is added as a string, in the
                // order the lookup yields them.
                for (ResourceLocation id : p.m_284548_().m_9598_()
                        .m_175515_(Registries.f_256944_).m_6566_())
                    ids.add(id.toString());
                SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new Reply(ids));
            });
            ctx.get().setPacketHandled(true); return true;
        }
    }

    public static class Reply {
        public List<String> ids = new ArrayList<>();

        public Reply() {}
        public Reply(List<String> ids) { this.ids = ids; }

        /**
         * Reads the count first, then that many strings, mirroring encode; a count of 0 gives an
         * empty list. The 256 argument must stay equal to the one in encode.
         */
        public Reply(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            for (int i=0;i<n;i++) ids.add(buf.m_130136_(256));
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(ids.size());
            for (String s : ids) buf.m_130072_(s, 256);
        }

        /**
         * The decoded list reaches the screen only on a client dist, and only on the main thread.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ScoutAskScreen.acceptStructures(ids)));
            ctx.get().setPacketHandled(true); return true;
        }
    }
}
