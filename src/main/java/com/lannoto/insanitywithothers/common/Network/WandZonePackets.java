/*
 * Carries the command-wand editor between client and server. The server builds an OpenEditor
 * snapshot from the wand's stored selection, filter, mode and patrol route, plus the sender's
 * hired workers, and sends it to the client. Each client request then edits the wand or one worker
 * and usually answers with a fresh snapshot through sendEditorState. Handlers defer their work to
 * the server thread and resolve the sender. Wand edits first look for a wand in the main or off
 * hand, and worker edits act only on a hired PlayerMimic whose employer is the sender. The wand's
 * tag holds the shared state: applyZoneTo and adoptWandMarks copy it onto workers, and
 * RecallWorker copies a worker's marks back onto the wand.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.client.net.ClientPacketBridge;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.goals.HiredLightZoneGoal;
import com.lannoto.insanitywithothers.common.entity.social.HaulRoutes;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.PatrolRoute;
import com.lannoto.insanitywithothers.common.entity.social.WorkshopOrder;
import com.lannoto.insanitywithothers.common.item.MimicCommandWandItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Holds only nested packet types and static helpers; the private constructor keeps it from being
 * instantiated.
 */
public final class WandZonePackets {
    /** Per-axis zone cap, in blocks. */
    private static final int MAX_SIZE_PER_AXIS = 48;
    private static final double SEARCH_RADIUS = 64.0;

    private WandZonePackets() {}

    /** Which face of the zone a grow/shrink press adjusts. */
    public enum Face {
        /**
         * A grow press moves one face outward by a block and a shrink moves it inward, never past
         * the opposite face; Adjust applies these to the sorted min and max corners, with west and
         * east on X, north and south on Z, down and up on Y.
         */
        WEST_GROW, WEST_SHRINK, EAST_GROW, EAST_SHRINK,
        NORTH_GROW, NORTH_SHRINK, SOUTH_GROW, SOUTH_SHRINK,
        DOWN_GROW, DOWN_SHRINK, UP_GROW, UP_SHRINK,
        /** Empties the selection entirely — both corners off. */
        CLEAR,
        /** Patrol-route editing: toggle marking, drop or clear points,
         *  toggle looping and change the route width. */
        ROUTE_MARK_TOGGLE, ROUTE_CLEAR, ROUTE_DROP_LAST,
        ROUTE_LOOP_TOGGLE, ROUTE_WIDER, ROUTE_NARROWER
    }

    // ----- Open/refresh editor: server → client -----

    public static class OpenEditor {
        /**
         * One row per hired worker of the receiving player. entityId is the handle the client
         * sends back in OrderWorker, RecallWorker, AssignWorker, SetWorkshop and the toggle
         * packets, and the server re-checks ownership each time.
         */
        public static class WorkerEntry {
            public int entityId;
            public String name;
            /**
             * The role enum's name, or "" when the worker has no role.
             */
            public String roleName;
            /**
             * The hire order's enum name, or "" when none is set.
             */
            public String orderName;
            /**
             * True only when the worker's build area equals the wand selection corner for corner,
             * as sendEditorState computes it.
             */
            public boolean assignedHere;
            public boolean torches;
            public boolean nightShift;
            /** Workshop: item id being crafted, "" = idle. */
            public String craftItem = "";
            /**
             * Target count from WorkshopOrder.wanted; craftMade is the progress toward it.
             */
            public int craftCount;
            public int craftMade;
            /** {@link WorkshopOrder.Missing} ordinal. */
            public int craftMissing;
        }

        /**
         * When false the six corner fields are neither written nor read. When true, x1,y1,z1 is
         * the minimum corner and x2,y2,z2 the maximum, because sendEditorState sorts them before
         * filling this.
         */
        public boolean hasSelection;
        public int x1, y1, z1, x2, y2, z2;
        public List<WorkerEntry> workers = new ArrayList<>();
        /**
         * Block registry ids as strings, in the wand's stored order.
         */
        public List<String> filterBlocks = new ArrayList<>();
        /** Blocklist (true) vs whitelist (false). */
        public boolean filterBlacklist;
        /** Current {@link MimicCommandWandItem.Mode} ordinal. */
        public int wandMode;
        /** Whether the wand is marking route points. */
        public boolean markingRoute;
        /** The route's loop flag. */
        public boolean routeLoops = true;
        /** The route width. */
        public int routeWidth = 12;
        /** The route, as {@code {x,y,z}} points in order. */
        public List<int[]> routePoints = new ArrayList<>();

        /**
         * Used by sendEditorState, which fills the fields directly before sending.
         */
        public OpenEditor() {}

        /**
         * Reads the fields in exactly the order encode writes them, so a change on one side must
         * be mirrored on the other or every later field is misread. Each list is preceded by its
         * element count.
         */
        public OpenEditor(FriendlyByteBuf buf) {
            hasSelection = buf.readBoolean();
            if (hasSelection) {
                x1 = buf.m_130242_();
                y1 = buf.m_130242_();
                z1 = buf.m_130242_();
                x2 = buf.m_130242_();
                y2 = buf.m_130242_();
                z2 = buf.m_130242_();
            }
            // Each worker row is an id, four strings, three flags and four integers, matching the
            // per-worker writes in encode.
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                WorkerEntry w = new WorkerEntry();
                w.entityId = buf.m_130242_();
                w.name = buf.m_130277_();
                w.roleName = buf.m_130277_();
                w.orderName = buf.m_130277_();
                w.assignedHere = buf.readBoolean();
                w.torches = buf.readBoolean();
                w.nightShift = buf.readBoolean();
                w.craftItem = buf.m_130277_();
                w.craftCount = buf.m_130242_();
                w.craftMade = buf.m_130242_();
                w.craftMissing = buf.m_130242_();
                workers.add(w);
            }
            filterBlacklist = buf.readBoolean();
            int fn = buf.m_130242_();
            for (int i = 0; i < fn; i++) filterBlocks.add(buf.m_130277_());
            wandMode = buf.m_130242_();
            markingRoute = buf.readBoolean();
            routeLoops = buf.readBoolean();
            routeWidth = buf.m_130242_();
            int rn = buf.m_130242_();
            for (int i = 0; i < rn; i++) {
                // Java evaluates array initializers left to right, so the three reads land in x,
                // y, z order as written.
                routePoints.add(new int[]{buf.m_130242_(), buf.m_130242_(), buf.m_130242_()});
            }
        }

