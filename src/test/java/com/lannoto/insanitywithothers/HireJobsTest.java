/*
 * Drives hiring through the same inputs a player gives. Each test spawns mimics with a set role
 * and regard through the mimic helper, opens their Contract tab with contract, and clicks buttons
 * found by their translated labels. It then checks the mimic's hire state, the player's coin total
 * and the printed output. Time is moved on with wait inputs and the /time command, so paydays,
 * following and teleporting all run on game ticks. Mimics no longer needed are passed to m_146870_
 * before the next is spawned at the same spot.
 */
package com.lannoto.insanitywithothers;

import static com.lannoto.insanitywithothers.GameTestSupport.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.Loyalty;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.event.PlayerGrudgeHandler;
import com.lannoto.insanitywithothers.common.item.CoinHelper;
import com.lannoto.insanitywithothers.core.TraitConfig;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraftforge.standin.Launcher;

/** HIRE: hiring a mimic from its menu, its wages, orders, following and squad. */
class HireJobsTest {
    /**
     * JUnit makes one instance per test method by default, so each test starts from a fresh game.
     */
    private final Launcher game = GameTestSupport.start();

    /** A mimic of this role that thinks this well of the player, after its first ticks. */
    private PlayerMimic mimic(MimicRole role, int relationship, double x, double z) {
        PlayerMimic m = GameTestSupport.mimic(game, x, -60, z);
        m.setRole(role);
        // The first eight ticks pass before the regard is set, so whatever the mimic does then has
        // already happened when the value is fixed below.
        GameTestSupport.run(game, "wait 8");
        // This adds the difference rather than setting the value: a current regard of 10 and a
        // wanted 45 adds 35. If a trait bends the change, the check below sees the mismatch.
        m.adjustPlayerRelationship(game.player(), relationship - m.getPlayerRelationship(game.player()));
        // Born bandits, mimics whose traits bend regard, and the one in ten who will never work for
        // anyone (Loyalty.Willing.NEVER, as every leader) are no good here: take another.
        boolean never = role != MimicRole.LEADER && Loyalty.willing(m) == Loyalty.Willing.NEVER;
        if (PlayerGrudgeHandler.isBornHostileNature(m) || m.getPlayerRelationship(game.player()) != relationship || never) {
            m.m_146870_();
            // Tries again with a fresh spawn at the same spot, with no retry limit, until a mimic
            // passes all three checks.
            return mimic(role, relationship, x, z);
        }
        return m;
    }

    private UUID me() { return game.player().m_20148_(); }

    private String contract(PlayerMimic m) {
        // "close" first ends any screen left open by an earlier step, so the interact opens this
        // mimic's menu before its Contract tab is clicked.
        return GameTestSupport.run(game, "close", "interact " + m.m_19879_(), click("gui.insanitywithothers.menu.tab_contract"));
    }

    /** Hires a paid mimic for one day from its Contract tab. */
    private String hire(PlayerMimic m) {
        contract(m);
        // The hire button's label includes the daily cost for this player, so a different price
        // would match no button.
        return GameTestSupport.run(game, click("gui.insanitywithothers.menu.hire_cost", m.getHireCostPerDay(me())));
    }

    @Test
    void hiringPaysTheDayUpFrontAndTheHireFollows() {
        PlayerMimic m = mimic(MimicRole.MERCENARY, 45, 2, 0);
        int wage = m.getHireCostPerDay(me());
        String out = GameTestSupport.run(game, "hold insanitywithothers:gold_coin 20");
        int coins = CoinHelper.totalValue(game.player());
        out += hire(m);
        assertTrue(m.isHired(), out);
        assertEquals(me(), m.getEmployerId());
        assertEquals(1, m.getHireDaysPaid());
        assertEquals(HireOrder.FOLLOW, m.getHireOrder());
        // One day is paid up front: a total of C coins before hiring must drop to exactly C minus
        // the wage.
        assertEquals(coins - wage, CoinHelper.totalValue(game.player()), out);
        // The menu comes back as the hire's own: orders, kit, dismiss.
        out = GameTestSupport.run(game, click("gui.insanitywithothers.menu.tab_contract"), "screen");
        assertTrue(out.contains("[button] " + I18n.m_118938_("gui.insanitywithothers.menu.orders")), out);
        // It follows.
        out = GameTestSupport.run(game, "close", "tp 12 -60 0", "wait 100");
        // The player was moved to x 12, ten blocks from the mimic's spawn at x 2. After 100 ticks,
        // m_20280_ must be below 7 * 7 = 49.
        assertTrue(m.m_20280_(game.player()) < 7 * 7, "it caught up: " + out + " at " + m.m_20182_());
    }

