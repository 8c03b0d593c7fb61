package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;

/**
 * Lighting the zone — with the mimic's own torches.
 *
 * <h3>Standalone handbook</h3>
 * <ul>
 *   <li><b>Standing:</b> every grid spot — spaced {@value #SPACING} blocks
 *       across the build area, on the topmost solid ground of its column — that
 *       reads block light under {@value #DARK} and can hold a torch gets one.</li>
 *   <li><b>Mechanism:</b> nearest spot first; walk within reach, place a torch,
 *       move on. Spots that cannot be reached in time are skipped. The area is
 *       rescanned periodically.</li>
 *   <li><b>Completion / returns:</b> the grid is clean; with no torches left the
 *       mimic walks to its supply chest, and tells its employer when the chest is
 *       missing or out of torches.</li>
 *   <li><b>Edge cases:</b> only FREE_WILL and GATHER light the zone; FOLLOW
 *       lights its path and MINE lights where it stands; captives never; an area
 *       with too many grid columns is refused and reported.</li>
 * </ul>
 */
public class HiredLightZoneGoal extends Goal {

    private static final String LIGHT_KEY = "IWOLightZone";

    // Distance between torch columns on the grid.
    private static final int SPACING = 6;
    /**
     * Block-light threshold: 0–7 is dark and wants a torch, while 8 or more counts as lit.
     * lightWhereItStands uses it too.
     */
    private static final int DARK = 8;
    /**
     * Also the vertical padding for flat areas. The 16.0 distance limits in this class equal REACH
     * * REACH (4 * 4).
     */
    private static final int REACH = 4;
    /** Most spots collected per scan. */
    private static final int MAX_SPOTS = 128;
    /** Areas with more grid columns than this are refused as too big. */
    private static final int MAX_COLUMNS = 4096;
    /**
     * A rescan replaces the whole spot list and re-sorts it from the mimic's current position.
     */
    private static final int RESCAN_TICKS = 300;
    /**
     * This counts down even while walking, so a torch may go down on the first tick in reach.
     */
    private static final int PLACE_COOLDOWN = 8;
    /**
     * Counted down only while the goal ticks.
     */
    private static final int TELL_COOLDOWN = 200;
    private static final int STUCK_TICKS = 200;
    /**
     * How many blocks out, in each horizontal direction, lightWhereItStands tries.
     */
    private static final int PATH_REACH = 2;

    private final PlayerMimic npc;
    private final List<BlockPos> spots = new ArrayList<>();
    private int rescanIn;
    private int placeCooldown;
    private int tellCooldown;
    private int stuckTicks;

    public HiredLightZoneGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claims movement and looking, so goals needing the same flags cannot run alongside.
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    // ---- the order, for the button -------------------------------------------

    /** The persistent lighting toggle. */
    public static boolean wanted(PlayerMimic npc) {
        return npc.getPersistentData().m_128471_(LIGHT_KEY);
    }

    public static void setWanted(PlayerMimic npc, boolean on) {
        npc.getPersistentData().m_128379_(LIGHT_KEY, on);
    }

    // ---- the order sheet -----------------------------------------------------

    /** Orders under which the zone gets lit. */
    public static boolean orderAllows(HireOrder order) {
        return order == HireOrder.FREE_WILL || order == HireOrder.GATHER;
    }

    /** FOLLOW lights the path it walks. */
    public static boolean orderLightsThePath(HireOrder order) {
        return order == HireOrder.FOLLOW;
    }

    /** MINE lights only where it stands. */
    public static boolean orderLightsItself(HireOrder order) {
        return order == HireOrder.MINE;
    }

    /** Orders that use torches from the inventory. */
    public static boolean orderUsesTorches(HireOrder order) {
        // True for FREE_WILL, GATHER and FOLLOW; MINE is not included.
        return orderAllows(order) || orderLightsThePath(order);
    }

    // ---- goal ----------------------------------------------------------------

    private boolean ordered() {
        return npc.isHired()
                && wanted(npc)
                && orderAllows(npc.getHireOrder())
                && npc.getHireBuildMarker() != null
                && npc.getHireAreaMax() != null;
    }

