/*
 * Drives a mimic's right-click menu in a game started through GameTestSupport, using scripted
 * commands such as interact, click, screen, hold and wait. The assertions search the commands'
 * text output for screen class names and translated button labels. Each test gets its mimic from
 * spawn(), which throws away born-hostile ones, then follows one path: talking and facing, small
 * talk and its daily cap, tastes, gifts both ways, trading, a full pack, inn rooms, a hired
 * mimic's gear, contract screens and monocles, and settling a grievance. Menu buttons are clicked
 * by translation key through menu(). Relationship, mood, coins and item counts are read before and
 * after each step.
 */
package com.lannoto.insanitywithothers;

import static com.lannoto.insanitywithothers.GameTestSupport.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.PlayerTastes;
import com.lannoto.insanitywithothers.common.entity.social.Grievance;
import com.lannoto.insanitywithothers.common.event.PlayerGrudgeHandler;
import com.lannoto.insanitywithothers.common.item.CoinHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;

/** MENU: the mimic's menu, opened by right-clicking it, and what its buttons do. */
class MenuJobsTest {
    private final Launcher game = GameTestSupport.start();

    /**
     * Prefixes the menu's key, so menu("say_hello") clicks the button for
     * gui.insanitywithothers.menu.say_hello. Any args go on to click with the key, as room_nights
     * does with its night count and rent.
     */
    static String menu(String key, Object... args) { return click("gui.insanitywithothers.menu." + key, args); }

    /** A mimic from the spawn egg, after its first ticks (it takes its name, role and tastes after tick 5). */
    private PlayerMimic spawn(double x, double z) {
        PlayerMimic m = GameTestSupport.mimic(game, x, -60, z);
        // Eight ticks pass tick 5, so the name, role and tastes are set before the hostile check
        // and before any test reads them.
        GameTestSupport.run(game, "wait 8");
        // Some are born bandits, who want nothing to do with anyone (REACT-1): take another.
        if (!PlayerGrudgeHandler.isBornHostileNature(m)) return m;
        // The born bandit gets the m_146870_ call, then spawn recurses at the same spot. This
        // repeats until a mimic that is not born hostile comes up, with no limit on tries.
        m.m_146870_();
        return spawn(x, z);
    }

    /**
     * The interact command takes the entity's numeric id from m_19879_.
     */
    private String talkTo(PlayerMimic m) { return "interact " + m.m_19879_(); }

    /** Steps up beside a mimic that may have wandered. */
    private String near(PlayerMimic m) { return "tp " + (m.m_20185_() + 1.5) + " " + m.m_20186_() + " " + m.m_20189_(); }

    /**
     * The mimic's relationship score toward this player, read before and after each step to see
     * which way it moved.
     */
    private int rel(PlayerMimic m) { return m.getPlayerRelationship(game.player()); }

