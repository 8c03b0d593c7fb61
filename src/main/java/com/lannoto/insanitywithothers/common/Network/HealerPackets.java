/*
 * Carries the exchange in which a hired healer raises downed mimics. The client sends Ask with the
 * healer's entity id. The server checks the sender, reach and employment, then sendList builds an
 * Open holding the healer's level, raises left and raises per day, plus each downed PlayerMimic in
 * reach sorted by distance. The client hands that Open to HealerReviveScreen and answers with
 * Raise, naming one patient by UUID. The server repeats every check, raises the patient and sends
 * a fresh Open.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.client.screen.HealerReviveScreen;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Packets for a hired healer raising downed mimics: the player asks for the list of downed
 * mimics around the healer, the server sends it, and the player picks one to raise.
 */
public final class HealerPackets {
    /**
     * Reach passed to the entity lookup in sendList when gathering downed mimics around the
     * healer.
     */
    public static final double SEARCH = 128.0;

    private HealerPackets() {
    }

    /**
     * Server to client: the healer's state and the downed mimics around him, nearest first.
     */
    public static class Open {
        /**
         * Healer's entity id, as set by sendList; Ask and Raise look the healer up by this id on
         * the server.
         */
        public int entityId;
        public int level;
        public int left;
        public int perDay;
        public List<Patient> patients = new ArrayList<>();

        public Open() { }

        /**
         * Reads the fields in exactly the order encode writes them. The patient count comes first
         * so the loop knows how many rows follow, and changing either side alone breaks decoding.
         */
        public Open(final FriendlyByteBuf buf) {
            entityId = buf.m_130242_();
            level    = buf.m_130242_();
            left     = buf.m_130242_();
            perDay   = buf.m_130242_();
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                final Patient r = new Patient();
                r.id      = buf.m_130259_();
                r.name    = buf.m_130136_(64);
                r.role    = buf.m_130136_(128);
                r.hasBed  = buf.readBoolean();
                r.blocks  = buf.m_130242_();
                patients.add(r);
            }
        }

        public void encode(final FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.m_130130_(level);
            buf.m_130130_(left);
            buf.m_130130_(perDay);
            buf.m_130130_(patients.size());
            for (final Patient r : patients) {
                buf.m_130077_(r.id);
                buf.m_130072_(r.name, 64);
                buf.m_130072_(r.role, 128);
                buf.writeBoolean(r.hasBed);
                // A negative distance is written as 0.
                buf.m_130130_(Math.max(0, r.blocks));
            }
        }

