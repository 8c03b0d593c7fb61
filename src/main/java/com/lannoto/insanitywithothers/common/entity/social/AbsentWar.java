package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.command.StructureSpawner;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;
import com.lannoto.insanitywithothers.core.MimicConfig;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class AbsentWar {

    /** In-game days between two battles. */
    private static final int DAYS_PER_BATTLE = 20;

    /** In-game days between two spy reports. */
    private static final int DAYS_PER_REPORT = 12;

    /** How close some holding of one faction must be to a holding of the other for the two
     *  to reach each other on foot. */
    private static final double MARCH_RANGE = 400.0;

    /** Days of absence before a faction may launch a raid on a player. */
    private static final int RAID_READY_DAYS = 15;

    /** Base number of the enemy's buildings wrecked per victory; doubled on a rout and
     *  again for an aggressive attacker. */
    private static final int BUILDINGS_SACKED = 2;

    /** Fraction of a side's <em>engaged</em> fighters who die in an ordinary battle.
     *  Losers take more of it. */
    private static final double LOSER_LOSSES = 0.50;
    private static final double WINNER_LOSSES = 0.20;

    /** Items a victor carries home. */
    private static final int PLUNDER_CAP = 64;

    private AbsentWar() {}

    // ── Catch-up ────────────────────────────────────────────────────────────

    /**
     * Simulate the echo of {@code days} in-game days a faction spent with nobody
     * watching.
     *
     * @param level the level the faction's capital is in
     * @param f     the faction that went away
     * @param days  how many in-game days elapsed
     */
    public static void catchUp(ServerLevel level, Faction f, int days) {
        // A faction with no home or already ruined has nothing to simulate. Zero or negative days
        // do nothing.
        if (days <= 0 || f == null || f.isRuined() || !f.hasHome()) return;
        if (!MimicConfig.ENABLE_RAIDS.get()) return;

        FactionManager mgr = FactionManager.get(level);

        // 1) Send the spy out to file reports on the neighbours.
        scout(level, mgr, f, days);

        // 2) Arm itself if it has an enemy.
        arm(level, mgr, f);

        // 3) Fight, one battle per DAYS_PER_BATTLE days.
        int battles = days / DAYS_PER_BATTLE;
        for (int i = 0; i < battles; i++) {
            // Re-read the FactionManager each pass: a battle may have ended in occupation
            // or ruin, and the faction we started with may not be ours any more.
            if (mgr.getFaction(f.getId()) == null || f.isRuined()) break;
            // A battle that was not fought ends the catch-up. Later passes are not tried.
            if (!battle(level, mgr, f)) break;
        }

        // 4) Possibly launch a raid on a player it hates.
        pressPlayer(level, mgr, f, days);
    }

    // ── Scouting ────────────────────────────────────────────────────────────

    private static void scout(ServerLevel level, FactionManager mgr, Faction f, int days) {
        // For example, 45 days gives 3 reports at most. Integer division, so fewer than 12 days
        // files nothing.
        int trips = days / DAYS_PER_REPORT;
        if (trips <= 0) return;

        // Only a faction with a spy files reports.
        boolean hasSpy = false;
        for (PlayerMimic m : FactionRoster.members(level, f)) {
            if (m.getRole() == MimicRole.THIEF) { hasSpy = true; break; }
        }
        if (!hasSpy) return;

        int filed = 0;
        for (Faction other : mgr.getAllFactions()) {
            // The report budget is spent in the manager's iteration order. Neighbours beyond it
            // get no report this time.
            if (trips <= 0) break;
            if (other.getId().equals(f.getId())) continue;
            if (!other.hasHome()) continue;
            if (f.isAlly(other.getId())) continue;
            // A spy reads only what it can reach.
            if (far(f, other)) continue;

            // The target's town chunks are not necessarily loaded; touch them first.
            Muster.touchTownChunks(level, other);
            FactionIntel.Report r = FactionIntel.take(level, other);
            mgr.getIntel().file(f.getId(), other.getId(), r);
            trips--;
            filed++;
        }

        // Saved only when something was filed.
        if (filed > 0) {
            mgr.markDirty();
            IWOMod.LOGGER.info("[Absence] {}'s spy filed {} report(s) on the neighbours while nobody was watching",
                    f.getName(), filed);
        }
    }

    // ── Rearmament ──────────────────────────────────────────────────────────

    private static void arm(ServerLevel level, FactionManager mgr, Faction f) {
        // Only a faction that is aggressive or has a living rival arms itself.
        boolean atWar = f.isAggressive();
        for (UUID id : f.getRivals()) {
            Faction r = mgr.getFaction(id);
            if (r != null && !r.isRuined()) { atWar = true; break; }
        }
        if (!atWar) return;

        List<PlayerMimic> members = FactionRoster.members(level, f);
        int fighters = 0;
        for (PlayerMimic m : members) {
            if (f.isLeader(m.m_20148_())) continue;
            if (!m.isMilitary() && (m.getRole() == null || !m.getRole().canFight())) continue;
            fighters++;
        }

        // The aim is two fighters besides the leader. With one already, one civilian is
        // conscripted.
        int want = 2 - fighters;
        if (want <= 0) return;

        // Conscript civilians. Never the leader, captives, the downed or anyone already
        // able to fight.
        List<PlayerMimic> pool = new ArrayList<>();
        for (PlayerMimic m : members) {
            if (f.isLeader(m.m_20148_())) continue;
            if (m.isCaptive() || m.isDowned()) continue;
            if (m.isMilitary()) continue;
            if (m.getRole() != null && m.getRole().canFight()) continue;
            pool.add(m);
        }

        int armed = 0;
        // Conscripts are taken in roster order. A pool smaller than want leaves the faction short,
        // which the log reports.
        for (PlayerMimic pick : pool) {
            if (armed >= want) break;
            // Arm by setting SECONDARY_JOB = SOLDIER and MILITARY_CLASS = WARRIOR.
            pick.setSecondaryJob(FactionJob.SOLDIER);
            pick.setMilitaryClass(MilitaryClass.WARRIOR);
            armed++;
        }

        IWOMod.LOGGER.info("[Absence] {} has an enemy and {} who could fight — it put {} more under arms{}",
                f.getName(), fighters, armed,
                armed < want ? " (wanted " + want + "; everybody else is a ruler, a captive or already armed)" : "");
    }

    // ── Battle ──────────────────────────────────────────────────────────────

    /**
     * One battle. The sides' power decides who prevails; the dead are actual members
     * killed off the roster, and a victory wrecks buildings of the beaten town.
     *
     * @return {@code true} if a battle was fought; {@code false} if the attacker could
     *         not or would not march
     */
    private static boolean battle(ServerLevel level, FactionManager mgr, Faction f) {
        Faction enemy = pickEnemy(level, mgr, f);
        if (enemy == null) {
            return false;
        }

        // Who leaves home to fight. No muster, no battle.
        Muster.Party party = Muster.pick(level, f, true, true);
        if (!party.any()) {
            IWOMod.LOGGER.info("[Absence] {} would have marched on {} but did not: {}",
                    f.getName(), enemy.getName(), party.refusal());
            return false;
        }

        Towns.Town objective = nearestTown(level, f, enemy);

        // Make sure the defenders' town chunks are loaded before counting them.
        Muster.touchTownChunks(level, enemy);

        List<PlayerMimic> defenders = new ArrayList<>();
        for (PlayerMimic m : FactionRoster.members(level, enemy)) {
            if (m.m_6084_() && !m.isCaptive()) defenders.add(m);
        }

        // The defender's bonus applies only to the side named as defending with a ground faction.
        int atk = power(party.marching(), false, null);
        int def = power(defenders, true, enemy);
        // The attacker's share of total power, e.g. 12 against 8 gives 0.6. The max(1, …) keeps a
        // 0 against 0 battle from dividing by zero, and that battle always goes to the defender.
        double odds = (double) atk / Math.max(1, atk + def);
        boolean won = level.m_213780_().m_188500_() < odds;

        // This IS a war. Make it count with the scaffolding that exists for that.
        mgr.declareWar(f.getId(), enemy.getId());

        Faction winner = won ? f : enemy;
        Faction loser  = won ? enemy : f;
        List<PlayerMimic> winners = won ? party.marching()  : defenders;
        List<PlayerMimic> losers  = won ? defenders         : party.marching();
        String loserName  = loser.getName();
        String winnerName = winner.getName();
        UUID   loserId    = loser.getId();

        // A rout: the winner had at least twice the loser's power.
        boolean rout = won ? atk >= 2 * def : def >= 2 * atk;

        // Who actually does the fighting per side: the whole marching party, and the
        // defenders able to hold a weapon.
        int atkEngaged = party.marching().size();
        int defEngaged = 0;
        for (PlayerMimic m : defenders) if (canHoldAWeapon(m)) defEngaged++;
        // Held at one or more, so a beaten town with nobody armed still loses Math.round(0.5) = 1
        // member. A winning one loses Math.round(0.2) = 0.
        defEngaged = Math.max(1, defEngaged);

        // An aggressive attacker that wins sacks the town: every defender dies.
        boolean sackers = f.isAggressive() && won;

        // The winners' losses come first. Both sides take casualties before the occupation and
        // plunder checks below read the loser's state.
        int wDead = fall(level, winners, losers, /* routed */ false, /* losing */ false,
                         /* wipeRoster */ false, won ? atkEngaged : defEngaged, /* theyGo */ won);
        int lDead = fall(level, losers, winners, rout, /* losing */ true, sackers,
                         won ? defEngaged : atkEngaged, /* theyGo */ !won);

        // The loser's faction no longer exists in the manager.
        boolean taken = mgr.getFaction(loserId) == null;

        int wrecked = 0;
        int looted = 0;
        // The loser still exists but nobody is left in it.
        boolean emptied = !taken && mgr.getFaction(loserId) != null && loser.size() == 0;
        boolean moved = false;
        if (won && !taken) {
            // Doubles stack, e.g. an aggressive attacker's rout gives 2 × 2 × 2 = 8 buildings.
            int budget = BUILDINGS_SACKED * (rout ? 2 : 1) * (f.isAggressive() ? 2 : 1);
            wrecked = sack(level, enemy, objective, budget);

            // A walled capital also has its wall breached.
            if (objective == null || objective.capital()) {
                breachWall(level, enemy);
            }
            // An aggressive winner moves into an emptied town.
            if (emptied && f.isAggressive()) {
                moved = mgr.occupy(level, f, loser);
            }

            // Plunder the loser's warehouse, unless the winner moved in.
            if (!moved) looted = plunder(level, enemy, f);
        }

        IWOMod.LOGGER.info("[Absence] ⚔ {} marched on {} with {} and {} — {} lost {} dead, {} lost {} dead, {}, {} item(s) carried off{}",
                f.getName(), enemy.getName()
                        + (objective == null || objective.capital() ? "" : " (its second town " + objective.name() + ")"),
                party.size(),
                won ? "won" : "was beaten",
                winnerName, wDead, loserName, lDead,
                won ? wrecked + " of " + enemy.getName() + "'s building(s) wrecked"
                    : "nothing was wrecked — they never got in",
                looted,
                taken ? " — AND THE TOWN CHANGED HANDS"
                        : moved ? " — AND THE RAIDERS MOVED INTO WHAT WAS LEFT OF IT" : "");
        mgr.markDirty();
        return true;
    }

    /**
     * Who the attacker marches on: a rival in reach first, then a raid target in reach,
     * and — unless the faction is peaceful — a neighbour in reach that a fresh report
     * shows to be weak or caught out.
     */
    private static Faction pickEnemy(ServerLevel level, FactionManager mgr, Faction f) {
        // The first living, homed rival in reach wins, in the order the rival list gives.
        for (UUID id : f.getRivals()) {
            Faction rival = mgr.getFaction(id);
            if (rival == null || rival.isRuined() || !rival.hasHome()) continue;
            if (far(f, rival)) continue;
            return rival;
        }

        Faction bandit = mgr.pickRaidTarget(f.getId());
        if (bandit != null && !bandit.isRuined() && bandit.hasHome() && !far(f, bandit)) {
            return bandit;
        }

        // A peaceful faction never attacks out of opportunism.
        if (f.isPeaceful()) return null;

        // Opportunism, only on news that is not stale.
        for (Faction other : mgr.getAllFactions()) {
            if (other.getId().equals(f.getId()) || !other.hasHome()) continue;
            if (f.isAlly(other.getId()) || far(f, other)) continue;
            FactionIntel.Report r = mgr.getIntel().get(f.getId(), other.getId());
            // Only a fresh report on a non-ally in reach can justify an opportunistic attack. With
            // no report, the neighbour is skipped.
            if (r == null || mgr.getIntel().isStale(r, level.m_46467_())) continue;
            if (r.looksWeak() || r.caughtOut()) return other;
        }

        return null;
    }

    /** The town of {@code enemy} nearest the attacker's home. */
    private static Towns.Town nearestTown(ServerLevel level, Faction attacker, Faction enemy) {
        long[] from = attacker.getHome();
        Towns.Town best = null;
        double bestSq = Double.MAX_VALUE;
        for (Towns.Town t : Towns.of(level, enemy)) {
            double dx = t.centre().m_123341_() - from[0];
            double dz = t.centre().m_123343_() - from[2];
            double d = dx * dx + dz * dz;
            if (d < bestSq) { bestSq = d; best = t; }
        }
        // null when the enemy has no towns; callers then treat the seat as the target.
        return best;
    }

    /** True when no holding of one faction is within {@link #MARCH_RANGE} of any holding
     *  of the other. */
    private static boolean far(Faction a, Faction b) {
        double best = Double.MAX_VALUE;
        for (Faction.Holding ta : a.allHoldings()) {
            for (Faction.Holding tb : b.allHoldings()) {
                double dx = ta.x() - tb.x(), dz = ta.z() - tb.z();
                best = Math.min(best, dx * dx + dz * dz);
            }
        }
        // Squared distances are compared, so the range is 160,000. Holdings 300 blocks apart on
        // both axes give 180,000, which counts as far. A faction with no holdings is always far.
        return best > MARCH_RANGE * MARCH_RANGE;
    }

    /** A side's fighting strength. Walls and towers count for the defender. */
    private static int power(List<PlayerMimic> side, boolean defending, Faction ground) {
        int n = 0;
        for (PlayerMimic m : side) {
            // For example, two military members, one fighting role and one civilian give 3 + 3 + 2
            // + 1 = 9.
            if (m.isMilitary()) n += 3;
            else if (m.getRole() != null && m.getRole().canFight()) n += 2;
            else n++;
        }
        if (defending && ground != null) {
            // A wall is worth four per grade, at least one grade.
            if (ground.hasWall()) n += 4 * Math.max(1, ground.getWallGrade());
            // Each tower is worth two.
            n += 2 * ground.getTowers().size();
        }
        return n;
    }

    /**
     * Resolve one side's losses in a battle by killing named members.
     *
     * <p>The armed die first, then the unarmed; the leader is passed over unless the
     * town is sacked, or the side was routed and every armed member is already dead.
     *
     * @param side       who bleeds here
     * @param foes       who they fought; a random one is named as the killer
     * @param routed     the battle was a rout
     * @param losing     this side lost
     * @param wipeRoster the town was sacked: a losing side dies to the last member
     * @param engaged    how many actually fought
     * @param theyGo     this side marched rather than defended: the dead fell in the field
     * @return how many died, for the log
     */
    private static int fall(ServerLevel level, List<PlayerMimic> side, List<PlayerMimic> foes,
                            boolean routed, boolean losing, boolean wipeRoster,
                            int engaged, boolean theyGo) {
        // With no one on either side there is no killer to name and nobody to kill.
        if (side.isEmpty() || foes.isEmpty()) return 0;

        FactionManager mgr = FactionManager.get(level);
        // The whole side is treated as belonging to the faction of its first member. A null
        // faction here means nobody counts as leader.
        Faction theirs = mgr.getFactionOf(side.get(0).m_20148_());

        // Kill order: the armed first, then the unarmed, the leader last.
        List<PlayerMimic> order = new ArrayList<>(side);
        // The sort is stable, so within each group members keep roster order. Non-leaders come
        // before leaders, and among non-leaders the armed come before the unarmed.
        order.sort((a, b) -> {
            boolean ra = theirs != null && theirs.isLeader(a.m_20148_());
            boolean rb = theirs != null && theirs.isLeader(b.m_20148_());
            if (ra != rb) return Boolean.compare(ra, rb);     // leaders last
            return Boolean.compare(canHoldAWeapon(b), canHoldAWeapon(a)); // soldiers die first
        });

        int armed = 0;
        for (PlayerMimic m : side) if (canHoldAWeapon(m)) armed++;

        // Casualty target, in priority order. A sacked losing side loses everyone. A routed losing
        // side loses every armed member plus one more, e.g. 4 armed gives 5. Otherwise Math.round
        // of engaged times the loss rate applies: 5 engaged gives 3 for a loser (2.5 rounds up)
        // and 1 for a winner.
        int want = wipeRoster && losing ? side.size()
                 : routed && losing     ? armed + 1   // the whole line, and somebody caught running
                 : (int) Math.round(engaged * (losing ? LOSER_LOSSES : WINNER_LOSSES));

        if (want <= 0) return 0;

        int dead = 0;
        for (PlayerMimic m : order) {
            if (dead >= want) break;
            if (!m.m_6084_()) continue;
            boolean ruler = theirs != null && theirs.isLeader(m.m_20148_());
            // The ruler is passed over unless the town is sacked, or a routed side has
            // already lost all its armed members.
            if (ruler && !wipeRoster && !(routed && losing && dead >= armed)) continue;

            // Those who marched, were sacked or were routed are killed outright; the rest
            // are killed by a random foe.
            boolean lost = theyGo || wipeRoster || (routed && losing);
            if (lost) {
                // These die without a named killer. The message tells a field death from a town
                // death.
                m.killOutright(theyGo ? "fell in the field, far from its bed"
                                      : "fell defending a town that lost the field");
            } else {
                // One random foe is named as the killer. The damage is large enough to be lethal.
                PlayerMimic killer = foes.get(level.m_213780_().m_188503_(foes.size()));
                m.m_6469_(level.m_269111_().m_269333_(killer), Float.MAX_VALUE);
            }
            dead++;
        }
        return dead;
    }

    /** Military, or in a role that can fight. */
    private static boolean canHoldAWeapon(PlayerMimic m) {
        return m.isMilitary() || (m.getRole() != null && m.getRole().canFight());
    }

    // ── Wrecking ────────────────────────────────────────────────────────────

    /**
     * Wreck up to {@code budget} built plots (never the seat) of the loser's town and mark
     * them ruined on the plan so the faction's builders have to raise them again.
     *
     * @return how many buildings were wrecked
     */
    private static int sack(ServerLevel level, Faction loser, Towns.Town town, int budget) {
        FactionManager mgr = FactionManager.get(level);
        VillagePlan plan = town != null ? town.plan() : mgr.getVillagePlan(loser.getId());
        if (plan == null) return 0;

        List<VillagePlan.Plot> built = new ArrayList<>();
        for (VillagePlan.Plot p : plan.getPlots()) {
            // The seat building is never eligible.
            if (p.built() && p.type() != plan.getSeat()) built.add(p);
        }
        if (built.isEmpty()) return 0;

        int wrecked = 0;
        // Every pass spends budget, even one that finds nothing to wreck on its plot. Removing
        // each pick means no plot is wrecked twice.
        for (int i = 0; i < budget && !built.isEmpty(); i++) {
            VillagePlan.Plot plot = built.remove(level.m_213780_().m_188503_(built.size()));

            int[] span = BuildingGenerator.worldSpanFor(plot.origin(), plot.type());
            List<BlockPos> fabric = new ArrayList<>();
            // The box spans one block outside the plot's origin up to the plot's span and 8 blocks
            // up. Unloaded positions are left alone.
            for (BlockPos p : BlockPos.m_121940_(
                    plot.origin().m_7918_(-1, -1, -1),
                    plot.origin().m_7918_(span[0], 8, span[1]))) {
                if (!level.m_46749_(p)) continue;
                if (!sackable(level, p)) continue;
                fabric.add(p.m_7949_());
            }
            if (fabric.isEmpty()) continue;

            // Reuse the structure-damage routine.
            StructureSpawner.damageStructure(level, fabric, level.m_213780_());

            // Only plots where something was actually handed to the damage routine are marked
            // ruined and counted.
            plan.markRuined(plot.origin());   // wiped off the plan — rebuildable
            wrecked++;
            IWOMod.LOGGER.info("[Absence] ⚔ wrecked {}'s {} at {} — it is marked UNBUILT and the town has to raise it again",
                    loser.getName(), plot.type(), plot.origin().m_123344_());
        }
        if (wrecked > 0) mgr.markDirty();
        return wrecked;
    }

    /** What a sacking may damage: building fabric, not the terrain and not containers. */
    private static boolean sackable(ServerLevel level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        // Empty blocks, containers, one block tag and one named block are left alone, so loot and
        // the ground survive a sacking.
        if (st.m_60795_()) return false;
        if (level.m_7702_(pos) instanceof Container) return false;
        if (st.m_204336_(BlockTags.f_13038_)) return false;
        if (st.m_60713_(Blocks.f_50125_)) return false;
        // And only things that look man-made.
        return BuilderHelpers.looksManMade(st);
    }

    /**
     * Knock a hole in the loser's wall ring around a random point and, if anything came
     * down, lower its wall grade by one.
     */
    private static void breachWall(ServerLevel level, Faction loser) {
        if (!loser.hasWall()) return;
        VillagePlan plan = FactionManager.get(level).getVillagePlan(loser.getId());
        if (plan == null) return;

        List<BlockPos> ring = plan.getWallRing();
        if (ring.isEmpty()) return;

        BlockPos at = ring.get(level.m_213780_().m_188503_(ring.size()));
        int holed = 0;
        // A 5 × 8 × 5 box of 200 positions around one random ring point. Only loaded, sackable
        // blocks are removed.
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-2, -1, -2), at.m_7918_(2, 6, 2))) {
            if (!level.m_46749_(p) || !sackable(level, p)) continue;
            level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
            holed++;
        }
        // The grade drops only if a block actually came down, and it never goes below 0.
        if (holed > 0) {
            loser.setWallGrade(Math.max(0, loser.getWallGrade() - 1));
            IWOMod.LOGGER.info("[Absence] {}'s wall was breached at {} — {} block(s) came down and its grade is now {}",
                    loser.getName(), at.m_123344_(), holed, loser.getWallGrade());
        }
    }

    /**
     * Move items out of the loser's warehouse chests and into the winner's, up to
     * {@link #PLUNDER_CAP} items.
     *
     * @return how many items changed hands
     */
    private static int plunder(ServerLevel level, Faction loser, Faction winner) {
        BlockPos theirs = FactionStores.buildingChest(level, loser, BuildingType.STORAGE_WAREHOUSE);
        BlockPos ours = FactionStores.buildingChest(level, winner, BuildingType.STORAGE_WAREHOUSE);
        if (theirs == null || ours == null) return 0;

        int taken = 0;
        for (BlockPos chest : FactionStores.siblingChests(level, loser, BuildingType.STORAGE_WAREHOUSE, theirs)) {
            if (!(level.m_7702_(chest) instanceof Container box)) continue;
            for (int slot = 0; slot < box.m_6643_() && taken < PLUNDER_CAP; slot++) {
                ItemStack st = box.m_8020_(slot);
                if (st.m_41619_()) continue;

                // The cap counts across all chests. Once it is reached, later chests are opened
                // but their slots are not read.
                int want = Math.min(st.m_41613_(), PLUNDER_CAP - taken);
                Item item = st.m_41720_();

                // Insert FIRST, then remove what actually fit: a half-full warehouse must
                // not lose the items that had nowhere to go to.
                int left = FactionStores.insertIntoSiblings(
                        level, winner, BuildingType.STORAGE_WAREHOUSE, ours, item, want);
                // Nothing fit, so this slot is left untouched and the next slot is tried.
                int moved = want - left;
                if (moved <= 0) continue;

                // The stack is shrunk in place, and the container is marked changed so the loss is
                // saved.
                st.m_41774_(moved);
                box.m_6596_();
                taken += moved;
            }
        }
        return taken;
    }

    // ── The player ──────────────────────────────────────────────────────────

    /**
     * After a long enough absence, launch at most one raid from this faction on a player
     * whose standing with it is at or below the hatred floor.
     */
    private static void pressPlayer(ServerLevel level, FactionManager mgr, Faction f, int days) {
        // Absences shorter than the raid threshold never launch a raid, whatever the standing.
        if (days < RAID_READY_DAYS) return;
        if (mgr.getFaction(f.getId()) == null || f.isRuined()) return;

        int floor = PlayerInteractionConfig.PLAYER_RAID_HATRED_FLOOR.get();
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            // One raid at a time.
            if (RaidSession.isRaided(p.m_20148_())) continue;
            // Respect the per-faction raid cooldown for this player.
            if (!RaidCooldown.get(level).allows(level, p.m_20148_(), f.getId())) continue;
            FactionKnowledge.Entry e = mgr.getKnowledge().getEntry(p.m_20148_(), f.getId());
            // A player this faction has no entry for counts as standing 0. That player is only
            // raided when the floor is 0 or higher.
            int standing = e == null ? 0 : e.reputation;
            if (standing > floor) continue;
            // Skip players whose home refuses a raid.
            if (PlayerHome.refuse(level, p) != null) continue;
            // And players with no home at all.
            if (PlayerHome.of(level, p) == null) continue;
            // A launch that fails moves on to the next player. The first one that succeeds ends
            // the search, so there is at most one raid per catch-up.
            if (RaidTrigger.launch(level, p, f, standing, true)) {
                IWOMod.LOGGER.info("[Absence] {} has hated {} at {} for {} day(s) and was ready before they walked back in",
                        f.getName(), p.m_7755_().getString(), standing, days);
                return;
            }
        }
    }

    public static int daysPerBattle() { return DAYS_PER_BATTLE; }
    public static int daysPerReport() { return DAYS_PER_REPORT; }
    public static int raidReadyDays() { return RAID_READY_DAYS; }
    public static double marchRange() { return MARCH_RANGE; }

    /**
     * What the war board says about a faction: its muster and {@link #pickEnemy}'s choice.
     *
     * @return {@code [marching, ourPower, theirPower]}, with {@code theirPower} = -1
     *         when {@link #pickEnemy} would name nobody
     */
    public static int[] outlook(ServerLevel level, Faction f) {
        FactionManager mgr = FactionManager.get(level);
        Muster.Party party = Muster.pick(level, f, true, true);
        Faction enemy = pickEnemy(level, mgr, f);
        // Power is never negative, so -1 marks "no enemy" without clashing with a real value.
        if (enemy == null) return new int[] { party.size(), power(party.marching(), false, null), -1 };

        // The enemy's chunks are loaded first so that the defenders are counted the same way a
        // battle counts them.
        Muster.touchTownChunks(level, enemy);
        List<PlayerMimic> defenders = new ArrayList<>();
        for (PlayerMimic m : FactionRoster.members(level, enemy)) {
            if (m.m_6084_() && !m.isCaptive()) defenders.add(m);
        }
        return new int[] {
                party.size(),
                power(party.marching(), false, null),
                power(defenders, true, enemy)
        };
    }

    /** The faction this one would attack right now, or {@code null} when it would fight
     *  nobody. */
    public static Faction wouldFight(ServerLevel level, Faction f) {
        return pickEnemy(level, FactionManager.get(level), f);
    }
}
