/*
 * Drives a running game with GameTestSupport command scripts to check the quest flow: a giver is
 * made, asked for work from its menu, the offer is taken or declined in the journal, progress is
 * made, and the errand is handed in. Every helper shares the one Launcher and reads quest state
 * back from QuestManager's active list for the player. So a test asks first, then takes the newest
 * entry of quests() as the quest just offered. offered() keeps making fresh givers until one rolls
 * a wanted quest type, and removes each unwanted offer so that the list holds only the match.
 */
package com.lannoto.insanitywithothers;

import static com.lannoto.insanitywithothers.GameTestSupport.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.quest.Quest;
import com.lannoto.insanitywithothers.common.entity.quest.QuestManager;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.event.PlayerGrudgeHandler;
import com.lannoto.insanitywithothers.common.item.CoinHelper;
import com.lannoto.insanitywithothers.core.MimicConfig;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.standin.Launcher;

/** QUEST: errands asked of a mimic, the journal and tracker, progress and hand-in. */
class QuestJobsTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test starts its own
     * game.
     */
    private final Launcher game = GameTestSupport.start();

    /** A quest giver of this role who thinks well enough of the player to always have work for him. */
    private PlayerMimic giver(MimicRole role, double x, double z) {
        PlayerMimic m = GameTestSupport.mimic(game, x, -60, z);
        m.setRole(role);
        // The new mimic runs some ticks before its regard for the player is raised.
        GameTestSupport.run(game, "wait 8");
        m.adjustPlayerRelationship(game.player(), 100);
        // Born bandits want nothing to do with anyone, and some traits cap or scale regard: take another.
        int rel = m.getPlayerRelationship(game.player());
        // After adding 100, only a regard from 100 to 180 passes. For example, if a start of 0
        // ends at only 50 after the change, 50 < 100 and the mimic is replaced.
        if (PlayerGrudgeHandler.isBornHostileNature(m) || rel < 100 || rel > 180) {
            m.m_146870_();
            // Retries by recursion with a fresh mimic at the same spot, with no count limit, until
            // one passes the checks above.
            return giver(role, x, z);
        }
        // Through its saved data, as a reload would: a quest giver, ready now.
        CompoundTag tag = m.m_20240_(new CompoundTag());
        tag.m_128379_("QuestGiver", true);
        // A cooldown of 0 lets the giver make an offer on the very first ask.
        tag.m_128405_("QuestCooldown", 0);
        m.m_20258_(tag);
        return m;
    }

    /** Asks the mimic for work from its menu's Missions tab; returns what the player saw. */
    private String ask(PlayerMimic m) {
        // The script closes any open screen first, then opens the mimic's menu and presses the two
        // buttons.
        return GameTestSupport.run(game, "close", "interact " + m.m_19879_(), click("gui.insanitywithothers.menu.tab_quests"),
                click("gui.insanitywithothers.menu.ask_quest"));
    }

    /** An errand of one of these types offered by a fresh giver of the role (the type is the giver's roll). */
    private Quest offered(MimicRole role, Set<Quest.Type> types) {
        return offered(role, types, m -> { });
    }

    /** As above, each giver set up before he is asked. */
    private Quest offered(MimicRole role, Set<Quest.Type> types, Consumer<PlayerMimic> setUp) {
        // At most 20 givers are tried, each at the same spot 2, 0.
        for (int tries = 0; tries < 20; tries++) {
            PlayerMimic m = giver(role, 2, 0);
            setUp.accept(m);
            ask(m);
            // Assumes the ask added exactly one quest, so the last active entry is the new offer.
            Quest q = quests().get(quests().size() - 1);
            if (types.contains(q.getType())) return q;
            // Removing the unwanted offer keeps the active list from growing, so the next get(size
            // - 1) again reads the fresh offer.
            QuestManager.get(game.level()).removeQuest(game.player().m_20148_(), q.getQuestId());
            m.m_146870_();
        }
        throw new AssertionError("no " + types + " errand in 20 asks");
    }

    private List<Quest> quests() {
        return QuestManager.get(game.level()).getActiveQuests(game.player().m_20148_());
    }

    /**
     * Sums the counts of every stack in that inventory list whose registry id matches. For
     * example, stacks of 3 and 2 bread give 5.
     */
    private int carried(String itemId) {
        return game.player().m_150109_().f_35974_.stream()
                .filter(s -> BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString().equals(itemId))
                .mapToInt(ItemStack::m_41613_).sum();
    }

    private PlayerMimic giverOf(Quest q) {
        // Looks the giver up by its id; the cast fails if the entity found is not a PlayerMimic.
        return (PlayerMimic) game.level().m_8791_(q.getGiverId());
    }

    @Test
    void errandIsAskedAcceptedFetchedAndHandedInForItsReward() {
        // One who gives no errands says so.
        PlayerMimic none = giver(MimicRole.FARMER, 3, 3);
        CompoundTag tag = none.m_20240_(new CompoundTag());
        // With the giver flag turned off through saved data, the same ask must end in a refusal.
        tag.m_128379_("QuestGiver", false);
        none.m_20258_(tag);
        String out = ask(none);
        assertTrue(out.contains(I18n.m_118938_("chat.insanitywithothers.quest.refused", none.getBaseName())), out);
        assertTrue(quests().isEmpty());
        none.m_146870_();

        Quest q = offered(MimicRole.FARMER, Set.of(Quest.Type.FETCH_ITEM, Quest.Type.GATHER_FLOWERS));
        PlayerMimic m = giverOf(q);
        assertEquals(Quest.State.OFFERED, q.getState());
        // The journal's first button accepts the offer, moving it from OFFERED to ACTIVE.
        out = GameTestSupport.run(game, "screen", click("gui.insanitywithothers.quest_journal_screen.1"), "close");
        assertTrue(out.contains("(QuestJournalScreen)"), out);
        assertEquals(Quest.State.ACTIVE, q.getState(), out);
        // Too few: the hand-in is refused.
        out = GameTestSupport.run(game, "hold " + q.getTargetId() + " " + (q.getTargetCount() - 1), "interact " + m.m_19879_(),
                click("gui.insanitywithothers.menu.tab_quests"), "screen");
        // The hand-in label, formatted with an empty title, must not appear while the player holds
        // one item short.
        assertFalse(out.contains(I18n.m_118938_("gui.insanitywithothers.menu.hand_in", "")), out);
        // Enough: gathered, shown as ready, handed in.
        int coins = CoinHelper.totalValue(game.player());
        int before = m.getPlayerRelationship(game.player());
        // The player holds exactly the target count, so the zero count checked below shows that
        // the whole count was taken.
        out = GameTestSupport.run(game, "close", "hold " + q.getTargetId() + " " + q.getTargetCount(), "interact " + m.m_19879_(),
                click("gui.insanitywithothers.menu.tab_quests"), "screen",
                click("gui.insanitywithothers.menu.hand_in", I18n.m_118938_(q.getTitle())), "wait 2");
        assertTrue(quests().isEmpty(), out);
        assertEquals(Quest.State.COMPLETE, q.getState(), out);
        assertEquals(coins + q.getRewardCoins(), CoinHelper.totalValue(game.player()), out);
        assertEquals(0, carried(q.getTargetId()), "the goods are handed over: " + out);
        assertTrue(m.getPlayerRelationship(game.player()) > before, out);
        // A hand-in is also counted on the player's completed tally, here the first.
        assertEquals(1, QuestManager.get(game.level()).getCompletedCount(game.player().m_20148_()));
    }

    @Test
    void journalDeclinesAbandonsAndPinsUpToFourOnTheTracker() {
        // Declining an offer costs standing with the giver.
        PlayerMimic a = giver(MimicRole.FARMER, 2, 0);
        // The first ask opens the journal with the offer, which is the only active quest.
        String out = ask(a);
        assertTrue(out.contains("(QuestJournalScreen)"), out);
        Quest q = quests().get(0);
        int before = a.getPlayerRelationship(game.player());
        // The journal's second button declines, dropping the quest from the active list.
        out = GameTestSupport.run(game, click("gui.insanitywithothers.quest_journal_screen.2"));
        assertTrue(quests().isEmpty(), out);
        assertEquals(Quest.State.DECLINED, q.getState());
        assertTrue(a.getPlayerRelationship(game.player()) < before, out);
        // Abandoning an accepted one takes two taps.
        PlayerMimic b = giver(MimicRole.FARMER, 2, 1);
        ask(b);
        out = GameTestSupport.run(game, click("gui.insanitywithothers.quest_journal_screen.1"),
                click("gui.insanitywithothers.journal.abandon"));
        // After a single abandon tap the quest is still listed, since the confirm button is
        // needed.
        assertEquals(1, quests().size(), "one tap only asks: " + out);
        out = GameTestSupport.run(game, click("gui.insanitywithothers.journal.abandon_sure"), "close");
        assertTrue(quests().isEmpty(), out);
        // Five errands; key J lists them; four can be pinned, and the tracker shows them.
        for (int i = 0; i < 5; i++) ask(giver(MimicRole.FARMER, 2 - i, -1));
        out = GameTestSupport.run(game, "close", "key J", "wait 1");
        assertTrue(out.contains("opened " + I18n.m_118938_("gui.insanitywithothers.quest_journal_screen.0")), out);
        // Two rows show at a time: pin them, then list the ones not tracked and pin two more.
        GameTestSupport.run(game, "click ☆", "click ☆", click("gui.insanitywithothers.journal.filter_all"),
                click("gui.insanitywithothers.journal.filter_tracked"), "click ☆", "click ☆");
        // A fifth star press, with four quests already pinned, is expected to hit an inactive
        // button.
        out = GameTestSupport.run(game, "click ☆", "close", "wait 2", "hud");
        assertTrue(out.contains("is inactive"), "a fifth pin is refused: " + out);
        List<String> hud = GameTestSupport.lines(out, "[hud]");
        assertTrue(hud.stream().anyMatch(l -> l.contains(I18n.m_118938_("gui.insanitywithothers.tracker.title"))), out);
        assertFalse(out.contains("quest.insanitywithothers."), "titles are read, not shown as keys: " + out);
        // Top right, each pinned quest with its progress.
        assertEquals(4, hud.stream().filter(l -> l.matches(".*text 3\\d\\d,\\d+ \"\\d+ / \\d+\"")).count(), out);
    }

    @Test
    void killsAreCountedAndOldQuestsExpire() {
        Quest q = offered(MimicRole.HUNTER, Set.of(Quest.Type.KILL_ANIMALS));
        GameTestSupport.run(game, click("gui.insanitywithothers.quest_journal_screen.1"), "close");
        String prey = q.getTargetId();
        // The second animal is a cow when the prey is a pig, and a pig otherwise, so it never
        // matches the prey.
        String other = prey.equals("minecraft:pig") ? "minecraft:cow" : "minecraft:pig";
        String out = GameTestSupport.run(game, "hold minecraft:diamond_sword", "tp 20 -60 20",
                "summon " + prey + " 21 -60 20", "summon " + other + " 20 -60 21");
        // Six rounds of blows with 12 ticks between them, aimed at both animals.
        for (int i = 0; i < 6; i++) out += GameTestSupport.run(game, "attack " + prey, "attack " + other, "wait 12");
        // A progress of exactly 1 means only the prey's death counted, not the other beast's.
        assertEquals(1, q.getProgress(), "one of the prey, the other beast doesn't count: " + out);
        // An accepted errand left too long fails.
        int was = MimicConfig.QUEST_EXPIRY_TICKS.get();
        try {
            // The expiry is set just past the quest's age. For example, at age 300 it becomes 340,
            // and after the 60-tick wait the age of 360 is past it.
            MimicConfig.QUEST_EXPIRY_TICKS.set(q.getAgeTicks() + 40);
            out = GameTestSupport.run(game, "wait 60");
        } finally {
            // Restored in finally so that the changed limit does not carry over even when the wait
            // fails.
            MimicConfig.QUEST_EXPIRY_TICKS.set(was);
        }
        assertEquals(Quest.State.FAILED, q.getState(), out);
        assertTrue(quests().isEmpty(), out);
        assertTrue(out.contains("[chat]"), out);
    }

    /** QUEST-1: a book is handed in to a member of the other faction, not to the giver, and paid. */
    @Test
    void bookIsDeliveredToAMemberOfTheOtherFaction() {
        FactionManager fm = FactionManager.get(game.level());
        PlayerMimic envoy = GameTestSupport.mimic(game, 8, -60, 0);
        // Fixed seeds make the faction rolls the same on every run. The home faction has no
        // leader, while the far one is led by the envoy.
        Faction home = fm.createFaction(null, Faction.Stance.PEACEFUL, new Random(1));
        Faction far = fm.createFaction(envoy.m_20148_(), Faction.Stance.PEACEFUL, new Random(2));
        // Each giver joins the home faction before it is asked, so the book errand names the other
        // faction.
        Quest q = offered(MimicRole.SCHOLAR, Set.of(Quest.Type.DELIVER_BOOK), m -> fm.addToFaction(home.getId(), m.m_20148_()));
        String out = GameTestSupport.run(game, "screen", click("gui.insanitywithothers.quest_journal_screen.1"), "close");
        assertTrue(out.contains(far.getName()), "the journal says to whom: " + out);
        String handIn = I18n.m_118938_("gui.insanitywithothers.menu.hand_in", I18n.m_118938_(q.getTitle()));
        // The player holds a written book before going to the giver, who must not offer to take
        // it.
        out = GameTestSupport.run(game, "hold minecraft:written_book", "interact " + giverOf(q).m_19879_(),
                click("gui.insanitywithothers.menu.tab_quests"), "screen", "close");
        assertFalse(out.contains(handIn), "the giver does not take it: " + out);
        int coins = CoinHelper.totalValue(game.player());
        // The hand-in is made to the envoy of the far faction, after walking up to it.
        out = GameTestSupport.run(game, GameTestSupport.stepTo(envoy), "interact " + envoy.m_19879_(),
                click("gui.insanitywithothers.menu.tab_quests"), "click " + handIn, "wait 2");
        assertEquals(Quest.State.COMPLETE, q.getState(), out);
        assertEquals(coins + q.getRewardCoins(), CoinHelper.totalValue(game.player()), out);
        assertEquals(0, carried("minecraft:written_book"), "the book is handed over: " + out);
    }

    /** QUEST-1: an assassination names a mimic of a hostile faction; killing that one finishes it. */
    @Test
    void assassinationOfTheMarkedMimicIsPaid() {
        PlayerMimic mark = GameTestSupport.mimic(game, 8, -60, 8);
        // The mark leads an aggressive faction, which makes it the target a guard's assassination
        // names.
        FactionManager.get(game.level()).createFaction(mark.m_20148_(), Faction.Stance.AGGRESSIVE, new Random(3));
        Quest q = offered(MimicRole.GUARD, Set.of(Quest.Type.ASSASSINATE));
        assertEquals(mark.m_20148_(), q.getTargetEntity());
        String out = GameTestSupport.run(game, "screen", click("gui.insanitywithothers.quest_journal_screen.1"), "close");
        assertTrue(out.contains(mark.getBaseName()), "the journal says whom: " + out);
        GameTestSupport.run(game, "hold minecraft:diamond_sword");
        // Strikes for at most 20 rounds, stopping early once mark.m_6084_() turns false.
        for (int i = 0; i < 20 && mark.m_6084_(); i++) out += GameTestSupport.run(game, GameTestSupport.stepTo(mark), "attack " + mark.m_19879_(), "wait 12");
        // The objective is met by the kill itself, before any hand-in.
        assertTrue(q.isObjectiveMet(), out);
        int coins = CoinHelper.totalValue(game.player());
        PlayerMimic m = giverOf(q);
        // The reward is claimed from the giver, not at the mark's body, and is paid in coins.
        out = GameTestSupport.run(game, GameTestSupport.stepTo(m), "interact " + m.m_19879_(), click("gui.insanitywithothers.menu.tab_quests"),
                click("gui.insanitywithothers.menu.hand_in", I18n.m_118938_(q.getTitle())), "wait 2");
        assertEquals(Quest.State.COMPLETE, q.getState(), out);
        assertEquals(coins + q.getRewardCoins(), CoinHelper.totalValue(game.player()), out);
    }
}
