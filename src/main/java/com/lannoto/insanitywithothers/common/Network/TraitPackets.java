package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.client.screen.MimicTraitPickerScreen;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicTrait;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Wire traffic for the per-mimic trait editor. Server-authoritative end to
 * end: every byte arrives off the wire, so the op-level check runs in the
 * handler, and applyTraitStats runs on the edited mimic before the screen
 * sees a reply.
 */
public final class TraitPackets {

    /** Permission level needed to view or edit traits. */
    private static final int OP_LEVEL = 2;

    /**
     * Trait editor traffic. Both the request and the edit require permission level OP_LEVEL on the
     * server.
     */
    private TraitPackets() {}

    /** Open (or refresh) the editor for one mimic. */
    public static class Ask {
        public int entityId;
        public Ask() {}
        public Ask(int entityId) { this.entityId = entityId; }
        public Ask(FriendlyByteBuf buf) { entityId = buf.m_130242_(); }
        public void encode(FriendlyByteBuf buf) { buf.m_130130_(entityId); }
        /**
         * A sender without permission is ignored without a log line or reply. A non-mimic id is
         * also ignored.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                if (p == null || !p.m_20310_(OP_LEVEL)) return;
                net.minecraft.world.entity.Entity e =
                    p.m_284548_().m_6815_(entityId);
                if (e instanceof PlayerMimic m) send(p, m);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** One editor action: flip a trait, wipe the bin down its keep-set, roll
     *  a fresh set, or add every trait of one kind. */
    public static class Set {
        public int entityId;
        public int op;        // Op ordinal
        public String arg;    // TOGGLE: trait name; ALL_OF_KIND: "BUFF" |
                              // "DEBUFF" | a Category name; else unused

        public Set() { this.arg = ""; }
        public Set(int entityId, Op op, String arg) {
            this.entityId = entityId;
            this.op = op.ordinal();
            this.arg = arg == null ? "" : arg;
        }
        /**
         * The 64-character cap on arg must match encode's cap.
         */
        public Set(FriendlyByteBuf buf) {
            entityId = buf.m_130242_();
            op = buf.m_130242_();
            arg = buf.m_130136_(64);
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.m_130130_(op);
            buf.m_130072_(arg, 64);
        }
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                // Lacking permission is logged by name here, unlike Ask, because only this packet
                // changes a mimic.
                if (p == null) return;
                // Permission is re-checked here, not only before opening --
                // the wire is attacker-controlled and a packet alone is no proof.
                if (!p.m_20310_(OP_LEVEL)) {
                    IWOMod.LOGGER.warn("[Traits] {} sent a trait-edit packet without permission \u2014 refused",
                        p.m_7755_().getString());
                    return;
                }
                net.minecraft.world.entity.Entity e =
                    p.m_284548_().m_6815_(entityId);
                if (!(e instanceof PlayerMimic m)) return;
                // An unknown op ordinal falls back to TOGGLE. arg must then name a trait, or
                // nothing changes.
                Op what = (op >= 0 && op < Op.values().length) ? Op.values()[op] : Op.TOGGLE;
                switch (what) {
                    case TOGGLE -> {
                        MimicTrait t = MimicTrait.byName(arg);
                        if (t == null) return;
                        // remove returns false when the trait was absent, and only then is it
                        // added. So each packet flips exactly one trait.
                        if (!m.traits().remove(t)) m.traits().add(t);
                    }
                    case CLEAR -> m.traits().clearKeepRolled();
                    // The set is emptied first so ensureTraits rolls a fresh set instead of
                    // topping up the old one.
                    case ROLL -> { m.traits().clear(); m.ensureTraits(); }
                    case ALL_OF_KIND -> {
                        // Only adds, never removes. Traits already held stay, even if they are
                        // outside the kind.
                        for (MimicTrait t : MimicTrait.values())
                            if (matches(t, arg)) m.traits().add(t);
                    }
                }
                // Stats are recomputed after every op, including one that changed nothing, so the
                // reply reflects the applied stats.
                m.applyTraitStats();
                send(p, m);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }

        /** Does this trait belong to the kind swept by ALL_OF_KIND's arg? */
        private static boolean matches(MimicTrait t, String arg) {
            // "BUFF" and "DEBUFF" are checked first. Any other arg must be an exact Category
            // constant name.
            if ("BUFF".equals(arg)) return t.isBuff();
            if ("DEBUFF".equals(arg)) return !t.isBuff();
            // valueOf throws for unknown or null names. That is caught here, so a bad arg adds
            // nothing instead of failing the handler.
            try {
                return t.category() == MimicTrait.Category.valueOf(arg);
            } catch (Exception e) {
                return false;
            }
        }
    }

    public enum Op { TOGGLE, CLEAR, ROLL, ALL_OF_KIND }

    /** One trait as the editor shows it. */
    public static class Row {
        public String trait = "";
        public boolean has;
        public boolean buff;
        public boolean eligible;
        /**
         * This ordinal is only meaningful while client and server share the same Category order.
         */
        public int category; // MimicTrait.Category ordinal
    }

    /** The editor's data for one mimic: its id, name and role, then every
     *  trait flagged (has / buff / eligible / category). */
    public static class Open {
        public int entityId;
        public String mimicName = "";
        public String role = "";
        public List<Row> rows = new ArrayList<>();

        public Open() {}
        /**
         * The length caps (64 for names and traits, 32 for the role) must match the ones encode
         * uses.
         */
        public Open(FriendlyByteBuf buf) {
            entityId = buf.m_130242_();
            mimicName = buf.m_130136_(64);
            role = buf.m_130136_(32);
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                Row r = new Row();
                r.trait = buf.m_130136_(64);
                r.has = buf.readBoolean();
                r.buff = buf.readBoolean();
                r.eligible = buf.readBoolean();
                r.category = buf.m_130242_();
                rows.add(r);
            }
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.m_130072_(mimicName, 64);
            buf.m_130072_(role, 32);
            buf.m_130130_(rows.size());
            for (Row r : rows) {
                buf.m_130072_(r.trait, 64);
                buf.writeBoolean(r.has);
                buf.writeBoolean(r.buff);
                buf.writeBoolean(r.eligible);
                buf.m_130130_(r.category);
            }
        }
        @SuppressWarnings("deprecation")
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> MimicTraitPickerScreen.accept(this)));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    public static void send(ServerPlayer p, PlayerMimic m) {
        Open reply = new Open();
        reply.entityId = m.m_19879_();
        reply.mimicName = m.getBaseName();
        reply.role = m.getRole().name();
        for (MimicTrait t : MimicTrait.values()) {
            Row r = new Row();
            r.trait = t.name();
            r.has = m.traits().has(t);
            r.buff = t.isBuff();
            // Universal traits are eligible for any role and class. The rest are checked against
            // the mimic's role and military class.
            r.eligible = t.universal() || t.fits(m.getRole(), m.getMilitaryClass());
            r.category = t.category().ordinal();
            reply.rows.add(r);
        }
        // Owned first, then eligible, then alphabetical.
        reply.rows.sort(java.util.Comparator
            .comparing((Row r) -> !r.has)
            .thenComparing(r -> !r.eligible)
            .thenComparing(r -> r.trait));
        SanityNetwork.CHANNEL
            .send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p), reply);
    }
}