        /**
         * Layout: selection flag and optional corners, worker count and rows, filter mode, filter
         * count and ids, wand mode, marking flag, loop flag, width, then route count and points.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.writeBoolean(hasSelection);
            if (hasSelection) {
                buf.m_130130_(x1);
                buf.m_130130_(y1);
                buf.m_130130_(z1);
                buf.m_130130_(x2);
                buf.m_130130_(y2);
                buf.m_130130_(z2);
            }
            buf.m_130130_(workers.size());
            for (WorkerEntry w : workers) {
                buf.m_130130_(w.entityId);
                buf.m_130070_(w.name);
                buf.m_130070_(w.roleName);
                buf.m_130070_(w.orderName);
                buf.writeBoolean(w.assignedHere);
                buf.writeBoolean(w.torches);
                buf.writeBoolean(w.nightShift);
                buf.m_130070_(w.craftItem);
                buf.m_130130_(w.craftCount);
                buf.m_130130_(w.craftMade);
                buf.m_130130_(w.craftMissing);
            }
            buf.writeBoolean(filterBlacklist);
            buf.m_130130_(filterBlocks.size());
            for (String id : filterBlocks) buf.m_130070_(id);
            buf.m_130130_(wandMode);
            buf.writeBoolean(markingRoute);
            buf.writeBoolean(routeLoops);
            buf.m_130130_(routeWidth);
            buf.m_130130_(routePoints.size());
            for (int[] p : routePoints) {
                buf.m_130130_(p[0]);
                buf.m_130130_(p[1]);
                buf.m_130130_(p[2]);
            }
        }

        /**
         * Queues the work on the receiving side's main thread. DistExecutor runs the bridge only
         * on the client, so the client-only bridge class is not touched on a dedicated server. The
         * packet is marked handled before the queued work runs.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                    () -> ClientPacketBridge.openOrRefreshWandPage(this)));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ----- Request editor state: client → server -----

    public static class RequestOpen {
        /**
         * Carries no payload; all the state comes from the wand the sender holds when the server
         * handles it.
         */
        public RequestOpen() {}
        public RequestOpen(FriendlyByteBuf buf) {}
        public void encode(FriendlyByteBuf buf) {}

        /**
         * Unlike most wand handlers, which drop the request quietly, a missing wand here answers
         * with a translated hint instead of a page.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                ItemStack wand = findWand(player);
                if (wand.m_41619_()) {
                    player.m_5661_(
                            Component.m_237115_("chat.insanitywithothers.wand.need_wand"), true);
                    return;
                }
                sendEditorState(player, wand);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ----- Adjust a face: client → server -----

    public static class Adjust {
        /**
         * Null after decoding when the received index was out of range; handle then does nothing.
         */
        public Face face;

        public Adjust() {}
        public Adjust(Face face) { this.face = face; }
        public Adjust(FriendlyByteBuf buf) {
            // The face travels as its ordinal, so inserting or reordering Face constants changes
            // what a received index means unless client and server are built from the same enum.
            Face[] faces = Face.values();
            int i = buf.m_130242_();
            this.face = i >= 0 && i < faces.length ? faces[i] : null;
        }
        /**
         * Writes the face's ordinal, so only a non-null face can be encoded.
         */
        public void encode(FriendlyByteBuf buf) { buf.m_130130_(face.ordinal()); }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                // An out-of-range index from decoding ends here without a reply.
                if (face == null) return;
                ItemStack wand = findWand(player);
                // No wand in either hand means no change and no refreshed page.
                if (wand.m_41619_()) return;
                // Patrol-route editing rides the same packet; these faces
                // don't touch the selection, so handle them first.
                switch (face) {
                    case ROUTE_MARK_TOGGLE -> {
                        // Only the marking flag changes; the selection and route points stay as
                        // they are.
                        MimicCommandWandItem.setMarkingRoute(wand, !MimicCommandWandItem.isMarkingRoute(wand));
                        sendEditorState(player, wand);
                        return;
                    }
                    case ROUTE_CLEAR -> {
                        // Passes an empty list, so the stored route is replaced by one with no
                        // points.
                        MimicCommandWandItem.setRoute(wand, List.of());
                        sendEditorState(player, wand);
                        return;
                    }
                    case ROUTE_DROP_LAST -> {
                        MimicCommandWandItem.dropLastRoutePoint(wand);
                        sendEditorState(player, wand);
                        return;
                    }
                    case ROUTE_LOOP_TOGGLE -> {
                        // The loop flag and width are stored in the wand's tag through
                        // PatrolRoute, the same values sendEditorState reads back for the page.
                        CompoundTag t = wand.m_41784_();
                        PatrolRoute.setLoopsIn(t, !PatrolRoute.loopsIn(t));
                        sendEditorState(player, wand);
                        return;
                    }
                    case ROUTE_WIDER, ROUTE_NARROWER -> {
                        CompoundTag t = wand.m_41784_();
                        int w = PatrolRoute.widthIn(t);
                        // Fine steps below 16, coarse above.
                        int step = w < 16 ? 2 : 8;
                        // For example, width 12 goes to 14 on wider and 10 on narrower; width 16
                        // steps by 8, giving 24 or 8; width 14 widened gives 16, and narrowing
                        // that gives 8.
                        PatrolRoute.setWidthIn(t, face == Face.ROUTE_WIDER ? w + step : w - step);
                        sendEditorState(player, wand);
                        return;
                    }
                    // Selection faces and CLEAR fall through to the code below.
                    default -> {}
                }
                if (face == Face.CLEAR) {
                    // Clearing needs no existing selection, so it is handled before the null check
                    // on the first corner.
                    MimicCommandWandItem.clearSelectionExternal(wand);
                    sendEditorState(player, wand);
                    return;
                }