    @Override
    public boolean m_8036_() {
        if (npc.isCaptive() || !ordered()) {
            return false;
        }
        // Checked only before starting; a running goal stops only when ordered() fails or the
        // spots run out.
        if (npc.traitSkippingOrdersToday()) {
            return false;
        }
        if (npc.m_9236_() instanceof ServerLevel level) {
            // The scan fills spots for the first ticks. An area refused as too big leaves it
            // empty, so the goal does not start.
            scan(level);
            return !spots.isEmpty();
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        return ordered() && !spots.isEmpty();
    }

    @Override
    public void m_8056_() {
        // Reset so the scan just done by the start check is not repeated on the first tick.
        rescanIn = RESCAN_TICKS;
        stuckTicks = 0;
        IWOMod.LOGGER.info("[PlayerMimic] {} is lighting its zone — {} dark spot(s)",
                npc.getLogName(), spots.size());
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        spots.clear();
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (tellCooldown > 0) {
            tellCooldown--;
        }
        if (placeCooldown > 0) {
            placeCooldown--;
        }
        if (--rescanIn <= 0) {
            rescanIn = RESCAN_TICKS;
            scan(level);
        }
        if (spots.isEmpty()) {
            return;
        }

        // Restock comes before the spot checks. On a tick where restock returns true, the mimic
        // goes straight on to its spot.
        if (countTorches(npc) == 0) {
            if (!restock(level)) {
                return; // still walking to the chest, or no torches to get
            }
        }

        BlockPos next = spots.get(0);
        // Re-checked each tick because the world may have changed since the scan.
        if (!wantsTorch(level, next)) {
            // Already lit or no longer placeable; move on.
            spots.remove(0);
            stuckTicks = 0;
            return;
        }

        double dist = npc.m_20275_(next.m_123341_() + 0.5, next.m_123342_(), next.m_123343_() + 0.5);
        if (dist > 16.0) {
            npc.m_21563_().m_24946_(next.m_123341_() + 0.5, next.m_123342_() + 0.5, next.m_123343_() + 0.5);
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(next.m_123341_() + 0.5, next.m_123342_(), next.m_123343_() + 0.5, 1.0);
            }
            // Counts ticks spent out of reach of the head spot; it resets whenever a spot is
            // placed, dropped or reached.
            if (++stuckTicks > STUCK_TICKS) {
                spots.remove(0); // give up on a spot that cannot be reached
                stuckTicks = 0;
            }
            return;
        }

        npc.m_21573_().m_26573_();
        stuckTicks = 0;
        if (placeCooldown > 0) {
            return;
        }
        // If the inventory ran dry, place sets no torch, but the spot is still removed and the
        // cooldown still set.
        place(level, next);
        spots.remove(0);
        placeCooldown = PLACE_COOLDOWN;
    }

    // ---- light --------------------------------------------------------------

    private void scan(ServerLevel level) {
        spots.clear();
        List<BlockPos> found = darkSpots(level, npc, MAX_SPOTS);
        if (found == null) {
            tell(level, "chat.insanitywithothers.torches.too_big");
            return;
        }
        spots.addAll(found);
        // Nearest first from where the mimic stands now; the order changes only on the next scan.
        spots.sort(Comparator.comparingDouble(s ->
                npc.m_20275_(s.m_123341_() + 0.5, s.m_123342_() + 0.5, s.m_123343_() + 0.5)));
    }

