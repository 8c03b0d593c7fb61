/*
 * Builds the Faction Reputation journal for one player on the server and carries it to the client.
 * A Request holds no data. On receipt, the server walks the factions the player knows and the
 * Mimics he has met. It copies into plain data objects only what his knowledge level allows, and
 * fillVillage and fillDiary add town plots and diary lines. The Response writes these objects to
 * the buffer and reads them back in the same field order, then opens the screen on the client.
 * Encode and the reading constructor must change together, since any field added, dropped or moved
 * in one shifts every later read.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.client.screen.FactionReputationScreen;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionKnowledge;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.social.MimicDiary;
import com.lannoto.insanitywithothers.common.entity.social.MimicPreferences;
import com.lannoto.insanitywithothers.common.entity.social.MimicRosterData;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Packets for the Faction Reputation screen: the client asks, and the server answers with
 * what this player has learned, already reduced to what they may see ({@code ???} where not).
 */
public final class FactionInfoPackets {

    private FactionInfoPackets() {}

    /** Client -> server: request the journal. No fields — the sender IS the player. */
    public static class Request {
        public Request() {}
        public Request(FriendlyByteBuf buf) {}
        public void encode(FriendlyByteBuf buf) {}

        /**
         * The build runs on the game thread through the work queue rather than on the network
         * thread. The packet is marked handled at once, and the reply goes only to the sending
         * player.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                // Without a sender there is no one to answer, so nothing is built or sent.
                if (player == null) return;
                var level = player.m_284548_();
                FactionManager mgr = FactionManager.get(level);
                FactionKnowledge knowledge = mgr.getKnowledge();

                List<FactionEntryData> entries = new ArrayList<>();
                Map<UUID, FactionKnowledge.Entry> known = knowledge.getKnownFactions(player.m_20148_());
                for (Map.Entry<UUID, FactionKnowledge.Entry> e : known.entrySet()) {
                    Faction f = mgr.getFaction(e.getKey());
                    // A known id with no faction in the manager is skipped, so the row count can
                    // be lower than the size of the known map.
                    if (f == null) continue;
                    FactionKnowledge.Entry ke = e.getValue();

                    FactionEntryData data = new FactionEntryData();
                    data.factionName = f.getName();
                    data.ruined = f.isRuined();
                    data.level = ke.level;
                    // Reputation is only revealed from level 2; below that it is sent as 0.
                    data.reputation = ke.level >= 2 ? ke.reputation : 0;

                    // Level 3 and above reveals city, stance, home and town. Below that the town
                    // fields keep their defaults: population and claim radius go out as 0,
                    // settlements as 1, and there are no places. Example: a faction known at level
                    // 2 with reputation 35 sends level 2, reputation 35, and ??? for city and
                    // stance.
                    if (ke.level >= 3) {
                        data.cityName = f.getCityName();
                        data.stance = f.getStance().name();
                        if (f.hasHome()) {
                            long[] h = f.getHome();
                            data.hasLocation = true;
                            // Home coordinates come as longs and are narrowed to int. hasLocation
                            // is set only when the faction has a home; otherwise encode writes no
                            // coordinates at all.
                            data.x = (int) h[0]; data.y = (int) h[1]; data.z = (int) h[2];
                        }
                        // Their town, at the level you are permitted to see it.
                        fillVillage(level, mgr, f, data);
                    } else {
                        data.cityName = "???";
                        data.stance = "???";
                    }
                    entries.add(data);
                }

                // Every Mimic this player has met, with what they have learned about him.
                List<MimicEntryData> mimicEntries = new ArrayList<>();
                var roster = MimicRosterData.get(level);
                for (var me : roster.forPlayer(player.m_20148_())) {
                    MimicEntryData md = new MimicEntryData();
                    md.mimicId = me.mimicId;
                    md.name = me.name;
                    // Null faction or role names become empty strings, because encode writes these
                    // strings with no presence flag.
                    md.factionName = me.factionName == null ? "" : me.factionName;
                    md.roleName = me.roleName == null ? "" : me.roleName;
                    md.relationship = me.relationship;
                    md.dead = me.dead;
                    md.hired = me.hired;
                    md.loyalty = me.loyalty;
                    md.hasPos = me.hasPos;
                    md.px = me.px;
                    md.py = me.py;
                    md.pz = me.pz;
                    // This call comes after relationship is copied, since fillDiary derives
                    // knownWell from md.relationship.
                    fillDiary(level, player, me.mimicId, md);
                    mimicEntries.add(md);
                }

                SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new Response(entries, mimicEntries));
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /**
     * Fills in the diary lines this player has learned about the Mimic, and the total
     * number of facts he holds an opinion on ({@code hasOpinionOn}).
     */
    private static void fillDiary(ServerLevel level,
                                  ServerPlayer player, UUID mimicId,
                                  MimicEntryData md) {
        // With no id nothing is looked up, so knownWell, diaryTotal and the diary stay at their
        // defaults: false, 0 and empty.
        if (mimicId == null) return;
        MimicDiary diary = MimicDiary.get(level);
        // Known well once the relationship is strong in either direction.
        md.knownWell = Math.abs(md.relationship) >= 60;

        MimicPreferences prefs = diary.preferencesFor(level, mimicId);
        // knownWell is already set by this point, so a Mimic without preferences still reports it,
        // with a total of 0 and no lines.
        if (prefs == null) return;
        // diaryTotal counts every fact the Mimic has an opinion on, whether the player has learned
        // it or not, so it can exceed the number of lines sent.
        for (MimicDiary.Fact f : MimicDiary.Fact.values()) {
            if (MimicDiary.hasOpinionOn(prefs, f)) md.diaryTotal++;
        }

        // Only facts this player has learned become lines. Item facts carry an item id and leave
        // like false. GREETING always has like set to true. Every other fact is looked up as the
        // Subject of the same name.
        for (MimicDiary.Fact f : diary.known(player.m_20148_(), mimicId)) {
            DiaryLineData d = new DiaryLineData();
            d.fact = f.name();
            switch (f) {
                case LIKED_GIFT -> d.itemId = idOf(prefs.likedGift());
                case LIKED_FOOD -> d.itemId = idOf(prefs.likedFood());
                case DISLIKED_FOOD -> d.itemId = idOf(prefs.dislikedFood());
                case GREETING -> d.like = true;
                default -> {
                    // A fact with no Subject constant of the same name makes valueOf throw
                    // IllegalArgumentException. The exception is swallowed, and like stays false.
                    try { d.like = prefs.likes(MimicPreferences.Subject.valueOf(f.name())); }
                    catch (IllegalArgumentException ignored) {}
                }
            }
            md.diary.add(d);
        }
    }