                BlockPos p1 = MimicCommandWandItem.getPos1External(wand);
                if (p1 == null) return; // nothing selected yet
                BlockPos p2 = MimicCommandWandItem.getPos2External(wand);
                // A lone first corner is treated as a one-block selection.
                if (p2 == null) p2 = p1;
                // Sorting the corners lets each face map to a fixed min or max field whatever
                // order the corners were clicked in; corners (5,0,2) and (1,0,9) give minX 1, maxX
                // 5, minZ 2, maxZ 9.
                int minX = Math.min(p1.m_123341_(), p2.m_123341_());
                int maxX = Math.max(p1.m_123341_(), p2.m_123341_());
                int minY = Math.min(p1.m_123342_(), p2.m_123342_());
                int maxY = Math.max(p1.m_123342_(), p2.m_123342_());
                int minZ = Math.min(p1.m_123343_(), p2.m_123343_());
                int maxZ = Math.max(p1.m_123343_(), p2.m_123343_());

                // Shrinks clamp against the opposite face, so an axis never drops below one block:
                // with minX = maxX = 3, WEST_SHRINK computes min(4, 3) and stays at 3.
                switch (face) {
                    case WEST_GROW -> minX--;
                    case WEST_SHRINK -> minX = Math.min(minX + 1, maxX);
                    case EAST_GROW -> maxX++;
                    case EAST_SHRINK -> maxX = Math.max(maxX - 1, minX);
                    case NORTH_GROW -> minZ--;
                    case NORTH_SHRINK -> minZ = Math.min(minZ + 1, maxZ);
                    case SOUTH_GROW -> maxZ++;
                    case SOUTH_SHRINK -> maxZ = Math.max(maxZ - 1, minZ);
                    case DOWN_GROW -> minY--;
                    case DOWN_SHRINK -> minY = Math.min(minY + 1, maxY);
                    case UP_GROW -> maxY++;
                    case UP_SHRINK -> maxY = Math.max(maxY - 1, minY);
                    default -> {}
                }
                // A grow past the per-axis cap is pulled back to the cap.
                if (maxX - minX + 1 > MAX_SIZE_PER_AXIS) {
                    if (face == Face.WEST_GROW) minX = maxX - MAX_SIZE_PER_AXIS + 1;
                    else if (face == Face.EAST_GROW) maxX = minX + MAX_SIZE_PER_AXIS - 1;
                }
                if (maxZ - minZ + 1 > MAX_SIZE_PER_AXIS) {
                    if (face == Face.NORTH_GROW) minZ = maxZ - MAX_SIZE_PER_AXIS + 1;
                    else if (face == Face.SOUTH_GROW) maxZ = minZ + MAX_SIZE_PER_AXIS - 1;
                }
                if (maxY - minY + 1 > MAX_SIZE_PER_AXIS) {
                    if (face == Face.DOWN_GROW) minY = maxY - MAX_SIZE_PER_AXIS + 1;
                    else if (face == Face.UP_GROW) maxY = minY + MAX_SIZE_PER_AXIS - 1;
                }

                // Storing min as the first corner and max as the second leaves the wand's corners
                // sorted after any face press.
                MimicCommandWandItem.setPos1External(wand, new BlockPos(minX, minY, minZ));
                MimicCommandWandItem.setPos2External(wand, new BlockPos(maxX, maxY, maxZ));
                sendEditorState(player, wand);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ----- Switch the wand's mode: client → server -----

    /** Sets the wand's mode, as OrderWorker does, without ordering anyone. */
    public static class SetMode {
        /**
         * Index into MimicCommandWandItem.Mode values; the server rejects out-of-range values.
         */
        public int mode;

        public SetMode() {}
        public SetMode(int mode) { this.mode = mode; }
        public SetMode(FriendlyByteBuf buf) { this.mode = buf.m_130242_(); }
        public void encode(FriendlyByteBuf buf) { buf.m_130130_(mode); }

        /**
         * Only the wand is touched; no worker is looked up or ordered.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                ItemStack wand = findWand(player);
                if (wand.m_41619_()) return;
                MimicCommandWandItem.Mode[] modes = MimicCommandWandItem.Mode.values();
                // A bad index is dropped without a reply, leaving the mode and page unchanged.
                if (mode < 0 || mode >= modes.length) return;
                MimicCommandWandItem.setModeExternal(wand, modes[mode]);
                sendEditorState(player, wand);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ----- Order a worker with a wand mode: client → server -----

    /**
     * Sets the wand's mode and, if the target is the sender's hired mimic,
     * gives it that mode's order and applies the wand's zone to it.
     */
    public static class OrderWorker {
        /**
         * Index into MimicCommandWandItem.Mode values, checked on the server like SetMode's.
         */
        public int mode;
        /**
         * Entity id from an earlier snapshot row; it may no longer name the same entity.
         */
        public int mimicEntityId;

        public OrderWorker() {}
        public OrderWorker(int mode, int mimicEntityId) {
            this.mode = mode;
            this.mimicEntityId = mimicEntityId;
        }
        public OrderWorker(FriendlyByteBuf buf) {
            this.mode = buf.m_130242_();
            this.mimicEntityId = buf.m_130242_();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(mode);
            buf.m_130130_(mimicEntityId);
        }