    /**
     * The zone's dark places — one per {@value #SPACING}th column, above its
     * topmost solid block, that reads block light under {@value #DARK} and can
     * hold a torch. At most {@code max} spots are collected.
     *
     * <p>Null when the area has more than {@link #MAX_COLUMNS} grid columns.</p>
     */
    public static List<BlockPos> darkSpots(ServerLevel level, PlayerMimic npc, int max) {
        List<BlockPos> out = new ArrayList<>();

        BlockPos buildMarker = npc.getHireBuildMarker();
        BlockPos areaMax = npc.getHireAreaMax();
        if (buildMarker == null || areaMax == null) {
            return out;
        }

        int minX = Math.min(buildMarker.m_123341_(), areaMax.m_123341_());
        int maxX = Math.max(buildMarker.m_123341_(), areaMax.m_123341_());
        int minZ = Math.min(buildMarker.m_123343_(), areaMax.m_123343_());
        int maxZ = Math.max(buildMarker.m_123343_(), areaMax.m_123343_());
        int minY = Math.min(buildMarker.m_123342_(), areaMax.m_123342_());
        int maxY = Math.max(buildMarker.m_123342_(), areaMax.m_123342_());

        // A flat area gets some vertical room so the floor can be found.
        if (maxY - minY < REACH) {
            minY -= REACH;
            maxY += REACH;
        }

        // The first factor is long, so the product is long. Example: spans of 60 by 30 give (10 +
        // 1) * (5 + 1) = 66 columns. Spans of 383 by 383 give 64 * 64 = 4096 and pass; 384 by 384
        // give 65 * 65 = 4225 and are refused.
        long columns = ((long) (maxX - minX) / SPACING + 1) * ((maxZ - minZ) / SPACING + 1);
        if (columns > MAX_COLUMNS) {
            return null;
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Columns start half a spacing (3) in from the minimum corner, so with minX 0 they are x
        // 3, 9, 15 and so on. A span under 3 blocks on an axis has no column on it.
        for (int x = minX + SPACING / 2; x <= maxX; x += SPACING) {
            // The cap is checked only in the inner loop, so once it is reached the remaining x
            // passes add nothing.
            for (int z = minZ + SPACING / 2; z <= maxZ && out.size() < max; z += SPACING) {
                // Topmost solid ground at this column is the block the torch stands on.
                for (int y = maxY; y >= minY; y--) {
                    cursor.m_122178_(x, y, z);
                    // Only the first block from the top that passes the upward-face test is
                    // considered. If the space above it needs no torch, the column is dropped and
                    // lower floors are not searched.
                    if (level.m_8055_(cursor).m_60783_(level, cursor, Direction.UP)) {
                        BlockPos above = cursor.m_7494_();
                        if (wantsTorch(level, above)) {
                            out.add(above.m_7949_());
                        }
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static boolean wantsTorch(ServerLevel level, BlockPos pos) {
        // The spot must be air, read block light (not sky light) under DARK, and be able to hold
        // the block that placeTorch sets.
        if (!level.m_8055_(pos).m_60795_()) {
            return false;
        }
        if (level.m_45517_(LightLayer.BLOCK, pos) >= DARK) {
            return false;
        }
        return Blocks.f_50081_.m_49966_().m_60710_(level, pos);
    }

    private void place(ServerLevel level, BlockPos pos) {
        if (!takeOneTorch(npc)) {
            return; // the restock branch handles an empty inventory
        }
        placeTorch(level, npc, pos);
    }

    /** Place — the block, the sound, the swing. */
    private static void placeTorch(ServerLevel level, PlayerMimic npc, BlockPos p) {
        level.m_46597_(p, Blocks.f_50081_.m_49966_());
        level.m_5594_(null, p, SoundEvents.f_12635_, SoundSource.BLOCKS, 0.8F, 1.0F);
        npc.m_6674_(InteractionHand.MAIN_HAND);
    }

    /**
     * Lights the spot around the mimic when it stands in the dark: up to
     * {@value #PATH_REACH} blocks out to each side, nearest first, then where it
     * stands.
     *
     * @return whether a torch was placed.
     */
    public static boolean lightWhereItStands(ServerLevel level, PlayerMimic npc) {
        // Checking the count first avoids building candidates with nothing to place.
        if (countTorches(npc) == 0) {
            return false;
        }
        BlockPos at = npc.m_20183_();
        // Returns without placing when the mimic's own position already reads DARK or more, before
        // any neighbour is tried.
        if (level.m_46803_(at) >= DARK) {
            return false;
        }
        // Nine candidates: each horizontal direction at 1 then 2 blocks, then the mimic's own
        // block last. The first one passing every check gets the single torch.
        List<BlockPos> tries = new ArrayList<>();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int step = 1; step <= PATH_REACH; step++) {
                tries.add(at.m_5484_(d, step));
            }
        }
        tries.add(at);
        for (BlockPos p : tries) {
            if (!level.m_8055_(p).m_60795_()
                    || level.m_46803_(p) >= DARK
                    || !Blocks.f_50081_.m_49966_().m_60710_(level, p)) {
                continue;
            }
            if (!takeOneTorch(npc)) {
                return false;
            }
            placeTorch(level, npc, p);
            return true;
        }
        return false;
    }

    /**
     * Takes one stack of torches from the supply chest when the mimic is
     * already next to it.
     */
    public static boolean restockIfAtChest(ServerLevel level, PlayerMimic npc) {
        // Never walks. Returns false unless a chest is set, lies within 16.0, and holds a
        // container.
        BlockPos chest = npc.getHireSupplyChest();
        if (chest == null) {
            return false;
        }
        if (npc.m_20275_(chest.m_123341_() + 0.5, chest.m_123342_() + 0.5, chest.m_123343_() + 0.5) > 16.0) {
            return false;
        }
        if (!(level.m_7702_(chest) instanceof Container c)) {
            return false;
        }
        // Only the first slot holding torches is taken, as one whole stack, and that slot keeps
        // whatever did not fit.
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (s.m_150930_(Items.f_42000_)) {
                ItemStack rest = npc.getInventory().m_19173_(s.m_41777_());
                c.m_6836_(i, rest);
                c.m_6596_();
                level.m_5594_(null, chest, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.4F, 1.0F);
                return true;
            }
        }
        return false;
    }

    public static int countTorches(PlayerMimic npc) {
        MimicInventory inv = npc.getInventory();
        if (inv == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_150930_(Items.f_42000_)) {
                n += s.m_41613_();
            }
        }
        return n;
    }

    private static boolean takeOneTorch(PlayerMimic npc) {
        MimicInventory inv = npc.getInventory();
        if (inv == null) {
            return false;
        }
        // Uses the first torch stack found; a stack shrunk to nothing is replaced with the empty
        // stack.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_150930_(Items.f_42000_)) {
                continue;
            }
            s.m_41774_(1);
            if (s.m_41619_()) {
                inv.m_6836_(i, ItemStack.f_41583_);
            }
            return true;
        }
        return false;
    }

