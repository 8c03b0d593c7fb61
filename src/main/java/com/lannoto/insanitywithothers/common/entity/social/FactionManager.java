package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.FactionWalls;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide store of every faction, plus the one rule about membership:
 * a mimic is in at most one faction at a time.
 *
 * Backed by SavedData so factions survive world reload.
 */
public class FactionManager extends SavedData {

    private static final String DATA_NAME = "iwo_factions";

    private final Map<UUID, Faction> factions = new HashMap<>();
    /**
     * Mimic id to faction id. It is not saved; load rebuilds it from each faction's member list,
     * so the two must always agree.
     */
    private final Map<UUID, UUID> membership = new HashMap<>();
    /**
     * Keyed by the faction id for a capital and by holding id for any other town.
     */
    private final Map<UUID, VillagePlan> villagePlans = new HashMap<>();
    private final FactionKnowledge knowledge = new FactionKnowledge();
    private final FactionIntel intel = new FactionIntel();
    private final FactionRelations relations = new FactionRelations();

    /** The smallest reach a claim can have. */
    private static final int CLAIM_MIN = 24;

    /** Open ground past the outermost building, so the claim is a territory
     *  and not a bounding box. */
    private static final int CLAIM_MARGIN = 12;

    /** The furthest a claim reaches: half the widest wall ring, plus the margin. */
    private static final int CLAIM_MAX = FactionWalls.maxSpan() / 2 + CLAIM_MARGIN;

