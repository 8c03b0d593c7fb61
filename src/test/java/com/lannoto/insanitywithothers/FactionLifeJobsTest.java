package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.social.Absence;
import com.lannoto.insanitywithothers.common.entity.social.CaptiveState;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionIntel;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionKnowledge;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.RaidSession;
import com.lannoto.insanitywithothers.common.entity.social.RescueSession;

import net.minecraftforge.standin.Launcher;

/** FACTION life: journal, law, captivity, defence, raids, expeditions and time away, each by itself. */
class FactionLifeJobsTest {
    private final Launcher game = GameTestSupport.start();

    private FactionManager factions() { return FactionManager.get(game.level()); }

    /** Mimics at x, z (y on the flat ground) that all count each other as friends. */
    private List<PlayerMimic> friends(int... xz) {
        List<PlayerMimic> out = new ArrayList<>();
        for (int i = 0; i < xz.length; i += 2) out.add(GameTestSupport.mimic(game, xz[i], -60, xz[i + 1]));
        for (PlayerMimic a : out) for (PlayerMimic b : out) if (a != b) a.getRelations().setScore(b.m_20148_(), 80);
        return out;
    }

    /** A faction of these mimics (the first leads) with its home at hx, hz and its claim staked. */
    private Faction town(List<PlayerMimic> members, Faction.Stance stance, int hx, int hz) {
        FactionManager fm = factions();
        Faction f = fm.createFaction(members.get(0).m_20148_(), stance, new Random(members.size()));
        for (int i = 1; i < members.size(); i++) fm.addToFaction(f.getId(), members.get(i).m_20148_());
        f.setHome(hx, -60, hz);
        fm.stakeClaim(f);
        return f;
    }

    /** FACTION-4: standing on a town's claim makes it known; key O lists it; a strong opinion drifts back with the days. */
    @Test
    void journalListsAClaimSteppedOnAndOpinionsDrift() {
        List<PlayerMimic> folk = friends(3, 0, 5, 0);
        Faction f = town(folk, Faction.Stance.PEACEFUL, 0, 0);
        folk.forEach(PlayerMimic::m_146870_);   // members away: one met moves the opinion every tick, by its own traits
        GameTestSupport.run(game, "wait 210");
        FactionKnowledge k = factions().getKnowledge();
        java.util.UUID me = game.player().m_20148_();
        assertNotNull(k.getEntry(me, f.getId()), "claim not discovered");
        String out = GameTestSupport.run(game, "key O", "wait 2", "screen");
        assertTrue(out.contains(f.getName()), out);

        k.setLevel(me, f.getId(), FactionKnowledge.SEEN);
        k.setReputation(me, f.getId(), 80);
        GameTestSupport.run(game, "wait 200");
        k.rewindStamps(9, game.level().m_46468_() / 24000L);
        GameTestSupport.run(game, "wait 200");
        assertEquals(77, k.getEntry(me, f.getId()).reputation);
    }

    /** FACTION-11: a town near the returning player works through the days it missed; a far one keeps them owed. */
    @Test
    void townNearbyCatchesUpMissedDaysFarOneWaits() {
        List<PlayerMimic> folk = friends(8, 4, 10, 4);
        folk.get(0).setRole(MimicRole.FARMER);
        folk.get(1).setRole(MimicRole.MINER);
        Faction near = town(folk, Faction.Stance.PEACEFUL, 8, 8);
        Faction far = town(friends(3000, 0), Faction.Stance.PEACEFUL, 3000, 0);
        GameTestSupport.run(game, "wait 210");
        Absence clock = Absence.get(game.level());
        clock.rewind(game.level(), near.getId(), 10);
        clock.rewind(game.level(), far.getId(), 10);
        GameTestSupport.run(game, "wait 200");
        assertTrue(folk.stream().allMatch(m -> m.getLevel() >= 5), "ten days of work not credited");
        assertEquals(0, clock.peekDaysAway(game.level(), near.getId()));
        assertEquals(10, clock.peekDaysAway(game.level(), far.getId()));
    }

