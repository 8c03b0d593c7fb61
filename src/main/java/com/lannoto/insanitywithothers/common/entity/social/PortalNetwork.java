package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * the world's portal halls and who holds each. a faction can travel to its own
 * halls and to those of allies that are not also rivals.
 *
 * ownership and alliance are checked on every query, so a hall lost to a rival
 * or a broken alliance closes the lane by itself.
 */
public class PortalNetwork extends SavedData {
    private static final String DATA_NAME = "iwo_portals";

    /** a hall, where it is, and who holds it. */
    public record Hall(BlockPos pos, UUID owner) {}

    /**
     * one entry per position: register() replaces the owner of a known position and does not
     * append.
     */
    private final List<Hall> halls = new ArrayList<>();

    public static PortalNetwork get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(PortalNetwork::load, PortalNetwork::new, DATA_NAME);
    }

    /** record a hall. a hall changing hands is recorded and logged. */
    public void register(BlockPos pos, UUID owner) {
        if (pos == null || owner == null) return;
        for (int i = 0; i < halls.size(); i++) {
            if (halls.get(i).pos().equals(pos)) {
                // the same owner again is a no-op, so a repeated sync neither dirties the data nor
                // logs.
                if (owner.equals(halls.get(i).owner())) return;
                halls.set(i, new Hall(pos, owner));
                m_77762_();
                IWOMod.LOGGER.info("[Portal] the hall at {} has changed hands", pos.m_123344_());
                return;
            }
        }
        halls.add(new Hall(pos, owner));
        m_77762_();
        IWOMod.LOGGER.info("[Portal] a hall at {} joins the network ({} in the world)", pos.m_123344_(), halls.size());
    }

    /**
     * hand every hall of one owner to another, as on a conquest. returns how
     * many halls moved.
     */
    public int transferAll(UUID from, UUID to) {
        int moved = 0;
        for (int i = 0; i < halls.size(); i++) {
            // if from equals to, every matching hall still counts as moved and the data is marked
            // dirty.
            if (halls.get(i).owner().equals(from)) {
                halls.set(i, new Hall(halls.get(i).pos(), to));
                moved++;
            }
        }
        if (moved > 0) {
            m_77762_();
            IWOMod.LOGGER.info("[Portal] {} hall(s) changed hands with the conquest", moved);
        }
        return moved;
    }

    /** forget a hall that no longer stands. */
    public void forget(BlockPos pos) {
        // nothing is marked dirty when no hall matches.
        if (halls.removeIf(h -> h.pos().equals(pos))) m_77762_();
    }

    /** read every village for built portal halls. */
    public void sync(ServerLevel level, FactionManager mgr) {
        // sync only adds or reassigns; a hall whose plot is gone stays until forget() is called.
        for (Faction f : mgr.getAllFactions()) {
            VillagePlan plan = mgr.getVillagePlan(f.getId());
            if (plan == null) continue;
            for (VillagePlan.Plot plot : plan.getPlots()) {
                if (plot.built() && plot.type() == BuildingType.PORTAL_HALL) {
                    register(plot.origin(), f.getId());
                }
            }
        }
    }

    public List<Hall> all() {
        // callers get an unmodifiable copy, so they cannot change the network through it.
        return List.copyOf(halls);
    }

    /** the halls a faction holds themselves. */
    public List<Hall> hallsOf(UUID faction) {
        List<Hall> mine = new ArrayList<>();
        for (Hall h : halls) if (h.owner().equals(faction)) mine.add(h);
        return mine;
    }

    /**
     * every hall a faction can walk into, as things stand right now: its own,
     * and those of allies that still exist and are not also rivals.
     */
    public List<Hall> destinationsFor(FactionManager mgr, Faction faction, BlockPos from) {
        List<Hall> out = new ArrayList<>();
        if (faction == null) return out;
        for (Hall h : halls) {
            // the hall being stood in is never its own destination.
            if (h.pos().equals(from)) continue;
            if (h.owner().equals(faction.getId())) { out.add(h); continue; }
            if (!faction.getAllies().contains(h.owner())) continue;
            Faction other = mgr.getFaction(h.owner());
            // an ally whose faction no longer exists, or who is also a rival, is skipped.
            if (other == null || faction.isRival(h.owner())) continue;
            out.add(h);
        }
        return out;
    }

    /** the destination closest to a goal. */
    public Hall bestFor(FactionManager mgr, Faction faction, BlockPos from, BlockPos goal) {
        Hall best = null;
        double nearest = Double.MAX_VALUE;
        for (Hall h : destinationsFor(mgr, faction, from)) {
            // squared distances order the same as true ones; ties keep the earlier hall, and no
            // destination gives null.
            double d = h.pos().m_123331_(goal);
            if (d < nearest) { nearest = d; best = h; }
        }
        return best;
    }

    /**
     * a portal is only worth taking if its exit is at least 60 blocks closer
     * to the goal than where the walker stands; below that the party just walks.
     */
    public static boolean worthTheTrip(BlockPos here, BlockPos exit, BlockPos goal) {
        if (exit == null || goal == null) return false;
        // roots are taken because the threshold is in blocks: 200 from the goal with an exit 150
        // away gains 50 and walks; an exit 130 away gains 70 and is taken.
        double walking = Math.sqrt(here.m_123331_(goal));
        double after = Math.sqrt(exit.m_123331_(goal));
        return walking - after >= 60.0;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Hall h : halls) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("X", h.pos().m_123341_());
            t.m_128405_("Y", h.pos().m_123342_());
            t.m_128405_("Z", h.pos().m_123343_());
            t.m_128362_("Owner", h.owner());
            list.add(t);
        }
        tag.m_128365_("Halls", list);
        return tag;
    }

    public static PortalNetwork load(CompoundTag tag) {
        PortalNetwork net = new PortalNetwork();
        ListTag list = tag.m_128437_("Halls", 10); // compound tags
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            // positions are not checked for duplicates on load.
            net.halls.add(new Hall(
                    new BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z")),
                    t.m_128342_("Owner")
            ));
        }
        return net;
    }
}