        /**
         * Runs on the server thread: it sets the wand mode, checks the target, gives the order,
         * applies the wand's marks, reports on them, and sends one refreshed page at the end.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                ItemStack wand = findWand(player);
                if (wand.m_41619_()) return;
                MimicCommandWandItem.Mode[] modes = MimicCommandWandItem.Mode.values();
                if (mode < 0 || mode >= modes.length) return;
                MimicCommandWandItem.Mode m = modes[mode];
                // The mode is stored before the target is checked, so a refused order still leaves
                // the wand in the new mode, and the refreshed page shows it.
                MimicCommandWandItem.setModeExternal(wand, m);

                // Looked up by id in the sender's current level only, so a worker in another level
                // is not found and takes the order_nobody path.
                Entity e = player.m_284548_().m_6815_(mimicEntityId);
                // Ownership compares the sender's UUID with the worker's employer id, so another
                // player's hired worker is refused the same way as a missing one.
                if (!(e instanceof PlayerMimic mimic)
                        || !mimic.isHired()
                        || !player.m_20148_().equals(mimic.getEmployerId())) {
                    player.m_5661_(Component.m_237110_(
                            "chat.insanitywithothers.wand.order_nobody",
                            Component.m_237115_(m.title())), true);
                    sendEditorState(player, wand);
                    return;
                }

                mimic.setHireOrder(m.order);
                // The order is set first, then the marks are copied; the boolean result only
                // decides whether the no-zone note is added.
                boolean zoned = applyZoneTo(player, wand, mimic);
                player.m_5661_(Component.m_237110_(
                        "chat.insanitywithothers.wand.ordered",
                        mimic.getBaseName(), Component.m_237115_(m.title())), true);
                if (m.needsZone() && !zoned) {
                    player.m_5661_(Component.m_237115_(
                            "chat.insanitywithothers.wand.ordered_nozone"), false);
                }
                // applyZoneTo has already copied what the held wand has, so adoptWandMarks fills
                // only fields the worker still lacks, using a wand it finds itself.
                if (m.order == HireOrder.CRAFT) {
                    // Hand over the wand's marks and report what's missing.
                    adoptWandMarks(player, mimic);
                    WorkshopOrder.Missing lack = WorkshopOrder.missing(mimic);
                    if (lack != WorkshopOrder.Missing.NOTHING) {
                        player.m_5661_(Component.m_237115_(
                                "chat.insanitywithothers.workshop.missing_"
                                        + lack.name().toLowerCase()), false);
                    }
                }
                sendEditorState(player, wand);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /**
     * Applies the wand's marks to a worker: haul chests, zone, block filter,
     * supply/output chests, bed and, in mine mode, the mine start.
     * Returns whether a zone or haul route was applied.
     */
    static boolean applyZoneTo(ServerPlayer player, ItemStack wand, PlayerMimic mimic) {
        // An empty haul list leaves the worker's current one alone.
        List<BlockPos> haul = MimicCommandWandItem.getHaulChestsExternal(wand);
        if (!haul.isEmpty()) HaulRoutes.setChests(mimic, haul);
        BlockPos p1 = MimicCommandWandItem.getPos1External(wand);
        // With no selection, only the haul chests can have been applied, so the result is whether
        // the wand had any. The filter, chests, bed and mine start are then left untouched.
        if (p1 == null) return !haul.isEmpty();
        BlockPos p2raw = MimicCommandWandItem.getPos2External(wand);
        // A missing second corner makes a one-block zone at the first.
        BlockPos p2 = p2raw != null ? p2raw : p1;
        BlockPos min = new BlockPos(
                Math.min(p1.m_123341_(), p2.m_123341_()), Math.min(p1.m_123342_(), p2.m_123342_()),
                Math.min(p1.m_123343_(), p2.m_123343_()));
        BlockPos max = new BlockPos(
                Math.max(p1.m_123341_(), p2.m_123341_()), Math.max(p1.m_123342_(), p2.m_123342_()),
                Math.max(p1.m_123343_(), p2.m_123343_()));
        // Build area.
        mimic.setHireBuildMarker(min);
        // The sorted min goes to the build marker and the max to the area max; RecallWorker and
        // sendEditorState read these two as the worker's zone corners.
        mimic.setHireAreaMax(max);
        // Filter blocks.
        List<Block> blocks = new ArrayList<>();
        // The worker's filter is replaced outright, even with an empty list, unlike the haul
        // chests. An id that fails to parse, or that the registry lookup returns null for, is
        // skipped.
        for (String id : MimicCommandWandItem.getFilterBlocksExternal(wand)) {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl == null) continue;
            Block b = BuiltInRegistries.f_256975_.m_7745_(rl);
            if (b != null) blocks.add(b);
        }
        mimic.setHireBlockFilter(blocks);
        mimic.setHireBlockFilterBlacklist(MimicCommandWandItem.isFilterBlacklistExternal(wand));
        // Chests marked on the wand.
        BlockPos supply = MimicCommandWandItem.getSupplyChestExternal(wand);
        // Each chest is only set when the wand marks one, so a wand without a chest mark keeps the
        // worker's current chest.
        if (supply != null) mimic.setHireSupplyChest(supply);
        BlockPos out = MimicCommandWandItem.getOutputChestExternal(wand);
        if (out != null) mimic.setHireOutputChest(out);
        // The wand's marked bed, only if it is still a bed.
        BlockPos bed = MimicCommandWandItem.getBedMark(wand);
        // The mark is checked against the bed block tag at that position in the player's current
        // level, so a removed or replaced bed leaves the worker's bed as it was.
        if (bed != null && player.m_284548_().m_8055_(bed).m_204336_(BlockTags.f_13038_)) {
            mimic.setBedPos(bed);
        }
        // Mine zones start at the selection's min corner with the heading reset.
        if (MimicCommandWandItem.getMode(wand) == MimicCommandWandItem.Mode.MINE) {
            // This tests the wand's mode, not the worker's order, so the mine start follows
            // whatever mode the wand holds at the time of the call.
            mimic.setMinePos(min);
            mimic.setMineHeading(null);
        }
        // Reaching this point means a selection existed, so the result is true even when no
        // filter, chest or bed was marked.
        return true;
    }