    @Test
    void rightClickOpensTheMenuAndTheMimicStopsFacingYou() {
        PlayerMimic m = spawn(3, 0.5);
        String out = GameTestSupport.run(game, talkTo(m));
        double x = m.m_20185_(), z = m.m_20189_();
        // The output of both runs is joined, so one string holds the open message and the screen
        // dump taken 20 ticks later.
        out += GameTestSupport.run(game, "wait 20", "screen");
        assertTrue(out.contains("opened " + m.getBaseName() + " (MimicMenuScreen)"), out);
        for (String tab : new String[] {"tab_chat", "tab_trade", "tab_quests", "tab_contract"}) {
            assertTrue(out.contains("[button] " + I18n.m_118938_("gui.insanitywithothers.menu." + tab)), tab + "\n" + out);
        }
        assertTrue(out.contains("[button] " + I18n.m_118938_("gui.insanitywithothers.guide.button")), out);
        assertTrue(m.isTalking());
        // A tolerance of 0.05 on x and z checks that the mimic stood still while talking.
        assertEquals(x, m.m_20185_(), 0.05);
        assertEquals(z, m.m_20189_(), 0.05);
        // It looks at the player.
        double face = Math.toDegrees(Math.atan2(game.player().m_20189_() - z, game.player().m_20185_() - x)) - 90.0;
        // The difference is wrapped into -180..180 and its size must be within 20 degrees. For
        // example, a head yaw of 350 against a face of -10 gives 360, then (0 + 540) % 360 - 180 =
        // 0.
        assertEquals(0.0, Math.abs(((m.m_6080_() - face) % 360 + 540) % 360 - 180), 20.0);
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
        // Two hellos count 2 toward today's chat total for this player. The next hello counts
        // nothing because personality 1 tires after two of a kind.
        assertEquals(2, m.chatRelationshipToday(me), out);
        assertTrue(rel(m) > start, out);
        assertTrue(out.contains("<" + m.getBaseName() + ">"), out);
        out = GameTestSupport.run(game, menu("say_hello"));
        assertEquals(2, m.chatRelationshipToday(me), "a tired mimic gives nothing: " + out);
        GameTestSupport.run(game, menu("how_day"), menu("compliment"));
        // how_day and compliment together take today's total from 2 to 8.
        assertEquals(8, m.chatRelationshipToday(me));
        int capped = rel(m);
        GameTestSupport.run(game, menu("deep_talk"));
        assertEquals(capped, rel(m), "the day's chat cap is spent");
        int mood = m.getMood();
        // The insult still costs relationship and mood after the chat cap is spent.
        GameTestSupport.run(game, menu("insult"));
        assertTrue(rel(m) < capped);
        assertTrue(m.getMood() < mood);
    }

    @Test
    void tasteIsSetInThePickerThenToldAndLearned() {
        PlayerMimic m = spawn(2, 0);
        String out = GameTestSupport.run(game, talkTo(m), "screen");
        // The screen dump marks a disabled button "(inactive)". ask_likes starts disabled for a
        // mimic the player has not befriended.
        assertTrue(out.contains(I18n.m_118938_("gui.insanitywithothers.menu.ask_likes") + " (inactive)"),
                "a stranger won't tell its likes: " + out);
        // Clicking an item in the picker records it as a loved taste in the world's PlayerTastes,
        // keyed by the player's UUID.
        out = GameTestSupport.run(game, menu("set_taste"), "click minecraft:poppy", "close");
        assertTrue(out.contains("(TastePickerScreen)"), out);
        PlayerTastes.Entry mine = PlayerTastes.get(game.level()).peek(game.player().m_20148_());
        assertTrue(mine != null && mine.has(PlayerTastes.Slot.LOVED, Items.f_41940_), out);
        int before = rel(m);
        out = GameTestSupport.run(game, talkTo(m), menu("tell_taste"));
        assertTrue(m.knowsTasteOf(game.player().m_20148_()), out);
        assertTrue(rel(m) >= before, out);
        out = GameTestSupport.run(game, "screen");
        assertTrue(out.contains(I18n.m_118938_("gui.insanitywithothers.menu.taste_known")), out);
        // A friend tells what you have learned of its likes.
        m.adjustPlayerRelationship(game.player(), 60);
        // After the relationship rises by 60, ask_likes is usable and its answer names the mimic.
        out = GameTestSupport.run(game, "close", talkTo(m), menu("ask_likes"));
        assertTrue(out.contains(m.getBaseName()), out);
    }