    @Test
    void leadersTheLoathedAndThePennilessAreRefusedWhileTheDevotedWorkFree() {
        PlayerMimic leader = mimic(MimicRole.LEADER, 45, 2, 0);
        contract(leader);
        String out = GameTestSupport.run(game, "screen");
        assertTrue(out.contains(I18n.m_118938_("gui.insanitywithothers.menu.hire_leader") + " (inactive)"), out);
        leader.m_146870_();
        // Too poor: refused, nothing charged.
        PlayerMimic merc = mimic(MimicRole.MERCENARY, 45, 2, 0);
        // No coins have been given in this test, so the wage cannot be paid and the refusal that
        // quotes the cost must appear.
        out = hire(merc);
        assertFalse(merc.isHired(), out);
        assertTrue(out.contains(I18n.m_118938_("chat.insanitywithothers.menu.not_enough_coins", merc.getHireCostPerDay(me()))), out);
        merc.m_146870_();
        // Loathed: refused even with coin.
        PlayerMimic hater = mimic(MimicRole.FARMER, -120, 2, 0);
        out = GameTestSupport.run(game, "hold insanitywithothers:gold_coin 20");
        // Twenty gold coins are given first, so the refusal at regard -120 comes from standing and
        // not from money.
        out += hire(hater);
        assertFalse(hater.isHired(), out);
        hater.m_146870_();
        // Devoted: works for nothing.
        PlayerMimic friend = mimic(MimicRole.FARMER, 160, 2, 0);
        int coins = CoinHelper.totalValue(game.player());
        out = contract(friend);
        out += GameTestSupport.run(game, click("gui.insanitywithothers.menu.hire_free"));
        assertTrue(friend.isHired(), out);
        assertTrue(friend.isDevotionContract(), out);
        // A free hire must leave the coin total unchanged.
        assertEquals(coins, CoinHelper.totalValue(game.player()), out);
    }

    /** One in-game day passes and the payday is settled (the hire checks every second). */
    private String nextDay() {
        // 24000 ticks make one in-game day, and the next 21 ticks cover more than one 20-tick
        // second, so the per-second payday check runs at least once.
        return GameTestSupport.run(game, "/time add 24000", "wait 21");
    }

    @Test
    void wagesArePaidAheadSpentDailyAndAnUnpaidMercenaryDeserts() {
        PlayerMimic m = mimic(MimicRole.MERCENARY, 45, 2, 0);
        int wage = m.getHireCostPerDay(me());
        GameTestSupport.run(game, "hold insanitywithothers:diamond_coin 10");
        hire(m);
        // The first hire settles before more days are bought, so those days count on top of the
        // one already paid.
        GameTestSupport.run(game, "wait 21");   // its payday clock starts
        int coins = CoinHelper.totalValue(game.player());
        String out = GameTestSupport.run(game, click("gui.insanitywithothers.menu.tab_contract"),
                click("gui.insanitywithothers.menu.orders"), click("gui.insanitywithothers.hire.wages", m.getLoyalty()),
                click("gui.insanitywithothers.hire.pay_days", 5, 5 * wage));
        // The one day paid at hiring plus the five bought gives 6, at a cost of 5 times the wage.
        assertEquals(6, m.getHireDaysPaid(), out);
        assertEquals(coins - 5 * wage, CoinHelper.totalValue(game.player()), out);
        int loyalty = m.getLoyalty();
        out = nextDay() + nextDay();
        // Two days pass and each spends one paid day: 6 - 2 = 4.
        assertEquals(4, m.getHireDaysPaid(), out);
        assertTrue(m.getLoyalty() > loyalty, "paid days keep it content: " + out);
        // A second one, paid for a single day, leaves after two unpaid ones.
        PlayerMimic unpaid = mimic(MimicRole.MERCENARY, 45, 3, 2);
        hire(unpaid);
        out = GameTestSupport.run(game, "close", "wait 21") + nextDay() + nextDay();
        assertTrue(unpaid.isHired(), out);
        // Four days pass in all. The mimic is still hired after the first two and gone after the
        // next two, with a chat line, while the first mimic, which still has paid days, stays.
        out = nextDay() + nextDay();
        assertFalse(unpaid.isHired(), out);
        assertTrue(out.contains("[chat]"), out);
        assertTrue(m.isHired(), "the paid one stays");
    }