    /** A thief with a house at 30, 0, in a town at war with one whose store (a chest of 20 iron at 10, 10) stands unwatched. */
    private PlayerMimic thiefBesideRivalStore() {
        PlayerMimic thief = GameTestSupport.mimic(game, 14, -60, 2);
        thief.setRole(MimicRole.THIEF);
        thief.traits().clearKeepRolled();
        thief.setHousePos(new BlockPos(30, -60, 0));
        Faction gang = town(List.of(thief), Faction.Stance.DEFENSIVE, 40, 0);
        PlayerMimic owner = GameTestSupport.mimic(game, 60, -60, 60);
        Faction robbed = town(List.of(owner), Faction.Stance.DEFENSIVE, 10, 10);
        owner.m_146870_();   // its people are away
        factions().declareWar(gang.getId(), robbed.getId());
        factions().createVillagePlan(robbed.getId(), new BlockPos(10, -60, 10))
                .addPlot(BuildingType.STORAGE_WAREHOUSE, new BlockPos(8, -60, 8), true);
        GameTestSupport.run(game, "setblock 10 -60 10 chest", "/time set 12000");   // evening: spies keep daylight, sentries the night
        ((Container) game.level().m_7702_(new BlockPos(10, -60, 10))).m_6836_(0, new ItemStack(Items.f_42416_, 20));
        return thief;
    }

    /** FACTION-5: unwatched, a thief loots a rival town's store and carries the goods off. */
    @Test
    void thiefLootsAnUnwatchedRivalStore() {
        PlayerMimic thief = thiefBesideRivalStore();
        GameTestSupport.run(game, "wait 300");
        Container chest = (Container) game.level().m_7702_(new BlockPos(10, -60, 10));
        assertTrue(chest.m_8020_(0).m_41613_() < 20, "nothing stolen");
        int carried = thief.getInventory().count(Items.f_42416_) + factions().getFactionOf(thief.m_20148_()).countMaterial(Items.f_42416_);
        assertTrue(carried > 0, "loot neither carried nor stored at home");
        assertTrue(!thief.isWanted());
    }

    /** FACTION-5: a neighbour with a house sees the thief at the chest, so it is wanted, and that defensive town's guard jails it. */
    @Test
    void thiefSeenAtWorkIsJailedByTheGuard() {
        PlayerMimic thief = thiefBesideRivalStore();
        PlayerMimic guard = GameTestSupport.mimic(game, 16, -60, 24);
        guard.setRole(MimicRole.GUARD);
        PlayerMimic neighbour = GameTestSupport.mimic(game, 13, -60, 15);
        neighbour.setHousePos(new BlockPos(14, -60, 17));
        Faction law = town(List.of(guard, neighbour), Faction.Stance.DEFENSIVE, 20, 30);
        GameTestSupport.run(game, "wait 300");
        assertEquals(CaptiveState.LABOR, thief.getCaptiveState(), "thief not jailed");
        assertEquals(law.getId(), thief.getCaptorFactionId());
        assertTrue(!thief.isWanted());
    }

    /** A guard with a house and a wanted member of its town, in a town of that stance at 30, 0. */
    private PlayerMimic wantedBesideGuard(Faction.Stance stance, PlayerMimic[] guardOut) {
        PlayerMimic wanted = GameTestSupport.mimic(game, 6, -60, 0);
        PlayerMimic guard = GameTestSupport.mimic(game, 10, -60, 0);
        guard.setRole(MimicRole.GUARD);
        guard.setHousePos(guard.m_20183_());
        Faction f = town(List.of(guard, wanted), stance, 30, 0);
        factions().getKnowledge().setReputation(game.player().m_20148_(), f.getId(), 40);   // a friend: bandits spare you
        wanted.setWanted(true);
        guardOut[0] = guard;
        return wanted;
    }