    /** A town's details: claim radius, population, settlement count, and where the
     *  plots of each settlement stand. */
    private static void fillVillage(ServerLevel level,
            FactionManager mgr, Faction f, FactionEntryData data) {
        // A faction without a claim sends a radius of 0.
        data.claimRadius = f.hasClaim() ? f.getClaimRadius() : 0;
        // Population is the size of the faction's current member list, not a stored count.
        data.population = FactionRoster.members(level, f).size();
        List<Faction.Holding> holdings = f.allHoldings();
        // settlements counts every holding, including those with no village plan, whose plots are
        // skipped below. Places from all holdings go into one list and are told apart by town.
        data.settlements = holdings.size();
        for (Faction.Holding h : holdings) {
            VillagePlan plan = mgr.getVillagePlan(h.id());
            if (plan == null) continue;
            for (VillagePlan.Plot plot : plan.getPlots()) {
                PlaceData p = new PlaceData();
                p.type = plot.type().name();
                p.x = plot.origin().m_123341_();
                p.z = plot.origin().m_123343_();
                p.built = plot.built();
                p.town = h.name();
                data.places.add(p);
            }
        }
    }

    /** The item's registry id as text — empty for no item. */
    private static String idOf(Item item) {
        // Null gives an empty string, matching the DiaryLineData default, so a line about no item
        // still has a string to write.
        return item == null ? ""
                : BuiltInRegistries.f_257033_.m_7981_(item).toString();
    }