    /** Walks to the supply chest and takes a stack of torches; true once it has some. */
    private boolean restock(ServerLevel level) {
        BlockPos chest = npc.getHireSupplyChest();
        // An unset chest and a missing container both report no_chest; a chest without torches
        // reports out.
        if (chest == null) {
            tell(level, "chat.insanitywithothers.torches.no_chest");
            return false;
        }
        // There is no stuck counter here, so the mimic keeps walking to the chest while it has no
        // torches.
        if (npc.m_20275_(chest.m_123341_() + 0.5, chest.m_123342_() + 0.5, chest.m_123343_() + 0.5) > 16.0) {
            npc.m_21563_().m_24946_(chest.m_123341_() + 0.5, chest.m_123342_() + 0.5, chest.m_123343_() + 0.5);
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(chest.m_123341_() + 0.5, chest.m_123342_(), chest.m_123343_() + 0.5, 1.0);
            }
            return false;
        }
        npc.m_21573_().m_26573_();
        if (!(level.m_7702_(chest) instanceof Container c)) {
            tell(level, "chat.insanitywithothers.torches.no_chest");
            return false;
        }
        boolean took = false;
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (s.m_150930_(Items.f_42000_)) {
                ItemStack rest = npc.getInventory().m_19173_(s.m_41777_());
                c.m_6836_(i, rest);
                took = true;
                break;
            }
        }
        if (took) {
            c.m_6596_();
            level.m_5594_(null, chest, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.4F, 1.0F);
            return true;
        }
        tell(level, "chat.insanitywithothers.torches.out");
        return false;
    }

    private void tell(ServerLevel level, String key) {
        // The cooldown is set even when the employer is not in this level, so that message is lost
        // and later ones wait.
        if (tellCooldown > 0 || npc.getEmployerId() == null) {
            return;
        }
        tellCooldown = TELL_COOLDOWN;
        Player player = level.m_46003_(npc.getEmployerId());
        if (player != null) {
            player.m_5661_(
                    Component.m_237110_(key, npc.getBaseName()), true);
        }
    }
}
