package com.lannoto.insanitywithothers.common.item;

import com.lannoto.insanitywithothers.common.Network.ClassPackets;
import com.lannoto.insanitywithothers.common.Network.GuardOrderPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.WandZonePackets;
import com.lannoto.insanitywithothers.common.entity.Containers;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildCatalog;
import com.lannoto.insanitywithothers.common.entity.social.GuardOrders;
import com.lannoto.insanitywithothers.common.entity.social.HaulRoutes;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.PatrolRoute;
import com.lannoto.insanitywithothers.common.entity.social.WorkshopOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The tool that puts hired mimics under your command. Right click cycles the order; a click
 * on a block plants corner A of a zone, <b>Shift</b> + click plants corner B. Clicking a hired
 * mimic you employ hands over the zone and the order, together with everything else marked
 * on the wand.
 *
 * <p>The wand also carries two chests: the first chest clicked becomes the SUPPLY chest, the
 * next different one the OUTPUT chest. Marked chests glow in-world: green for supply, purple
 * for output.</p>
 */
public class MimicCommandWandItem extends Item {
    // The corners, remembered on the stack between game restarts (packed BlockPos longs).
    private static final String TAG_POS1 = "WandPos1";
    private static final String TAG_POS2 = "WandPos2";
    private static final String TAG_FILTER_BLOCKS = "WandFilterBlocks";
    private static final String TAG_FILTER_BLACKLIST = "WandFilterBlacklist";
    /** UUID of a tamed {@link AbstractHorse} clicked with the wand — becomes the hire's mount. */
    private static final String TAG_MOUNT = "WandMount";
    /** First chest clicked, for the mimic's SUPPLY; handed over with the assignment. */
    private static final String TAG_SUPPLY_CHEST = "WandSupplyChest";
    /** Second chest clicked, for the mimic's OUTPUT — where gathered loot gets dumped. */
    private static final String TAG_OUTPUT_CHEST = "WandOutputChest";
    /** Chests marked in HAUL mode for a haulage route, in marking order — the first is the source. */
    private static final String TAG_HAUL_CHESTS = "WandHaulChests";
    /** A bed clicked with the wand — becomes the hire's sleeping spot. */
    private static final String TAG_BED = "WandBed";

    /** The mount the hire gets, if one has been chosen by clicking a tamed horse. */
    @javax.annotation.Nullable
    public static UUID getMountMark(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        return t != null && t.m_128403_(TAG_MOUNT) ? t.m_128342_(TAG_MOUNT) : null;
    }

    private static void setMountMark(ItemStack stack, UUID id) {
        stack.m_41784_().m_128362_(TAG_MOUNT, id);
    }

    private static final String MODE_KEY = "IWOWandMode";

    public MimicCommandWandItem() {
        // Doesn't stack — corners and marks live on its tag.
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null) return InteractionResult.PASS;
        // The client reports success and stops, so every tag change below happens on the server
        // only.
        if (context.m_43725_().f_46443_) return InteractionResult.SUCCESS;
        ItemStack stack = context.m_43722_();
        BlockPos pos = context.m_8083_();

        // A bed is a sleeping spot, not a survey point: that's "this is where they live".
        // Clicked on the head, the foot is stored instead.
        if (context.m_43725_().m_8055_(pos).m_204336_(BlockTags.f_13038_)) {
            BlockPos bed = bedFoot(context.m_43725_(), pos);
            setBedMark(stack, bed);
            player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.bed_marked", fmt(bed)), true);
            player.m_5661_(Component.m_237115_("chat.insanitywithothers.wand.bed_marked_how"), false);
            return InteractionResult.CONSUME;
        }

        // A chest doesn't select ground — the first chest marks SUPPLY, the next different one OUTPUT.
        if (Containers.present(context.m_43725_(), pos)) {
            // In HAUL mode a click walks the route instead: source first, clicking a marked chest again unmarks it.
            if (getMode(stack) == Mode.HAUL) {
                // HAUL mode is checked before the supply/output rules, so chest clicks in HAUL
                // never touch those two marks. Removing a chest shifts the later ones up, so
                // unmarking the first makes the next one the source.
                var chests = getHaulChestsExternal(stack);
                int i = chests.indexOf(pos);
                if (i >= 0) {
                    chests.remove(i);
                    setHaulChests(stack, chests);
                    player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.haul_unmarked2", fmt(pos), chests.size()), true);
                } else {
                    chests.add(pos);
                    setHaulChests(stack, chests);
                    player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.haul_marked", fmt(pos), chests.size()), true);
                    if (chests.size() == 1) player.m_5661_(Component.m_237115_("chat.insanitywithothers.wand.haul_hint"), false);
                }
                return InteractionResult.CONSUME;
            }
            BlockPos supply = getSupplyChestExternal(stack), output = getOutputChestExternal(stack);
            // Starts a fresh pair when no supply is set yet, or when both are set and a third
            // chest is clicked. Clicks on A, B, C give supply A with output B, then supply C with
            // no output. Clicking the output again just re-marks it.
            if (supply == null || (output != null && !pos.equals(supply) && !pos.equals(output))) {
                setSupplyChest(stack, pos);
                // Clearing the old output keeps a new supply from pairing with a chest left from
                // the previous pair.
                setOutputChest(stack, null);
                player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.supply_chest_marked", fmt(pos)), true);
            } else if (pos.equals(supply)) {
                player.m_5661_(Component.m_237115_("chat.insanitywithothers.wand.chest_already_supply"), true);
            } else {
                setOutputChest(stack, pos);
                player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.output_chest_marked", fmt(pos)), true);
            }
            return InteractionResult.CONSUME;
        }