    /** FACTION-5 rule: the guard's town stance decides: a peaceful one exiles a wanted mimic far off and out of the town, an aggressive one kills it. */
    @Test
    void peacefulGuardsExileAggressiveGuardsExecute() {
        PlayerMimic[] guard = new PlayerMimic[1];
        PlayerMimic exiled = wantedBesideGuard(Faction.Stance.PEACEFUL, guard);
        GameTestSupport.run(game, "wait 150");
        assertTrue(exiled.m_6084_() && exiled.m_20182_().m_82554_(guard[0].m_20182_()) > 100, "not exiled: " + exiled.m_20183_());
        assertEquals(null, factions().getFactionOf(exiled.m_20148_()));
        assertTrue(!exiled.isWanted());
        guard[0].m_146870_();
        exiled.m_146870_();

        PlayerMimic executed = wantedBesideGuard(Faction.Stance.AGGRESSIVE, guard);
        GameTestSupport.run(game, "wait 150");
        assertTrue(!executed.m_6084_() || executed.isDowned(), "not executed");
    }

    /** FACTION-6: a jailed prisoner, watched by its captors' guard, labours by day and its cuttings go to their stores. */
    @Test
    void prisonerLaboursForItsCaptors() {
        PlayerMimic guard = GameTestSupport.mimic(game, 12, -60, 10);
        guard.setRole(MimicRole.GUARD);
        guard.setHousePos(guard.m_20183_());
        Faction captors = town(List.of(guard), Faction.Stance.DEFENSIVE, 10, 10);
        PlayerMimic prisoner = GameTestSupport.mimic(game, 9, -60, 9);
        prisoner.setCaptiveState(CaptiveState.LABOR);
        prisoner.setCaptorFactionId(captors.getId());
        GameTestSupport.run(game, "wait 300");
        assertTrue(prisoner.isCaptive(), "the prisoner got away");
        assertTrue(!captors.materialsView().isEmpty(), "no labour banked");
    }

    /** FACTION-6: by night the guard walks his prisoner in at the door of a jail turned a quarter (door on its west side) and starts locking him up. */
    @Test
    void guardLocksUpAPrisonerInAJailTurnedAQuarter() {
        GameTestSupport.run(game, "/iwo structure at 20 -61 1 building jail");
        PlayerMimic leader = GameTestSupport.mimic(game, 40, -60, 30);
        PlayerMimic guard = GameTestSupport.mimic(game, 17, -60, 10);
        guard.setRole(MimicRole.GUARD);
        guard.setMilitaryClass(MilitaryClass.WARRIOR);
        Faction captors = town(List.of(leader, guard), Faction.Stance.DEFENSIVE, 40, 30);
        factions().createVillagePlan(captors.getId(), new BlockPos(40, -61, 30)).addPlot(BuildingType.JAIL, new BlockPos(20, -61, 1), true);
        PlayerMimic prisoner = GameTestSupport.mimic(game, 16, -60, 11);
        prisoner.setCaptiveState(CaptiveState.LABOR);
        prisoner.setCaptorFactionId(captors.getId());
        GameTestSupport.run(game, "wait 40", "/time set night", "wait 600");
        assertNotNull(prisoner.getCellPos(), "no cell given: the guard stood waiting at " + guard.m_20183_());
    }

    /** FACTION-6: prisoners left without a soldier of their captors rise, go free and found a faction at war with them. */
    @Test
    void unguardedPrisonersMutinyAndFoundAFaction() {
        PlayerMimic keeper = GameTestSupport.mimic(game, 14, -60, 10);
        keeper.setRole(MimicRole.FARMER);
        keeper.setHousePos(keeper.m_20183_());
        Faction captors = town(List.of(keeper), Faction.Stance.DEFENSIVE, 10, 10);
        List<PlayerMimic> gang = friends(8, 8, 9, 10, 10, 8);
        for (PlayerMimic p : gang) { p.setCaptiveState(CaptiveState.LABOR); p.setCaptorFactionId(captors.getId()); }
        GameTestSupport.run(game, "wait 450");
        Faction freed = factions().getFactionOf(gang.get(0).m_20148_());
        assertNotNull(freed, "no rising");
        assertTrue(gang.stream().allMatch(p -> !p.isCaptive() && freed.isMember(p.m_20148_())));
        assertTrue(freed.isRival(captors.getId()));
    }

