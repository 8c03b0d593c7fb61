package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.ShopOffer;
import com.lannoto.insanitywithothers.common.item.CoinHelper;
import com.lannoto.insanitywithothers.common.item.ModItems;
import com.lannoto.insanitywithothers.common.item.PurseContents;
import com.lannoto.insanitywithothers.common.menu.PurseMenu;
import com.lannoto.insanitywithothers.core.MimicSanityConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.standin.Launcher;

/** ITEM: totems on mimics, the coin purse, and paying in coins. */
class ItemJobsTest {
    private final Launcher game = GameTestSupport.start();

    @AfterEach
    void healOn() {
        MimicSanityConfig.ENABLE_TOTEM_HEAL.set(true);
    }

    /** A mimic in front of the player, not one born a bandit (those refuse every dealing). */
    private PlayerMimic mimic() {
        PlayerMimic mimic = GameTestSupport.mimic(game, 0.5, -60, 3.5);
        GameTestSupport.run(game, "/iwo admin bornhostile clear");
        return mimic;
    }

    /** ITEM-1: the cursed totem drains 35, the calming one restores it (or says "already calm"); both are kept. */
    @Test
    void totemsMoveMimicSanity() {
        PlayerMimic mimic = mimic();
        String id = "" + mimic.m_19879_();
        String out = GameTestSupport.run(game, "hold insanitywithothers:calming_totem", "interact " + id);
        assertTrue(out.contains("already calm"), out);
        assertEquals(100.0f, mimic.getSanity(), 0.001f);
        out = GameTestSupport.run(game, "hold insanitywithothers:cursed_totem", "interact " + id);
        assertEquals(65.0f, mimic.getSanity(), 0.001f);
        assertTrue(out.contains("65"), out);
        assertEquals(1, game.player().m_21205_().m_41613_());
        out = GameTestSupport.run(game, "hold insanitywithothers:calming_totem", "interact " + id);
        assertEquals(100.0f, mimic.getSanity(), 0.001f);
        assertTrue(game.player().m_21205_().m_150930_(ModItems.CALMING_TOTEM.get()));
    }

    /** ITEM-1 rule: with totem healing off the calming totem does nothing, the cursed one still drains. */
    @Test
    void totemHealingSwitchedOff() {
        PlayerMimic mimic = mimic();
        String id = "" + mimic.m_19879_();
        GameTestSupport.run(game, "hold insanitywithothers:cursed_totem", "interact " + id);
        MimicSanityConfig.ENABLE_TOTEM_HEAL.set(false);
        GameTestSupport.run(game, "hold insanitywithothers:calming_totem", "interact " + id);
        assertEquals(65.0f, mimic.getSanity(), 1.0f);
        GameTestSupport.run(game, "hold insanitywithothers:cursed_totem", "interact " + id);
        assertEquals(30.0f, mimic.getSanity(), 1.0f);
    }

    /** ITEM-2: the purse opens from the main hand; coins go in, other items and its own slot stay put; the tooltip shows it. */
    @Test
    void purseHoldsCoins() {
        Inventory inv = game.player().m_150109_();
        GameTestSupport.run(game, "hold insanitywithothers:coin_purse");
        inv.m_6836_(9, new ItemStack(ModItems.GOLD_COIN.get(), 5));
        inv.m_6836_(10, new ItemStack(Items.f_42415_, 3));
        String out = GameTestSupport.run(game, "use");
        assertTrue(out.contains("(PurseScreen)"), out);
        PurseMenu menu = assertInstanceOf(PurseMenu.class, game.player().f_36096_);
        // menu slots: 8 purse, 27 inventory (from inventory slot 9), 9 hotbar; the coins picked up and put in, shown at once
        out = GameTestSupport.run(game, "click insanitywithothers:gold_coin", "click slot 0", "screen");
        assertTrue(out.contains("Value: 45"), out);
        menu.m_150399_(9, 0, ClickType.QUICK_MOVE, game.player());
        menu.m_150399_(35 + inv.f_35977_, 0, ClickType.PICKUP, game.player());
        assertTrue(menu.m_142621_().m_41619_(), "the purse's own slot cannot be picked up");
        GameTestSupport.run(game, "close");

        ItemStack purse = game.player().m_21205_();
        assertTrue(purse.m_150930_(ModItems.COIN_PURSE.get()), "the purse stayed in hand");
        assertEquals(1, PurseContents.usedSlots(purse));
        assertEquals(45, PurseContents.coinValue(purse));
        assertTrue(inv.m_8020_(9).m_41619_());
        assertEquals(3, inv.m_8020_(10).m_41613_());
        List<Component> tooltip = new ArrayList<>();
        purse.m_41720_().m_7373_(purse, game.level(), tooltip, TooltipFlag.f_256752_);
        String text = tooltip.stream().map(Component::getString).reduce("", (a, b) -> a + "\n" + b);
        assertTrue(text.contains("1") && text.contains("8") && text.contains("45"), text);
    }

    /** ITEM-3: selling to a mimic pays coins into the purse; buying takes every coin and gives the change back, to the purse first. */
    @Test
    void coinsPaidAndCharged() {
        PlayerMimic mimic = mimic();
        mimic.setRole(MimicRole.FARMER);
        Inventory inv = game.player().m_150109_();
        inv.m_6836_(9, new ItemStack(ModItems.COIN_PURSE.get()));
        String out = GameTestSupport.run(game, "wait 5", "hold minecraft:oak_log 16", "interact " + mimic.m_19879_(),
                "click Trade", "click Trade", "click Sell", "click minecraft:oak_log", "close");
        int paid = PurseContents.coinValue(inv.m_8020_(9));
        assertTrue(paid > 0, out);
        assertEquals(paid, CoinHelper.totalValue(game.player()));
        assertTrue(game.player().m_21205_().m_41613_() < 16, out);

        // A diamond coin (81) loose, the purse emptied; the farmer has its goods to sell.
        inv.m_6836_(9, new ItemStack(ModItems.COIN_PURSE.get()));
        inv.m_6836_(10, new ItemStack(ModItems.DIAMOND_COIN.get(), 1));
        mimic.getInventory().m_6211_();
        for (ShopOffer o : ShopOffer.offersFor(MimicRole.FARMER)) mimic.getInventory().add(o.item, 16);
        // The first of the goods on its stall, as the Buy page lists them.
        Item goods = ShopOffer.dynamicOffersFor(mimic).stream().filter(o -> o.sellPrice > 0).findFirst().orElseThrow().item;
        out = GameTestSupport.run(game, "hold minecraft:air", "interact " + mimic.m_19879_(),
                "click Trade", "click Trade", "click Buy", "click " + BuiltInRegistries.f_257033_.m_7981_(goods), "close");
        assertTrue(inv.m_18947_(goods) > 0, out);
        int left = CoinHelper.totalValue(game.player());
        assertTrue(left > 0 && left < 81, "change " + left);
        assertEquals(0, inv.m_18947_(ModItems.DIAMOND_COIN.get()));
        assertEquals(left, PurseContents.coinValue(inv.m_8020_(9)), "the change went into the purse");
    }
}