    @Test
    void giftGoesIntoItsPackAndLikingDecidesTheRelationship() {
        PlayerMimic m = spawn(2, 0);
        // The gift is the item its own preferences call liked, so giving it should raise the
        // relationship.
        Item liked = m.getPreferences().likedGift();
        String id = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(liked).toString();
        int before = rel(m);
        // "click 8" picks eight of the sixteen held, so eight go into its pack and eight stay in
        // hand.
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
    void aFriendBringsAGiftForYourTasteAndYouTakeRefuseOrThrowIt() {
        PlayerMimic m = spawn(4, 0);
        m.traits().clearKeepRolled();   // no trait scales what it feels (one that warms slowly would stop short of 70)
        // Adding 70 less the current score sets the relationship to exactly 70, since no trait
        // scales the change.
        m.adjustPlayerRelationship(game.player(), 70 - rel(m));   // a friend
        // The player loves poppies and tells it so; it has some in its pack.
        GameTestSupport.run(game, talkTo(m), menu("set_taste"), "click minecraft:poppy", "close",
                talkTo(m), menu("tell_taste"), "close");
        assertTrue(m.knowsTasteOf(game.player().m_20148_()));
        m.getInventory().add(Items.f_41940_, 8);
        m.setHousePos(m.m_20183_());   // settled, not off building its first home
        // It sees its friend 13 blocks off on the diagonal, walks over and holds the gift out.
        String out = GameTestSupport.run(game, "tp 13 -60 9", "wait 200");
        // On failure, the message lists the relationship, its running goals, its position,
        // personality and how many poppies it carries, to show why it never came.
        assertTrue(m.hasGiftFor(game.player().m_20148_()), "it came over with a gift: " + out + " rel=" + rel(m) + " goals="
                + m.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList() + " at " + m.m_20182_() + " personality=" + m.getPersonality()
                + " pack=" + m.getInventory().count(Items.f_41940_));
        int before = rel(m);
        // near() comes first because the mimic may have stopped away from where the player stands.
        out = GameTestSupport.run(game, near(m), talkTo(m), menu("gift_pending"), "screen",
                click("gui.insanitywithothers.gift_offer.take"));
        assertTrue(out.contains("(GiftOfferScreen)"), out);
        // f_35974_ holds the player's inventory stacks; one of them must now hold the gift.
        assertTrue(game.player().m_150109_().f_35974_.stream().anyMatch(st -> st.m_41720_() == Items.f_41940_), out);
        assertFalse(m.hasGiftFor(game.player().m_20148_()));
        assertTrue(rel(m) > before, out);
        // Refusing sours its mood a little, throwing it back a lot (and both its regard, unless a trait floors it).
        for (String answer : new String[] {"decline", "throw"}) {
            // offerGift puts a two-poppy gift in place directly, so each answer is tested without
            // waiting for another walk over.
            m.offerGift(game.player().m_20148_(), Items.f_41940_, 2);
            int mood = m.getMood();
            before = rel(m);
            out = GameTestSupport.run(game, "close", "hold minecraft:air", near(m), talkTo(m), menu("gift_pending"),
                    click("gui.insanitywithothers.gift_offer." + answer));
            assertFalse(m.hasGiftFor(game.player().m_20148_()), out);
            // rel may stay equal, since a trait can floor its regard, but the mood must drop for
            // both answers.
            assertTrue(m.getMood() < mood && rel(m) <= before, answer + " mood " + mood + "->" + m.getMood() + " rel " + before + "->" + rel(m) + ": " + out);
        }
    }

    @Test
    void tradeBuysFromItsStockForCoinsAndSellsItWhatItWants() {
        PlayerMimic m = spawn(2, 0);
        m.setRole(MimicRole.MERCHANT);
        for (Item goods : new Item[] {Items.f_42406_, Items.f_42416_, Items.f_42417_, Items.f_42415_, Items.f_41837_}) {
            m.getInventory().add(goods, 16);   // its stock, on hand
        }
        // The player holds 30 gold coins to pay with.
        String out = GameTestSupport.run(game, "hold insanitywithothers:gold_coin 30", talkTo(m), menu("tab_trade"), menu("trade"), "screen");
        assertTrue(out.contains("(MimicTradeScreen)"), out);
        // Takes the first item line of the screen dump that holds a minecraft id and keeps only
        // that id, the text after the last space-led "minecraft:".
        String offer = GameTestSupport.lines(out, "[screen]   item").stream().filter(l -> l.contains(" minecraft:"))
                .findFirst().orElseThrow(() -> new AssertionError("nothing for sale: " + out)).replaceAll(".* (minecraft:\\S+).*", "$1");
        Item goods = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(new net.minecraft.resources.ResourceLocation(offer));
        // Stock and coin value are read before buying, so each side of the deal can be checked to
        // have moved.
        int stock = m.getInventory().count(goods), coins = CoinHelper.totalValue(game.player());
        String bought = GameTestSupport.run(game, "click " + offer, "wait 2");
        assertTrue(m.getInventory().count(goods) < stock, bought);
        assertTrue(game.player().m_150109_().f_35974_.stream().anyMatch(st -> st.m_41720_() == goods), bought);
        assertTrue(CoinHelper.totalValue(game.player()) < coins, bought);
        // Selling it back: the Sell tab lists what it would buy that the player carries.
        int carried = game.player().m_150109_().f_35974_.stream().filter(st -> st.m_41720_() == goods).mapToInt(st -> st.m_41613_()).sum();
        coins = CoinHelper.totalValue(game.player());
        String sold = GameTestSupport.run(game, "close", talkTo(m), menu("tab_trade"), menu("trade"),
                click("gui.insanitywithothers.trade.tab_sell"), "click " + offer, "wait 2");
        assertTrue(game.player().m_150109_().f_35974_.stream().filter(st -> st.m_41720_() == goods).mapToInt(st -> st.m_41613_()).sum() < carried, sold);
        // Selling back must take goods from the player and raise their coin value.
        assertTrue(CoinHelper.totalValue(game.player()) > coins, sold);
    }

    /** MENU-6: what a full pack has no room for of a bundle sold to it lands at its feet, not lost. */
    @Test
    void aBundleSoldToAFullPackIsNotLost() {
        PlayerMimic m = spawn(2, 0);
        m.setRole(MimicRole.MERCHANT);
        for (Item stock : new Item[] {Items.f_42406_, Items.f_42416_, Items.f_42417_, Items.f_42415_, Items.f_41837_}) {
            m.getInventory().add(stock, 16);
        }
        // The cheapest offer it sells at 2 or more.
        Item goods = com.lannoto.insanitywithothers.common.entity.social.ShopOffer.dynamicOffersFor(m).stream()
                .filter(o -> o.sellPrice >= 2).min(java.util.Comparator.comparingInt(o -> o.sellPrice)).orElseThrow().item;
        String offer = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(goods).toString();
        // The loop adds 64 at a time while add returns 0 and stops at its first nonzero return.
        while (m.getInventory().add(goods, 64) == 0) { }   // its pack is full of them
        // total is what its pack holds plus the 8 the player is about to sell.
        int budget = m.getTradeBudget(), total = m.getInventory().count(goods) + 8;
        String sold = GameTestSupport.run(game, "hold " + offer + " 8", talkTo(m), menu("tab_trade"), menu("trade"),
                click("gui.insanitywithothers.trade.tab_sell"), "click " + offer, "wait 2");
        // A lower trade budget shows the sale went through.
        assertTrue(m.getTradeBudget() < budget, sold);
        // Sums the live item entities of the goods, those for which m_213877_ is false.
        int onGround = game.level().allEntities().stream().filter(e -> e instanceof net.minecraft.world.entity.item.ItemEntity i
                && !i.m_213877_() && i.m_32055_().m_41720_() == goods).mapToInt(e -> ((net.minecraft.world.entity.item.ItemEntity) e).m_32055_().m_41613_()).sum();
        int carried = game.player().m_150109_().f_35974_.stream().filter(st -> st.m_41720_() == goods).mapToInt(st -> st.m_41613_()).sum();
        // Nothing may vanish: pack, player and ground together must still hold the total.
        assertEquals(total, m.getInventory().count(goods) + carried + onGround, sold);
        GameTestSupport.run(game, click("gui.insanitywithothers.trade.tab_buy"), "close");   // the screen opens on the tab left last
    }

    @Test
    void anInnkeeperLetsARoomWhoseBedIsYourRespawnAndEachSleepSpendsANight() {
        // Builds an inn where the player stands, at 20 -60 20, which setupAsInnkeeper is then
        // given.
        GameTestSupport.run(game, "tp 20 -60 20", "/iwo structure building inn");
        PlayerMimic m = spawn(22, 22);
        m.setupAsInnkeeper(new BlockPos(20, -60, 20));   // as a settlement sets up its inn
        int rent = m.getRoomRent(), coins;
        String out = GameTestSupport.run(game, "hold insanitywithothers:gold_coin 20", talkTo(m), menu("tab_trade"));
        coins = CoinHelper.totalValue(game.player());
        // The room_nights button is found by its label filled with 1 night and the rent.
        out += GameTestSupport.run(game, menu("room_nights", 1, rent), "close");
        BlockPos bed = m.roomOf(game.player().m_20148_());
        assertTrue(bed != null, out);
        assertEquals(coins - rent, CoinHelper.totalValue(game.player()), out);
        // m_8961_ is compared with the room's bed.
        assertEquals(bed, game.player().m_8961_(), "the bed is the respawn point");
        assertEquals(1, m.nightsLeft(bed));
        String at = bed.m_123341_() + " " + bed.m_123342_() + " " + bed.m_123343_();
        // Sets the time to 13000, moves the player one block south of the bed, uses the bed and
        // waits 120 ticks, so one night of the booking is spent.
        out = GameTestSupport.run(game, "/time set 13000", "tp " + bed.m_123341_() + " -59 " + (bed.m_123343_() + 1),
                "useon " + at, "wait 120");
        assertEquals(0, m.nightsLeft(bed), out);
    }

    @Test
    void ownHireWearsTheArmourHandedToItAndOpensItsGearAndPack() {
        PlayerMimic m = spawn(2, 0);
        // Made the player's hire with loyalty 60, so a held armour piece is handed over instead of
        // opening the menu.
        m.setEmployerId(game.player().m_20148_());
        m.setLoyalty(60);
        String out = GameTestSupport.run(game, "hold minecraft:iron_helmet", talkTo(m));
        assertEquals(Items.f_42468_, m.m_6844_(EquipmentSlot.HEAD).m_41720_(), out);
        assertTrue(game.player().m_21205_().m_41619_());
        // The diamond helmet replaces the iron one, and the iron one goes back to the player's
        // inventory.
        out = GameTestSupport.run(game, "hold minecraft:diamond_helmet", talkTo(m));
        assertEquals(Items.f_42472_, m.m_6844_(EquipmentSlot.HEAD).m_41720_(), out);
        assertTrue(game.player().m_150109_().f_35974_.stream().anyMatch(st -> st.m_41720_() == Items.f_42468_), "old helmet returned");
        // Sneaking with an empty hand opens its gear and pack; a stranger's stays closed.
        game.player().m_20260_(true);
        out = GameTestSupport.run(game, "hold minecraft:air", talkTo(m), "screen");
        assertTrue(out.contains("(MimicKitContainerScreen)"), out);
        PlayerMimic stranger = spawn(2, 2);
        out = GameTestSupport.run(game, "close", talkTo(stranger));
        game.player().m_20260_(false);
        // Only "[screen] opened" lines are searched, so the stranger's screen is checked apart
        // from the close step's output.
        assertFalse(GameTestSupport.lines(out, "[screen] opened").stream().anyMatch(l -> l.contains("(MimicKitContainerScreen)")), out);
    }

    @Test
    void theGearAndPackScreenDimsTheWorldBehindIt() {
        PlayerMimic m = spawn(2, 0);
        m.setEmployerId(game.player().m_20148_());
        String out = GameTestSupport.run(game, "hold minecraft:air", "sneak on", talkTo(m), "sneak off");
        assertTrue(out.contains("(MimicKitContainerScreen)"), out);
        // The first thing drawn is the dimmed world, over the whole screen.
        Minecraft mc = Minecraft.m_91087_();
        // The first draw recorded while rendering the open screen.
        GuiGraphics.Draw first = mc.renderScreen(0.0F).draws().get(0);
        // It must be a fill from 0,0 covering the whole window, m_85445_ by m_85446_, in
        // #C0101010.
        assertEquals("fill 0,0 " + mc.m_91268_().m_85445_() + "x" + mc.m_91268_().m_85446_() + " #C0101010", first.toString());
    }

    @Test
    void contractShowsKitLevelGrowthAndTheMonocleShowsTraitsByTier() {
        PlayerMimic m = spawn(2, 0);
        m.setEmployerId(game.player().m_20148_());
        m.setLoyalty(60);
        String out = GameTestSupport.run(game, talkTo(m), menu("tab_contract"), menu("show_kit"), "screen");
        assertTrue(out.contains("(MimicKitScreen)"), out);
        out = GameTestSupport.run(game, click("gui.insanitywithothers.kit.level"), "screen");
        assertTrue(out.contains("(MimicLevelScreen)") && out.contains(I18n.m_118938_("gui.insanitywithothers.level.stat.health")), out);
        out = GameTestSupport.run(game, click("gui.insanitywithothers.growth.button"), "screen");
        // The growth screen must show a gain in the form "+n (up to +m)".
        assertTrue(out.contains("(MimicGrowthScreen)") && out.matches("(?s).*\\+\\d+ \\(up to \\+\\d+\\).*"), out);
        // An iron monocle names only the common traits and counts the rest; gold names them all.
        long hidden = m.traits().all().stream().filter(t -> !(t.universal() && t.military() == null)).count();
        String note = I18n.m_118938_("gui.insanitywithothers.traits.monocle_iron", hidden);
        out = GameTestSupport.run(game, "close", "hold insanitywithothers:iron_monocle", talkTo(m), "screen");
        assertTrue(out.contains("(MimicTraitsScreen)"), out);
        // The count note shows only when at least one trait is hidden.
        assertEquals(hidden > 0, out.contains(note), out);
        out = GameTestSupport.run(game, "close", "hold insanitywithothers:gold_monocle", talkTo(m), "screen");
        assertTrue(out.contains("(MimicTraitsScreen)") && !out.contains(note), out);
    }

    @Test
    void aGrudgeWithADemandIsSettledByReturningTheGoodsOrPaying() {
        PlayerMimic m = spawn(2, 0);
        // Caught taking 3 apples from its store (REACT-6 files this).
        Grievance.file(game.level(), m, game.player(), Grievance.Kind.values()[0], m.m_20183_(),
                new Grievance.Demand(Items.f_42410_, 3, 6));
        int before = rel(m);
        String out = GameTestSupport.run(game, "hold minecraft:apple 3", talkTo(m), "screen");
        assertTrue(out.contains("(DemandScreen)"), out);
        // The return button is found by its label with both arguments left empty and the spaces
        // trimmed.
        out = GameTestSupport.run(game, "click " + I18n.m_118938_("gui.insanitywithothers.demand.return", "", "").trim());
        assertEquals(3, m.getInventory().count(Items.f_42410_), out);
        assertTrue(rel(m) > before, out);
        // Giving the goods back clears the grievance as well as raising the relationship.
        assertEquals(null, Grievance.against(game.level(), m, game.player().m_20148_()), out);
        // Paying instead: coins go, the grudge goes.
        Grievance.file(game.level(), m, game.player(), Grievance.Kind.values()[0], m.m_20183_(),
                new Grievance.Demand(Items.f_42410_, 3, 6));
        out = GameTestSupport.run(game, "close", "hold insanitywithothers:gold_coin 1", talkTo(m),
                click("gui.insanitywithothers.demand.pay"));
        assertEquals(null, Grievance.against(game.level(), m, game.player().m_20148_()), out);
        // One gold coin is worth 9 and the demand costs 6, so 3 is left.
        assertEquals(9 - 6, CoinHelper.totalValue(game.player()), out);
        // With the grudge settled, the ordinary menu opens.
        out = GameTestSupport.run(game, "close", talkTo(m));
        // Talking now opens MimicMenuScreen, not the DemandScreen a standing grudge brought up.
        assertTrue(out.contains("(MimicMenuScreen)"), out);
    }
}
