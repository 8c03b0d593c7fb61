package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.client.screen.BardSetScreen;
import com.lannoto.insanitywithothers.common.compat.MelodiesCompat;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.BardSet;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.ShopStall;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The player's bard panel over the network: asking for it, the reply with the disc catalogue and Melodies' songs, and
 * single changes to the bard's playlist. After every change the server sends the panel back.
 *
 * <p>Only the hired bard's employer, standing within eight blocks of him, may use it.</p>
 */
public final class BardPackets {
    /**
     * Holds the bard packet types and shared helpers; it is never instantiated.
     */
    private BardPackets() {
    }

    /** Client -> server: "send me my bard's panel". */
    public static class Ask {
        public int entityId;

        public Ask() {
        }

        public Ask(int entityId) {
            this.entityId = entityId;
        }

        /**
         * Reads the same single field that encode writes.
         */
        public Ask(FriendlyByteBuf buf) {
            this.entityId = buf.m_130242_();
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(this.entityId);
        }

        /**
         * Runs on the server's main thread through enqueueWork. Each failed check drops the
         * request without a reply, so the screen stays as it was.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                if (p == null) return;
                var e = p.m_284548_().m_6815_(this.entityId);
                if (!(e instanceof PlayerMimic bard)) return;
                // 8.0 * 8.0 = 64 is the eight-block reach squared, so the comparison needs no
                // square root.
                if (p.m_20280_(bard) > 8.0 * 8.0) return;
                if (!ownsBard(p, bard)) return;
                sendList(p, bard);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** One disc in the bard's packet — its id, whether he carries one, whether it's starred. */
    public static class Track {
        public String itemId = "";
        public boolean owned;
        public boolean starred;
    }

    /** One song in Melodies' compendium, by its id and display name — and whether it's starred. */
    public static class Tune {
        public String id = "";
        public String name = "";
        public boolean starred;
    }

    /** The reply — the bard's full disc catalogue and Melodies' song list with the correct stars on display. */
    public static class Open {
        public int entityId;
        public int mode;
        public int when;
        public boolean loop;
        public boolean onDuty;
        public String one = "";
        public List<Track> tracks = new ArrayList<>();
        public int melodyMode;
        public String melodyOne = "";
        /** Does the bard carry an instrument at all — in hand or in the pack? */
        public boolean hasInstrument;
        public List<Tune> tunes = new ArrayList<>();

        public Open() {
        }

        /**
         * Fields are read in exactly the order encode writes them. A field added on one side must
         * go in at the same place on the other. The 256 and 128 string caps match the ones encode
         * passes.
         */
        public Open(FriendlyByteBuf buf) {
            this.entityId = buf.m_130242_();
            this.mode = buf.m_130242_();
            this.when = buf.m_130242_();
            this.loop = buf.readBoolean();
            this.onDuty = buf.readBoolean();
            this.one = buf.m_130136_(256);
            // A count comes first, then that many three-field entries. The Tune list further on
            // uses the same layout.
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                Track t = new Track();
                t.itemId = buf.m_130136_(256);
                t.owned = buf.readBoolean();
                t.starred = buf.readBoolean();
                this.tracks.add(t);
            }
            this.melodyMode = buf.m_130242_();
            this.melodyOne = buf.m_130136_(256);
            this.hasInstrument = buf.readBoolean();
            int m = buf.m_130242_();
            for (int i = 0; i < m; i++) {
                Tune t = new Tune();
                t.id = buf.m_130136_(256);
                t.name = buf.m_130136_(128);
                t.starred = buf.readBoolean();
                this.tunes.add(t);
            }
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(this.entityId);
            buf.m_130130_(this.mode);
            buf.m_130130_(this.when);
            buf.writeBoolean(this.loop);
            buf.writeBoolean(this.onDuty);
            // A null one is sent as an empty string, so the reader always finds a string here.
            buf.m_130072_(this.one == null ? "" : this.one, 256);
            buf.m_130130_(this.tracks.size());
            for (Track t : this.tracks) {
                buf.m_130072_(t.itemId, 256);
                buf.writeBoolean(t.owned);
                buf.writeBoolean(t.starred);
            }
            buf.m_130130_(this.melodyMode);
            buf.m_130072_(this.melodyOne == null ? "" : this.melodyOne, 256);
            buf.writeBoolean(this.hasInstrument);
            buf.m_130130_(this.tunes.size());
            for (Tune t : this.tunes) {
                buf.m_130072_(t.id, 256);
                // Names are cut to 128 characters because the reader accepts no more. A
                // 200-character name arrives as its first 128.
                buf.m_130072_(t.name.length() > 128 ? t.name.substring(0, 128) : t.name, 128);
                buf.writeBoolean(t.starred);
            }
        }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            // BardSetScreen is reached only on the client distribution, so a dedicated server
            // never touches screen code.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BardSetScreen.accept(Open.this)));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** What a {@link Set} does — one verb per thing the panel can change. */
    public enum Op {MODE, STAR, ONE, LOOP, WHEN, PLAY, MELODY_MODE, MELODY_STAR, MELODY_ONE}

