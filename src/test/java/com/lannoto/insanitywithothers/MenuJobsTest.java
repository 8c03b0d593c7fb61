package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.PlayerTastes;
import com.lannoto.insanitywithothers.common.event.PlayerGrudgeHandler;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;

/** MENU: the mimic's menu, opened by right-clicking it, and what its buttons do. */
class MenuJobsTest {
    private final Launcher game = GameTestSupport.start();

    /** The click input for a button, by its label as the player reads it. */
    static String click(String key, Object... args) { return "click " + I18n.m_118938_(key, args); }

    static String menu(String key, Object... args) { return click("gui.insanitywithothers.menu." + key, args); }

    /** A mimic from the spawn egg, after its first ticks (it takes its name, role and tastes after tick 5). */
    private PlayerMimic spawn(double x, double z) {
        PlayerMimic m = GameTestSupport.mimic(game, x, -60, z);
        GameTestSupport.run(game, "wait 8");
        // Some are born bandits, who want nothing to do with anyone (REACT-1): take another.
        if (!PlayerGrudgeHandler.isBornHostileNature(m)) return m;
        m.m_146870_();
        return spawn(x, z);
    }

    private String talkTo(PlayerMimic m) { return "interact " + m.m_19879_(); }

    private int rel(PlayerMimic m) { return m.getPlayerRelationship(game.player()); }

    @Test
    void rightClickOpensTheMenuAndTheMimicStopsFacingYou() {
        PlayerMimic m = spawn(3, 0.5);
        String out = GameTestSupport.run(game, talkTo(m), "wait 20", "screen");
        assertTrue(out.contains("opened " + m.getBaseName() + " (MimicMenuScreen)"), out);
        for (String tab : new String[] {"tab_chat", "tab_trade", "tab_quests", "tab_contract"}) {
            assertTrue(out.contains("[button] " + I18n.m_118938_("gui.insanitywithothers.menu." + tab)), tab + "\n" + out);
        }
        assertTrue(out.contains("[button] " + I18n.m_118938_("gui.insanitywithothers.guide.button")), out);
        assertTrue(m.isTalking());
        assertEquals(3.0, m.m_20185_(), 0.01);
        // It looks at the player, who stands west of it (yaw 90).
        assertEquals(90.0, ((m.m_6080_() % 360) + 360) % 360, 15.0);
        // Back closes the menu and ends the talk.
        GameTestSupport.run(game, click("gui.insanitywithothers.mimic_menu_screen.0"));
        assertFalse(m.isTalking());
    }

    @Test
    void smallTalkMovesRelationshipUpToTheDailyCapAndInsultsCost() {
        PlayerMimic m = spawn(2, 0);
        m.setPersonality(1);   // tires after two of a kind a day
        UUID me = game.player().m_20148_();
        int start = rel(m);
        String out = GameTestSupport.run(game, talkTo(m), menu("say_hello"), menu("say_hello"), "wait 10");
        assertEquals(2, m.chatRelationshipToday(me), out);
        assertTrue(rel(m) > start, out);
        assertTrue(out.contains("<" + m.getBaseName() + ">"), out);
        out = GameTestSupport.run(game, menu("say_hello"));
        assertEquals(2, m.chatRelationshipToday(me), "a tired mimic gives nothing: " + out);
        GameTestSupport.run(game, menu("how_day"), menu("compliment"));
        assertEquals(8, m.chatRelationshipToday(me));
        int capped = rel(m);
        GameTestSupport.run(game, menu("deep_talk"));
        assertEquals(capped, rel(m), "the day's chat cap is spent");
        int mood = m.getMood();
        GameTestSupport.run(game, menu("insult"));
        assertTrue(rel(m) < capped);
        assertTrue(m.getMood() < mood);
    }