        // Route marking: clicks stack points onto the route instead of cornering a zone; Shift undoes the last.
        if (isMarkingRoute(stack)) {
            if (player.m_6144_()) {
                int left = dropLastRoutePoint(stack);
                player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.route_undo", left), true);
            } else {
                int n = appendRoutePoint(stack, pos);
                // 8 matches the cap in appendRoutePoint and must change with it.
                if (n < 0) player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.route_full", 8), true);
                else player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.route_point", n, fmt(pos)), true);
            }
            return InteractionResult.CONSUME;
        }

        // Plain click plants corner A, Shift plants corner B.
        if (player.m_6144_()) {
            // Corner B can be set before corner A, but it does nothing at handover until A is
            // marked.
            setPos2(stack, pos);
            player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.corner_b", fmt(pos)), true);
        } else {
            setPos1(stack, pos);
            player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.corner_a", fmt(pos)), true);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Shift + right click opens the command editor for this wand.
        if (!level.f_46443_ && player.m_6144_()) {
            if (player instanceof ServerPlayer sp) {
                WandZonePackets.sendEditorState(sp, stack);
            }
            return InteractionResultHolder.m_19096_(stack);
        }
        // Right click cycles the order and tells you which one is now set.
        if (!level.f_46443_) {
            Mode next = getMode(stack).next();
            setMode(stack, next);
            player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.mode_changed", Component.m_237115_(next.title())), true);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * An order the wand can give, each tied to the mimic's {@link HireOrder}.
     */
    public enum Mode {
        GUARD(HireOrder.GUARD),
        BUILD(HireOrder.BUILD),
        GATHER(HireOrder.GATHER),
        FOLLOW(HireOrder.FOLLOW),
        CRAFT(HireOrder.CRAFT),
        HAUL(HireOrder.HAUL),
        MINE(HireOrder.MINE),
        FARM(HireOrder.FARM),
        TEACH(HireOrder.TEACH);

        public final HireOrder order;
        Mode(HireOrder order) { this.order = order; }
        /**
         * Wraps around: TEACH is followed by GUARD.
         */
        Mode next() { return values()[(ordinal() + 1) % values().length]; }
        /** True for the zone-bound orders; Follow and Haul have no area. */
        public boolean needsZone() { return this != FOLLOW && this != HAUL; }
        /** Translation key for the mode's name. */
        public String title() { return "wand.insanitywithothers.mode." + name().toLowerCase(); }
    }

    public static Mode getMode(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A wand with no mode key starts on GUARD.
        if (tag == null || !tag.m_128441_(MODE_KEY)) return Mode.GUARD;
        int i = tag.m_128451_(MODE_KEY);
        // The mode is saved as its ordinal. Reordering or inserting constants in Mode changes what
        // existing wands hold, and an out-of-range number falls back to GUARD.
        return i >= 0 && i < Mode.values().length ? Mode.values()[i] : Mode.GUARD;
    }

    private static void setMode(ItemStack stack, Mode mode) {
        stack.m_41784_().m_128405_(MODE_KEY, mode.ordinal());
    }

    public static void setModeExternal(ItemStack stack, Mode mode) {
        setMode(stack, mode);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Clicking a tamed horse marks it as the hire's mount; it is handed over with the next assignment.
        if (target instanceof AbstractHorse horse) {
            // The horse branch comes before the mimic checks. On the client it reports success
            // without changing anything; the server stores the mark.
            if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
            if (!horse.m_30614_()) {
                player.m_5661_(Component.m_237115_("chat.insanitywithothers.wand.mount_wild"), true);
                return InteractionResult.SUCCESS;
            }
            setMountMark(stack, horse.m_20148_());
            player.m_5661_(Component.m_237115_("chat.insanitywithothers.wand.mount_marked"), true);
            return InteractionResult.SUCCESS;
        }
        if (!(target instanceof PlayerMimic mimic)) return InteractionResult.PASS;
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // Only the employer may assign; PASS lets the click fall through for anyone else.
        if (!mimic.isHired() || !player.m_20148_().equals(mimic.getEmployerId())) return InteractionResult.PASS;

        // A marked bed travels with the rest of the assignment.
        BlockPos bedMark = getBedMark(stack);
        // Nothing on the wand is cleared by a handover, so the same marks can be given to several
        // mimics in turn.
        boolean gaveBed = false;
        // The mark is checked again here. If the bed is gone since it was clicked, it is skipped
        // without a message and the mark stays on the wand.
        if (bedMark != null && player.m_9236_().m_8055_(bedMark).m_204336_(BlockTags.f_13038_)) {
            mimic.setBedPos(bedMark);
            gaveBed = true;
            player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.bed_given", mimic.getBaseName()), false);
        }

        // Two or more route points become the patrol, loops and width included.
        List<BlockPos> route = getRoute(stack);
        boolean gaveRoute = false;
        // A single point is not a patrol and is not handed over. Marking mode is switched off, but
        // the points stay on the wand.
        if (route.size() >= 2) {
            PatrolRoute.setPoints(mimic, route);
            PatrolRoute.setLoops(mimic, PatrolRoute.loopsIn(stack.m_41783_()));
            PatrolRoute.setWidth(mimic, PatrolRoute.widthIn(stack.m_41783_()));
            GuardOrders.setPatrols(mimic, true);
            gaveRoute = true;
            setMarkingRoute(stack, false);
            player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.route_given", mimic.getBaseName(), route.size()), false);
        }

        // Chests marked on the wand travel with the assignment: supply and/or output.
        BlockPos chest = getSupplyChestExternal(stack), out = getOutputChestExternal(stack);
        boolean gaveChests = false;
        if (chest != null) { mimic.setHireSupplyChest(chest); gaveChests = true; }
        if (out != null) { mimic.setHireOutputChest(out); gaveChests = true; }

        // A marked horse travels along as the hire's mount.
        UUID mount = getMountMark(stack);
        if (mount != null) {
            mimic.setHireMountId(mount);
            player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.mount_given", mimic.getBaseName()), false);
        }

        if (gaveChests) {
            // For a crafter, the handover also says what the workshop is still missing.
            player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.chests_given",
                    mimic.getBaseName(), out == null ? 1 : 2), false);
            // This runs after the chests are set above, so the check sees the new ones. The order
            // is the one this hand-over gives (the wand's mode once a zone is marked, set below).
            if ((getPos1(stack) != null ? getMode(stack).order : mimic.getHireOrder()) == HireOrder.CRAFT) {
                var missing = WorkshopOrder.missing(mimic);
                if (missing != WorkshopOrder.Missing.NOTHING) {
                    player.m_5661_(Component.m_237115_("chat.insanitywithothers.workshop.missing_"
                            + missing.name().toLowerCase()), false);
                }
            }
        }

        // Marked haul chests travel with it.
        List<BlockPos> haulMarks = getHaulChestsExternal(stack);
        boolean gaveHaul = false;
        if (!haulMarks.isEmpty()) {
            HaulRoutes.setChests(mimic, haulMarks);
            gaveHaul = true;
            // In HAUL mode the chests come with the order itself.
            if (getMode(stack) == Mode.HAUL) mimic.setHireOrder(HireOrder.HAUL);
            player.m_5661_(Component.m_237110_("chat.insanitywithothers.wand.haul_given", mimic.getBaseName(), haulMarks.size()), false);
        }

        BlockPos a = getPos1(stack);
        // Corner B alone does not count as a zone; only corner A does.
        if (a == null) {
            // No zone — but a bed, a route, chests, a haul route or a mount marked alone still counts as an assignment.
            if (gaveBed || gaveRoute || gaveChests || gaveHaul || mount != null) {
                // This runs after the haul step. A route given without a zone therefore sets
                // GUARD, even when HAUL mode has just set the haul order.
                if (gaveRoute) mimic.setHireOrder(HireOrder.GUARD);
                return InteractionResult.CONSUME;
            }
            player.m_5661_(Component.m_237115_("chat.insanitywithothers.wand.mark_zone_first"), true);
            return InteractionResult.CONSUME;
        }

        // Corner A doubles as the build anchor.
        BlockPos b = getPos2(stack);
        mimic.setHireBuildMarker(a);
        // b is null when only corner A is marked: the zone is that one block, as countBlocks counts it.
        mimic.setHireAreaMax(b != null ? b : a);
        // The gather filter travels with the zone, as the editor's hand-over gives it.
        List<Block> filter = new ArrayList<>();
        for (String id : getFilterBlocksExternal(stack)) {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl != null) filter.add(BuiltInRegistries.f_256975_.m_7745_(rl));
        }
        mimic.setHireBlockFilter(filter);
        mimic.setHireBlockFilterBlacklist(isFilterBlacklistExternal(stack));
        Mode mode = getMode(stack);
        mimic.setHireOrder(mode.order);

