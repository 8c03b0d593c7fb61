package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.CaptiveState;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.TieredItem;

/**
 * "The Rising" — captives turn on their captors.
 *
 * This goal runs on captives: every so often it counts the fellow prisoners
 * of the same captor faction standing nearby, and the military guards of that
 * faction in range. When the prisoners outnumber the guards four to one, or
 * outweigh them in strength, the living prisoner with the lowest UUID (a
 * stable tie-break, so the leadership is the same every time it's computed)
 * calls for a revolt.
 *
 * A successful revolt frees every surviving rebel and founds a brand-new
 * faction led by whoever started it, with the rest joined as members; that
 * faction is declared at WAR with the faction they were freed from.
 *
 * A failed revolt isn't catastrophic — it just gives up and the count starts
 * over. The check runs every 200 ticks, not every tick.
 */
public class MutinyGoal extends Goal {
    /**
     * Read on every call, so the goal always acts for the NPC it was built with; every prisoner
     * runs its own copy.
     */
    private final PlayerMimic npc;

    /** How often to recount how many prisoners are lined up behind us. */
    private static final int MUTINY_CHECK_INTERVAL = 200;
    /** How many prisoners must be present before a revolt is even attempted. */
    private static final int MIN_REBELS = 2;
    /** How far, in blocks, a fellow prisoner still counts as "present". */
    private static final double RALLY_RANGE = 16.0;
    /** How many rebels per guard count as outnumbering them. */
    private static final int OUTNUMBER = 4;
    /** How much stronger the rebels' side must be than their guards — a
     * smaller group still rises if it outweighs them. */
    private static final double OUTMATCH = 1.5;
    /** How far out a prisoner can see a guard. */
    private static final double RESPONSE_RANGE = 48.0;
    /** How long a rising lasts before it is given up as lost. */
    private static final int RISE_PATIENCE = 1200;

    /** Ticks this NPC has spent actually in chains. */
    private int captiveTicks = 0;
    private int checkTimer = 0;
    /** A rising is underway and this NPC is the one leading it. */
    private boolean rising = false;
    /** How long the current rising has been running. */
    private int riseTicks = 0;
    /** Who is fighting beside us — the prisoners who rose at its start. */
    private final List<PlayerMimic> band = new ArrayList<>();

    public MutinyGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claims no control flags, so it never competes with movement or look goals and runs
        // alongside whatever the prisoner is doing.
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    @Override
    public boolean m_8036_() {
        // A rising keeps going until it is won or lost.
        if (rising && m_8045_()) return true;
        rising = false;
        // Only captiveTicks restarts on release. checkTimer keeps its count, so a later capture
        // may reach its first check in under 200 ticks.
        if (!npc.isCaptive()) {
            captiveTicks = 0;
            return false;
        }
        // Faction data and entity searches need the server level, so client-side copies never
        // rise.
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return false;

        captiveTicks++;
        checkTimer++;
        // Start checks count calls, not ticks. With an interval of 200, the full count runs on one
        // call in 200 while captive.
        if (checkTimer < MUTINY_CHECK_INTERVAL) return false;
        checkTimer = 0;

        List<PlayerMimic> rebels = findFellowPrisoners(sl);
        // findFellowPrisoners leaves this NPC out, so count it in here.
        rebels.add(npc);

        // Only the ringleader speaks for the band, so several prisoners
        // finding one another doesn't produce several risings at once.
        if (!isRingleader(rebels)) return false;

        // Count their captors standing in range.
        List<PlayerMimic> captors = findGuards(sl);
        // Either sheer numbers or what each side is actually worth can
        // justify a rising.
        boolean outnumbered = rebels.size() >= captors.size() * OUTNUMBER;
        // Example: three unarmed civilians at 20 health weigh 60. One armed military guard at 20
        // health weighs 20 × 2 × 1.5 = 60. 60 is not above 90, so they stay put.
        boolean onTopOnAverage = strength(rebels) > strength(captors) * OUTMATCH;

        // MIN_REBELS of 2 means at least one fellow prisoner besides this NPC.
        if (rebels.size() >= MIN_REBELS && (outnumbered || onTopOnAverage)) {
            IWOMod.LOGGER.info(
                "[Mutiny] {} rallies {} against {} guard(s) — {}",
                npc.getBaseName(), rebels.size(), captors.size(),
                outnumbered ? "four to one" : "fewer, but stronger");
            return true;
        }
        // Log the count that fell short, so it shows why the prisoners sat still.
        IWOMod.LOGGER.info(
            "[Mutiny] {} counts {} rebel(s) against {} guard(s) — not yet "
          + "({} strength vs {}, needs {} to one or {}x)",
            npc.getBaseName(), rebels.size(), captors.size(),
            (int) strength(rebels), (int) strength(captors), OUTNUMBER, OUTMATCH);
        return false;
    }