    /** One change to the bard's working orders. The server re-checks what you may touch: your bard, a known disc or song. */
    public static class Set {
        public int entityId;
        public int op;
        /** MODE / LOOP (1/0) / WHEN / MELODY_MODE: the new value; ignored otherwise. */
        public int value;
        /** STAR / ONE: which disc, only believed inside {@link BardSet#catalogue()}; MELODY_STAR / MELODY_ONE: which song. */
        public String itemId = "";

        public Set() {
        }

        public Set(int entityId, Op op, int value, String itemId) {
            this.entityId = entityId;
            // Op travels as its ordinal. Inserting or reordering constants in Op changes which
            // verb a number means on both sides.
            this.op = op.ordinal();
            this.value = value;
            // A null id becomes empty, so encode always has a string to write.
            this.itemId = itemId == null ? "" : itemId;
        }

        public Set(FriendlyByteBuf buf) {
            this.entityId = buf.m_130242_();
            this.op = buf.m_130242_();
            this.value = buf.m_130242_();
            this.itemId = buf.m_130136_(256);
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(this.entityId);
            buf.m_130130_(this.op);
            buf.m_130130_(this.value);
            buf.m_130072_(this.itemId, 256);
        }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                if (p == null) return;
                var e = p.m_284548_().m_6815_(this.entityId);
                if (!(e instanceof PlayerMimic bard)) return;
                if (p.m_20280_(bard) > 8.0 * 8.0) return;
                if (!ownsBard(p, bard)) return;
                // An op number outside Op falls back to MODE, which then reads value as a mode
                // ordinal.
                Op what = this.op < 0 || this.op >= Op.values().length ? Op.MODE : Op.values()[this.op];
                switch (what) {
                    case MODE -> bard.setBardMode(BardSet.Mode.byOrdinal(this.value));
                    case LOOP -> bard.setBardLooping(this.value != 0);
                    case WHEN -> bard.setBardWhen(BardSet.When.byOrdinal(this.value));
                    case STAR -> {
                        if (inCatalogue(this.itemId)) bard.toggleBardFavourite(this.itemId);
                    }
                    case ONE -> {
                        // This is return rather than break, so a rejected disc skips sendList and
                        // no panel comes back.
                        if (!inCatalogue(this.itemId)) return;   // only a disc from the catalogue
                        bard.setBardOne(this.itemId);
                        bard.setBardMode(BardSet.Mode.ONE);      // picking one song switches to ONE mode
                    }
                    // PLAY flips the done flag and ignores both value and itemId.
                    case PLAY -> bard.setBardSetDone(!bard.isBardSetDone());
                    case MELODY_MODE -> {
                        bard.setBardMelodyMode(BardSet.Mode.byOrdinal(this.value));
                        // Called after the mode is stored, so it works from the new mode.
                        BardSet.applyMelodyNow(bard);
                    }
                    case MELODY_STAR -> {
                        if (knownSong(this.itemId)) bard.toggleBardMelodyFavourite(this.itemId);
                    }
                    case MELODY_ONE -> {
                        // As with ONE, an unknown song returns here without sending the panel.
                        if (!knownSong(this.itemId)) return;
                        bard.setBardMelodyOne(this.itemId);
                        bard.setBardMelodyMode(BardSet.Mode.ONE);
                        BardSet.applyMelodyNow(bard);
                    }
                }
                // Every accepted change ends with the whole panel sent back, so the screen redraws
                // from the server's state.
                sendList(p, bard);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** A disc only counts if it is one the bard will hum — the catalogue is the whole vocabulary. */
    private static boolean inCatalogue(String id) {
        // A null from byId means the id names no item, and that id is refused.
        var want = BardSet.byId(id);
        return want != null && BardSet.catalogue().contains(want);
    }