        // Both corners are included: (0,0,0) to (2,1,3) gives 3 x 2 x 4 = 24 blocks.
        int blocks = countBlocks(a, b);
        boolean hasChest = chest != null;
        player.m_5661_(Component.m_237110_(
                hasChest ? "chat.insanitywithothers.wand.zone_assigned_chest"
                         : "chat.insanitywithothers.wand.zone_assigned",
                mimic.getBaseName(), blocks), false);
        player.m_5661_(Component.m_237110_(
                "chat.insanitywithothers.wand.zone_order", Component.m_237115_(mode.title())), false);
        // BUILD with a blueprint — show the bill of materials.
        if (mode == Mode.BUILD && player.m_9236_() instanceof ServerLevel buildLevel) {
            reportBuildCost(player, buildLevel, mimic, a);
        }
        // TEACH over an area refreshes the class's summons.
        if (mode == Mode.TEACH && player.m_9236_() instanceof ServerLevel cl) {
            ClassPackets.refreshSummons(cl, mimic);
        }
        // GUARD opens the orders dialog for the rest of the posting.
        if (mode == Mode.GUARD && player instanceof ServerPlayer sp) {
            // The dialog is sent only to a server player; anyone else gets the zone without it.
            SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new GuardOrderPackets.OpenOrders(mimic));
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Tells the player what the chosen build needs at the anchored corner, totalled per item.
     */
    private static void reportBuildCost(Player player, ServerLevel level,
                                        PlayerMimic mimic, BlockPos origin) {
        String key = mimic.getHireBuildType();
        if (key == null) {
            player.m_5661_(Component.m_237113_(
                    "§7Pick WHAT to build from its menu, then re-assign to see the materials."), false);
            return;
        }
        try {
            List<BuildCatalog.PlanStep> plan = BuildCatalog.plan(key, level, origin, mimic);
            // No plan prints nothing, not even the header.
            if (plan == null || plan.isEmpty()) return;
            // The TreeMap keeps the lines sorted by item name. Each plan step adds one of its
            // block's item.
            Map<String, Integer> bill = new TreeMap<>();
            for (BuildCatalog.PlanStep s : plan) {
                // Steps that place air, or blocks with no item form, add nothing to the bill.
                if (s.state() == null || s.state().m_60795_()) continue;
                Item item = s.state().m_60734_().m_5456_();
                if (item == Items.f_41852_) continue;
                bill.merge(item.m_41466_().getString(), 1, Integer::sum);
            }
            player.m_5661_(Component.m_237113_("§6Materials needed:"), false);
            for (var e : bill.entrySet()) {
                // 150 of an item prints "150 x name (2x64 + 22)", 128 prints "(2x64)", and
                // anything under 64 gets no stack note.
                int stacks = e.getValue() / 64, rest = e.getValue() % 64;
                player.m_5661_(Component.m_237113_("  §f" + e.getValue() + "§7 x " + e.getKey()
                        + (stacks > 0 ? " §8(" + stacks + "x64" + (rest > 0 ? " + " + rest : "") + ")" : "")), false);
            }
        } catch (Exception ignored) {
            player.m_5661_(Component.m_237113_("§7(couldn't total the materials for this build)"), false);
        }
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Particles are spawned from the server level, which sends them to nearby clients.
        if (level.f_46443_ || !(level instanceof ServerLevel serverLevel)) return;
        // Only the hand that's actually holding it draws — no markers lingering from the inventory.
        boolean inOffhand = entity instanceof Player p && p.m_21206_() == stack;
        if (!selected && !inOffhand) return;
        // Only every 10 ticks: chest markers, route flags and a drawn zone are a lot of particles.
        if (level.m_46467_() % 10 != 0L) return;

        BlockPos supply = getSupplyChestExternal(stack);
        if (supply != null) markChest(serverLevel, supply, true);
        BlockPos output = getOutputChestExternal(stack);
        if (output != null) markChest(serverLevel, output, false);
        List<BlockPos> haul = getHaulChestsExternal(stack);
        // The first haul chest, the source, glows green like a supply chest; the rest glow purple.
        for (int i = 0; i < haul.size(); i++) markChest(serverLevel, haul.get(i), i == 0);
        // The marked route is visible before anyone walks it — waypoints in orange, patrol path
        // in line.
        highlightRoute(serverLevel, stack);

        BlockPos a = getPos1(stack);
        if (a == null) return;
        BlockPos b = getPos2(stack); // a single corner glows a wireframe unit cube
        highlightArea(serverLevel, a, b != null ? b : a);
    }