    /** Whether this NPC has the lowest UUID among the living rebels, and so
     * is the one who calls the revolt. */
    private boolean isRingleader(List<PlayerMimic> rebels) {
        // Dead rebels are passed over. If this NPC is dead, or nobody is alive, leader is never
        // npc and the answer is false.
        PlayerMimic leader = null;
        for (PlayerMimic r : rebels) {
            if (!r.m_6084_()) continue;
            if (leader == null || r.m_20148_().compareTo(leader.m_20148_()) < 0) leader = r;
        }
        return leader == npc;
    }

    // A side is weighed by what each of its fighters is worth, not only by
    // how many of them stand: health, military training and an edged weapon
    // in hand all count.

    /** What one fighter is worth: current health, doubled for military,
     * and half again for a tiered weapon in the main hand. */
    private static double fighterValue(PlayerMimic m) {
        // Current health, not maximum, so wounded fighters weigh less.
        double v = m.m_21223_();
        if (m.isMilitary()) v *= 2.0;
        if (m.m_21205_().m_41720_() instanceof TieredItem) v *= 1.5;
        return v;
    }

    /** What a whole side can do — each fighter's worth, summed. */
    private static double strength(List<PlayerMimic> side) {
        double total = 0;
        for (PlayerMimic m : side) total += fighterValue(m);
        return total;
    }

    @Override
    public boolean m_8045_() {
        // won() sets every survivor FREE, so winning ends the goal through the captive check as
        // well as through rising.
        return rising && npc.m_6084_() && npc.isCaptive();
    }

    @Override
    public void m_8056_() {
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return;

        // The crowd is counted again because prisoners may have been freed or moved away since the
        // start check.
        List<PlayerMimic> rebels = findFellowPrisoners(sl);
        rebels.add(npc);
        if (rebels.size() < MIN_REBELS) {
            // conditions changed between canUse and start (someone was
            // freed or moved); abort quietly.
            sl.m_8767_(ParticleTypes.f_123792_,
                npc.m_20185_(), npc.m_20186_() + npc.m_20206_(), npc.m_20189_(),
                3, 0.3, 0.2, 0.3, 0.0);
            return;
        }

        // The rising begins: remember who is in the band.
        rising = true;
        riseTicks = 0;
        band.clear();
        band.addAll(rebels);

        for (PlayerMimic rebel : rebels) {
            sl.m_8767_(ParticleTypes.f_123797_,
                rebel.m_20185_(), rebel.m_20186_() + 1.0, rebel.m_20189_(),
                10, 0.4, 0.5, 0.4, 0.1);
        }

        sl.m_5594_(null, npc.m_20183_(),
            SoundEvents.f_12355_.m_203334_(),
            SoundSource.NEUTRAL, 1.0f, 0.8f);
        npc.speak(Component.m_237115_("speech.insanitywithothers.mutinygoal.rise"));
        // Guards are counted fresh here, not taken from the start check.
        joinBattle(rebels, findGuards(sl));
        IWOMod.LOGGER.info(
            "[Mutiny] THE RISING — {} prisoners turn on their guards", rebels.size());
    }

    /** Point each side's idle fighters at the nearest living fighter of the
     * other side. */
    private static void joinBattle(List<PlayerMimic> rebels,
                                   List<PlayerMimic> guards) {
        pointAt(rebels, guards);
        pointAt(guards, rebels);
    }

    private static void pointAt(List<PlayerMimic> side,
                                List<PlayerMimic> marks) {
        for (PlayerMimic m : side) {
            // A fighter who already holds a grudge keeps it. Only idle fighters get a new mark.
            if (!m.m_6084_() || m.getGrudgeTarget() != null) continue;
            PlayerMimic mark = null;
            double best = Double.MAX_VALUE;
            for (PlayerMimic o : marks) {
                if (!o.m_6084_()) continue;
                double d = m.m_20280_(o);
                if (d < best) { best = d; mark = o; }
            }
            // The grudge lasts RISE_PATIENCE ticks, the same length as the rising itself.
            if (mark != null) m.setGrudgeTarget(mark, RISE_PATIENCE);
        }
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return;
        riseTicks++;

        // Count who of our side still stands, and who is left to fight.
        List<PlayerMimic> alive = new ArrayList<>();
        for (PlayerMimic m : band) if (m.m_6084_()) alive.add(m);
        List<PlayerMimic> guards = findGuards(sl);

        // No guards found also covers guards gone beyond RESPONSE_RANGE and a captor faction that
        // no longer exists. findGuards returns empty for both, so either counts as a win.
        if (guards.isEmpty()) { won(sl, alive); return; }

        // Keep them at it: re-aim anyone who has lost their mark.
        if (riseTicks % 40 == 0) joinBattle(alive, guards);

        if (riseTicks > RISE_PATIENCE) {
            rising = false;
            // After a lost rising, the next start check comes 200 calls later.
            checkTimer = 0;
            IWOMod.LOGGER.info(
                "[Mutiny] the rising failed — {} guard(s) still standing, {} still held",
                guards.size(), alive.size());
            npc.speak(Component.m_237115_("speech.insanitywithothers.mutinygoal.failed"));
        }
    }

