package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.ShopStall;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;

/** ROLE-9: the town's eating house: a hungry diner orders, a waiter serves it for coin, a cook bakes what is out. */
class KitchenJobsTest {
    private final Launcher game = GameTestSupport.startPinned();

    @AfterEach
    void unpin() { GameTestSupport.unpin(); }

    /** A town member of the given role at x z (the first one founds the town), pinned to one goal as /iwo debug solo does. */
    PlayerMimic member(MimicRole role, int x, int z, Faction[] f, String solo) {
        PlayerMimic m = GameTestSupport.mimic(game, x, -60, z);
        m.setRole(role);
        FactionManager fm = FactionManager.get(game.level());
        if (f[0] == null) f[0] = fm.createFaction(m.m_20148_(), Faction.Stance.PEACEFUL, new Random(1));
        else fm.addToFaction(f[0].getId(), m.m_20148_());
        m.setSoloGoal(solo);
        return m;
    }

    PlayerMimic waiter, cook, diner;
    BlockPos shelf;

    /** A town's restaurant with its waiter and cook in the store room (a worktable by the store) and a hungry diner
     *  with 20 coins beside a table; 3 wheat, the makings of one bread, on the shelf, and no bread. */
    void restaurant() {
        Faction[] f = new Faction[1];
        waiter = member(MimicRole.WAITER, 12, 2, f, "serve");
        cook = member(MimicRole.COOK, 10, 2, f, "kitchen");
        diner = member(MimicRole.FARMER, 6, 6, f, "dine");
        GameTestSupport.run(game, "tp 40 -60 40", "/iwo structure at 0 -60 0 building restaurant",
                "setblock 12 -59 1 minecraft:crafting_table");   // in the wall between two store chests
        VillagePlan plan = FactionManager.get(game.level()).createVillagePlan(f[0].getId(), new BlockPos(0, -60, 0));
        plan.addPlot(BuildingType.RESTAURANT, new BlockPos(0, -60, 0), true);
        shelf = ShopStall.stockChest(waiter);
        assertTrue(shelf != null && shelf.equals(ShopStall.stockChest(cook)), () -> "no shared stock chest: " + shelf);
        FactionStores.insert(game.level(), shelf, Items.f_42405_, 3);   // wheat
        diner.getInventory().m_6211_();   // nothing to eat on it: hungry
        diner.setCoins(20);
    }

    int wheatOnShelf() {
        return FactionStores.countIn(game.level(), shelf, i -> i == Items.f_42405_);
    }

    /** ROLE-9: a hungry diner sits down in the restaurant and orders bread; the stock is out, so the waiter
     *  puts the order in with the cook, the cook bakes it from the wheat on the shelf, and the waiter
     *  carries it to the table and takes the diner's coin. */
    @Test
    void dinerIsServedBreadTheCookBaked() {
        restaurant();
        int purse = waiter.getCoins();
        for (int i = 0; i < 30 && diner.getInventory().count(Items.f_42406_) == 0; i++) GameTestSupport.run(game, "wait 100");
        assertEquals(1, diner.getInventory().count(Items.f_42406_), () -> "not served; waiter at " + waiter.m_20182_() + " diner at " + diner.m_20182_() + " cook at " + cook.m_20182_());
        assertEquals(0, wheatOnShelf(), "baked from the shelf's wheat");
        assertTrue(waiter.getCoins() > purse, "the waiter took coin");
        assertEquals(20 - (waiter.getCoins() - purse), diner.getCoins(), "the diner paid what the waiter took");
    }

    /** ROLE-9: of two waiters, only one sees to a waiting diner: it is served one bread and the other stays on the
     *  shelf (each waiter took the order and carried a loaf to the one diner). */
    @Test
    void twoWaitersServeOneDinerOnce() {
        restaurant();
        PlayerMimic second = member(MimicRole.WAITER, 13, 3, new Faction[] {FactionManager.get(game.level()).getFactionOf(waiter.m_20148_())}, "serve");
        FactionStores.insert(game.level(), shelf, Items.f_42406_, 2);   // bread
        for (int i = 0; i < 30 && diner.getInventory().count(Items.f_42406_) == 0; i++) GameTestSupport.run(game, "wait 100");
        GameTestSupport.run(game, "wait 200");
        assertEquals(1, diner.getInventory().count(Items.f_42406_), () -> "served wrong; waiters at " + waiter.m_20182_() + " " + second.m_20182_());
        assertEquals(1, FactionStores.countIn(game.level(), shelf, i -> i == Items.f_42406_), "one loaf left on the shelf");
    }

    /** ROLE-9: a diner without a coin orders nothing: it is sent off unserved, nothing is baked and nobody is paid. */
    @Test
    void aPennilessDinerIsTurnedAway() {
        restaurant();
        diner.setCoins(0);
        int purse = waiter.getCoins();
        boolean sat = false;
        for (int i = 0; i < 40 && !(sat && diner.getDiningSeat() == null); i++) {
            GameTestSupport.run(game, "wait 25");
            sat |= diner.getDiningSeat() != null;
        }
        assertTrue(sat && diner.getDiningSeat() == null, () -> "not sent off; seat " + diner.getDiningSeat() + ", waiter at " + waiter.m_20182_());
        assertEquals(0, diner.getInventory().count(Items.f_42406_), "no bread given");
        assertEquals(3, wheatOnShelf(), "nothing baked");
        assertEquals(purse, waiter.getCoins(), "nobody paid");
        assertEquals(null, cook.getKitchenOrder(), "no order put in");
    }