    private static final Vector3f C_ROUTE = new Vector3f(1.0f, 0.62f, 0.1f);
    private static final Vector3f C_ROUTE1 = new Vector3f(1.0f, 0.95f, 0.35f);

    /**
     * Draws the marked route: a pillar per waypoint (point #1 taller and in pale gold) and a
     * particle line through the legs.
     */
    private void highlightRoute(ServerLevel level, ItemStack stack) {
        List<BlockPos> pts = getRoute(stack);
        if (pts.isEmpty()) return;
        DustParticleOptions dust = new DustParticleOptions(C_ROUTE, 1.4f);
        DustParticleOptions first = new DustParticleOptions(C_ROUTE1, 1.8f);
        // Waypoint pillars: a short column of dots above each point.
        for (int i = 0; i < pts.size(); i++) {
            BlockPos p = pts.get(i);
            // Pillars start one block above the point, so they stand over the clicked block.
            double cx = p.m_123341_() + 0.5, cy = p.m_123342_() + 1.0, cz = p.m_123343_() + 0.5;
            DustParticleOptions o = i == 0 ? first : dust;
            for (double dy = 0; dy <= (i == 0 ? 2.0 : 1.2); dy += 0.4)
                level.m_8767_(o, cx, cy + dy, cz, 1, 0, 0, 0, 0);
        }
        // Legs: dots between consecutive points, and back to the first if the route loops.
        if (pts.size() < 2) return;
        boolean loops = PatrolRoute.loopsIn(stack.m_41783_());
        // A looping route gets a closing leg back to point #1: three points give three legs
        // instead of two.
        int legs = loops ? pts.size() : pts.size() - 1;
        for (int i = 0; i < legs; i++) {
            BlockPos a = pts.get(i), b = pts.get((i + 1) % pts.size());
            // Dot count scales with the horizontal leg length, between 2 and 24 — a straight line of dust.
            double ax = a.m_123341_() + 0.5, ay = a.m_123342_() + 0.6, az = a.m_123343_() + 0.5;
            double bx = b.m_123341_() + 0.5, by = b.m_123342_() + 0.6, bz = b.m_123343_() + 0.5;
            // Only horizontal distance counts, so a steep leg gets as few dots as its flat span.
            double len = Math.sqrt((bx - ax) * (bx - ax) + (bz - az) * (bz - az));
            // The length is truncated and clamped: a 10.7-block leg gets 10. Because d starts at 1
            // and stops before dots, 9 dots are drawn, and the endpoints, already marked by
            // pillars, are skipped.
            int dots = (int) Math.max(2, Math.min(24, len));
            for (int d = 1; d < dots; d++) {
                double t = d / (double) dots;
                level.m_8767_(dust, ax + (bx - ax) * t, ay + (by - ay) * t,
                        az + (bz - az) * t, 1, 0, 0, 0, 0);
            }
        }
    }