    /** FACTION-7: a guard at its post on the town's warehouse walks up to a player who is in it and warns it off, though a survival player within six blocks draws her own reaction to players. */
    @Test
    void guardWarnsThePlayerOffItsPost() {
        GameTestSupport.run(game, "/iwo structure at 20 -61 0 building storage_warehouse");
        PlayerMimic guard = GameTestSupport.mimic(game, 16, -60, -4);
        guard.setRole(MimicRole.GUARD);
        guard.setHousePos(new BlockPos(16, -60, -30));   // housed away from the chests: near its home a player at a chest is tampering
        Faction f = town(List.of(guard), Faction.Stance.PEACEFUL, 0, 0);
        factions().createVillagePlan(f.getId(), new BlockPos(0, -60, 0)).addPlot(BuildingType.STORAGE_WAREHOUSE, new BlockPos(20, -61, 0), true);
        factions().getKnowledge().setReputation(game.player().m_20148_(), f.getId(), 50);   // well in with the town: not tailed indoors (ShadowVisitorGoal outranks the post), only warned off
        String out = GameTestSupport.run(game, "wait 200", "tp 22 -60 2", "wait 300");
        assertTrue(out.contains("You're trespassing on " + f.getName()), () -> GameTestSupport.lines(out, "[chat]").toString());
    }

    /** Standing: a player who stands among a seeded town's members for a minute, doing nothing, keeps its standing (none of them dislikes it). */
    @Test
    void standingAmongATownHoldsForAMinute() {
        GameTestSupport.run(game, "/iwo structure natural faction", "wait 20");
        java.util.UUID me = game.player().m_20148_();
        PlayerMimic m = GameTestSupport.mimics(game).stream().filter(x -> factions().getFactionOf(x.m_20148_()) != null).findFirst().orElseThrow();
        Faction f = factions().getFactionOf(m.m_20148_());
        GameTestSupport.run(game, String.format(java.util.Locale.ROOT, "tp %.1f %.1f %.1f", m.m_20185_() - 4, m.m_20186_(), m.m_20189_()), "wait 5");
        assertNotNull(factions().getKnowledge().getEntry(me, f.getId()), "the member never saw the player");
        int before = factions().getKnowledge().getEntry(me, f.getId()).reputation;
        for (int i = 0; i < 12; i++)
            GameTestSupport.run(game, String.format(java.util.Locale.ROOT, "tp %.1f %.1f %.1f", m.m_20185_() - 4, m.m_20186_(), m.m_20189_()), "wait 100");
        assertTrue(factions().getKnowledge().getEntry(me, f.getId()).reputation >= before,
                () -> "standing fell from " + before + " to " + factions().getKnowledge().getEntry(me, f.getId()).reputation);
    }

    /** FACTION-8: by day a thief of a town at war goes to watch the rival town from outside and files what it saw. */
    @Test
    void spyScoutsTheRivalTownAndFilesAReport() {
        PlayerMimic spy = GameTestSupport.mimic(game, 14, -60, 46);
        spy.setRole(MimicRole.THIEF);
        spy.traits().clearKeepRolled();
        spy.setHousePos(new BlockPos(14, -60, 46));
        Faction mine = town(List.of(spy), Faction.Stance.DEFENSIVE, 14, 50);
        List<PlayerMimic> them = friends(14, 26, 12, 26, 14, 28);
        them.forEach(m -> m.setRole(MimicRole.FARMER));   // no guard or mercenary among them: at war, one would fall on the spy (a sneaking one is seen within 20 blocks)
        Faction rival = town(them, Faction.Stance.PEACEFUL, 14, 26);
        factions().declareWar(mine.getId(), rival.getId());
        GameTestSupport.run(game, "wait 1300");   // the job's own pace: a recheck, the walk out, 18 s of watching from three posts
        FactionIntel.Report report = factions().getIntel().get(mine.getId(), rival.getId());
        assertNotNull(report, "no report filed");
        assertEquals(3, report.members);
    }

    /** Five guards at x, z (on the flat ground) as a defensive town there: a council of three and two to spare. */
    private Faction guardTown(int x, int z) {
        List<PlayerMimic> folk = friends(x, z, x + 2, z, x, z + 2, x + 2, z + 2, x + 4, z);
        for (PlayerMimic m : folk) { m.setRole(MimicRole.GUARD); m.setHousePos(m.m_20183_()); }
        return town(folk, Faction.Stance.DEFENSIVE, x, z);
    }