    /** A song only counts if it is among the known song ids. */
    private static boolean knownSong(String id) {
        // Null and blank ids are refused before the set lookup.
        return id != null && !id.isBlank()
                && BardSet.songIds().contains(id);
    }

    /**
     * Builds the whole panel from the bard's current state and sends it to this one player.
     */
    private static void sendList(ServerPlayer p, PlayerMimic bard) {
        Open reply = new Open();
        reply.entityId = bard.m_19879_();
        reply.mode = bard.getBardMode().ordinal();
        reply.when = bard.getBardWhen().ordinal();
        reply.loop = bard.isBardLooping();
        reply.onDuty = bard.bardWantsToPlay();
        reply.one = bard.getBardOne();
        // Tracks go in catalogue order, and the stable sort below keeps that order inside each
        // group. Owned outranks starred, so an owned unstarred disc comes before an unowned
        // starred one.
        for (Item disc : BardSet.catalogue()) {
            Track t = new Track();
            t.itemId = BardSet.idOf(disc);
            t.owned = ShopStall.available(bard, disc) > 0;
            t.starred = bard.isBardFavourite(t.itemId);
            reply.tracks.add(t);
        }
        // What he can actually be handed leads, then his favourites — the screen's two answers, in one list.
        reply.tracks.sort(Comparator.comparing((Track t) -> !t.owned).thenComparing(t -> !t.starred));
        // Melodies' own songs — favourites lead.
        reply.melodyMode = bard.getBardMelodyMode().ordinal();
        reply.melodyOne = bard.getBardMelodyOne();
        for (var song : MelodiesCompat.songs()) {
            Tune t = new Tune();
            t.id = song.id();
            t.name = song.name();
            t.starred = bard.isBardMelodyFavourite(t.id);
            reply.tunes.add(t);
        }
        // false sorts before true, so starred songs lead. List.sort is stable, so the rest keep
        // the order songs() gave them.
        reply.tunes.sort(Comparator.comparing(t -> !t.starred));
        // The held item is checked first. The loop stops at the first instrument found, and a null
        // pack leaves only the held item counted.
        boolean carries = MelodiesCompat.isInstrument(bard.m_21205_());
        var pack = bard.getInventory();
        for (int i = 0; !carries && pack != null && i < pack.m_6643_(); i++)
            carries = MelodiesCompat.isInstrument(pack.m_8020_(i));
        reply.hasInstrument = carries;
        SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), reply);
    }

    /** Only a hired bard, and only his employer. */
    private static boolean ownsBard(ServerPlayer p, PlayerMimic m) {
        // All three must hold: the role is BARD, the mimic is hired, and the sender's UUID matches
        // the employer id.
        return m.getRole() == MimicRole.BARD
                && m.isHired() && p.m_20148_().equals(m.getEmployerId());
    }

}