    private static final Vector3f C_SUPPLY = new Vector3f(0.13f, 0.85f, 0.2f);
    private static final Vector3f C_OUTPUT = new Vector3f(0.72f, 0.32f, 1.0f);

    /** While set, block clicks place route points instead of zone corners; Shift drops the last one. */
    private static final String TAG_ROUTE_MARK = "IWORouteMarking";

    /** A turning ring of six dots over the chest plus one above it — green for supply, purple otherwise. */
    private void markChest(ServerLevel level, BlockPos pos, boolean supply) {
        double cx = pos.m_123341_() + 0.5, cy = pos.m_123342_() + 1.1, cz = pos.m_123343_() + 0.5;
        DustParticleOptions dust = new DustParticleOptions(supply ? C_SUPPLY : C_OUTPUT, 1.6f);
        for (int i = 0; i < 6; i++) {
            // This is called only every 10 ticks, so game time / 10 turns the ring by one radian
            // per draw. The six dots sit 60 degrees apart.
            double angle = (level.m_46467_() / 10.0 + i * Math.PI / 3) % (Math.PI * 2);
            level.m_8767_(dust, cx + Math.cos(angle) * 0.45, cy, cz + Math.sin(angle) * 0.45, 1, 0, 0, 0, 0);
        }
        level.m_8767_(dust, cx, cy + 0.6, cz, 1, 0, 0, 0, 0);
    }