    /** ROLE-9: with 2 wheat on the shelf, one short of a bread, nothing is baked and the wheat stays on the shelf
     *  (the cook took it off the shelf for a bake that could not be finished). */
    @Test
    void wheatShortOfABreadStaysOnTheShelf() {
        restaurant();
        FactionStores.remove(game.level(), shelf, i -> i == Items.f_42405_, 1);
        GameTestSupport.run(game, "wait 1500");
        assertEquals(0, diner.getInventory().count(Items.f_42406_), "no bread given");
        assertEquals(2, wheatOnShelf(), () -> "wheat taken; the cook holds " + cook.getInventory().count(Items.f_42405_));
    }

    /** ROLE-9, from the start: in a town the game seeds, a hungry member walks into the restaurant and sits down
     *  at a chair (the chairs face their tables, so the walk in ends beside a chair, not at its corner). */
    @Test
    void aDinerSitsDownInASeededTownsRestaurant() {
        GameTestSupport.run(game, "tp -500 -60 200", "/iwo structure at -500 -60 200 natural faction", "tp -480 -60 205");
        BlockPos restaurant = new BlockPos(-432, -61, 258);   // where this world's seed puts the town's restaurant
        java.util.function.Supplier<PlayerMimic> seated = () -> GameTestSupport.mimics(game).stream()
                .filter(m -> m.getDiningSeat() != null && m.getDiningSeat().m_123314_(restaurant, 20)).findFirst().orElse(null);
        for (int i = 0; i < 40 && seated.get() == null; i++) GameTestSupport.run(game, "wait 100");
        assertTrue(seated.get() != null, "nobody sat down in the restaurant");
    }

    /** ROLE-9, from the start: in a town the game seeds, with bread put on its bakery's shelf, a cook serves a member
     *  who sits down in the bakery: it hands the bread over, takes the coin and hears a thank-you (it said
     *  "Sorry, sold out." straight after handing the bread over, and the meal did the diner no good). */
    @Test
    void aCookServesBreadInASeededTownsBakery() {
        PlayerMimic[] pair = seededCookAndDiner("tp -426 -60 193", -422.5, 197.5, -422.5, 201.5);   // the player in the bakery's dining room
        PlayerMimic cook = pair[0], diner = pair[1];
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 20 && diner.getInventory().count(Items.f_42406_) == 0; i++) seen.append(GameTestSupport.run(game, "wait 100"));
        seen.append(GameTestSupport.run(game, "wait 100"));
        assertEquals(1, diner.getInventory().count(Items.f_42406_), () -> "not served; cook at " + cook.m_20182_() + " diner at " + diner.m_20182_());
        assertTrue(diner.getCoins() < 20, "the diner paid");
        assertTrue(seen.toString().contains("Thank you!") && !seen.toString().contains("Sorry, sold out."), seen::toString);
        assertTrue(diner.m_21023_(MobEffects.f_19605_), "the meal did the diner good (Regeneration)");
    }

    /** ROLE-9, from the start: a cook in a seeded town's restaurant keeps shop at the bakery, so it fetches the
     *  bread from the bakery's store room, round by its front and inner doors, and serves the diner (it stood at
     *  the store room's back wall: the stand-in's path search spent its budget on cells it had already visited). */
    @Test
    void aCookFetchesBreadFromTheBakeryForARestaurantDiner() {
        PlayerMimic[] pair = seededCookAndDiner("tp -420 -60 250", -420.5, 260.5, -427.5, 262.5);   // the player outside the restaurant
        PlayerMimic cook = pair[0], diner = pair[1];
        for (int i = 0; i < 25 && diner.getInventory().count(Items.f_42406_) == 0; i++) GameTestSupport.run(game, "wait 100");
        assertEquals(1, diner.getInventory().count(Items.f_42406_), () -> "not served; cook at " + cook.m_20182_() + " diner at " + diner.m_20182_());
        assertEquals(15, FactionStores.countIn(game.level(), new BlockPos(-434, -60, 193), i -> i == Items.f_42406_), "taken from the bakery's shelf");
    }

    /** The town the game seeds at -500 200, 16 bread on its bakery's shelf (where this world's seed puts it), the player
     *  sent by {@code playerTp}; a cook set to serve and a diner (no food, 20 coins) set to dine, placed as given. */
    private PlayerMimic[] seededCookAndDiner(String playerTp, double cookX, double cookZ, double dinerX, double dinerZ) {
        GameTestSupport.run(game, "tp -500 -60 200", "/iwo structure at -500 -60 200 natural faction",
                "setblock -434 -60 193 minecraft:chest[facing=east]{Items:[{Slot:0b,id:\"minecraft:bread\",Count:16b}]}", playerTp);
        FactionManager fm = FactionManager.get(game.level());
        java.util.List<PlayerMimic> town = GameTestSupport.mimics(game).stream().filter(m -> fm.getFactionOf(m.m_20148_()) != null).toList();
        PlayerMimic cook = town.stream().filter(m -> m.getRole() == MimicRole.COOK).findFirst().orElseThrow();
        PlayerMimic diner = town.stream().filter(m -> m.getRole() != MimicRole.COOK).findFirst().orElseThrow();
        cook.m_7678_(cookX, -60, cookZ, 0, 0);
        cook.setSoloGoal("serve");
        diner.m_7678_(dinerX, -60, dinerZ, 0, 0);
        diner.setSoloGoal("dine");
        diner.getInventory().m_6211_();
        diner.setCoins(20);
        return new PlayerMimic[] {cook, diner};
    }
}