    // ----- Recall a worker's area onto the wand: client → server -----

    /**
     * Copies a hired worker's zone, chests and haul route back onto the wand
     * and switches the wand to the mode matching the worker's order.
     */
    public static class RecallWorker {
        /**
         * Entity id from an earlier snapshot row, resolved in the sender's current level.
         */
        public int mimicEntityId;

        public RecallWorker() {}
        public RecallWorker(int mimicEntityId) { this.mimicEntityId = mimicEntityId; }
        public RecallWorker(FriendlyByteBuf buf) { this.mimicEntityId = buf.m_130242_(); }
        public void encode(FriendlyByteBuf buf) { buf.m_130130_(mimicEntityId); }

        /**
         * A target that is missing, not hired, or hired by someone else is ignored with no message
         * and no refresh.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                ItemStack wand = findWand(player);
                if (wand.m_41619_()) return;
                Entity e = player.m_284548_().m_6815_(mimicEntityId);
                if (!(e instanceof PlayerMimic mimic)
                        || !mimic.isHired()
                        || !player.m_20148_().equals(mimic.getEmployerId())) return;
                BlockPos a = mimic.getHireBuildMarker();
                // A worker without a build marker has no zone to recall, so the wand is left alone
                // apart from the refreshed page.
                if (a == null) {
                    player.m_5661_(Component.m_237110_(
                            "chat.insanitywithothers.wand.recall_none", mimic.getBaseName()), true);
                    sendEditorState(player, wand);
                    return;
                }
                // A worker with only a build marker recalls as a one-block selection.
                BlockPos b = mimic.getHireAreaMax() != null ? mimic.getHireAreaMax() : a;
                // The worker's min and max become the first and second corners, so the wand ends
                // up with a sorted selection.
                MimicCommandWandItem.setPos1External(wand, a);
                MimicCommandWandItem.setPos2External(wand, b);
                // The worker's chest positions are passed as they are, whether or not the worker
                // has them, so the wand's own chest marks are not kept.
                MimicCommandWandItem.setSupplyChestExternal(wand, mimic.getHireSupplyChest());
                MimicCommandWandItem.setOutputChestExternal(wand, mimic.getHireOutputChest());
                // The haul route comes back too.
                List<BlockPos> round = new ArrayList<>();
                // Only the positions of the haul entries are copied; any other entry data stays
                // with the worker.
                for (HaulRoutes.Entry entry : HaulRoutes.entries(mimic)) round.add(entry.pos());
                MimicCommandWandItem.setHaulChests(wand, round);
                // The first mode whose order matches the worker's is chosen. If no mode matches,
                // the wand keeps its current mode.
                for (MimicCommandWandItem.Mode m : MimicCommandWandItem.Mode.values()) {
                    if (m.order == mimic.getHireOrder()) {
                        MimicCommandWandItem.setModeExternal(wand, m);
                        break;
                    }
                }
                // The coordinates are joined as "x,y,z", for example "10,64,-3".
                player.m_5661_(Component.m_237110_(
                        "chat.insanitywithothers.wand.recalled", mimic.getBaseName(),
                        a.m_123341_() + "," + a.m_123342_() + "," + a.m_123343_()), true);
                sendEditorState(player, wand);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ----- Assign the wand's zone to a worker: client → server -----

    public static class AssignWorker {
        public int mimicEntityId;

        public AssignWorker() {}
        public AssignWorker(int mimicEntityId) { this.mimicEntityId = mimicEntityId; }
        public AssignWorker(FriendlyByteBuf buf) { this.mimicEntityId = buf.m_130242_(); }
        public void encode(FriendlyByteBuf buf) { buf.m_130130_(mimicEntityId); }

        /**
         * Unlike OrderWorker, a selection is required before anything else, and the order comes
         * from the wand's current mode instead of a mode in the packet.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                ItemStack wand = findWand(player);
                if (wand.m_41619_()) return;
                BlockPos p1 = MimicCommandWandItem.getPos1External(wand);
                if (p1 == null) {
                    player.m_5661_(
                            Component.m_237115_("chat.insanitywithothers.wand.mark_zone_first"), true);
                    return;
                }
                Entity e = player.m_284548_().m_6815_(mimicEntityId);
                if (!(e instanceof PlayerMimic mimic)) {
                    // Stale list: the worker is gone.
                    return;
                }
                // Like the missing-entity case, a refusal here sends no message and no refresh.
                if (!mimic.isHired() || !player.m_20148_().equals(mimic.getEmployerId())) {
                    // Only the employer may give orders.
                    return;
                }
                // The first corner is known to exist here, so applyZoneTo returns true and its
                // result is not needed.
                applyZoneTo(player, wand, mimic);
                BlockPos supply = MimicCommandWandItem.getSupplyChestExternal(wand);
                // The order is set after the marks are copied.
                mimic.setHireOrder(MimicCommandWandItem.getMode(wand).order);
                // The supply chest shown is the wand's mark; with none, the plain message is used
                // even if the worker already has a chest.
                player.m_5661_(supply != null
                        ? Component.m_237110_("chat.insanitywithothers.wand.zone_set_chest",
                                mimic.getBaseName(), supply.m_123341_() + "," + supply.m_123342_() + "," + supply.m_123343_())
                        : Component.m_237110_("chat.insanitywithothers.wand.zone_set", mimic.getBaseName()), true);
                sendEditorState(player, wand);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ----- Set a worker's workshop order: client → server -----

    /**
     * Sets the item a worker crafts and how many; an empty item id clears
     * the order. A new order also takes over the wand's marks.
     */
    public static class SetWorkshop {
        /**
         * Entity id from an earlier snapshot row; ownership is re-checked before use.
         */
        public int mimicEntityId;
        /** Item registry id, or "" to stand the worker down. */
        public String itemId = "";
        /**
         * Wanted item count, passed unchanged to WorkshopOrder.setWanted.
         */
        public int count;