    private static final Vector3f C_ZONE = new Vector3f(0.1f, 0.72f, 1.0f);

    /** Bright wireframe of the marked cuboid.
     *  (Particle spacing tracks the largest side so big zones don't turn into smoke.) */
    private void highlightArea(ServerLevel level, BlockPos a, BlockPos b) {
        double minX = Math.min(a.m_123341_(), b.m_123341_()), minY = Math.min(a.m_123342_(), b.m_123342_()), minZ = Math.min(a.m_123343_(), b.m_123343_());
        // The +1 takes the far faces to the outer edge of the corner blocks, so a single block
        // gets a unit cube drawn around it.
        double maxX = Math.max(a.m_123341_(), b.m_123341_()) + 1, maxY = Math.max(a.m_123342_(), b.m_123342_()) + 1, maxZ = Math.max(a.m_123343_(), b.m_123343_()) + 1;
        double span = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
        // Dots are at least 0.5 apart. Beyond a 20-block span the spacing grows so each edge keeps
        // about 40 points; a 100-block side spaces them 2.5 apart.
        double step = Math.max(0.5, span / 40.0);
        for (double y = minY; y <= maxY; y += step) {
            spawn(level, minX, y, minZ);
            spawn(level, minX, y, maxZ);
            spawn(level, maxX, y, minZ);
            spawn(level, maxX, y, maxZ);
        }
        for (double x = minX; x <= maxX; x += step) {
            spawn(level, x, minY, minZ);
            spawn(level, x, minY, maxZ);
            spawn(level, x, maxY, minZ);
            spawn(level, x, maxY, maxZ);
        }
        for (double z = minZ; z <= maxZ; z += step) {
            spawn(level, minX, minY, z);
            spawn(level, minX, maxY, z);
            spawn(level, maxX, minY, z);
            spawn(level, maxX, maxY, z);
        }
    }

    private void spawn(ServerLevel level, double x, double y, double z) {
        level.m_8767_(new DustParticleOptions(C_ZONE, 1.4f), x, y, z, 1, 0, 0, 0, 0);
    }

    private static void setPos1(ItemStack stack, BlockPos pos) {
        // Stored as a packed long and read back by the matching getter; both corners use the same
        // encoding.
        stack.m_41784_().m_128356_(TAG_POS1, pos.m_121878_());
    }

    private static void setPos2(ItemStack stack, BlockPos pos) {
        stack.m_41784_().m_128356_(TAG_POS2, pos.m_121878_());
    }