    /** Server -> client: one entry per faction the player knows, and one per Mimic met. */
    public static class Response {
        /**
         * The handler's lists are held by reference; the decoding constructor fills fresh lists
         * instead.
         */
        public List<FactionEntryData> entries;
        public List<MimicEntryData> mimics;

        public Response(List<FactionEntryData> entries, List<MimicEntryData> mimics) {
            this.entries = entries;
            this.mimics = mimics;
        }

        /**
         * Reads in exactly the order encode writes. First comes the faction count, then each
         * faction's fields and places, then the Mimic count, then each Mimic with its diary.
         */
        public Response(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            entries = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                FactionEntryData d = new FactionEntryData();
                d.factionName = buf.m_130277_();
                d.cityName = buf.m_130277_();
                d.stance = buf.m_130277_();
                d.level = buf.m_130242_();
                // Reputation is sent offset by 200.
                d.reputation = buf.m_130242_() - 200;
                d.ruined = buf.readBoolean();
                d.population = buf.m_130242_();
                d.claimRadius = buf.m_130242_();
                d.settlements = buf.m_130242_();
                int pn = buf.m_130242_();
                for (int k = 0; k < pn; k++) {
                    PlaceData p = new PlaceData();
                    p.type = buf.m_130277_();
                    p.x = buf.m_130242_();
                    p.z = buf.m_130242_();
                    p.built = buf.readBoolean();
                    p.town = buf.m_130277_();
                    d.places.add(p);
                }
                // The three coordinates are present only when this flag was written true, so the
                // flag must be read first.
                d.hasLocation = buf.readBoolean();
                if (d.hasLocation) { d.x = buf.m_130242_(); d.y = buf.m_130242_(); d.z = buf.m_130242_(); }
                entries.add(d);
            }
            int mn = buf.m_130242_();
            mimics = new ArrayList<>(mn);
            for (int i = 0; i < mn; i++) {
                MimicEntryData md = new MimicEntryData();
                // A leading flag tells whether a UUID follows; false gives a null id.
                md.mimicId = buf.readBoolean() ? buf.m_130259_() : null;
                md.name = buf.m_130277_();
                md.factionName = buf.m_130277_();
                md.roleName = buf.m_130277_();
                // Uses the same 200 offset as reputation, so a relationship of -75 travels as 125.
                md.relationship = buf.m_130242_() - 200;
                md.dead = buf.readBoolean();
                md.knownWell = buf.readBoolean();
                md.diaryTotal = buf.m_130242_();
                md.hired = buf.readBoolean();
                md.loyalty = buf.m_130242_();
                md.hasPos = buf.readBoolean();
                if (md.hasPos) { md.px = buf.m_130242_(); md.py = buf.m_130242_(); md.pz = buf.m_130242_(); }
                int dn = buf.m_130242_();
                for (int k = 0; k < dn; k++) {
                    DiaryLineData d = new DiaryLineData();
                    d.fact = buf.m_130277_();
                    d.like = buf.readBoolean();
                    d.itemId = buf.m_130277_();
                    md.diary.add(d);
                }
                mimics.add(md);
            }
        }