        public SetWorkshop() {}
        public SetWorkshop(int mimicEntityId, String itemId, int count) {
            this.mimicEntityId = mimicEntityId;
            this.itemId = itemId;
            this.count = count;
        }
        public SetWorkshop(FriendlyByteBuf buf) {
            this.mimicEntityId = buf.m_130242_();
            this.itemId = buf.m_130277_();
            this.count = buf.m_130242_();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(mimicEntityId);
            buf.m_130070_(itemId);
            buf.m_130130_(count);
        }

        /**
         * Works without a wand in hand; a wand is only needed for adoptWandMarks, which searches
         * the inventory itself, and for the final refresh.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                Entity e = player.m_284548_().m_6815_(mimicEntityId);
                if (!(e instanceof PlayerMimic mimic)) return;
                if (!mimic.isHired() || !player.m_20148_().equals(mimic.getEmployerId())) return;
                // Clearing only resets the item; the wanted count and the worker's marks are left
                // as they are, and no missing-item report is sent.
                if (itemId.isEmpty()) {
                    WorkshopOrder.setItem(mimic, Items.f_41852_);
                } else {
                    ResourceLocation id = ResourceLocation.m_135820_(itemId);
                    // An id that fails to parse maps to the same item constant the clearing branch
                    // uses, but still goes through setWanted, mark adoption and the missing
                    // report.
                    Item item = id == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(id);
                    WorkshopOrder.setItem(mimic, item);
                    WorkshopOrder.setWanted(mimic, count);
                    // Hand over the wand's marks, then report what's still missing.
                    adoptWandMarks(player, mimic);
                    WorkshopOrder.Missing missing = WorkshopOrder.missing(mimic);
                    if (missing != WorkshopOrder.Missing.NOTHING) {
                        player.m_5661_(Component.m_237115_(
                                "chat.insanitywithothers.workshop.missing_"
                                        + missing.name().toLowerCase()), true);
                    }
                }
                // Refresh the editor if a wand is in hand.
                ItemStack wand = findWand(player);
                // No refresh is sent when neither hand holds a wand.
                if (!wand.m_41619_()) sendEditorState(player, wand);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ----- Toggle a worker's night shift: client → server -----

    /** Flips a hired worker's night shift. */
    public static class ToggleNightShift {
        public int mimicEntityId;

        public ToggleNightShift() {}
        public ToggleNightShift(int mimicEntityId) { this.mimicEntityId = mimicEntityId; }
        public ToggleNightShift(FriendlyByteBuf buf) { this.mimicEntityId = buf.m_130242_(); }
        public void encode(FriendlyByteBuf buf) { buf.m_130130_(mimicEntityId); }

        /**
         * The wand is fetched first but only used for the refresh at the end; the toggle itself
         * works without one.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                ItemStack wand = findWand(player);
                Entity e = player.m_284548_().m_6815_(mimicEntityId);
                if (!(e instanceof PlayerMimic mimic)) return;
                if (!mimic.isHired() || !player.m_20148_().equals(mimic.getEmployerId())) return;
                // The new value is the inverse of the current one, so repeated packets alternate
                // on and off.
                boolean on = !mimic.isNightShift();
                mimic.setNightShift(on);
                player.m_5661_(Component.m_237110_(on
                        ? "chat.insanitywithothers.nightshift.on"
                        : "chat.insanitywithothers.nightshift.off",
                        mimic.getBaseName(), 8), false);
                // The bed hint is sent only when the shift is turned off and the worker has no
                // bed.
                if (!on && mimic.getBedPos() == null) {
                    player.m_5661_(Component.m_237110_(
                            "chat.insanitywithothers.nightshift.no_bed", mimic.getBaseName()), false);
                }
                // Refresh any open screens.
                if (!wand.m_41619_()) sendEditorState(player, wand);
                // Called for this player whether or not a wand is held.
                SquadPackets.send(player);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ----- Toggle a worker's torches order: client → server -----

    /**
     * Flips whether a hired worker places torches and tells the player what
     * the worker still needs for it.
     */
    public static class ToggleTorches {
        public int mimicEntityId;

        public ToggleTorches() {}
        public ToggleTorches(int mimicEntityId) { this.mimicEntityId = mimicEntityId; }
        public ToggleTorches(FriendlyByteBuf buf) { this.mimicEntityId = buf.m_130242_(); }
        public void encode(FriendlyByteBuf buf) { buf.m_130130_(mimicEntityId); }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                Entity e = player.m_284548_().m_6815_(mimicEntityId);
                if (!(e instanceof PlayerMimic mimic)) return;
                if (!mimic.isHired() || !player.m_20148_().equals(mimic.getEmployerId())) return;
                // The flag is read and written through HiredLightZoneGoal, the same call
                // sendEditorState uses to fill each row's torches field.
                boolean on = !HiredLightZoneGoal.wanted(mimic);
                HiredLightZoneGoal.setWanted(mimic, on);
                // Pick the message that says what the worker still needs.
                String note;
                // The first unmet need picks the message. Path-lighting orders only check whether
                // the worker carries torches. Other orders check the zone, then the supply chest,
                // then whether the order allows lighting, so a worker with a zone but no supply
                // chest gets needs_chest whatever its order.
                if (!on) {
                    note = "chat.insanitywithothers.torches.off";
                } else if (HiredLightZoneGoal.orderLightsThePath(mimic.getHireOrder())) {
                    note = HiredLightZoneGoal.countTorches(mimic) > 0
                            ? "chat.insanitywithothers.torches.on_follow"
                            : "chat.insanitywithothers.torches.hand_me";
                } else if (mimic.getHireBuildMarker() == null || mimic.getHireAreaMax() == null) {
                    note = "chat.insanitywithothers.torches.needs_zone";
                } else if (mimic.getHireSupplyChest() == null) {
                    note = "chat.insanitywithothers.torches.needs_chest";
                } else if (!HiredLightZoneGoal.orderAllows(mimic.getHireOrder())) {
                    note = "chat.insanitywithothers.torches.needs_work";
                } else {
                    note = "chat.insanitywithothers.torches.on";
                }
                // Every branch sends the same single argument, the worker's base name.
                player.m_5661_(Component.m_237110_(note, mimic.getBaseName()), true);
                // Refresh the editor if a wand is in hand.
                ItemStack wand = findWand(player);
                if (!wand.m_41619_()) sendEditorState(player, wand);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ----- Add/remove a block from the filter: client → server -----