    @Test
    void ordersAreGivenFromTheContractAndDismissalCostsStanding() {
        PlayerMimic m = mimic(MimicRole.FARMER, 160, 2, 0);
        contract(m);
        GameTestSupport.run(game, click("gui.insanitywithothers.menu.hire_free"));
        assertTrue(m.isHired());
        // Each pair is a label key suffix and the HireOrder constant its button must set. They run
        // in order and end on follow, the order a hire starts with.
        String[][] orders = {{"stay", "STAY"}, {"guard", "GUARD"}, {"free_will", "FREE_WILL"}, {"follow", "FOLLOW"}};
        String out = GameTestSupport.run(game, click("gui.insanitywithothers.menu.tab_contract"),
                click("gui.insanitywithothers.menu.orders"));
        for (String[] o : orders) {
            out = GameTestSupport.run(game, click("gui.insanitywithothers.order.styled",
                    I18n.m_118938_("gui.insanitywithothers.order." + o[0])));
            assertEquals(HireOrder.valueOf(o[1]), m.getHireOrder(), out);
        }
        int rel = m.getPlayerRelationship(game.player());
        // Clicking this button ends the hire: the employer is cleared and regard falls by exactly
        // 22 from the value read just before.
        out = GameTestSupport.run(game, click("gui.insanitywithothers.mimic_hire_screen.2"));
        assertFalse(m.isHired(), out);
        assertNull(m.getEmployerId());
        assertEquals(rel - 22, m.getPlayerRelationship(game.player()), out);
    }

    /** HIRE-4: the tamed horse marked with the wand and handed over is ridden after the employer. */
    @Test
    void aHireRidesTheTamedHorseItWasGiven() {
        PlayerMimic m = mimic(MimicRole.MERCENARY, 45, 2, 0);
        GameTestSupport.run(game, "hold insanitywithothers:gold_coin 20");
        hire(m);
        // The tamed horse is marked by using the wand on it, then handed over by using the wand on
        // the hire. Forty ticks pass before the player moves away.
        String out = GameTestSupport.run(game, "close", "summon minecraft:horse 3 -60 2 {Tame:1b}",
                "hold insanitywithothers:mimic_command_wand", "interact horse", "interact " + m.m_19879_(), "wait 40", "tp 12 -60 0", "wait 100");
        assertTrue(out.contains("has been given the mount."), out);
        assertFalse(out.contains("Mark a zone first."), out);   // the mount alone is an assignment
        // After the player moves, m_20202_ must give a horse, and the same 49 bound shows that the
        // rider kept up.
        assertTrue(m.m_20202_() instanceof AbstractHorse, "riding " + m.m_20202_() + ": " + out);
        assertTrue(m.m_20280_(game.player()) < 7 * 7, "it caught up: " + m.m_20182_());
    }

    @Test
    void aFollowerTeleportsWhenLeftFarBehindAndAStayingOneHolds() {
        // Some traits let a hire skip its orders for a day (MIMIC-12): not here.
        boolean traits = TraitConfig.ENABLED.get();
        TraitConfig.ENABLED.set(false);
        try {
            followAndStay();
        } finally {
            // The setting is shared by the whole game. Restoring it in finally keeps a failed
            // assertion from leaving traits off for the tests that follow.
            TraitConfig.ENABLED.set(traits);
        }
    }

