/*
 * Prices a named build plan for the build menu and commissions it on a hired mimic. On the server,
 * Request picks a site (a held wand's first corner, else the player's position), runs
 * BuildCatalog.plan there, then reduces the plan to a bounding box relative to that site and an
 * item bill sorted by count. The result goes back only to the asking player as a Preview, which
 * the client hands to BuildPreviewScreen. Commission works separately: it accepts a key only from
 * the mimic's employer and only if it matches a catalogue option, then sets the build and says
 * what the builder still lacks.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.client.screen.BuildPreviewScreen;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildCatalog;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.item.MimicCommandWandItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The build menu's two conversations: "price this plan here" (so the screen can show the materials bill), and
 * "that's the one" — set the build on the hired builder. The price comes from the real plan ({@link BuildCatalog#plan}).
 */
public final class BuildPreviewPackets {

    private BuildPreviewPackets() {}

    /** Client -> server: "what would a key build at this wand's site cost?" */
    public static class Request {
        public String key = "";
        public int mimicId = -1;

        public Request() {}

        public Request(String key, int mimicId) {
            this.key = key;
            this.mimicId = mimicId;
        }

        /**
         * Reads key then mimicId, the same order encode writes them, so the two must change
         * together.
         */
        public Request(FriendlyByteBuf buf) {
            this.key = buf.m_130277_();
            this.mimicId = buf.m_130242_();
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130070_(this.key);
            buf.m_130130_(this.mimicId);
        }

        /**
         * Runs on the server thread via enqueueWork. The mimicId is not looked up here; it is only
         * copied into the reply. A reply is sent even when pricing yields nothing, so the screen
         * then gets zero sizes and an empty bill.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;

                // Site: the first corner marked on a held wand, else the player's own position.
                BlockPos where = player.m_20183_();
                // InteractionHand.values() lists the main hand before the off hand, so a main-hand
                // wand's corner wins. A wand with no marked corner does not end the search.
                for (InteractionHand hand : InteractionHand.values()) {
                    ItemStack held = player.m_21120_(hand);
                    if (held.m_41720_() instanceof MimicCommandWandItem) {
                        BlockPos marked = MimicCommandWandItem.getPos1External(held);
                        if (marked != null) { where = marked; break; }
                    }
                }

                Preview out = new Preview();
                out.key = this.key;
                out.mimicId = this.mimicId;
                out.originX = where.m_123341_();
                out.originY = where.m_123342_();
                out.originZ = where.m_123343_();
                try {
                    // Every step is both bounded and billed in one pass; the box spans only
                    // non-air steps.
                    List<BuildCatalog.PlanStep> plan = BuildCatalog.plan(this.key, level, where, null);
                    if (plan != null && !plan.isEmpty()) {
                        // The min and max start at opposite extremes so that the first counted
                        // step sets both bounds.
                        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
                        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
                        Map<String, Integer> bill = new LinkedHashMap<>();
                        for (BuildCatalog.PlanStep s : plan) {
                            if (s.state() == null || s.state().m_60795_()) continue;   // air is neither bounded nor billed
                            BlockPos p = s.pos();
                            minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_());
                            minY = Math.min(minY, p.m_123342_()); maxY = Math.max(maxY, p.m_123342_());
                            minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_());
                            Item item = s.state().m_60734_().m_5456_();
                            if (item == Items.f_41852_) continue;   // blocks without an item are not billed
                            // Keys are registry ids and merge adds 1 per block. For example, 12
                            // oak planks and 4 glass give {oak_planks=12, glass=4}, and blocks
                            // ends at 16, always the sum of the counts.
                            bill.merge(BuiltInRegistries.f_257033_.m_7981_(item).toString(), 1, Integer::sum);
                            out.blocks++;
                        }
                        // The bounds are inclusive, so x from 10 to 14 gives width 5. With the
                        // site at x 12, offX is 10 - 12 = -2, and the client can rebuild the box
                        // corner as origin plus offset.
                        out.width = maxX - minX + 1;
                        out.height = maxY - minY + 1;
                        out.depth = maxZ - minZ + 1;
                        out.offX = minX - where.m_123341_();
                        out.offY = minY - where.m_123342_();
                        out.offZ = minZ - where.m_123343_();
                        // Sorts by count, largest first. Sorting an ordered stream is stable, so
                        // ties keep the order in which items were first met in the plan. Both
                        // lists are filled in the same step, so index i pairs an id with its
                        // count.
                        bill.entrySet().stream()
                                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                                .forEach(e -> { out.itemIds.add(e.getKey()); out.counts.add(e.getValue()); });
                    }
                } catch (Exception e) {
                    // After logging, the Preview is still sent below with whatever fields were set
                    // before the throw.
                    IWOMod.LOGGER.warn("[BuildPreview] could not price '{}' at {} — {}", this.key, where, e.toString(), e);
                }
                // Goes only to the requesting player.
                SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), out);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /**
     * Client -> server: "that's the one" — this build on this hired mimic. Only a key from {@link BuildCatalog#options()}
     * is accepted, and only from the mimic's employer.
     */
    public static class Commission {
        public int mimicId = -1;
        public String key = "";