    public static class ToggleFilterBlock {
        /**
         * Registry id string; the server checks only that it parses before toggling.
         */
        public String blockId;

        public ToggleFilterBlock() {}
        public ToggleFilterBlock(String blockId) { this.blockId = blockId; }
        public ToggleFilterBlock(FriendlyByteBuf buf) { this.blockId = buf.m_130277_(); }
        public void encode(FriendlyByteBuf buf) { buf.m_130070_(blockId); }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                ItemStack wand = findWand(player);
                if (wand.m_41619_()) return;
                // An id that fails to parse leaves the filter unchanged and sends no refresh.
                if (ResourceLocation.m_135820_(blockId) == null) return;
                MimicCommandWandItem.toggleFilterBlockExternal(wand, blockId);
                sendEditorState(player, wand);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ----- Flip blacklist/whitelist: client → server -----

    public static class ToggleFilterMode {
        public ToggleFilterMode() {}
        public ToggleFilterMode(FriendlyByteBuf buf) {}
        public void encode(FriendlyByteBuf buf) {}

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                ItemStack wand = findWand(player);
                if (wand.m_41619_()) return;
                // Flips between blocklist and whitelist; the filter ids themselves are unchanged.
                MimicCommandWandItem.setFilterBlacklistExternal(wand,
                        !MimicCommandWandItem.isFilterBlacklistExternal(wand));
                sendEditorState(player, wand);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ----- Empty the filter: client → server -----

    public static class ClearFilter {
        public ClearFilter() {}
        public ClearFilter(FriendlyByteBuf buf) {}
        public void encode(FriendlyByteBuf buf) {}

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                ItemStack wand = findWand(player);
                if (wand.m_41619_()) return;
                // Empties the id list only; the blocklist or whitelist flag is kept.
                MimicCommandWandItem.clearFilterExternal(wand);
                sendEditorState(player, wand);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ----- Set the whole filter at once: client → server -----

    /** Replaces the wand's whole filter list. */
    public static class SetFilterBlocks {
        /**
         * Sent in list order; the server keeps that order when it filters the ids.
         */
        public List<String> blockIds = new ArrayList<>();

        public SetFilterBlocks() {}
        public SetFilterBlocks(List<String> blockIds) { this.blockIds = blockIds; }
        public SetFilterBlocks(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            // Each id read takes at least one byte, so a count larger than the readable bytes
            // cannot be satisfied. Rejecting it, and a negative count, stops the loop below from
            // running on a forged size.
            if (n < 0 || n > buf.readableBytes()) {
                throw new IllegalArgumentException("Filter list size out of range: " + n);
            }
            for (int i = 0; i < n; i++) blockIds.add(buf.m_130277_());
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(blockIds.size());
            for (String id : blockIds) buf.m_130070_(id);
        }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                ItemStack wand = findWand(player);
                if (wand.m_41619_()) return;
                // Keep only parseable ids, at most 128.
                List<String> clean = new ArrayList<>();
                // Stops at 128 kept ids: with 150 parseable ids, only the first 128 are stored, in
                // client order, and ids that fail to parse do not count toward the limit.
                for (String id : blockIds) {
                    if (clean.size() >= 128) break;
                    if (ResourceLocation.m_135820_(id) != null) clean.add(id);
                }
                // The wand's whole list is replaced, including with an empty list when nothing
                // parses.
                MimicCommandWandItem.setFilterBlocksExternal(wand, clean);
                sendEditorState(player, wand);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ----- Helpers -----

    /**
     * Copies the wand's supply chest, output chest and zone onto a worker
     * wherever the worker has none yet. Looks for a wand in the main
     * inventory first, then in either hand. Returns whether anything was taken.
     */
    static boolean adoptWandMarks(ServerPlayer player, PlayerMimic mimic) {
        // Starts with the fallback stack that the emptiness checks below treat as no wand.
        ItemStack wand = ItemStack.f_41583_;
        // Takes the first wand found in the main inventory list, which may be a different wand
        // from the one in hand.
        for (ItemStack s : player.m_150109_().f_35974_) {
            if (s.m_41720_() instanceof MimicCommandWandItem) { wand = s; break; }
        }
        if (wand.m_41619_()) {
            // Fall back to a wand held in either hand.
            wand = findWand(player);
        }
        if (wand.m_41619_()) return false;
        boolean took = false;
        // Each mark is copied only when the worker has none, so existing worker marks are never
        // overwritten; each copy sets took.
        if (mimic.getHireSupplyChest() == null) {
            BlockPos p = MimicCommandWandItem.getSupplyChestExternal(wand);
            if (p != null) { mimic.setHireSupplyChest(p); took = true; }
        }
        if (mimic.getHireOutputChest() == null) {
            BlockPos p = MimicCommandWandItem.getOutputChestExternal(wand);
            if (p != null) { mimic.setHireOutputChest(p); took = true; }
        }
        // The zone is adopted only when the build marker is missing; the area max is set along
        // with it, from the same pair of corners.
        if (mimic.getHireBuildMarker() == null) {
            BlockPos p1 = MimicCommandWandItem.getPos1External(wand);
            if (p1 != null) {
                BlockPos p2raw = MimicCommandWandItem.getPos2External(wand);
                BlockPos p2 = p2raw != null ? p2raw : p1;
                // The corners are sorted into min and max, as applyZoneTo does.
                mimic.setHireBuildMarker(new BlockPos(
                        Math.min(p1.m_123341_(), p2.m_123341_()), Math.min(p1.m_123342_(), p2.m_123342_()),
                        Math.min(p1.m_123343_(), p2.m_123343_())));
                mimic.setHireAreaMax(new BlockPos(
                        Math.max(p1.m_123341_(), p2.m_123341_()), Math.max(p1.m_123342_(), p2.m_123342_()),
                        Math.max(p1.m_123343_(), p2.m_123343_())));
                took = true;
            }
        }
        // The note is sent only when at least one mark was copied.
        if (took) {
            player.m_5661_(Component.m_237110_(
                    "chat.insanitywithothers.workshop.took_marks", mimic.getBaseName()), false);
        }
        return took;
    }