    private void followAndStay() {
        PlayerMimic follower = mimic(MimicRole.FARMER, 160, 2, 0);
        PlayerMimic stayer = mimic(MimicRole.FARMER, 160, 2, 2);
        for (PlayerMimic m : new PlayerMimic[] {follower, stayer}) {
            contract(m);
            GameTestSupport.run(game, click("gui.insanitywithothers.menu.hire_free"), "close");
        }
        // Both mimics are hired free and start on FOLLOW; only the stayer is then switched to
        // STAY.
        contract(stayer);
        GameTestSupport.run(game, click("gui.insanitywithothers.menu.orders"),
                click("gui.insanitywithothers.order.styled", I18n.m_118938_("gui.insanitywithothers.order.stay")), "close");
        // Forty ticks are far too few to walk 58 blocks, so the follower can be within 6 * 6 only
        // by teleporting. The stayer must stay within 1.5 of its spawn.
        String out = GameTestSupport.run(game, "tp 60 -60 0", "wait 40");
        assertTrue(follower.m_20280_(game.player()) < 6 * 6, "teleported to its employer: " + follower.m_20182_() + out);
        assertTrue(stayer.m_20275_(2, -60, 2) < 1.5 * 1.5, "held its place: " + stayer.m_20182_());
    }

    @Test
    void squadListsHiresSetsTheirPartWatchesThemOnThePanelAndAnnouncesTheFallen() {
        PlayerMimic m = mimic(MimicRole.GUARD, 160, 2, 0);
        contract(m);
        GameTestSupport.run(game, click("gui.insanitywithothers.menu.hire_free"), "close");
        // Key K opens the wand hub while the wand is held, and its pages tab leads to the squad
        // screen, where each hire is a button with ▸ before its name.
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "key K",
                click("gui.insanitywithothers.wand_hub.tab_pages"), click("gui.insanitywithothers.wand_hub.squad"), "screen");
        assertTrue(out.contains("(SquadScreen)") && out.contains("[button] ▸ " + m.getBaseName()), out);
        // The warrior part: its last stance (marked when it is the mimic's own) and the innate button below it.
        out = GameTestSupport.run(game, "click ⚔", "wait 2", "screen").replace("▸ ", "");
        assertTrue(out.contains("[button] " + I18n.m_118938_("gui.insanitywithothers.squad.stance.aggressive")), out);
        assertTrue(out.contains("[button] " + I18n.m_118938_("gui.insanitywithothers.squad.innate")), out);
        // The watch eye (the first ○ on its row).
        out = GameTestSupport.run(game, "click ○", "close", "wait 3", "hud");
        assertEquals("WARRIOR", String.valueOf(m.getAssignedClass()), out);
        // The panel entry is matched on a quote mark plus at most the first six characters of the
        // name; a three-letter name uses all three.
        String shown = "\"" + m.getBaseName().substring(0, Math.min(6, m.getBaseName().length()));   // long names are cut short
        assertTrue(GameTestSupport.lines(out, "[hud]").stream().anyMatch(l -> l.contains(shown)), "on the panel: " + out);
        out = GameTestSupport.run(game, "/iwohud");
        String status = I18n.m_118938_("chat.insanitywithothers.hud.status", 1, "|");
        // Only the status text before the "|" placeholder is compared, so the check does not
        // depend on how the rest of the line is printed.
        assertTrue(out.contains(status.substring(0, status.indexOf('|'))), "one watched: " + out);
        // It falls, with no bed to wake in: the employer is told, and the panel lets it go.
        m.m_6469_(game.level().m_269111_().m_269341_(), 1000.0F);
        out = GameTestSupport.run(game, "wait 3", "hud");
        assertTrue(out.contains(I18n.m_118938_("chat.insanitywithothers.hud.companion_fell", m.getBaseName())), out);
        assertFalse(GameTestSupport.lines(out, "[hud]").stream().anyMatch(l -> l.contains(shown)), out);
    }
}
