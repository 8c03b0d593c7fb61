package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.DigJob;
import com.lannoto.insanitywithothers.common.entity.social.CaptiveState;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.village.FactionWalls;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class PrisonerGoal extends Goal {
    private final PlayerMimic npc;
    private static final double LEASH_RADIUS = 20.0;
    private BlockPos captorHome = null;
    private BlockPos workTarget = null;
    private int workTimer = 0;
    private static final int WORK_INTERVAL = 40;
    private int distressTimer = 0;
    private static final int DISTRESS_RATE = 100;

    /** Distance from the cell spot that counts as being inside it. */
    private static final double INSIDE = 2.0;
    /** Distance at which a prisoner stops closing on its escort. */
    private static final double FOLLOW = 3.0;
    /** Beyond this distance an escort counts as lost. */
    private static final double LOST_ESCORT = 32.0;
    /** Ticks between re-aiming the path to the escort. */
    private static final int FOLLOW_REPATH = 40;

    /**
     * Holds the block being broken across ticks. It is cancelled whenever the target is dropped or
     * left.
     */
    private final DigJob dig = new DigJob();

    /** Blocks cut for the captor so far; paces the progress log. */
    private int hauled = 0;

    /** Ticks to wait before looking for new work again, when there is none.
     *  Without this an idle NPC runs the block scan on every tick. */
    private int searchWait = 0;

    /** Counts repeated complaints so their log line is only written now and then. */
    private int mutters = 0;

    /** Ticks without closing on the work block. Past 100 the block is given up
     *  and other work is looked for. */
    private int stuckTicks = 0;

    /** Ticks spent walking to the diggings. */
    private int marchTicks = 0;

    /** The mine shaft could not be reached; the prisoner works the surface
     *  diggings instead. */
    private boolean mineGivenUp = false;

    /** How far above the shaft floor its mouth lies. */
    private static final int SHAFT_DEPTH = 5;

    private enum Delve { DOOR, INSIDE, DOWN, FACE }
    /**
     * The stages run DOOR, INSIDE, DOWN, FACE, in that order.
     */
    private Delve delve = Delve.DOOR;
    private BlockPos mineDoor = null;
    private int legTicks = 0;

    /** Passes spent standing aside for the miner rather than cutting anything. */
    private int yielded = 0;

    private boolean cellWasOpen = false;
    /** Ticks until the path to the escort is re-aimed. */
    private int followRepath = 0;
    /** The call to the open cell has been logged; cleared once the door shuts. */
    private boolean cellCalled = false;

    /** Ticks this prisoner has gone without being watched. */
    private int unwatched = 0;
    /** The prisoner has slipped off and is walking clear of the claim. */
    private boolean slipping = false;
    /** Where it is making for. */
    private BlockPos bolt = null;
    /**
     * Walks the prisoner to its cell or the jail, and reports when it finds no way in.
     */
    private final Approach toCells = new Approach();

    private static final double WATCH_RANGE = 20.0;
    private static final double ESCAPE_CLEAR = 48.0;
    private static final double BOLT_LEG = 32.0;

    public PrisonerGoal(PlayerMimic npc) {
        this.npc = npc;
        // While this goal runs, other goals that claim movement or looking are kept from running.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!npc.isCaptive()) return false;
        if (!this.resolveCaptorHome()) return false;
        // decideSlip runs only after resolveCaptorHome has set captorHome, because awayFrom reads
        // it. Both have side effects on every evaluation: the unwatched count rises and a homeless
        // captor frees the prisoner.
        if (npc.m_9236_() instanceof ServerLevel sl && this.decideSlip(sl)) return true;
        // A prisoner that cannot work is still held by this goal.
        if (!npc.getCaptiveState().canWork()) return true;
        // Night is spent in the cells.
        if (npc.m_9236_() instanceof ServerLevel nl && this.night(nl)) return true;
        // So is a penal sentence.
        if (npc.getSentenceLeft() > 0L) return true;

        if (!(npc.m_9236_() instanceof ServerLevel level)) return true;

        // A prisoner that has drifted out of its captor's claim is walked back.
        if (this.strayed(level)) return true;

        Faction captor = npc.getCaptorFactionId() == null ? null
                : FactionManager.get(level).getFaction(npc.getCaptorFactionId());
        // With no captor faction found, the goal still holds the prisoner but gives it no work.
        if (captor == null) return true;

        // An unfinished wall takes the prisoner's hands first.
        if (this.wallNeedsHands(level, captor)) return true;

        // With a mine and a pick to work it, the mining goal takes over.
        if (captor != null && FactionManager.get(level).factionMine(captor) != null && this.hasPick()) {
            yielded++;
            if (yielded % 200 == 1) {
                IWOMod.LOGGER.info("[Prisoner] {} stands aside — the pit-head and a pick are there, "
                        + "so the mining goal has it", npc.getBaseName());
            }
            // Returning false hands the prisoner to the mining goal. yielded paces the log to
            // passes 1, 201, 401 and so on.
            return false;
        }
        return true;
    }

    /** Unwatched ticks before a prisoner slips away. */
    private static final int SLIP_PATIENCE = 300;

    /**
     * Decide whether to slip off: a prisoner that is neither locked in nor
     * watched for long enough makes a run for it. One that joined under threat
     * runs sooner.
     */
    private boolean decideSlip(ServerLevel level) {
        if (slipping) return true;
        Faction captor = npc.getCaptorFactionId() == null ? null
                : FactionManager.get(level).getFaction(npc.getCaptorFactionId());
        if (captor == null) return false;
        if (lockedIn(level) || watched(level, captor)) { unwatched = 0; return false; }
        int patience = npc.joinedUnderThreat() ? 150 : SLIP_PATIENCE;
        // The count is raised before the compare, so the 300th unwatched pass (150th under threat)
        // starts the run. A locked-in or watched pass resets it.
        if (++unwatched < patience) return false;
        slipping = true;
        bolt = awayFrom(level);
        npc.speak(Component.m_237115_(npc.joinedUnderThreat()
                ? "speech.insanitywithothers.prisonergoal.never_asked"
                : "speech.insanitywithothers.prisonergoal.nobody_watching"));
        IWOMod.LOGGER.info("[Prisoner] {} is unwatched and slips away from {}", npc.getBaseName(), captor.getName());
        return true;
    }

    /**
     * Walk a slipping prisoner clear, or let it go.
     *
     * Returns true while this goal still owns the prisoner. The escape only
     * becomes real once it is clear of the claim's reach; being seen on the way
     * ends the run.
     */
    private boolean slipTick(ServerLevel level) {
        if (!slipping) return false;
        Faction captor = npc.getCaptorFactionId() == null ? null
                : FactionManager.get(level).getFaction(npc.getCaptorFactionId());
        if (captor == null) { slipping = false; return false; }
        // The run only ends in freedom once strayed holds and no captor soldier or gaoler is
        // within 48 blocks. Until then the prisoner is still captive.
        if (!clearAway(level, captor)) {
            // Still inside the reach. Re-aim only when the leg is spent.
            if (bolt == null || npc.m_20183_().m_123314_(bolt, 3.0)) bolt = awayFrom(level);
            npc.m_21573_().m_26519_(bolt.m_123341_() + 0.5, bolt.m_123342_(), bolt.m_123343_() + 0.5, 1.15);
            // Being seen cancels the run but still returns true for this tick. The unwatched count
            // starts again from zero.
            if (watched(level, captor)) {
                slipping = false; unwatched = 0; bolt = null;
                IWOMod.LOGGER.info("[Prisoner] {} was seen and gave up its run", npc.getBaseName());
            }
            return true;
        }
        // Clear of the claim. Now, and only now, it is free.
        npc.setCaptiveState(CaptiveState.FREE);
        npc.setCaptorFactionId(null);
        npc.setEscort(null);
        npc.setCell(null, null);
        slipping = false; unwatched = 0; bolt = null;
        npc.speak(Component.m_237115_("speech.insanitywithothers.prisonergoal.free_at_last"));
        level.m_8767_(ParticleTypes.f_123748_,
                npc.m_20185_(), npc.m_20186_() + 1.0, npc.m_20189_(), 8, 0.3, 0.4, 0.3, 0.0);
        IWOMod.LOGGER.info("[Prisoner] {} GOT AWAY — clear of the claim and free", npc.getBaseName());
        return true;
    }

    /** A free soldier or gaoler of the captor nearby has it in sight. */
    private boolean watched(ServerLevel level, Faction captor) {
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(WATCH_RANGE), g -> g != npc && g.m_6084_() && !g.isCaptive())) {
            if (captor.isMember(m.m_20148_()) && (m.isMilitary() || m.isDebugGaoler()) && npc.m_142582_(m)) return true;
        }
        return false;
    }

    /** In its cell behind a shut door. */
    private boolean lockedIn(ServerLevel level) {
        // This needs both a cell spot and a door, the prisoner within 2 blocks of the spot, and
        // the door shut.
        return npc.getCellPos() != null && npc.getCellDoor() != null
                && npc.m_20183_().m_123314_(npc.getCellPos(), INSIDE)
                && !GaolerGoal.doorOpen(level, npc.getCellDoor());
    }

    /** Out of the claim with no soldier or gaoler of the captor within reach. */
    private boolean clearAway(ServerLevel level, Faction captor) {
        if (!strayed(level)) return false;
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(ESCAPE_CLEAR), g -> g != npc && g.m_6084_() && !g.isCaptive())) {
            if (captor.isMember(m.m_20148_()) && (m.isMilitary() || m.isDebugGaoler())) return false;
        }
        return true;
    }

    /** A bolt target well outside the claim, on the far side from the captor's home. */
    private BlockPos awayFrom(ServerLevel level) {
        double dx = npc.m_20185_() - captorHome.m_123341_(), dz = npc.m_20189_() - captorHome.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A prisoner standing on the home spot has no direction away from it, so +x is used rather
        // than dividing by zero.
        if (len < 1.0) { dx = 1; dz = 0; len = 1; }
        // The bolt lies on the line from home through the prisoner, at least 12 past the tether
        // and at least 32 past where it stands. With home (0,64,0), the prisoner at x=10 and no
        // claim: max(20+12, 10+32) = 42, giving x=42 before the surface height is taken.
        double reach = Math.max(Math.max(LEASH_RADIUS, claimReach(level)) + 12, len + BOLT_LEG);
        BlockPos out = BlockPos.m_274561_(captorHome.m_123341_() + dx / len * reach, captorHome.m_123342_(), captorHome.m_123343_() + dz / len * reach);
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, out);
    }

    /** Has this prisoner walked out of its captor's claim? */
    private boolean strayed(ServerLevel level) {
        // Squared distances are compared, so the tether is squared too. The tether is never less
        // than 20.
        double tether = Math.max(LEASH_RADIUS, claimReach(level));
        return npc.m_20183_().m_123331_(captorHome) > tether * tether;
    }

    /** Is there a pickaxe in its hand or in its pack? The faction's store is not asked. */
    private boolean hasPick() {
        if (npc.m_21205_().m_41720_() instanceof PickaxeItem) return true;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41720_() instanceof PickaxeItem) return true;
        }
        return false;
    }

    @Override
    public void m_8056_() {
        workTimer = 0;
        distressTimer = 0;
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        if (dig.active() && npc.m_9236_() instanceof ServerLevel level) dig.cancel(level, npc);
        workTarget = null;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (captorHome == null) return;

        distressTimer++;
        // Every 100 ticks, particles at head height and a quiet sound.
        if (distressTimer >= DISTRESS_RATE) {
            distressTimer = 0;
            level.m_8767_(ParticleTypes.f_123769_,
                    npc.m_20185_(), npc.m_20186_() + npc.m_20206_(), npc.m_20189_(),
                    2, 0.2, 0.1, 0.2, 0.0);
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12507_, SoundSource.NEUTRAL, 0.4f, 0.7f);
        }

        // A slipping prisoner walks itself out of the claim and sheds its cell.
        if (slipTick(level)) return;

        // Keep near the captor's home. The leash tracks the claim size.
        double tether = Math.max(LEASH_RADIUS,
                npc.m_9236_() instanceof ServerLevel sl ? claimReach(sl) : LEASH_RADIUS);
        if (npc.m_20183_().m_123331_(captorHome) > tether * tether) {
            npc.m_21573_().m_26519_(captorHome.m_123341_() + 0.5, captorHome.m_123342_(), captorHome.m_123343_() + 0.5, 1.0);
            return;
        }

        if (npc.getCaptiveState() == CaptiveState.ENSLAVED) {
            // Roughly once in 100 ticks, a slow wander to a spot within 3 blocks of home on each
            // axis. It never works.
            if (npc.m_217043_().m_188501_() < 0.01f) {
                BlockPos wander = captorHome.m_7918_(
                        npc.m_217043_().m_188503_(7) - 3, 0, npc.m_217043_().m_188503_(7) - 3);
                npc.m_21573_().m_26519_(wander.m_123341_() + 0.5, wander.m_123342_(), wander.m_123343_() + 0.5, 0.6);
            }
            return;
        }

        // Night or an outstanding penal sentence: off to the cells.
        if (this.night(level) || npc.getSentenceLeft() > 0L) {
            BlockPos cell = this.cells(level);
            if (cell == null) return;
            if (npc.getCellPos() != null && npc.m_20183_().m_123314_(npc.getCellPos(), INSIDE)) {
                npc.m_21573_().m_26573_();
                if (npc.m_217043_().m_188501_() < 0.005f) npc.speak(Component.m_237115_(
                        npc.joinedUnderThreat() ? "speech.insanitywithothers.prisonergoal.one_night_gone"
                                : "speech.insanitywithothers.prisonergoal.another_night_bars"));
                return;
            }

            boolean open = npc.getCellDoor() != null && GaolerGoal.doorOpen(level, npc.getCellDoor());
            // The target switches between the cell and the waiting spot when the door changes
            // state, so the approach is restarted rather than left aiming at the old spot.
            if (open != cellWasOpen) { cellWasOpen = open; toCells.reset(); }

            PlayerMimic escort = escort(level);
            boolean myCellIsOpen = open && npc.getCellPos() != null;

            // Logged once per opening. The flag clears whenever the cell is not open, so the next
            // opening logs again.
            if (myCellIsOpen && !cellCalled) {
                cellCalled = true;
                IWOMod.LOGGER.info("[Prisoner] {} is called to its cell at {}",
                        npc.getBaseName(), npc.getCellPos().m_123344_());
            }
            if (!myCellIsOpen) cellCalled = false;

            // Follow the escort until the cell door opens.
            if (escort != null && !myCellIsOpen) {
                npc.m_21563_().m_24960_(escort, 30f, 30f);
                if (npc.m_20280_(escort) <= FOLLOW * FOLLOW) {
                    npc.m_21573_().m_26573_();
                    followRepath = 0;
                    return;
                }
                // The path is re-aimed when navigation finishes or every 40 ticks. followRepath is
                // zeroed while close, so the first step away re-aims at once.
                if (npc.m_21573_().m_26571_() || --followRepath <= 0) {
                    followRepath = FOLLOW_REPATH;
                    npc.m_21573_().m_5624_(escort, 1.05);
                }
                return;
            }

            // The cell is the target when its door is open, and the outside spot when it is shut.
            // It is null when the prisoner has no cell or the door block is gone, which falls
            // through to the convict and jail checks below.
            BlockPos want = npc.getCellPos() == null ? null
                    : open ? npc.getCellPos() : waitingSpot(level);
            if (want != null) {
                FactionManager mgr = FactionManager.get(level);
                BlockPos jail = mgr.factionJailPlot(mgr.getFaction(npc.getCaptorFactionId()));
                // Through the way up to an upper storey — see GaolerGoal.upstairsVia.
                toCells.tick(level, npc, GaolerGoal.upstairsVia(npc, jail, want), 0.95, 2.0);
                return;
            }

            // A convict with no cell and no escort waits where it is.
            if (npc.getSentenceLeft() > 0L && npc.getCellPos() == null
                    && this.escort(level) == null) {
                npc.m_21573_().m_26573_();
                return;
            }

            if (npc.m_20183_().m_123314_(cell, 2.0)) {
                npc.m_21573_().m_26573_();
                if (npc.m_217043_().m_188501_() < 0.005f) npc.speak(Component.m_237115_(
                        npc.joinedUnderThreat() ? "speech.insanitywithothers.prisonergoal.one_night_gone"
                                : "speech.insanitywithothers.prisonergoal.another_night"));
                return;
            }
            // The log is paced to the 1st, 201st, 401st pass and so on.
            if (toCells.gaveUp()) {
                if (++mutters % 200 == 1) IWOMod.LOGGER.info(
                        "[Prisoner] {} cannot get into the cells at {} — it found no way in",
                        npc.getBaseName(), cell.m_123344_());
                return;
            }
            toCells.tick(level, npc, cell, 0.95, 2.0);
            return;
        }

        tickForceWork(level);
    }

    /** The escort still to collect it, or null when it is gone, down, captive or too far off. */
    private PlayerMimic escort(ServerLevel level) {
        UUID id = npc.getEscort();
        if (id == null) return null;
        if (!(level.m_8791_(id) instanceof PlayerMimic guard)
                || !guard.m_6084_() || guard.isCaptive()) return null;
        // The escort counts as lost beyond 32 blocks, compared squared.
        return npc.m_20280_(guard) > LOST_ESCORT * LOST_ESCORT ? null : guard;
    }

    /** The spot on the outer side of the cell door, where the prisoner waits while it is shut. */
    private BlockPos waitingSpot(ServerLevel level) {
        BlockPos door = npc.getCellDoor();
        BlockPos inside = npc.getCellPos();
        if (door == null || inside == null) return null;
        BlockState st = level.m_8055_(door);
        if (!(st.m_60734_() instanceof DoorBlock)) return null;
        Direction f = st.m_61143_(DoorBlock.f_52726_);
        BlockPos a = door.m_121945_(f), b = door.m_121945_(f.m_122424_());
        // The two blocks either side of the door along its facing. The one farther from the cell
        // spot is outside.
        return a.m_123331_(inside) > b.m_123331_(inside) ? a : b;
    }

    /** Night from tick 12541 of the day on. */
    private boolean night(ServerLevel level) {
        // The time is taken modulo 24000 ticks: 36541 gives 12541 and counts as night, while 24000
        // gives 0, which is day.
        return level.m_46468_() % 24000L >= 12541L;
    }

    /** The captor's jail. */
    private BlockPos cells(ServerLevel level) {
        if (npc.getCaptorFactionId() == null) return null;
        Faction captor = FactionManager.get(level).getFaction(npc.getCaptorFactionId());
        return captor == null ? null : FactionManager.get(level).factionJail(level, captor);
    }

    /** Is the captor's wall wanted and not yet finished? */
    private boolean wallNeedsHands(ServerLevel level, Faction captor) {
        // A negative next piece means the wall is complete.
        return captor.hasWall() && FactionWalls.nextPiece(captor) >= 0;
    }

    // ---- forced work -----------------------------------------------------

    /** Work for the captor: the wall first, otherwise the quarry. */
    private void tickForceWork(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);
        Faction captor = npc.getCaptorFactionId() == null ? null : mgr.getFaction(npc.getCaptorFactionId());
        if (captor == null) return;
        if (wallNeedsHands(level, captor)) { tickWallGang(level, mgr, captor); return; }
        tickQuarry(level, mgr, captor);
    }

    /** Lay the next piece of the captor's wall, paid from the faction's stores. */
    private void tickWallGang(ServerLevel level, FactionManager mgr, Faction captor) {
        int piece = FactionWalls.nextPiece(captor);
        if (piece < 0) return;
        BlockPos sitePos = FactionWalls.pieceSite(level, captor, piece);
        if (sitePos == null) return;
        // The distance is squared: beyond 4 blocks the prisoner walks, within 4 it works.
        if (npc.m_20183_().m_123331_(sitePos) > 16.0) {
            npc.m_21563_().m_24946_(sitePos.m_123341_() + 0.5, sitePos.m_123342_() + 1.0, sitePos.m_123343_() + 0.5);
            if (!npc.m_21573_().m_26572_())
                npc.m_21573_().m_26519_(sitePos.m_123341_() + 0.5, sitePos.m_123342_(), sitePos.m_123343_() + 0.5, 0.9);
            return;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(sitePos.m_123341_() + 0.5, sitePos.m_123342_() + 1.0, sitePos.m_123343_() + 0.5);
        // Laying a piece takes time — swing while at it.
        if (workTimer % 8 == 0) sendSwing(level);
        if (++workTimer < WALL_STINT) return;
        workTimer = 0;
        // The grade index is clamped into range. With three grades, a stored grade of 7 uses index
        // 2 and -1 uses index 0.
        FactionWalls.Grade grade = FactionWalls.Grade.values()[
                Math.max(0, Math.min(FactionWalls.Grade.values().length - 1, captor.getWallGrade()))];
        Item cost = FactionWalls.payItem(grade);
        int quote = FactionWalls.pieceQuote(level, captor, piece);
        int amount = FactionWalls.payFor(grade, quote);
        if (cost != null && amount > 0) {
            // Payment comes before building. When the stores are short nothing is laid, and
            // workTimer is already 0, so another full 200-tick stint passes before the next try.
            if (!captor.takeMaterial(cost, amount)) return; // not enough in the stores for this piece
        }
        int placed = FactionWalls.buildPiece(level, captor, piece);
        mgr.markDirty();
        String paid = (cost != null && amount > 0) ? amount + " x " + cost.m_41466_().getString() : "nothing — a dirt wall is free, which is why a poor town gets one";
        IWOMod.LOGGER.info("[Prisoner] {} laid {} of {}'s wall (piece {} of {}) — {} blocks, paid {}",
                npc.getBaseName(), FactionWalls.pieceName(piece), captor.getName(),
                FactionWalls.pieceOrdinal(piece), FactionWalls.ORDER.length, placed, paid);
    }

    /** Cut stone, earth and ore, credited to the captor's stores. */
    private void tickQuarry(ServerLevel level, FactionManager mgr, Faction captor) {
        BlockPos mine = mgr.factionMine(captor);

        // Go down the mine if there is one; once that is given up, march to
        // surface diggings instead.
        if (mine != null && !mineGivenUp) {
            if (!goDownTheMine(level, mine)) return;
        } else if (mineGivenUp) {
            // face is found once, around the mine or else the home, and kept. A null face means
            // cutting wherever the prisoner stands.
            if (face == null) face = diggings(level, mine == null ? captorHome : mine);
            if (face != null && !npc.m_20183_().m_123314_(face, 3.0)) { walkToDiggings(level); return; }
            // At the diggings: the next march counts its ticks afresh.
            marchTicks = 0;
        }

        // Hold the candidate briefly so an idle NPC doesn't rescan every tick.
        if (workTarget == null || level.m_8055_(workTarget).m_60795_()) {
            if (dig.active()) dig.cancel(level, npc);
            if (searchWait > 0) { searchWait--; return; }
            workTarget = findWorkBlock(level);
            if (workTarget == null) {
                // With nothing found, the scan waits 40 ticks. The log is paced to every tenth
                // miss.
                searchWait = 40;
                if (++mutters % 10 == 1) IWOMod.LOGGER.info(
                        "[Prisoner] {} has nothing it can cut where it stands", npc.getBaseName());
                return;
            }
            IWOMod.LOGGER.info("[Prisoner] {} sets to work at {} ({})",
                    npc.getBaseName(), workTarget.m_123344_(), plain(spoilOf(level.m_8055_(workTarget))));
        }

        // The distance is squared: the prisoner works within 3 blocks. stuckTicks only grows while
        // it is farther away and is cleared as soon as it arrives.
        if (npc.m_20183_().m_123331_(workTarget) > 9.0) {
            // Not on it yet; give the block up if it cannot be reached.
            if (dig.active()) dig.cancel(level, npc);
            npc.m_21563_().m_24946_(workTarget.m_123341_() + 0.5, workTarget.m_123342_() + 0.5, workTarget.m_123343_() + 0.5);
            if (!npc.m_21573_().m_26572_())
                npc.m_21573_().m_26519_(workTarget.m_123341_() + 0.5, workTarget.m_123342_(), workTarget.m_123343_() + 0.5, 0.9);
            if (++stuckTicks > 100) {
                IWOMod.LOGGER.info("[Prisoner] {} cannot get to {} — finding other work",
                        npc.getBaseName(), workTarget.m_123344_());
                stuckTicks = 0;
                workTarget = null;
            }
            return;
        }
        stuckTicks = 0;

        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(workTarget.m_123341_() + 0.5, workTarget.m_123342_() + 0.5, workTarget.m_123343_() + 0.5);

        // Rest between blocks.
        if (workTimer > 0) { workTimer--; return; }

        BlockState st = level.m_8055_(workTarget);
        // The spoil is read before the dig finishes, since the block is no longer there
        // afterwards.
        Item spoil = spoilOf(st);
        if (!dig.active()) dig.begin(workTarget);
        if (!dig.tick(level, npc)) return;

        if (spoil != null) {
            // Banked to the faction; the prisoner never holds it.
            FactionStores.credit(level, captor, spoil, 1);
            mgr.markDirty();
            hauled++;
            // The log is paced to blocks 1, 5, 9 and so on.
            if (hauled % 4 == 1) {
                IWOMod.LOGGER.info("[Prisoner] {} has cut {} for {} — {} so far",
                        npc.getBaseName(), plain(spoil), captor.getName(), hauled);
            }
        }
        workTarget = null;
        workTimer = WORK_INTERVAL;
    }

    /** Ticks spent on one piece of the wall before it is laid. */
    private static final int WALL_STINT = 200;

    /** What cutting this block yields, or null if it is not work for a prisoner. */
    private static Item spoilOf(BlockState st) {
        // The first match wins, so the two tag checks at the end only apply to blocks not named
        // above them.
        if (st.m_60713_(Blocks.f_50440_) || st.m_60713_(Blocks.f_50493_) || st.m_60713_(Blocks.f_50546_)
                || st.m_60713_(Blocks.f_50599_) || st.m_60713_(Blocks.f_152549_)) return Items.f_42329_;
        if (st.m_60713_(Blocks.f_49994_)) return Items.f_41832_;
        if (st.m_60713_(Blocks.f_49992_)) return Items.f_41830_;
        if (st.m_60713_(Blocks.f_49997_) || st.m_60713_(Blocks.f_152469_)) return Items.f_42413_;
        if (st.m_60713_(Blocks.f_49996_) || st.m_60713_(Blocks.f_152468_)) return Items.f_151050_;
        if (st.m_60713_(Blocks.f_152505_) || st.m_60713_(Blocks.f_152506_)) return Items.f_151051_;
        if (st.m_60713_(Blocks.f_49995_) || st.m_60713_(Blocks.f_152467_)) return Items.f_151053_;
        if (st.m_60713_(Blocks.f_50089_) || st.m_60713_(Blocks.f_152474_)) return Items.f_42415_;
        if (st.m_60713_(Blocks.f_152550_)) return Items.f_151035_;
        if (st.m_204336_(BlockTags.f_13061_)) return Items.f_42594_;
        if (st.m_204336_(BlockTags.f_13106_)) return Items.f_41837_;
        return null;
    }

    private static String plain(Item item) {
        // A registry path such as coal_ore reads "coal ore" in the log.
        return BuiltInRegistries.f_257033_.m_7981_(item).m_135815_().replace('_', ' ');
    }

    private boolean resolveCaptorHome() {
        if (npc.getCaptorFactionId() == null) return false;
        if (npc.m_9236_() instanceof ServerLevel level) {
            FactionManager mgr = FactionManager.get(level);
            Faction captor = mgr.getFaction(npc.getCaptorFactionId());
            if (captor != null && captor.hasHome()) {
                long[] home = captor.getHome();
                // The stored home is cast from long to int for each axis.
                captorHome = new BlockPos((int) home[0], (int) home[1], (int) home[2]);
                return true;
            }
            // The captor is gone or has no home: the prisoner goes free.
            npc.setCaptiveState(CaptiveState.FREE);
            npc.setCaptorFactionId(null);
            return false;
        }
        return false;
    }

    /** The lowest level the work scan may cut at; set by {@link #diggings}. */
    private int floorLimit = Integer.MIN_VALUE;

    /**
     * Find the nearest natural block with an open face within reach, or failing
     * that the block underfoot, looking up to six blocks down through air.
     */
    private BlockPos findWorkBlock(ServerLevel level) {
        BlockPos me = npc.m_20183_();
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        // A 21×7×21 box around the prisoner, skipping anything below floorLimit.
        for (BlockPos pos : BlockPos.m_121940_(me.m_7918_(-10, -3, -10), me.m_7918_(10, 3, 10))) {
            if (pos.m_123342_() < floorLimit) continue;
            BlockState st = level.m_8055_(pos);
            if (spoilOf(st) == null) continue;
            // Never take apart anything built.
            if (BuilderHelpers.looksManMade(st)) continue;
            // Only break a face that is open to air.
            if (!openFace(level, pos)) continue;
            double d = pos.m_123331_(me);
            if (d < bestSq) { bestSq = d; best = pos.m_7949_(); }
        }
        if (best != null) return best;

        // Nothing in reach — dig the floor instead.
        if (me.m_123342_() <= floorLimit) return null;
        BlockPos under = me.m_7495_();
        for (int drop = 0; drop < 6; drop++) {
            BlockState st = level.m_8055_(under);
            if (spoilOf(st) != null && !BuilderHelpers.looksManMade(st)) return under.m_7949_();
            // Stop at anything solid that is not work.
            if (!st.m_60795_()) return null;
            under = under.m_7495_();
        }
        return null;
    }

    /** Is there air above the block or beside it on any side? */
    private boolean openFace(ServerLevel level, BlockPos pos) {
        // Below is not checked; only above and the four sides count.
        return level.m_8055_(pos.m_7494_()).m_60795_()
                || level.m_8055_(pos.m_122012_()).m_60795_()
                || level.m_8055_(pos.m_122019_()).m_60795_()
                || level.m_8055_(pos.m_122029_()).m_60795_()
                || level.m_8055_(pos.m_122024_()).m_60795_();
    }

    // ---- the mine --------------------------------------------------------

    /** Surface spot the prisoner works from once the mine is given up. */
    private BlockPos face = null;

    /**
     * Look in rings around the shaft for natural, workable ground with room to
     * stand on it. Also sets the lowest level the work scan may cut to.
     */
    private BlockPos diggings(ServerLevel level, BlockPos shaft) {
        // Rings of radius 4, 6, 8, 10 and 12 at 45° steps, nearest ring first. For r=4 and a=1 the
        // offset is (round(2.83), round(2.83)) = (3, 3).
        for (int r = 4; r <= 12; r += 2) {
            for (int a = 0; a < 8; a++) {
                double ang = a * Math.PI / 4.0;
                int x = shaft.m_123341_() + (int) Math.round(Math.cos(ang) * r);
                int z = shaft.m_123343_() + (int) Math.round(Math.sin(ang) * r);
                int y = BuilderHelpers.solidGroundY(level, x, z);
                BlockState floor = level.m_8055_(new BlockPos(x, y, z));
                if (BuilderHelpers.looksManMade(floor) || spoilOf(floor) == null) continue;
                BlockPos stand = new BlockPos(x, y + 1, z);
                if (level.m_8055_(stand).m_60795_() && level.m_8055_(stand.m_7494_()).m_60795_()) {
                    // The work scan may cut at most 12 below the standing spot.
                    floorLimit = stand.m_123342_() - 12;
                    return stand;
                }
            }
        }
        return null;
    }

    /** Ticks allowed on one stage of the descent before the mine is given up. */
    private static final int LEG_PATIENCE = 200;

    /**
     * Go down the mine in stages: to the mine door, inside to the rim of the
     * shaft, then down it to the floor.
     *
     * @return true once at the shaft floor, ready to cut.
     */
    private boolean goDownTheMine(ServerLevel level, BlockPos mine) {
        BlockPos mouth = mine.m_6630_(SHAFT_DEPTH);
        BuilderHelpers.openNearbyDoors(level, npc, 2);
        // Already at the bottom, whatever stage was last set.
        if (npc.m_20183_().m_123342_() <= mine.m_123342_() + 1
                && npc.m_20183_().m_123314_(mine, 6.0)) {
            if (delve != Delve.FACE) {
                delve = Delve.FACE;
                IWOMod.LOGGER.info("[Prisoner] {} is at the shaft floor — cutting here", npc.getBaseName());
            }
            return true;
        }
        switch (delve) {
            case DOOR -> {
                // The door is looked up once and kept. With none near the mouth, the door stage is
                // skipped.
                if (mineDoor == null) mineDoor = doorNear(level, mouth);
                if (mineDoor == null) {
                    stage(Delve.INSIDE, "finds the mine open — no door to use");
                    return false;
                }
                if (npc.m_20183_().m_123314_(mineDoor, 2.5)) {
                    stage(Delve.INSIDE, "is at the mine door");
                    return false;
                }
                aim(level, mineDoor);
            }
            case INSIDE -> {
                BlockPos rim = rimOf(level, mouth);
                if (npc.m_20183_().m_123314_(rim, 2.0)) {
                    stage(Delve.DOWN, "is inside the mine, at the pit-head");
                    return false;
                }
                aim(level, rim);
            }
            case DOWN -> {
                // Step straight over the mouth and drop.
                npc.m_21573_().m_26573_();
                npc.m_21566_().m_6849_(mouth.m_123341_() + 0.5, npc.m_20186_(), mouth.m_123343_() + 0.5, 0.8);
            }
            // FACE stays set while the prisoner works out along the floor's level. Back up above
            // it, the prisoner has left the shaft, so the descent starts over.
            default -> {
                if (npc.m_20183_().m_123342_() <= mine.m_123342_() + 1) return true;
                stage(Delve.DOOR, "has left the shaft floor — heading back down");
                return false;
            }
        }

        // legTicks counts per stage; stage() zeroes it. 200 ticks stuck on any one stage gives the
        // mine up for good, since nothing here clears mineGivenUp.
        if (++legTicks > LEG_PATIENCE) {
            legTicks = 0;
            IWOMod.LOGGER.info("[Prisoner] {} is stuck on the way {} — working the surface instead",
                    npc.getBaseName(), delve == Delve.DOOR ? "to the mine door"
                            : delve == Delve.INSIDE ? "into the mine" : "down the shaft");
            mineGivenUp = true;
        }
        return false;
    }

    private void stage(Delve next, String said) {
        delve = next;
        legTicks = 0;
        IWOMod.LOGGER.info("[Prisoner] {} {}", npc.getBaseName(), said);
    }

    private void aim(ServerLevel level, BlockPos at) {
        npc.m_21563_().m_24946_(at.m_123341_() + 0.5, at.m_123342_() + 1.0, at.m_123343_() + 0.5);
        if (!npc.m_21573_().m_26572_())
            npc.m_21573_().m_26519_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.9);
    }

    /** The door nearest the prisoner around the shaft mouth, or null. */
    private BlockPos doorNear(ServerLevel level, BlockPos mouth) {
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.m_121940_(mouth.m_7918_(-8, -2, -8), mouth.m_7918_(8, 3, 8))) {
            if (!(level.m_8055_(p).m_60734_() instanceof DoorBlock)) continue;
            double d = p.m_123331_(npc.m_20183_());
            if (d < bestSq) { bestSq = d; best = p.m_7949_(); }
        }
        return best;
    }

    /** A spot beside the mouth, sides then diagonals, with floor under it and
     *  room to stand; the mouth itself if there is none. */
    private BlockPos rimOf(ServerLevel level, BlockPos mouth) {
        for (BlockPos side : new BlockPos[]{
                mouth.m_122012_(), mouth.m_122019_(), mouth.m_122029_(), mouth.m_122024_(),
                mouth.m_122012_().m_122029_(), mouth.m_122012_().m_122024_(), mouth.m_122019_().m_122029_(), mouth.m_122019_().m_122024_()}) {
            // A rim spot needs something under it and two blocks of air for feet and head. Sides
            // are tried before diagonals.
            if (!level.m_8055_(side.m_7495_()).m_60795_() && level.m_8055_(side).m_60795_()
                    && level.m_8055_(side.m_7494_()).m_60795_()) return side;
        }
        return mouth;
    }

    /** Walk to the surface diggings. */
    private void walkToDiggings(ServerLevel level) {
        npc.m_21563_().m_24946_(face.m_123341_() + 0.5, face.m_123342_(), face.m_123343_() + 0.5);
        BuilderHelpers.openNearbyDoors(level, npc, 2);
        if (!npc.m_21573_().m_26572_())
            npc.m_21573_().m_26519_(face.m_123341_() + 0.5, face.m_123342_(), face.m_123343_() + 0.5, 0.9);
        // Logged only on the first tick of the march.
        if (++marchTicks == 1) IWOMod.LOGGER.info("[Prisoner] {} is marched to the diggings at {}",
                npc.getBaseName(), face.m_123344_());
        if (marchTicks > 300) {
            face = npc.m_20183_();
            IWOMod.LOGGER.info("[Prisoner] {} cannot reach the diggings — cutting where it stands",
                    npc.getBaseName());
        }
    }

    /**
     * Re-runs the start check on every pass, so its side effects repeat each time too: the
     * unwatched count, the yielded log pacing, and freeing a prisoner whose captor is gone.
     */
    @Override
    public boolean m_8045_() { return npc.isCaptive() && captorHome != null && m_8036_(); }

    private int LEASH_RADIUS_INT() { return (int) LEASH_RADIUS; }

    /** Leash radius widens with the captor's claim. Falls back to the base
     *  radius when the captor has no claim. */
    private double claimReach(ServerLevel level) {
        Faction captor = npc.getCaptorFactionId() == null ? null
                : FactionManager.get(level).getFaction(npc.getCaptorFactionId());
        // For example, a claim radius of 30 gives 38. A captor with no claim gets the base 20.
        return captor != null && captor.hasClaim() ? captor.getClaimRadius() + 8.0 : LEASH_RADIUS;
    }

    /** Show an arm swing to players nearby. */
    private void sendSwing(ServerLevel level) {
        ClientboundAnimatePacket pkt = new ClientboundAnimatePacket(npc, 0);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // Only players in the same level and within 64 blocks, compared squared, are sent the
            // swing.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 64.0 * 64.0) sp.f_8906_.m_9829_(pkt);
        }
    }
}