    /**
     * Checks the main hand before the off hand, so a wand in the main hand wins when both hold
     * one; otherwise it returns the fallback stack that callers test for.
     */
    private static ItemStack findWand(ServerPlayer player) {
        ItemStack main = player.m_21120_(InteractionHand.MAIN_HAND);
        if (main.m_41720_() instanceof MimicCommandWandItem) return main;
        ItemStack off = player.m_21120_(InteractionHand.OFF_HAND);
        if (off.m_41720_() instanceof MimicCommandWandItem) return off;
        return ItemStack.f_41583_;
    }

    /** Re-reads the wand selection + the player's hired workers in this level and sends a fresh page. */
    public static void sendEditorState(ServerPlayer player, ItemStack wand) {
        OpenEditor data = new OpenEditor();
        BlockPos p1 = MimicCommandWandItem.getPos1External(wand);
        if (p1 != null) {
            BlockPos p2raw = MimicCommandWandItem.getPos2External(wand);
            // A missing second corner makes the page show a one-block selection at the first.
            BlockPos p2 = p2raw != null ? p2raw : p1;
            data.hasSelection = true;
            // Sorted so the client always receives the minimum corner in x1..z1 and the maximum in
            // x2..z2, which the assignedHere comparison below relies on.
            data.x1 = Math.min(p1.m_123341_(), p2.m_123341_());
            data.y1 = Math.min(p1.m_123342_(), p2.m_123342_());
            data.z1 = Math.min(p1.m_123343_(), p2.m_123343_());
            data.x2 = Math.max(p1.m_123341_(), p2.m_123341_());
            data.y2 = Math.max(p1.m_123342_(), p2.m_123342_());
            data.z2 = Math.max(p1.m_123343_(), p2.m_123343_());
        }

        data.filterBlacklist = MimicCommandWandItem.isFilterBlacklistExternal(wand);
        // Replaces the snapshot's own empty list with the wand's filter list.
        data.filterBlocks = MimicCommandWandItem.getFilterBlocksExternal(wand);

        // Sent as an ordinal, matching the index SetMode and OrderWorker send back.
        data.wandMode = MimicCommandWandItem.getMode(wand).ordinal();
        data.markingRoute = MimicCommandWandItem.isMarkingRoute(wand);
        data.routeLoops = PatrolRoute.loopsIn(wand.m_41783_());
        data.routeWidth = PatrolRoute.widthIn(wand.m_41783_());
        // Route points are copied in stored order as x, y, z triples.
        for (BlockPos p : MimicCommandWandItem.getRoute(wand)) {
            data.routePoints.add(new int[]{p.m_123341_(), p.m_123342_(), p.m_123343_()});
        }

        // The worker list is filled only when the player is in a ServerLevel; otherwise the page
        // carries no workers.
        if (player.m_9236_() instanceof ServerLevel level) {
            List<PlayerMimic> mine = new ArrayList<>();
            // Collects entities of the NEUTRAL_MIMIC type in that level that are hired and whose
            // employer id equals the sender's UUID.
            level.m_260813_(IWOMod.NEUTRAL_MIMIC.get(),
                    m -> m.isHired() && player.m_20148_().equals(m.getEmployerId()), mine);
            for (PlayerMimic m : mine) {
                OpenEditor.WorkerEntry w = new OpenEditor.WorkerEntry();
                w.entityId = m.m_19879_();
                w.name = m.getBaseName();
                w.roleName = m.getRole() != null ? m.getRole().name() : "";
                w.orderName = m.getHireOrder() != null ? m.getHireOrder().name() : "";
                w.torches = HiredLightZoneGoal.wanted(m);
                w.nightShift = m.isNightShift();
                // The crafting item is sent as its registry id, or as "" when it is the idle item
                // constant.
                net.minecraft.world.item.Item wo = WorkshopOrder.item(m);
                w.craftItem = wo == net.minecraft.world.item.Items.f_41852_
                        ? "" : BuiltInRegistries.f_257033_.m_7981_(wo).toString();
                w.craftCount = WorkshopOrder.wanted(m);
                w.craftMade = WorkshopOrder.made(m);
                w.craftMissing = WorkshopOrder.missing(m).ordinal();
                // "Assigned here" = worker's build area matches the selection exactly.
                w.assignedHere = data.hasSelection
                        && m.getHireBuildMarker() != null
                        && m.getHireBuildMarker().m_123341_() == data.x1
                        && m.getHireBuildMarker().m_123342_() == data.y1
                        && m.getHireBuildMarker().m_123343_() == data.z1
                        && m.getHireAreaMax() != null
                        && m.getHireAreaMax().m_123341_() == data.x2
                        && m.getHireAreaMax().m_123342_() == data.y2
                        && m.getHireAreaMax().m_123343_() == data.z2;
                data.workers.add(w);
            }
        }
        // The snapshot goes only to this player; its handle opens or refreshes the page there.
        SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), data);
    }
}