    public static FactionManager get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                FactionManager::load, FactionManager::new, DATA_NAME);
    }

    public Faction createFaction(UUID leader, Faction.Stance stance, Random rng) {
        UUID id = UUID.randomUUID();
        // The bandit config overrides whatever stance the caller asked for.
        if (PlayerInteractionConfig.ALL_BANDITS.get()) stance = Faction.Stance.AGGRESSIVE;
        Faction f = new Faction(id, Faction.randomName(rng), leader, stance);
        f.setGovernment(rng.nextBoolean()
                ? Faction.Government.MONARCHY : Faction.Government.COUNCIL);
        factions.put(id, f);
        // A faction may start with no leader, and then has no membership entry.
        if (leader != null) {
            membership.put(leader, id);
        }
        m_77762_();
        return f;
    }

    public void addToFaction(UUID factionId, UUID mimicId) {
        Faction f = factions.get(factionId);
        if (f == null) return;
        UUID old = membership.get(mimicId);
        // Re-adding a mimic to its current faction leaves its membership unchanged.
        if (old != null && !old.equals(factionId)) {
            Faction oldF = factions.get(old);
            if (oldF != null) oldF.removeMember(mimicId);
        }
        f.addMember(mimicId);
        membership.put(mimicId, factionId);
        m_77762_();
    }

    /**
     * A member has died. If they ruled, the living members fill the empty
     * throne and any vacant council seats.
     */
    public void succeed(ServerLevel level, UUID dead) {
        // Look up the faction and whether the dead one ruled before removing them, since removal
        // drops their membership entry and, for the last member, clears the leader.
        Faction f = getFactionOf(dead);
        if (f == null) return;
        boolean ruled = f.isLeader(dead);
        removeFromFaction(dead);                       // a leader is a member too
        // Nothing more to do when a commoner died or the faction is now empty; removing the last
        // member has already made it a ruin.
        if (!ruled
                || factions.get(f.getId()) == null || f.size() == 0) return;

        List<PlayerMimic> living = FactionRoster.members(level, f);
        // In a council the dead may have held only a seat while the leader lives, so the throne is
        // refilled only when it is actually empty.
        if (f.getLeader() == null || !f.isMember(f.getLeader())) {
            PlayerMimic heir = pickHeir(living, f);
            if (heir != null) {
                f.setLeader(heir.m_20148_());
                heir.setRole(MimicRole.LEADER);
                heir.speak(Component.m_237115_("speech.insanitywithothers.factionmanager.0"));
            }
        }
        // The loop ends as soon as no eligible heir remains or a seat is refused, so it cannot
        // spin on the same candidate.
        while (f.councilVacancies() > 0) {
            PlayerMimic next = pickHeir(living, f);
            if (next == null || !f.addCouncillor(next.m_20148_())) break;
            next.setRole(MimicRole.LEADER);
            next.speak(Component.m_237115_("speech.insanitywithothers.factionmanager.1"));
        }
        IWOMod.LOGGER.info("[Succession] {} lost a {} — {} now rule", f.getName(),
                f.isMonarchy() ? "king" : "councillor", f.getLeaders().size());
        m_77762_();
    }

    /** A living, free member who is not already ruling, preferring one who is not military. */
    private PlayerMimic pickHeir(List<PlayerMimic> living, Faction f) {
        PlayerMimic best = null;
        for (PlayerMimic m : living) {
            // Skips the dead, captives, those already ruling and anyone no longer on the faction's
            // books, even if the roster still lists them.
            if (!m.m_6084_() || m.isCaptive() || f.isLeader(m.m_20148_()) || !f.isMember(m.m_20148_())) continue;
            // Ties keep the earlier mimic in roster order; a later one wins only by being
            // non-military where the current pick is military.
            if (best == null ||
                    ((best.isMilitary()) && !m.isMilitary())) {
                best = m;
            }
        }
        return best;
    }

    public void removeFromFaction(UUID mimicId) {
        // Saved even when the mimic was in no faction.
        UUID fId = membership.remove(mimicId);
        if (fId != null) {
            Faction f = factions.get(fId);
            if (f != null) {
                f.removeMember(mimicId);
                // A faction with no members left is a ruin.
                if (f.size() == 0 && !f.isRuined()) {
                    f.setRuined(true);
                    f.setLeader(null);
                    IWOMod.LOGGER.info("[Faction] {} is a ruin — its last member died " +
                            "with no bed to return to", f.getName());
                }
            }
        }
        m_77762_();
    }

    public void disband(UUID factionId) {
        Faction gone = factions.remove(factionId);
        if (gone == null) return;
        // Membership is keyed by mimic, so entries for this faction are found by value.
        membership.values().removeIf(factionId::equals);
        // The capital's plan goes, and every holding's plan with it.
        villagePlans.remove(factionId);
        // Every holding's plan is keyed by its own id, so each one must be removed separately.
        for (Faction.Holding h : gone.getHoldings()) villagePlans.remove(h.id());
        for (Faction other : factions.values()) {
            other.getRivals().remove(factionId);
            other.getAllies().remove(factionId);
        }
        intel.forget(factionId);
        relations.forget(factionId);
        m_77762_();
    }

    public Faction getFaction(UUID factionId) {
        return factions.get(factionId);
    }

    public Faction getFactionOf(UUID mimicId) {
        UUID fId = membership.get(mimicId);
        return fId != null ? factions.get(fId) : null;
    }

    public boolean isInFaction(UUID mimicId) {
        return membership.containsKey(mimicId);
    }

    /** Factions that are not ruins. */
    public Collection<Faction> getAllFactions() {
        return factions.values().stream().filter(f -> !f.isRuined()).toList();
    }

    /** Every faction on file, ruin or not. */
    public Collection<Faction> getAllFactionsAndRuins() {
        return factions.values();
    }

    /**
     * Two mimics are enemies if their factions are at war, or if either side
     * is aggressive and not allied to the other.
     */
    public boolean areEnemies(UUID mimicA, UUID mimicB) {
        // Null ids or a mimic against itself are never enemies.
        if (mimicA == null || mimicB == null || mimicA.equals(mimicB)) return false;

        Faction fa = getFactionOf(mimicA);
        Faction fb = getFactionOf(mimicB);

        // A solitary mimic from no people is no one's problem.
        if (fa == null && fb == null) return false;

        // Exactly one has a faction: its aggression decides.
        if (fa == null || fb == null) {
            Faction only = fa != null ? fa : fb;
            // An aggressive faction treats any factionless mimic as an enemy.
            return only.isAggressive();
        }

        // Same faction — never enemies
        if (fa.getId().equals(fb.getId())) return false;

        // Explicit rivalry (war)
        if (fa.isRival(fb.getId()) || fb.isRival(fa.getId())) return true;

        // Either side's demeanour can make it a fight.
        return (fa.isAggressive() && !fa.isAlly(fb.getId()))
                || (fb.isAggressive() && !fb.isAlly(fa.getId()));
    }

    /** Two mimics are allies if their factions are allied or the same. */
    public boolean areAllies(UUID mimicA, UUID mimicB) {
        Faction fa = getFactionOf(mimicA);
        Faction fb = getFactionOf(mimicB);
        if (fa == null || fb == null) return false;
        if (fa.getId().equals(fb.getId())) return true;
        // Checks only one side's ally set; declareAlliance always adds both.
        return fa.isAlly(fb.getId());
    }

    public void declareWar(UUID factionA, UUID factionB) {
        Faction fa = factions.get(factionA);
        Faction fb = factions.get(factionB);
        if (fa == null || fb == null) return;
        fa.addRival(factionB);
        fb.addRival(factionA);
        m_77762_();
    }

    public void declareAlliance(UUID factionA, UUID factionB) {
        Faction fa = factions.get(factionA);
        Faction fb = factions.get(factionB);
        if (fa == null || fb == null) return;
        fa.addAlly(factionB);
        fb.addAlly(factionA);
        m_77762_();
    }

    /** The faction a raiding party should strike next — a rival with a home, else
     *  any other faction with a home. Null when there is nothing to raid. */
    public Faction pickRaidTarget(UUID factionId) {
        Faction f = factions.get(factionId);
        if (f == null || !f.isAggressive()) return null;
        // Rivals come first, in the order the rival set iterates.
        for (UUID rivalId : f.getRivals()) {
            Faction rival = factions.get(rivalId);
            if (rival != null && rival.hasHome()) return rival;
        }
        // The fallback skips ruins, this faction itself and its allies.
        for (Faction other : getAllFactions()) {
            if (other.getId().equals(factionId) || f.isAlly(other.getId())) continue;
            if (other.hasHome()) return other;
        }
        return null;
    }

    /**
     * Whether a building of this type at origin would come within a small gap
     * of any other plan's plot. Wall segments are ignored.
     */
    public boolean plotOverlaps(net.minecraft.core.BlockPos origin,
                                BuildingType type, VillagePlan exceptPlan) {
        int[] mine = BuildingGenerator.worldSpanFor(origin, type);
        int gap = 6;

        for (VillagePlan plan : villagePlans.values()) {
            // Identity test: the plan being edited is excluded so its own plots never block it.
            if (plan == exceptPlan) continue;
            for (VillagePlan.Plot p : plan.getPlots()) {
                if (p.type() == BuildingType.WALL_SEGMENT) continue;
                int[] theirs = BuildingGenerator.worldSpanFor(p.origin(), p.type());
                // Interval overlap on each axis, widened by the gap: with ours at x=0, width 10,
                // and theirs starting at x=15, 15 < 0+10+6 holds, so plots count as touching until
                // theirs starts at x=16 or beyond.
                boolean hitX = origin.m_123341_() < p.origin().m_123341_() + theirs[0] + gap
                        && p.origin().m_123341_() < origin.m_123341_() + mine[0] + gap;
                boolean hitZ = origin.m_123343_() < p.origin().m_123343_() + theirs[1] + gap
                        && p.origin().m_123343_() < origin.m_123343_() + mine[1] + gap;
                // Plots clash only when they overlap on both X and Z.
                if (hitX && hitZ) return true;
            }
        }
        return false;
    }

    // ================================================================ //
    //  THE MAP
    // ================================================================ //

    /**
     * The faction whose holding covers this ground — the one with the nearest
     * centre when holdings overlap. Null in the wilds. Every holding counts,
     * not just the capital.
     */
    public Faction claimAt(net.minecraft.core.BlockPos pos) {
        Faction best = null;
        double bestDist = Double.MAX_VALUE;
        // Ruins are scanned too; squared distance is enough to compare, so no root is taken.
        for (Faction f : factions.values()) {
            Faction.Holding h = f.holdingAt(pos.m_123341_(), pos.m_123343_());
            if (h == null) continue;
            double dx = h.x() - pos.m_123341_(), dz = h.z() - pos.m_123343_();
            double d = dx * dx + dz * dz;
            if (d < bestDist) {
                bestDist = d;
                best = f;
            }
        }
        return best;
    }

    /**
     * The faction whose claim EDGE is nearest this point.
     */
    public Faction nearestClaim(net.minecraft.core.BlockPos pos) {
        Faction best = null;
        double bestDist = Double.MAX_VALUE;
        for (Faction f : factions.values()) {
            if (!f.hasClaim()) continue;
            double d = f.claimEdgeDistance(pos.m_123341_(), pos.m_123343_());
            if (d < bestDist) {
                bestDist = d;
                best = f;
            }
        }
        return best;
    }

    /** Stake the claim of one of the faction's towns; the capital goes through
     *  {@link #stakeClaim(Faction)}. */
    public int stakeClaim(Faction f, Faction.Holding town) {
        if (town == null) return 0;
        // The capital is staked through its faction, since its plan and centre are stored there.
        if (town.id().equals(f.getId())) return stakeClaim(f);
        int radius = claimReach(town.centre(), villagePlans.get(town.id()));
        f.setHoldingRadius(town.id(), radius);
        m_77762_();
        return radius;
    }

    /** Reach = farthest building corner from home + margin, clamped. */
    private int claimReach(net.minecraft.core.BlockPos home, VillagePlan plan) {
        int reach = 0;
        if (plan != null) {
            for (VillagePlan.Plot p : plan.getPlots()) {
                int[] size = BuildingGenerator.sizeFor(p.origin(), p.type());
                // Takes whichever of the plot's near and far edges is further from home on each
                // axis.
                int fx = Math.max(Math.abs(p.origin().m_123341_() - home.m_123341_()),
                        Math.abs(p.origin().m_123341_() + size[0] - home.m_123341_()));
                int fz = Math.max(Math.abs(p.origin().m_123343_() - home.m_123343_()),
                        Math.abs(p.origin().m_123343_() + size[1] - home.m_123343_()));
                // Straight-line distance to that corner, rounded up: a corner 18 along X and 6
                // along Z gives sqrt(360) = 18.97, so 19.
                reach = Math.max(reach,
                        (int) Math.ceil(Math.sqrt((double) fx * fx + (double) fz * fz)));
            }
        }
        // With the margin of 12 that example reaches 31, clamped to CLAIM_MIN..CLAIM_MAX. A
        // missing or empty plan gives 0 + 12, which the floor lifts to 24.
        return Math.max(CLAIM_MIN, Math.min(CLAIM_MAX, reach + CLAIM_MARGIN));
    }

    public int stakeClaim(Faction f) {
        if (!f.hasHome()) return 0;
        int radius = claimReach(f.claimCenter(),
                villagePlans.get(f.getId()));
        f.setClaimRadius(radius);
        m_77762_();
        return radius;
    }

    /**
     * An aggressive faction moves into an emptied faction's town: it takes the
     * capital and every holding, garrisons some of its own people there, and
     * leaves the dead faction a ruin. False when the host is not aggressive, or
     * the dead faction still has members or has no home.
     */
    public boolean occupy(ServerLevel level, Faction host, Faction dead) {
        if (host == null || dead == null || host.getId().equals(dead.getId())) return false;

        if (!host.isAggressive()) return false;
        if (dead.size() > 0 || !dead.hasHome()) return false;
        int[] moved; // houses filled and houses left empty

        // The dead faction's portals are the host's now.
        PortalNetwork.get(level).sync(level, this);
        PortalNetwork.get(level).transferAll(dead.getId(), host.getId());

        // The dead faction's capital becomes one of the host's towns, plan and all.
        long[] h = dead.getHome();
        // The capital re-enters under a fresh id, and its plan is moved to that id so it stays
        // with the town.
        Faction.Holding got = host.addHolding(UUID.randomUUID(),
                dead.getCityName(), new net.minecraft.core.BlockPos(
                        (int) h[0], (int) h[1], (int) h[2]), dead.getClaimRadius());
        VillagePlan taken = villagePlans.remove(dead.getId());
        if (taken != null) villagePlans.put(got.id(), taken);

        // ...and so do its other holdings.
        int alsoGot = takeHoldings(host, dead);

        dead.setRuined(true);
        dead.setLeader(null);
        dead.setClaimRadius(0);

        // The garrison is drawn from the host's whole roster, not a raiding party.
        moved = moveGarrisonIn(level, host, taken, FactionRoster.members(
                level, host));
        int housed = moved[0];
        int spareBeds = moved[1];
        m_77762_();
        IWOMod.LOGGER.info("[Conquest] {} did not take {} — it emptied it and MOVED IN. "
                        + "{} is a ruin on the record and a bandit base on the ground: {} "
                        + "now holds {} town(s) ({} of them the dead faction's own "
                        + "holdings), {} raider(s) garrison the new one, and its {} empty "
                        + "house(s) are what lets the camp grow",
                host.getName(), dead.getName(), dead.getName(),
                host.getName(), host.allHoldings().size(), alsoGot, housed, spareBeds);
        return true;
    }

    /** Hands every holding of the loser to the winner; returns how many. */
    private int takeHoldings(Faction winner, Faction loser) {
        int taken = 0;
        for (Faction.Holding h : loser.getHoldings()) {
            winner.addHolding(h.id(), h.name(), h.centre(), h.claimRadius());
            taken++;
        }
        loser.dropAllHoldings();
        return taken;
    }

    /**
     * Houses part of the party in the taken town's built common houses.
     * Returns {housed, houses left empty}.
     */
    private int[] moveGarrisonIn(ServerLevel level, Faction host,
                                 VillagePlan taken, List<PlayerMimic> party) {
        // No plan, no party or an empty party moves nobody and reports no empty houses either.
        if (taken == null || party == null || party.isEmpty()) return new int[]{0, 0};
        List<VillagePlan.Plot> beds = new ArrayList<>();
        for (VillagePlan.Plot p : taken.getPlots()) {
            if (p.built() && p.type() == BuildingType.COMMON_HOUSE) beds.add(p);
        }
        // One house stays free, and at most half the party stays.
        int room = Math.max(0, beds.size() - 1);
        int send = Math.min(room, party.size() / 2);
        int housed = 0;
        for (int i = 0; i < send; i++) {
            // Houses go out in plot order to party members in list order; whoever sits beyond
            // index send - 1 is left unhoused.
            party.get(i).setHousePos(beds.get(i).origin());
            housed++;
        }
        return new int[]{housed, Math.max(0, beds.size() - housed)};
    }

    /**
     * Take ONE town, not a whole faction. A fallen capital moves the loser's seat
     * to its next holding, or leaves the loser a ruin when it has none. Part of
     * the raiding party stays behind as a garrison.
     */
    public boolean captureTown(ServerLevel level, Faction winner, Faction loser, UUID townId, List<PlayerMimic> party) {
        if (winner == null || loser == null || winner.getId().equals(loser.getId())) return false;
        if (loser.isRuined()) return false;

        Faction.Holding town = null;
        for (Faction.Holding h : loser.allHoldings()) {
            if (h.id().equals(townId)) town = h;
        }
        if (town == null) return false;
        // a town without a plan cannot be taken
        if (villagePlans.get(town.id()) == null) return false;

        // A capital's holding id equals the faction id; allHoldings evidently includes the
        // capital, since that is the only way this can match.
        boolean wasCapital = town.id().equals(loser.getId());
        // The town's plan goes to the conqueror.
        VillagePlan plan;
        if (!wasCapital) {
            // A holding changes hands under its own id.
            plan = villagePlans.get(town.id());
            // A holding keeps its id, so its plan entry needs no rekeying.
            winner.addHolding(town.id(), town.name(), town.centre(), town.claimRadius());
            loser.dropHolding(town.id());
        } else {
            // The capital becomes a new holding of the winner.
            plan = villagePlans.remove(loser.getId());
            Faction.Holding got = winner.addHolding(UUID.randomUUID(),
                    loser.getCityName(), town.centre(), town.claimRadius());
            if (plan != null) villagePlans.put(got.id(), plan);
            // The loser's first remaining holding becomes the new seat.
            Faction.Holding next = loser.getHoldings().isEmpty() ? null :
                    loser.getHoldings().get(0);
            if (next != null) {
                // The next holding becomes the loser's capital.
                VillagePlan promoted = villagePlans.remove(next.id());
                if (promoted != null) villagePlans.put(loser.getId(), promoted);
                loser.setHome(next.x(), next.y(), next.z());
                loser.setClaimRadius(next.claimRadius());
                loser.dropHolding(next.id());
                IWOMod.LOGGER.info("[Conquest] {} lost its capital and rules from {} now",
                        loser.getName(), next.name());
            } else {
                // No towns left: the loser is a ruin.
                PortalNetwork.get(level).sync(level, this);
                PortalNetwork.get(level).transferAll(loser.getId(), winner.getId());
                loser.setRuined(true);
                loser.setLeader(null);
                loser.setClaimRadius(0);
            }
        }

        // Only the members housed in this town lose their house
        for (PlayerMimic m : FactionRoster.members(level, loser)) {
            net.minecraft.core.BlockPos house = m.getHousePos();
            if (house != null && town.contains(house.m_123341_(), house.m_123343_())) {
                m.setHousePos(null);
            }
        }
        int[] moved = moveGarrisonIn(level, winner, plan, party);
        m_77762_();
        String why = moved[0] == 0 ? plan == null
                ? " (nothing stays: the town has no plan)"
                : " (nothing stays: no COMMON_HOUSE in it " +
                "— a garrison needs a bed)" : "";
        IWOMod.LOGGER.info("[Conquest] {} TOOK {}'s town {} in a raid — {} of the party stay "
                        + "to hold it and the rest go home{}, {} house(s) left empty; {} now holds "
                        + "{} town(s) and {} {}",
                winner.getName(), loser.getName(), town.name(), moved[0], why, moved[1],
                winner.getName(),
                winner.allHoldings().size(), loser.getName(),
                loser.isRuined() ? "is a ruin" : "holds " + loser.allHoldings().size());
        return true;
    }

    private static String ordinal(int n) {
        return switch (n) {
            case 1 -> "only";
            case 2 -> "second";
            case 3 -> "third";
            case 4 -> "fourth";
            default -> n + "th";
        };
    }

    public int conquer(net.minecraft.server.level.ServerLevel level, Faction winner, Faction loser) {
        if (winner == null || loser == null || winner.getId().equals(loser.getId())) return -1;
        // Returns -1 both for bad arguments and for an aggressive winner; otherwise the number of
        // mimics converted, which may be 0.
        if (winner.isAggressive()) return -1; // aggressive factions occupy instead

        int converted = 0;
        // Iterates a copy, because addToFaction removes each member from the loser's own set while
        // the loop runs.
        for (UUID memberId : new ArrayList<>(loser.getMembers())) {
            addToFaction(winner.getId(), memberId);
            converted++;
        }

        // The stores move with the people.
        for (Map.Entry<String, Integer> entry : new HashMap<>(loser.materialsView()).entrySet()) {
            Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(entry.getKey()));
            if (item != null) winner.addMaterial(item, entry.getValue());
        }

        // Its portals are the winner's now.
        PortalNetwork.get(level).sync(level,this);
        PortalNetwork.get(level).transferAll(loser.getId(),winner.getId());

        VillagePlan spoils = villagePlans.remove(loser.getId());

        // The capital and all holdings pass over.
        if (loser.hasHome()) {
            long[] lh = loser.getHome();
            Faction.Holding got = winner.addHolding(UUID.randomUUID(),
                    loser.getCityName(), new net.minecraft.core.BlockPos((int) lh[0], (int) lh[1], (int) lh[2]),
                    loser.getClaimRadius());
            if (spoils != null) villagePlans.put(got.id(), spoils);
        }
        takeHoldings(winner, loser);

        // Unlike occupy, a peaceful conquest erases the loser from the file instead of leaving a
        // ruin.
        factions.remove(loser.getId());
        intel.forget(loser.getId());
        relations.forget(loser.getId());

        // Nobody may still belong to, or be at odds with, the faction that is gone
        membership.values().removeIf(loser.getId()::equals);
        for (Faction other : factions.values()) {
            other.getRivals().remove(loser.getId());
            other.getAllies().remove(loser.getId());
        }
        m_77762_();

        IWOMod.LOGGER.info("[Conquest] {} has taken {} — {} mimic(s) changed allegiance, " +
                        "its stores with them, and the town is now the {} settlement {} holds",
                winner.getName(), loser.getName(), converted, ordinal(winner.allHoldings().size()),
                winner.getName());
        return converted;
    }

    // ================================================================ //
    //  THE MINE
    // ================================================================ //

    /**
     * Where this faction's mine is: the shaft of its built mine house, kept in
     * step with the faction's stored mine position. Falls back to that stored
     * position while no mine is built.
     */
    public BlockPos factionMine(Faction f) {
        VillagePlan.Plot p = mineBuilding(f);
        if (p != null) {
            BlockPos shaft = BuildingGenerator.mineShaftPos(p.origin());
            // Saved only when the stored position has actually moved.
            if (!shaft.equals(f.getMinePos())) {
                f.setMinePos(shaft);
                m_77762_();
            }
            return shaft;
        }
        return f.getMinePos();            // no mine built: the stored position
    }

    /**
     * The faction's built MINE plot, or null.
     */
    @Nullable
    public VillagePlan.Plot mineBuilding(Faction f) {
        return mineBuilding(villagePlans.get(f.getId()));
    }

    @Nullable
    public VillagePlan.Plot mineBuilding(VillagePlan plan) {
        if (plan == null) return null;
        for (VillagePlan.Plot p : plan.getPlots()) {
            // Only a built mine counts, and the first one in plot order wins.
            if (p.type() != BuildingType.MINE || !p.built()) continue;
            return p;
        }
        return null;
    }

    /** The shaft of this plan's built mine, or null until the mine is built. */
    @Nullable
    public BlockPos townMine(VillagePlan plan) {
        VillagePlan.Plot p = mineBuilding(plan);
        return p == null ? null
                : com.lannoto.insanitywithothers.common.entity.village
                        .BuildingGenerator.mineShaftPos(p.origin());
    }

    // ================================================================ //
    //  THE CELLS
    // ================================================================ //

    /** The origin of this faction's JAIL plot, or null when it has none. */
    public net.minecraft.core.BlockPos factionJailPlot(Faction f) {
        VillagePlan plan = villagePlans.get(f.getId());
        if (plan == null) return null;
        for (VillagePlan.Plot p : plan.getPlots()) {
            // Any JAIL plot counts here, built or not.
            if (p.type() == BuildingType.JAIL) return p.origin();
        }
        return null;
    }

    /**
     * A spot inside the faction's JAIL house, or null when it has no jail.
     */
    public net.minecraft.core.BlockPos factionJail(Faction f) {
        return factionJail(null, f);
    }

    /** The cell, moved to standable ground when a level is given. */
    public net.minecraft.core.BlockPos factionJail(ServerLevel level, Faction f) {
        VillagePlan plan = villagePlans.get(f.getId());
        if (plan == null) return null;
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (p.type() != BuildingType.JAIL) continue;
            int[] sz = BuildingGenerator.sizeFor(p.origin(), BuildingType.JAIL);
            // Centre of the width, one block up, two blocks in from the origin: a jail 9 wide
            // gives origin + (4, 1, 2).
            net.minecraft.core.BlockPos guess = p.origin().m_7918_(sz[0] / 2, 1, 2);
            return level == null ? guess : standableNear(level, guess, p.origin(), sz);
        }
        return null;
    }

    /** The guess unless it is a wall: nearest standable air inside the house. */
    private net.minecraft.core.BlockPos standableNear(ServerLevel level,
            net.minecraft.core.BlockPos guess, net.minecraft.core.BlockPos origin, int[] sz) {
        if (roomFor(level, guess)) return guess;
        net.minecraft.core.BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        // Searches only the interior, one block in from every wall, at heights 1 and 2 above the
        // origin.
        for (int dx = 1; dx < sz[0] - 1; dx++) {
            for (int dz = 1; dz < sz[1] - 1; dz++) {
                for (int dy = 1; dy <= 2; dy++) {
                    net.minecraft.core.BlockPos c = origin.m_7918_(dx, dy, dz);
                    if (!roomFor(level, c)) continue;
                    double d = c.m_123331_(guess);
                    if (d < bestSq) { bestSq = d; best = c; }
                }
            }
        }
        // When no interior spot has room, the first guess stands.
        return best != null ? best : guess;
    }

    private boolean roomFor(ServerLevel level, net.minecraft.core.BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_()
                && level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_()
                && !level.m_8055_(p.m_7495_()).m_60812_(level, p.m_7495_()).m_83281_();
    }

    // ================================================================ //
    //  VILLAGE PLANS
    // ================================================================ //

    public VillagePlan getVillagePlan(UUID factionId) {
        return villagePlans.get(factionId);
    }

    public VillagePlan createVillagePlan(UUID factionId, net.minecraft.core.BlockPos center) {
        VillagePlan plan = new VillagePlan(center);
        // The plan learns which seat building the faction raises.
        Faction f = factions.get(factionId);
        if (f != null) plan.setSeat(f.seatBuilding());
        villagePlans.put(factionId, plan);
        m_77762_();
        return plan;
    }

    // ================================================================ //
    //  TRIBUNAL & DIPLOMACY (accessors)
    // ================================================================ //

    public FactionKnowledge getKnowledge() { return knowledge; }

    public FactionIntel getIntel() { return intel; }

    public FactionRelations getRelations() { return relations; }

    /**
     * A faction's opinion of another changed. Falling to -60 or below declares
     * war, rising to 60 or above declares an alliance, and climbing back out of
     * either extreme ends it. Both factions must exist.
     */
    public void adjustRelation(UUID a, UUID b, int delta) {
        // A zero delta, a missing id or a faction against itself changes nothing.
        if (a == null || b == null || a.equals(b) || delta == 0) return;
        Faction fa = factions.get(a), fb = factions.get(b);
        if (fa == null || fb == null) return;

        int was = relations.get(a, b);
        int now = relations.adjust(a, b, delta);
        // An unchanged value means there is nothing to save or declare.
        if (was == now) return;
        m_77762_();

        // Each branch fires only on crossing a threshold: from -55 with a delta of -10 the value
        // reaches -65, which declares war; a later move from -65 to -70 declares nothing again.
        if (now <= -60 && was > -60) {
            declareWar(a, b);
            IWOMod.LOGGER.info("[Diplomacy] {} and {} are AT WAR — their opinion of each other"
                    + " fell to {}", fa.getName(), fb.getName(), now);
        } else if (now >= 60 && was < 60) {
            declareAlliance(a, b);
            IWOMod.LOGGER.info("[Diplomacy] {} and {} are ALLIES — their opinion of each" +
                    " other rose to {}", fa.getName(), fb.getName(), now);
        } else if (now < 60 && was >= 60) {
            fa.getAllies().remove(b); fb.getAllies().remove(a);
            IWOMod.LOGGER.info("[Diplomacy] {} and {} are no longer allies ({})",
                    fa.getName(), fb.getName(), now);
        } else if (now > -60 && was <= -60) {
            fa.getRivals().remove(b); fb.getRivals().remove(a);
            IWOMod.LOGGER.info("[Diplomacy] {} and {} are no longer at war ({})",
                    fa.getName(), fb.getName(), now);
        }
    }

    public void discoverFaction(UUID player, UUID faction, int level) {
        if (knowledge.discover(player, faction, level)) m_77762_();
    }

    /**
     * Discover with the leaders in the room: each living leader's first
     * impression is added to the seed of the player's opinion.
     */
    public void discoverFaction(UUID player, UUID faction, int level, ServerLevel world) {
        int seed = 0;
        Faction f = getFaction(faction);
        if (f != null && world != null) {
            for (UUID lead : f.getLeaders()) {
                // A leader who is not loaded in this world adds nothing to the seed.
                if (world.m_8791_(lead) instanceof PlayerMimic m) {
                    seed += m.traitFirstImpression();
                }
            }
        }
        if (knowledge.discover(player, faction, level, seed)) m_77762_();
    }

    /** Gives the faction a city name if it has none yet. */
    public void ensureCityName(Faction f, Random rng) {
        // Tests the raw stored name, so an existing city name is never replaced.
        if (f.getCityNameRaw().isEmpty()) {
            f.setCityName(Faction.randomCityName(rng));
            m_77762_();
        }
    }

    /** For callers that changed faction data directly and need it saved. */
    public void markDirty() { m_77762_(); }

    // ================================================================ //
    //  NBT
    // ================================================================ //

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag factionList = new ListTag();
        for (Faction f : factions.values()) {
            factionList.add(f.save());
        }
        tag.m_128365_("Factions", factionList);

        ListTag planList = new ListTag();
        // Each plan is saved beside its key, so holdings and capitals reload under the same id.
        for (Map.Entry<UUID, VillagePlan> e : villagePlans.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("FactionId", e.getKey());
            entry.m_128365_("Plan", e.getValue().save());
            planList.add(entry);
        }
        tag.m_128365_("VillagePlans", planList);
        tag.m_128365_("FactionKnowledge", knowledge.save());
        tag.m_128365_("FactionIntel", intel.save());
        tag.m_128365_("FactionRelations", relations.save());
        return tag;
    }

    public static FactionManager load(CompoundTag tag) {
        FactionManager mgr = new FactionManager();
        // 10 is the compound tag type in NBT; entries of any other type would be left out.
        ListTag factionList = tag.m_128437_("Factions", 10);
        for (int i = 0; i < factionList.size(); i++) {
            Faction f = Faction.load(factionList.m_128728_(i));
            mgr.factions.put(f.getId(), f);
            // Rebuilds the membership index, which save never writes.
            for (UUID member : f.getMembers()) {
                mgr.membership.put(member, f.getId());
            }
        }
        // A section that is absent leaves that store empty, so a tag without it still loads.
        if (tag.m_128441_("FactionKnowledge")) {
            mgr.knowledge.load(tag.m_128469_("FactionKnowledge"));
        }
        if (tag.m_128441_("FactionIntel")) {
            mgr.intel.load(tag.m_128469_("FactionIntel"));
        }
        if (tag.m_128441_("FactionRelations")) {
            mgr.relations.load(tag.m_128469_("FactionRelations"));
        }
        if (tag.m_128441_("VillagePlans")) {
            ListTag planList = tag.m_128437_("VillagePlans", 10);
            for (int i = 0; i < planList.size(); i++) {
                CompoundTag entry = planList.m_128728_(i);
                mgr.villagePlans.put(entry.m_128342_("FactionId"),
                        VillagePlan.load(entry.m_128469_("Plan")));
            }
        }
        return mgr;
    }
}