    private static BlockPos getPos1(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_POS1) ? BlockPos.m_122022_(tag.m_128454_(TAG_POS1)) : null;
    }

    private static BlockPos getPos2(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_POS2) ? BlockPos.m_122022_(tag.m_128454_(TAG_POS2)) : null;
    }

    // ------------------------------------------------------------------
    //  Route points — ordered waypoints handed over as a patrol.
    // ------------------------------------------------------------------

    public static boolean isMarkingRoute(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        return t != null && t.m_128471_(TAG_ROUTE_MARK);
    }

    public static void setMarkingRoute(ItemStack stack, boolean on) {
        // Turning marking off removes the key rather than storing false; a missing key reads as
        // not marking.
        if (on) stack.m_41784_().m_128379_(TAG_ROUTE_MARK, true);
        else if (stack.m_41782_()) stack.m_41783_().m_128473_(TAG_ROUTE_MARK);
    }

    public static List<BlockPos> getRoute(ItemStack stack) {
        return PatrolRoute.read(stack.m_41783_());
    }

    public static void setRoute(ItemStack stack, List<BlockPos> pts) {
        PatrolRoute.write(stack.m_41784_(), pts);
    }

    /** Appends a point at {@code pos} (consecutive duplicates ignored — a double click walks
     *  nowhere). Returns the new length, or -1 if the cap of 8 stopped it. */
    public static int appendRoutePoint(ItemStack stack, BlockPos pos) {
        List<BlockPos> pts = new ArrayList<>(getRoute(stack));
        // The cap is checked first, so on a full route even a repeat of the last point returns -1.
        if (pts.size() >= 8) return -1;
        // Only a repeat of the last point is dropped; A, B, A is a valid route.
        if (!pts.isEmpty() && pts.get(pts.size() - 1).equals(pos)) return pts.size();
        pts.add(pos);
        setRoute(stack, pts);
        return pts.size();
    }

    /** Drops the most recent point (the undo of {@link #appendRoutePoint}). */
    public static int dropLastRoutePoint(ItemStack stack) {
        List<BlockPos> pts = new ArrayList<>(getRoute(stack));
        // An empty route returns 0 without writing anything to the stack.
        if (pts.isEmpty()) return 0;
        pts.remove(pts.size() - 1);
        setRoute(stack, pts);
        return pts.size();
    }

    private static void clearSelection(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // No tag means nothing is marked, and returning here avoids creating an empty tag.
        if (tag == null) return;
        tag.m_128473_(TAG_POS1);
        tag.m_128473_(TAG_POS2);
    }

    // ------------------------------------------------------------------
    //  Supply and output chests.
    // ------------------------------------------------------------------

    /** Stores the SUPPLY chest. */
    private static void setSupplyChest(ItemStack stack, BlockPos pos) {
        stack.m_41784_().m_128356_(TAG_SUPPLY_CHEST, pos.m_121878_());
    }

    /** Marks the OUTPUT chest — where the mimic's gathered loot gets dumped; {@code null} clears it. */
    private static void setOutputChest(ItemStack stack, BlockPos pos) {
        // Clearing never creates a tag on an unmarked stack.
        if (pos == null) { if (stack.m_41783_() != null) stack.m_41783_().m_128473_(TAG_OUTPUT_CHEST); return; }
        stack.m_41784_().m_128356_(TAG_OUTPUT_CHEST, pos.m_121878_());
    }

    /** Marked OUTPUT chest, or {@code null}. */
    public static BlockPos getOutputChestExternal(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_OUTPUT_CHEST) ? BlockPos.m_122022_(tag.m_128454_(TAG_OUTPUT_CHEST)) : null;
    }

    // ------------------------------------------------------------------
    //  The haul route: chests in the order they were marked.
    // ------------------------------------------------------------------

    /** Marked HAUL route chests in marking order (first = source). */
    public static List<BlockPos> getHaulChestsExternal(ItemStack stack) {
        List<BlockPos> out = new ArrayList<>();
        CompoundTag t = stack.m_41783_();
        // This always returns a new list, so callers may change it freely; changes only stick
        // through setHaulChests.
        if (t == null || !t.m_128441_(TAG_HAUL_CHESTS)) return out;
        for (long v : t.m_128467_(TAG_HAUL_CHESTS)) out.add(BlockPos.m_122022_(v));
        return out;
    }

    public static void setHaulChests(ItemStack stack, List<BlockPos> chests) {
        long[] raw = new long[chests.size()];
        for (int i = 0; i < chests.size(); i++) raw[i] = chests.get(i).m_121878_();
        // The whole array is replaced. An empty list stores an empty array, which reads back as no
        // chests.
        stack.m_41784_().m_128388_(TAG_HAUL_CHESTS, raw);
    }

    // ------------------------------------------------------------------
    //  Sleeping spots (clicked beds).
    // ------------------------------------------------------------------

    /**
     * The foot half of the bed under the cursor: a click on the head resolves to the foot
     * behind it, anything else stays where it was clicked.
     */
    private static BlockPos bedFoot(Level level, BlockPos clicked) {
        BlockState s = level.m_8055_(clicked);
        // Only a head half is moved: one step opposite its facing reaches the foot. If that block
        // is no longer a bed, the clicked block is kept.
        if (s.m_60734_() instanceof BedBlock && s.m_61143_(BedBlock.f_49440_)
                == BedPart.HEAD) {
            BlockPos other = clicked.m_121945_(s.m_61143_(HorizontalDirectionalBlock.f_54117_).m_122424_());
            if (level.m_8055_(other).m_204336_(BlockTags.f_13038_)) return other;
        }
        return clicked.m_7949_();
    }

    public static void setBedMark(ItemStack stack, BlockPos pos) {
        if (pos == null) { if (stack.m_41783_() != null) stack.m_41783_().m_128473_(TAG_BED); return; }
        stack.m_41784_().m_128356_(TAG_BED, pos.m_121878_());
    }

    @javax.annotation.Nullable
    public static BlockPos getBedMark(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        return t != null && t.m_128441_(TAG_BED) ? BlockPos.m_122022_(t.m_128454_(TAG_BED)) : null;
    }

    // ------------------------------------------------------------------
    //  Read/write API for other classes.
    // ------------------------------------------------------------------

    public static void setSupplyChestExternal(ItemStack stack, BlockPos pos) {
        if (pos == null) { if (stack.m_41783_() != null) stack.m_41783_().m_128473_(TAG_SUPPLY_CHEST); return; }
        setSupplyChest(stack, pos);
    }

    public static void setOutputChestExternal(ItemStack stack, BlockPos pos) {
        setOutputChest(stack, pos);
    }

    /** Marked SUPPLY chest, or {@code null}. */
    public static BlockPos getSupplyChestExternal(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_SUPPLY_CHEST) ? BlockPos.m_122022_(tag.m_128454_(TAG_SUPPLY_CHEST)) : null;
    }

    public static BlockPos getPos1External(ItemStack stack) { return getPos1(stack); }
    public static BlockPos getPos2External(ItemStack stack) { return getPos2(stack); }

    public static void setPos1External(ItemStack stack, BlockPos pos) { setPos1(stack, pos); }
    public static void setPos2External(ItemStack stack, BlockPos pos) { setPos2(stack, pos); }

    public static void clearSelectionExternal(ItemStack stack) { clearSelection(stack); }

    /** The block IDs the wand's filter carries. */
    public static List<String> getFilterBlocksExternal(ItemStack stack) {
        List<String> out = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_FILTER_BLOCKS)) return out;
        // 8 = string tag type
        var list = tag.m_128437_(TAG_FILTER_BLOCKS, 8);
        for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
        return out;
    }

    /** Replaces the whole filter at once. */
    public static void setFilterBlocksExternal(ItemStack stack, List<String> ids) {
        ListTag list = new ListTag();
        for (String id : ids) list.add(StringTag.m_129297_(id));
        stack.m_41784_().m_128365_(TAG_FILTER_BLOCKS, list);
    }

    /** True when the filter reads as a blacklist ("don't touch") instead of a whitelist. */
    public static boolean isFilterBlacklistExternal(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(TAG_FILTER_BLACKLIST);
    }

    public static void setFilterBlacklistExternal(ItemStack stack, boolean on) {
        // This stores false explicitly rather than removing the key; both read as a whitelist.
        stack.m_41784_().m_128379_(TAG_FILTER_BLACKLIST, on);
    }

    /**
     * Adds the block to the filter, or removes it when it's already there.
     */
    public static void toggleFilterBlockExternal(ItemStack stack, String blockId) {
        List<String> ids = getFilterBlocksExternal(stack);
        // Toggling twice with the same ID leaves the filter as it was; the list is rewritten whole
        // each time.
        if (ids.contains(blockId)) ids.remove(blockId); else ids.add(blockId);
        ListTag list = new ListTag();
        for (String id : ids) list.add(StringTag.m_129297_(id));
        stack.m_41784_().m_128365_(TAG_FILTER_BLOCKS, list);
    }

    /** Wipes the whole filter (blocks + list mode). */
    public static void clearFilterExternal(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return;
        // Without the flag, the filter reads as a whitelist again.
        tag.m_128473_(TAG_FILTER_BLOCKS);
        tag.m_128473_(TAG_FILTER_BLACKLIST);
    }

    private static int countBlocks(BlockPos a, BlockPos b) {
        // A zone with only corner A counts as one block.
        if (b == null) return 1;
        int dx = Math.abs(a.m_123341_() - b.m_123341_()) + 1;
        int dy = Math.abs(a.m_123342_() - b.m_123342_()) + 1;
        int dz = Math.abs(a.m_123343_() - b.m_123343_()) + 1;
        return dx * dy * dz;
    }

    private static String fmt(BlockPos p) {
        return p.m_123341_() + ", " + p.m_123342_() + ", " + p.m_123343_();
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.insanitywithothers.mimic_command_wand_item.mode",
                Component.m_237115_(getMode(stack).title())));
        tooltip.add(Component.m_237115_("tooltip.insanitywithothers.mimic_command_wand_item.0"));
        tooltip.add(Component.m_237115_("tooltip.insanitywithothers.mimic_command_wand_item.1"));
        tooltip.add(Component.m_237115_("tooltip.insanitywithothers.mimic_command_wand_item.2"));
        tooltip.add(Component.m_237115_("tooltip.insanitywithothers.mimic_command_wand_item.3"));
        tooltip.add(Component.m_237115_("tooltip.insanitywithothers.mimic_command_wand_item.4"));
        // Corner B alone is not shown, matching the handover, which needs corner A.
        BlockPos p1 = getPos1(stack);
        if (p1 != null) {
            BlockPos p2 = getPos2(stack);
            tooltip.add(p2 != null
                    ? Component.m_237110_("tooltip.insanitywithothers.wand.corners_ab", fmt(p1), fmt(p2))
                    : Component.m_237110_("tooltip.insanitywithothers.wand.corner_a_only", fmt(p1)));
        }
        BlockPos sc = getSupplyChestExternal(stack);
        if (sc != null) tooltip.add(Component.m_237110_("tooltip.insanitywithothers.wand.supply_at", fmt(sc)));
        BlockPos oc = getOutputChestExternal(stack);
        if (oc != null) tooltip.add(Component.m_237110_("tooltip.insanitywithothers.wand.output_at", fmt(oc)));
    }
}
