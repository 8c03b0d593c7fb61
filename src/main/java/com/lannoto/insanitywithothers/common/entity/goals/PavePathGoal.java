package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Lays a road of converted tiles from the NPC's house toward a target, one tile at a time, with
 * lights beside it. It uses a shovel from the inventory and returns it on stop.
 */
public class PavePathGoal extends Goal {
    private final PlayerMimic npc;

    private static final int  PLACE_INTERVAL  = 5;      // ticks between tiles: a stroll, not a sprint
    private static final int  PATH_COOLDOWN   = 2400;    // ~2 min before trying again
    private static final int  MAX_TILES       = 28;      // one stroll per trigger; a longer road takes a few
    private static final int  LAMP_INTERVAL   = 6;       // a lamp every Nth tile
    /**
     * 6.25 is 2.5 squared, compared against horizontal squared distance only.
     */
    private static final double REACH_SQ      = 6.25;    // place within ~2.5 m of the cursor

    private BlockPos target = null;     // where we're walking toward
    private BlockPos current = null;    // the next tile to place
    private int tilesPaved = 0;
    private int sinceLamp = 0;
    private int placeTimer = 0;
    private int cooldown = 0;
    private int stuck = 0;

    public PavePathGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Counted down only while this check is polled.
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.isCaptive()) return false;
        if (!npc.hasHouse()) return false;
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel l)) return false;
        if (isNight(l)) return false;
        if (!hasShovel()) return false;
        // Cheap checks come first because choosing a target scans factions and nearby entities.
        target = chooseTarget(l);
        if (target == null) return false;
        // If the first step from the house isn't pavable ground, the goal doesn't start.
        current = firstTileToward(l, npc.getHousePos(), target);
        return current != null;
    }

    @Override
    public boolean m_8045_() {
        // MAX_TILES caps one run. A longer road needs another start after PATH_COOLDOWN.
        return current != null && target != null && tilesPaved < MAX_TILES
                && !npc.isCaptive() && !npc.isBuildingHouse() && !npc.isUpgradingHouse();
    }

    @Override
    public void m_8056_() {
        tilesPaved = 0;
        // The first tile bumps sinceLamp to 7, over the interval, so a light is tried at once. A
        // failed try leaves the counter high, so one is retried on every tile until it succeeds.
        sinceLamp = LAMP_INTERVAL;   // place the first lamp early, then every Nth
        placeTimer = 0;
        stuck = 0;
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        // Runs on every stop, so the shovel goes back even when the run is cut short.
        returnShovel();
        target = null;
        current = null;
        cooldown = PATH_COOLDOWN;
    }

    @Override
    public void m_8037_() {
        // The stretch ends at a squared distance of 2 or less, meaning within one diagonal step
        // (1² + 1²) of the target.
        if (!(npc.m_9236_() instanceof ServerLevel l) || current == null) return;

        // Done with this stretch?
        if (horizDistSq(current, target) <= 2) { current = null; return; }

        // Walk to the next tile; once in reach, stand and pave it.
        double d = horizDistSq(npc.m_20183_(), current);
        if (d > REACH_SQ) {
            npc.m_21563_().m_24946_(current.m_123341_() + 0.5, current.m_123342_(), current.m_123343_() + 0.5);
            if (!npc.m_21573_().m_26572_())
                npc.m_21573_().m_26519_(current.m_123341_() + 0.5, npc.m_20183_().m_123342_(), current.m_123343_() + 0.5, 1.0);
            // After 120 ticks out of reach, the tile is skipped. advance may return null there,
            // which ends the run.
            if (++stuck > 120) { current = advance(l, current); stuck = 0; }
            return;
        }
        stuck = 0;
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(current.m_123341_() + 0.5, current.m_123342_(), current.m_123343_() + 0.5);
        equipShovel(l);

        // A tile goes down on every 5th in-reach tick, with swings sent on counts 2 and 4.
        placeTimer++;
        if (placeTimer < PLACE_INTERVAL) {
            if (placeTimer % 2 == 0) sendSwing(l);   // a little scraping motion between tiles
            return;
        }
        placeTimer = 0;

        paveTile(l, current);
        if (++sinceLamp >= LAMP_INTERVAL && placeLamp(l, current)) sinceLamp = 0;
        tilesPaved++;
        // A null cursor ends the run through m_8045_.
        current = advance(l, current);
        if (current == null && tilesPaved > 0)
            IWOMod.LOGGER.info("[PlayerMimic] {} paved a path stretch ({} tiles)", npc.getLogName(), tilesPaved);
    }

    /** Turn a tile into path: clear replaceable growth above it, convert the tile if it's suitable
     *  ground, and wear our shovel. */
    private void paveTile(ServerLevel l, BlockPos tile) {
        BlockPos above = tile.m_7494_();
        BlockState aboveSt = l.m_8055_(above);
        // The block above is cleared only when both state checks pass.
        if (!aboveSt.m_60795_() && aboveSt.m_247087_()) l.m_46961_(above, false);
        BlockState s = l.m_8055_(tile);
        // Only matching ground is converted and wears the shovel. The swing is sent either way.
        if (s.m_60713_(Blocks.f_50440_) || s.m_204336_(BlockTags.f_144274_)) {
            l.m_5594_(null, tile, Blocks.f_152481_.m_49966_().m_60827_().m_56777_(),
                    SoundSource.BLOCKS, 0.7f, 1.0f);   // a quiet placement thump
            l.m_7731_(tile, Blocks.f_152481_.m_49966_(), 3);
            damageShovel();
        }
        sendSwing(l);
    }

    /** Place a light beside this tile, on top of a sturdy neighbouring block, using whichever of
     *  the two light items we carry (the first is preferred). Returns true if one went down. */
    private boolean placeLamp(ServerLevel l, BlockPos tile) {
        // The first item is used while any is carried. The second is the fallback.
        Item lamp = npc.getInventory() != null && npc.getInventory().count(Items.f_42778_) > 0
                ? Items.f_42778_
                : (npc.getInventory() != null && npc.getInventory().count(Items.f_42000_) > 0 ? Items.f_42000_ : null);
        if (lamp == null) return false;
        // Sides are tried in this fixed order, and the light goes on the first side that fits.
        for (Direction dir : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST }) {
            BlockPos base = tile.m_121945_(dir);
            BlockPos lampPos = base.m_7494_();
            if (l.m_8055_(base).m_60783_(l, base, Direction.UP) && l.m_8055_(lampPos).m_60795_()) {
                BlockState ls = (lamp == Items.f_42778_)
                        ? Blocks.f_50681_.m_49966_() : Blocks.f_50081_.m_49966_();
                l.m_7731_(lampPos, ls, 3);
                // One item is consumed only after a light is actually placed.
                npc.getInventory().consume(lamp, 1);
                return true;
            }
        }
        return false;
    }

    /** Step the cursor one tile toward the target along the axis it most needs (keeps roads
     *  straight instead of diagonal). Returns null at the target or on ground it can't pave. */
    private BlockPos advance(ServerLevel l, BlockPos from) {
        int dx = target.m_123341_() - from.m_123341_();
        int dz = target.m_123343_() - from.m_123343_();
        if (dx == 0 && dz == 0) return null;
        int sx = 0, sz = 0;
        // Example: dx 5, dz -3 steps +x. Ties go to x, so roads come out as straight runs that
        // turn once instead of diagonals.
        if (Math.abs(dx) >= Math.abs(dz)) sx = Integer.signum(dx); else sz = Integer.signum(dz);
        // Takes the top of the neighbouring column and then one block down, so the cursor is the
        // surface block itself.
        BlockPos next = l.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                from.m_7918_(sx, 0, sz)).m_7495_();
        // Only pave land, not water or floating leaves.
        BlockState s = l.m_8055_(next);
        if (s.m_60713_(Blocks.f_50440_) || s.m_204336_(BlockTags.f_144274_) || s.m_60713_(Blocks.f_152481_)
                || s.m_60713_(Blocks.f_49992_) || s.m_60713_(Blocks.f_49994_)) return next;
        return null;
    }

    private BlockPos firstTileToward(ServerLevel l, BlockPos house, BlockPos dst) {
        // The first tile is one step from the surface block of the house column, never that block
        // itself.
        return advance(l, l.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, house).m_7495_());
    }

    /** Where to lay a road: sometimes a nearby non-rival faction's home, else our faction home,
     *  else the nearest house of a friend. */
    private BlockPos chooseTarget(ServerLevel l) {
        BlockPos home = npc.getHousePos();
        FactionManager mgr = FactionManager.get(l);
        Faction mine = mgr.getFactionOf(npc.m_20148_());
        if (mine != null && mine.hasHome()) {
            long[] h = mine.getHome();
            BlockPos center = new BlockPos((int) h[0], (int) h[1], (int) h[2]);
            // Now and then: a road to a nearby non-rival faction's home.
            if (npc.m_217043_().m_188501_() < 0.3f) {
                for (Faction other : mgr.getAllFactions()) {
                    if (other.getId().equals(mine.getId()) || !other.hasHome()) continue;
                    if (mine.isRival(other.getId())) continue;
                    long[] oh = other.getHome();
                    BlockPos t = new BlockPos((int) oh[0], (int) oh[1], (int) oh[2]);
                    if (home.m_123331_(t) < 40_000) return t;   // ~200 blocks
                }
            }
            if (home.m_123331_(center) > 9) return center;   // not already there
        }
        PlayerMimic bestFriend = null; double best = Double.MAX_VALUE;
        // Friendship counts in either direction. Candidates come from a box grown by 64 around the
        // NPC.
        for (PlayerMimic other : l.m_6443_(PlayerMimic.class, npc.m_20191_().m_82400_(64),
                m -> m != npc && m.m_6084_() && m.hasHouse())) {
            if (!npc.getRelations().isFriend(other.m_20148_()) && !other.getRelations().isFriend(npc.m_20148_())) continue;
            double dd = home.m_123331_(other.getHousePos());
            if (dd > 16 && dd < best) { best = dd; bestFriend = other; }  // far enough to be worth a road
        }
        return bestFriend != null ? bestFriend.getHousePos() : null;
    }

    // ── the shovel in hand ───────────────────────────────────────────────────

    private boolean hasShovel() {
        if (npc.m_21205_().m_41720_() instanceof ShovelItem) return true;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_41720_() instanceof ShovelItem) return true;
        return false;
    }

    private void equipShovel(ServerLevel l) {
        if (npc.m_21205_().m_41720_() instanceof ShovelItem) return;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41720_() instanceof ShovelItem) {
                // The copy goes to the hand and the slot takes whatever was held before, so the
                // shovel is never in both places.
                ItemStack held = npc.m_21205_();
                npc.m_8061_(EquipmentSlot.MAINHAND, inv.m_8020_(i).m_41777_());
                inv.m_6836_(i, held);
                broadcastEquip(l, npc.m_21205_());
                return;
            }
        }
    }

    private void returnShovel() {
        ItemStack main = npc.m_21205_();
        if (main.m_41720_() instanceof ShovelItem) {
            MimicInventory inv = npc.getInventory();
            ItemStack rest = ItemStack.f_41583_;
            if (inv != null) rest = inv.m_19173_(main.m_41777_());   // put it back in the inventory
            // The main hand keeps only what did not fit back; anything else held stays.
            npc.m_8061_(EquipmentSlot.MAINHAND, rest);
            if (npc.m_9236_() instanceof ServerLevel l) broadcastEquip(l, rest);
        }
    }

    /** Wear the shovel a little per tile. */
    private void damageShovel() {
        ItemStack s = npc.m_21205_();
        if (s.m_41720_() instanceof ShovelItem) {
            // The callback empties the main hand.
            s.m_41622_(1, npc, e -> e.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_));
        }
    }

    // ── visuals ──────────────────────────────────────────────────────────────

    private void broadcastEquip(ServerLevel l, ItemStack item) {
        ClientboundSetEquipmentPacket pkt = new ClientboundSetEquipmentPacket(
                npc.m_19879_(), List.of(Pair.of(EquipmentSlot.MAINHAND, item)));
        // Only players in this level within a squared distance of 4096 (64 blocks) get the packet.
        for (ServerPlayer sp : l.m_7654_().m_6846_().m_11314_())
            if (sp.m_9236_() == l && sp.m_20280_(npc) < 4096) sp.f_8906_.m_9829_(pkt);
    }

    private void sendSwing(ServerLevel l) {
        ClientboundAnimatePacket pkt = new ClientboundAnimatePacket(npc, 0);   // 0 = main-hand swing
        for (ServerPlayer sp : l.m_7654_().m_6846_().m_11314_())
            if (sp.m_9236_() == l && sp.m_20280_(npc) < 4096) sp.f_8906_.m_9829_(pkt);
    }

    private static double horizDistSq(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_(), dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    private boolean isNight(ServerLevel l) {
        // The modulo makes the result depend only on the time within a 24000-tick cycle, not on
        // how many cycles have passed.
        return l.m_46468_() % 24000L >= 12541L;
    }
}