    /** FACTION-9: a town that hates you marches on your bed and a siege bar shows; a town that likes you sends rescuers. */
    @Test
    void hatedPlayerIsRaidedAndAFriendlyTownComesToHelp() {
        java.util.UUID me = game.player().m_20148_();
        GameTestSupport.run(game, "hold red_bed", "useon 1 -61 1", "/time set 13000", "useon 1 -60 1", "/time set 1000", "wait 2");
        assertNotNull(game.player().m_8961_(), "no bed set");
        Faction enemy = guardTown(30, 0);
        Faction friend = guardTown(-20, 10);
        factions().getKnowledge().setReputation(me, enemy.getId(), -80);
        factions().getKnowledge().setReputation(me, friend.getId(), 60);
        String out = GameTestSupport.run(game, "wait 300");
        assertTrue(out.contains(enemy.getName() + " is gathering to raid you!"), () -> GameTestSupport.lines(out, "[chat]").toString());
        assertTrue(RaidSession.isRaided(me));
        String siege = GameTestSupport.run(game, "wait 1300");   // the job's own pace: a muster, the march, word travelling to the friends
        assertTrue(GameTestSupport.lines(out + siege, "[bossbar]").stream().anyMatch(l -> l.contains(enemy.getName())), "no siege bar");
        assertTrue(RescueSession.isHelped(me), "no rescue");
    }

    /** A military town (five warriors at 10, 10) and a dungeon spawner at 30, -60, -6; its first expedition due now. */
    private Faction warriorsBesideADungeon() {
        Faction f = guardTown(10, 10);
        for (PlayerMimic m : members(f)) m.setMilitaryClass(MilitaryClass.WARRIOR);
        GameTestSupport.run(game, "setblock 30 -60 -6 spawner");
        f.setNextExpeditionAt(1);   // due now (they fall every 120,000 ticks)
        return f;
    }

    /** FACTION-10: a military town whose expedition is due picks the dungeon nearby, books the next one five days on, and its party sets out there. */
    @Test
    void militaryTownSendsAPartyToTheNearbyDungeon() {
        Faction f = warriorsBesideADungeon();
        BlockPos dungeon = new BlockPos(30, -60, -6);
        GameTestSupport.run(game, "wait 300");
        assertEquals(dungeon, f.getExpedition());
        assertTrue(f.getNextExpeditionAt() >= 120000L, "next expedition not booked: " + f.getNextExpeditionAt());
        List<PlayerMimic> party = members(f).stream().filter(PlayerMimic::isOnExpedition).toList();
        assertTrue(party.size() >= 2, "no party out");
        assertTrue(party.stream().allMatch(m -> m.m_20183_().m_123331_(dungeon) < 12 * 12), "party not at the dungeon");
        assertTrue(GameTestSupport.run(game, "wait 6000", "block 30 -60 -6").contains("air"), "the spawner still stands");
    }

    /** FACTION-10 rule: a member that takes up a trade while out (its goals are rebuilt) is not left out on a trip that has ended. */
    @Test
    void memberGivenATradeOnATripIsNotLeftOutOnIt() {
        Faction f = warriorsBesideADungeon();
        GameTestSupport.run(game, "wait 300");
        PlayerMimic out = members(f).stream().filter(PlayerMimic::isOnExpedition).findFirst().orElseThrow();
        f.clearExpedition();                        // the trip is over, as when a mate leaves the dungeon
        out.setSecondaryJob(FactionJob.FARMER);     // as CoverFactionJobGoal hands out a trade
        GameTestSupport.run(game, "wait 20");
        assertTrue(!out.isOnExpedition(), "still counted out on the trip");
    }

    /** FACTION-10 rule: a dungeon already raided (spent) is passed over, so no expedition is chosen. */
    @Test
    void spentDungeonIsPassedOver() {
        Faction f = warriorsBesideADungeon();
        f.markSpent(new BlockPos(30, -60, -6));
        GameTestSupport.run(game, "wait 300");
        assertTrue(!f.hasExpedition(), "went back to " + f.getExpedition());
        assertTrue(members(f).stream().noneMatch(PlayerMimic::isOnExpedition));
    }

    private List<PlayerMimic> members(Faction f) {
        return FactionRoster.members(game.level(), f);
    }
}