        public boolean handle(final Supplier<NetworkEvent.Context> ctx) {
            // Runs the screen code only on a client, and on the main thread rather than the
            // network thread.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> HealerReviveScreen.accept(this)));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** Client to server: ask for the patient list of a healer the player employs. */
    public static class Ask {
        public int entityId;

        public Ask(final int entityId) {
            this.entityId = entityId;
        }

        public Ask() { }

        public Ask(final FriendlyByteBuf buf) {
            entityId = buf.m_130242_();
        }

        public void encode(final FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
        }

        public boolean handle(final Supplier<NetworkEvent.Context> ctx) {
            // Runs on the server thread. Every failed check returns without a reply, so a stale or
            // foreign id simply gets nothing back.
            ctx.get().enqueueWork(() -> {
                final ServerPlayer p = ctx.get().getSender();
                if (p == null) { return; }
                final Entity e = p.m_284548_().m_6815_(entityId);
                if (!(e instanceof PlayerMimic healer)) { return; }
                // sendList square-roots this same call to get blocks, so the limit of 64.0 means a
                // reach of 8 blocks.
                if (p.m_20280_(healer) > 64.0) { return; }
                // Unlike Raise, a player who does not employ the healer gets no message here.
                if (!ownsHealer(p, healer)) { return; }
                sendList(p, healer);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /**
     * One downed mimic on the list, with its distance to the healer in blocks.
     */
    public static class Patient {
        public UUID   id = new UUID(0, 0);
        public String name = "";
        public String role = "";
        public boolean hasBed;
        /**
         * Rounded straight-line distance to the healer; sendList sorts the list on it.
         */
        public int    blocks;
    }

    /**
     * Client to server: raise one patient from the list, either at the healer or at the patient's bed.
     */
    public static class Raise {
        public int     entityId;
        public UUID    patient = new UUID(0, 0);
        /**
         * True asks for the patient to be raised beside the healer; false asks for the bed, which
         * handle overrides when the bed is gone.
         */
        public boolean toHealer;

        public Raise(final int entityId, final UUID patient, final boolean toHealer) {
            this.entityId = entityId;
            this.patient  = patient;
            this.toHealer = toHealer;
        }

        public Raise() { }

        public Raise(final FriendlyByteBuf buf) {
            entityId = buf.m_130242_();
            patient  = buf.m_130259_();
            toHealer = buf.readBoolean();
        }

        public void encode(final FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.m_130077_(patient);
            buf.writeBoolean(toHealer);
        }

        public boolean handle(final Supplier<NetworkEvent.Context> ctx) {
            // Checks run in a fixed order: sender, healer entity, reach, employment, daily
            // allowance, then patient. A healer with no raises left therefore reports spent even
            // when the patient has also gone.
            ctx.get().enqueueWork(() -> {
                final ServerPlayer p = ctx.get().getSender();
                if (p == null) { return; }
                final Entity e = p.m_284548_().m_6815_(entityId);
                if (!(e instanceof PlayerMimic healer)) { return; }
                if (p.m_20280_(healer) > 64.0) { return; }
                if (!ownsHealer(p, healer)) {
                    p.m_5661_(Component.m_237115_("chat.insanitywithothers.healer.not_yours"), true);
                    return;
                }
                // A perDay of 0 or less gets its own message, separate from having used up today's
                // raises.
                final int perDay = MimicTradeBonus.healerRaisesPerDay(MimicTradeBonus.Who.of(healer));
                if (perDay <= 0) {
                    p.m_5661_(Component.m_237110_(
                            "chat.insanitywithothers.healer.too_green", healer.getBaseName(), 50), true);
                    return;
                }
                if (healer.raisesLeftToday() <= 0) {
                    p.m_5661_(Component.m_237110_(
                            "chat.insanitywithothers.healer.spent", healer.getBaseName()), true);
                    return;
                }

                // The patient may have got up or gone away since the list was sent.
                final Entity target = p.m_284548_().m_8791_(patient);
                if (!(target instanceof PlayerMimic hurt) || !hurt.isDowned()) {
                    p.m_5661_(Component.m_237115_("chat.insanitywithothers.healer.gone"), true);
                    return;
                }

                // Falls back to the healer when the bed is gone: toHealer false with no bed still
                // gives bringHere true.
                final boolean bringHere = toHealer || !hurt.bedStillExists();
                // A false result is reported as the patient being gone, the same as a failed
                // lookup.
                if (!healer.raiseDowned(hurt, bringHere)) {
                    p.m_5661_(Component.m_237115_("chat.insanitywithothers.healer.gone"), true);
                    return;
                }
                // raisesLeftToday is read after raiseDowned, so the message shows the count as it
                // stands after this raise.
                p.m_5661_(Component.m_237110_(bringHere
                        ? "chat.insanitywithothers.healer.raised_here" : "chat.insanitywithothers.healer.raised_bed",
                        healer.getBaseName(), hurt.getBaseName(), healer.raisesLeftToday()), false);
                // Refresh the list so the raised patient and the spent raise show.
                sendList(p, healer);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /**
     * Rebuilds the whole list on each call. Ask and Raise both end here, so the client always gets
     * current values.
     */
    private static void sendList(final ServerPlayer p, final PlayerMimic healer) {
        final Open reply = new Open();
        reply.entityId = healer.m_19879_();
        reply.level    = healer.getLevel();
        reply.left     = healer.raisesLeftToday();
        reply.perDay   = MimicTradeBonus.healerRaisesPerDay(MimicTradeBonus.Who.of(healer));
        for (final PlayerMimic down : p.m_284548_().m_6443_(PlayerMimic.class,
                healer.m_20191_().m_82400_(SEARCH),
                o -> o != healer && o.isDowned())) {
            final Patient row = new Patient();
            row.id     = down.m_20148_();
            row.name   = down.getBaseName();
            row.role   = down.getRole().titleKey();
            row.hasBed = down.bedStillExists();
            // Example: a squared distance of 90 gives a root of 9.49, which rounds to 9 blocks.
            row.blocks = (int) Math.round(Math.sqrt(healer.m_20280_(down)));
            reply.patients.add(row);
        }
        // Nearest first.
        reply.patients.sort(Comparator.comparingInt(r -> r.blocks));
        // Sent only to the player who asked.
        SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), reply);
    }

    /** Only a hired healer answers, and only to the player who employs him. */
    private static boolean ownsHealer(final ServerPlayer p, final PlayerMimic m) {
        // A null employer id never equals the player's UUID, so a healer without an employer
        // answers nobody.
        return m.getRole() == MimicRole.HEALER
                && m.isHired()
                && p.m_20148_().equals(m.getEmployerId());
    }
}