    @Test
    void tasteIsSetInThePickerThenToldAndLearned() {
        PlayerMimic m = spawn(2, 0);
        String out = GameTestSupport.run(game, talkTo(m), "screen");
        assertTrue(out.contains(I18n.m_118938_("gui.insanitywithothers.menu.ask_likes") + " (inactive)"),
                "a stranger won't tell its likes: " + out);
        out = GameTestSupport.run(game, menu("set_taste"), "click minecraft:poppy", "close");
        assertTrue(out.contains("(TastePickerScreen)"), out);
        PlayerTastes.Entry mine = PlayerTastes.get(game.level()).peek(game.player().m_20148_());
        assertTrue(mine != null && mine.has(PlayerTastes.Slot.LOVED, Items.f_41940_), out);
        int before = rel(m);
        out = GameTestSupport.run(game, talkTo(m), menu("tell_taste"));
        assertTrue(m.knowsTasteOf(game.player().m_20148_()), out);
        assertEquals(before + 1, rel(m));
        out = GameTestSupport.run(game, "screen");
        assertTrue(out.contains(I18n.m_118938_("gui.insanitywithothers.menu.taste_known")), out);
        // A friend tells what you have learned of its likes.
        m.adjustPlayerRelationship(game.player(), 60);
        out = GameTestSupport.run(game, "close", talkTo(m), menu("ask_likes"));
        assertTrue(out.contains(m.getBaseName()), out);
    }

    @Test
    void giftGoesIntoItsPackAndLikingDecidesTheRelationship() {
        PlayerMimic m = spawn(2, 0);
        Item liked = m.getPreferences().likedGift();
        String id = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(liked).toString();
        int before = rel(m);
        String out = GameTestSupport.run(game, "hold " + id + " 16", talkTo(m), menu("give_gift"), "screen",
                "click 8", "click " + id);
        assertTrue(out.contains("(MimicGiftScreen)"), out);
        assertEquals(8, m.getInventory().count(liked), out);
        assertEquals(8, game.player().m_21205_().m_41613_());
        assertTrue(rel(m) > before, out);
        // Something it cannot use lowers its opinion.
        Item junk = Items.f_42583_;   // rotten flesh
        before = rel(m);
        out = GameTestSupport.run(game, "hold minecraft:rotten_flesh 64", talkTo(m), menu("give_gift"), "click 64",
                "click minecraft:rotten_flesh");
        assertTrue(m.getInventory().count(junk) > 0, out);
        assertTrue(rel(m) < before, out);
    }

    @Test
    void ownHireWearsTheArmourHandedToItAndShowsItsKit() {
        PlayerMimic m = spawn(2, 0);
        m.setEmployerId(game.player().m_20148_());
        m.setLoyalty(60);
        String out = GameTestSupport.run(game, "hold minecraft:iron_helmet", talkTo(m));
        assertEquals(Items.f_42468_, m.m_6844_(EquipmentSlot.HEAD).m_41720_(), out);
        assertTrue(game.player().m_21205_().m_41619_());
        out = GameTestSupport.run(game, "hold minecraft:diamond_helmet", talkTo(m));
        assertEquals(Items.f_42472_, m.m_6844_(EquipmentSlot.HEAD).m_41720_(), out);
        assertTrue(game.player().m_150109_().f_35974_.stream().anyMatch(s -> s.m_41720_() == Items.f_42468_), "old helmet returned");
        // Sneaking with an empty hand opens its gear and pack.
        game.player().m_150109_().m_6211_();
        game.player().m_20260_(true);
        out = GameTestSupport.run(game, "hold minecraft:air", talkTo(m), "screen");
        game.player().m_20260_(false);
        System.out.println("OUT>>>\n" + out);
    }

    @Test
    void contractShowsKitLevelAndGrowth() {
        PlayerMimic m = spawn(2, 0);
        m.setEmployerId(game.player().m_20148_());
        m.setLoyalty(60);
        String out = GameTestSupport.run(game, talkTo(m), menu("tab_contract"), menu("show_kit"), "screen",
                click("gui.insanitywithothers.kit.level"), "screen",
                click("gui.insanitywithothers.growth.button"), "screen");
        System.out.println("OUT>>>\n" + out);
    }

    @Test
    void tradeTab() {
        PlayerMimic m = spawn(2, 0);
        m.setRole(MimicRole.MERCHANT);
        String out = GameTestSupport.run(game, "hold insanitywithothers:gold_coin 20", talkTo(m), menu("tab_trade"), "screen",
                menu("trade"), "wait 2", "screen");
        System.out.println("OUT>>>\n" + out);
    }
}