        public void encode(FriendlyByteBuf buf) {
            // Each list is preceded by its size, so the reader knows how many items to read.
            buf.m_130130_(entries.size());
            for (FactionEntryData d : entries) {
                buf.m_130070_(d.factionName);
                buf.m_130070_(d.cityName);
                buf.m_130070_(d.stance);
                buf.m_130130_(d.level);
                buf.m_130130_(d.reputation + 200);
                buf.writeBoolean(d.ruined);
                buf.m_130130_(d.population);
                buf.m_130130_(d.claimRadius);
                buf.m_130130_(d.settlements);
                buf.m_130130_(d.places.size());
                for (PlaceData p : d.places) {
                    buf.m_130070_(p.type);
                    buf.m_130130_(p.x);
                    buf.m_130130_(p.z);
                    buf.writeBoolean(p.built);
                    buf.m_130070_(p.town);
                }
                buf.writeBoolean(d.hasLocation);
                if (d.hasLocation) { buf.m_130130_(d.x); buf.m_130130_(d.y); buf.m_130130_(d.z); }
            }
            buf.m_130130_(mimics.size());
            for (MimicEntryData md : mimics) {
                buf.writeBoolean(md.mimicId != null);
                // The id is written only after a true flag, matching the conditional read in the
                // decoding constructor.
                if (md.mimicId != null) buf.m_130077_(md.mimicId);
                buf.m_130070_(md.name);
                buf.m_130070_(md.factionName);
                buf.m_130070_(md.roleName);
                buf.m_130130_(md.relationship + 200);
                buf.writeBoolean(md.dead);
                buf.writeBoolean(md.knownWell);
                buf.m_130130_(md.diaryTotal);
                buf.writeBoolean(md.hired);
                buf.m_130130_(md.loyalty);
                buf.writeBoolean(md.hasPos);
                if (md.hasPos) { buf.m_130130_(md.px); buf.m_130130_(md.py); buf.m_130130_(md.pz); }
                buf.m_130130_(md.diary.size());
                for (DiaryLineData d : md.diary) {
                    buf.m_130070_(d.fact);
                    buf.writeBoolean(d.like);
                    buf.m_130070_(d.itemId);
                }
            }
        }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            // DistExecutor touches the client-only screen class only when running on the client.
            // Opening the screen is queued onto the main thread.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> FactionReputationScreen.openWith(entries, mimics)));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** One row of the journal, already resolved against what this player may see. */
    public static class FactionEntryData {
        public String factionName = "";
        /**
         * These defaults match what a player below level 3 sees, but the server handler sets city
         * and stance explicitly in both branches.
         */
        public String cityName = "???";
        public String stance = "???";
        public int level = 1;
        public int reputation = 0;
        public boolean hasLocation = false;
        public boolean ruined = false;
        public int x;
        public int y;
        public int z;
        // Level 3: the village, if you have earned it.
        public int population = 0;
        public int claimRadius = 0;
        /**
         * This starts at 1 and only fillVillage overwrites it, so rows below level 3 send 1.
         */
        public int settlements = 1;
        public List<PlaceData> places = new ArrayList<>();
    }

    /** One known place in their town. The type is the plot type's name. */
    public static class PlaceData {
        /**
         * Only x and z are kept for a place; the plot origin's height is not sent.
         */
        public String type = "";
        public int x;
        public int z;
        public boolean built = false;
        /** Which settlement it stands in. */
        public String town = "";
    }

    /** One Mimic you have met. */
    public static class MimicEntryData {
        /** May be null; then no diary is filled in for him. */
        public UUID mimicId = null;
        /**
         * The default name is replaced by the roster entry's name on the server and by the decoded
         * string on the client.
         */
        public String name = "Mimic";
        public String factionName = "";
        public String roleName = "";
        public int relationship = 0;
        public boolean dead = false;
        public List<DiaryLineData> diary = new ArrayList<>();
        /** True once the relationship is strong enough in either direction (|relationship| >= 60). */
        public boolean knownWell = false;
        /**
         * The number of facts the Mimic has an opinion on, which can be larger than diary.size().
         */
        public int diaryTotal = 0;
        public boolean hired = false;
        public int loyalty = 0;
        public boolean hasPos = false;
        public int px;
        public int py;
        public int pz;

        /** The diary lines learned so far. */
        public List<DiaryLineData> diaryLines() { return diary; }
    }

    /** One line of a Mimic's diary: a known fact and the take on it. */
    public static class DiaryLineData {
        public String fact = "";
        /**
         * This flag matters for subject and greeting lines. Item lines leave it false and use
         * itemId instead.
         */
        public boolean like = false;
        /** The item the line is about, as its registry id ({@code minecraft:stick}); empty
         *  for a line with no item. */
        public String itemId = "";
    }
}