    /** No guard is left standing: free the surviving rebels and found a new
     * faction around the ringleader, at war with the old captors. */
    private void won(ServerLevel sl, List<PlayerMimic> alive) {
        rising = false;
        // Must be read before the loop below: the ringleader is in alive, and freeing it clears
        // its captor id.
        UUID formerCaptorId = npc.getCaptorFactionId();
        FactionManager mgr = FactionManager.get(sl);

        // Free the rebels, everyone of them still standing.
        for (PlayerMimic rebel : alive) {
            rebel.setCaptiveState(CaptiveState.FREE);
            rebel.setCaptorFactionId(null);
            rebel.setCell(null, null);
            rebel.setEscort(null);
            sl.m_8767_(ParticleTypes.f_123748_,
                rebel.m_20185_(), rebel.m_20186_() + 1.0, rebel.m_20189_(), 8, 0.4, 0.5, 0.4, 0.0);
        }

        // Found the new faction around the ringleader: him, then everyone who
        // was rising with him joined as a member.
        Faction.Stance stance =
            npc.getPersonality() == 2
                ? Faction.Stance.AGGRESSIVE
                : Faction.Stance
                    .DEFENSIVE;
        Faction
            newFaction = mgr.createFaction(npc.m_20148_(), stance, new Random());
        // A ringleader with an empty log name gives "Freed Rebels"; otherwise "Freed <name>'s
        // Band".
        newFaction.setName("Freed " + (npc.getLogName().isEmpty()
            ? "Rebels" : npc.getLogName() + "'s Band"));
        for (PlayerMimic rebel : alive) {
            // The ringleader is skipped here because the faction was created from its UUID.
            if (rebel != npc) mgr.addToFaction(newFaction.getId(), rebel.m_20148_());
            // War is declared only if the old captor faction still exists.
            if (formerCaptorId != null
                && mgr.getFaction(formerCaptorId) != null) {
                mgr.declareWar(newFaction.getId(), formerCaptorId);
            }
        }
        // Marks the faction changes so they are saved.
        mgr.markDirty();

        npc.speak(Component.m_237115_("speech.insanitywithothers.mutinygoal.won"));
        IWOMod.LOGGER.info(
            "[Mutiny] WON — {} prisoners beat their guards and founded '{}'",
            alive.size(), newFaction.getName());
    }

    /** Prisoners mustering beside us. */
    private List<PlayerMimic> findFellowPrisoners(ServerLevel sl) {
        UUID myCaptor = npc.getCaptorFactionId();
        List<PlayerMimic> result = new ArrayList<>();
        // No captor means no fellow prisoners, so the rebel count stays at one and no rising can
        // start.
        if (myCaptor == null) return result;

        // Same-faction captives only. Prisoners of different captors aren't
        // an army, even if they happen to be standing in the same room.
        List<PlayerMimic> all = sl.m_45976_(PlayerMimic.class,
            npc.m_20191_().m_82400_(RALLY_RANGE));
        for (PlayerMimic m : all) {
            if (m == npc) continue;
            if (!m.isCaptive()) continue;
            // Match on the captor faction id only.
            if (!myCaptor.equals(m.getCaptorFactionId())) continue;
            result.add(m);
        }
        return result;
    }

    /** Living, free military members of the captor faction in range. */
    private List<PlayerMimic> findGuards(ServerLevel sl) {
        List<PlayerMimic> result = new ArrayList<>();
        UUID captorId = npc.getCaptorFactionId();
        if (captorId == null) return result;

        FactionManager mgr = FactionManager.get(sl);
        Faction captor = mgr.getFaction(captorId);
        // A vanished captor faction yields no guards.
        if (captor == null) return result;

        List<PlayerMimic> all = sl.m_45976_(PlayerMimic.class,
            npc.m_20191_().m_82400_(RESPONSE_RANGE));
        for (PlayerMimic m : all) {
            if (m == npc) continue;
            // Captive members of the captor faction are not guards, and neither are dead ones.
            if (!m.m_6084_() || m.isCaptive()) continue;
            if (!captor.isMember(m.m_20148_())) continue;
            if (!m.isMilitary()) continue;
            result.add(m);
        }
        return result;
    }
}