        public Commission() {}

        public Commission(int mimicId, String key) {
            this.mimicId = mimicId;
            this.key = key;
        }

        public Commission(FriendlyByteBuf buf) {
            this.mimicId = buf.m_130242_();
            this.key = buf.m_130277_();
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(this.mimicId);
            buf.m_130070_(this.key);
        }

        /**
         * Requires a hired mimic whose employer id equals the sender's UUID; any other sender is
         * dropped silently, with no reply.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                var target = player.m_284548_().m_6815_(this.mimicId);
                if (!(target instanceof PlayerMimic m)) return;
                if (!m.isHired() || !player.m_20148_().equals(m.getEmployerId())) return;
                boolean known = false;
                // Exact, case-sensitive match against each option key; a key outside the catalogue
                // sets nothing.
                for (BuildCatalog.Option o : BuildCatalog.options())
                    if (o.key().equals(this.key)) { known = true; break; }
                if (!known) return;

                // The build type and the BUILD order are set before the chat messages, so the
                // confirmation reflects orders already in place.
                m.setHireBuildType(this.key);
                m.setHireOrder(HireOrder.BUILD);
                player.m_5661_(Component.m_237110_("chat.insanitywithothers.menu.build_set",
                        new Object[]{BuildCatalog.displayFor(this.key)}), false);
                // Tell the player what the builder still lacks: a site first, then a supply chest.
                if (m.getHireBuildMarker() == null) {
                    // The site is checked first, so at most one hint is shown: the chest hint
                    // appears only once a site is marked.
                    player.m_5661_(Component.m_237115_("chat.insanitywithothers.menu.build_needs_site"), false);
                } else if (m.getHireSupplyChest() == null) {
                    player.m_5661_(Component.m_237115_("chat.insanitywithothers.menu.build_needs_chest"), false);
                }
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** Server -> client: the priced plan — its box and the bill of items by count. */
    public static class Preview {
        public String key = "";
        public int mimicId = -1;
        /**
         * Block counts along each axis of the inclusive box; they stay 0 when nothing was priced.
         */
        public int width, height, depth;
        /** Blocks that have a billed item (air and item-less blocks left out). */
        public int blocks;
        /**
         * The site used for pricing: the wand corner or the player's block position.
         */
        public int originX, originY, originZ;
        /** Corner of the plan's box relative to the origin. */
        public int offX, offY, offZ;
        /**
         * itemIds and counts are parallel lists; encode walks itemIds and reads counts at the same
         * index, so both must hold the same number of entries.
         */
        public List<String> itemIds = new ArrayList<>();
        public List<Integer> counts = new ArrayList<>();

        public Preview() {}

        /**
         * Field order mirrors encode exactly: key, mimicId, the three sizes, blocks, origin,
         * offsets, then the count of pairs followed by id and count pairs.
         */
        public Preview(FriendlyByteBuf buf) {
            this.key = buf.m_130277_();
            this.mimicId = buf.m_130242_();
            this.width = buf.m_130242_();
            this.height = buf.m_130242_();
            this.depth = buf.m_130242_();
            this.blocks = buf.m_130242_();
            this.originX = buf.m_130242_();
            this.originY = buf.m_130242_();
            this.originZ = buf.m_130242_();
            this.offX = buf.m_130242_();
            this.offY = buf.m_130242_();
            this.offZ = buf.m_130242_();
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                this.itemIds.add(buf.m_130277_());
                this.counts.add(buf.m_130242_());
            }
        }

        /**
         * Writes the list length once, then each id with its count, which is what the buffer
         * constructor's loop expects.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130070_(this.key);
            buf.m_130130_(this.mimicId);
            buf.m_130130_(this.width);
            buf.m_130130_(this.height);
            buf.m_130130_(this.depth);
            buf.m_130130_(this.blocks);
            buf.m_130130_(this.originX);
            buf.m_130130_(this.originY);
            buf.m_130130_(this.originZ);
            buf.m_130130_(this.offX);
            buf.m_130130_(this.offY);
            buf.m_130130_(this.offZ);
            buf.m_130130_(this.itemIds.size());
            for (int i = 0; i < this.itemIds.size(); i++) {
                buf.m_130070_(this.itemIds.get(i));
                buf.m_130130_(this.counts.get(i));
            }
        }

        /**
         * DistExecutor runs the screen call only on the client, so the screen class is reached
         * only there.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> BuildPreviewScreen.show(this)));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }
}
