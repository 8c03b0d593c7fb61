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
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Console;
import net.minecraftforge.standin.Launcher;

/** ROLE-9: the town's eating house: a hungry diner orders, a waiter serves it for coin, a cook bakes what is out. */
class KitchenJobsTest {
    static { org.apache.logging.log4j.core.config.Configurator.setRootLevel(org.apache.logging.log4j.Level.INFO); } // DEBUG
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

    /** ROLE-9: a hungry diner sits down in the restaurant and orders bread; the stock is out, so the waiter
     *  puts the order in with the cook, the cook bakes it from the wheat on the shelf, and the waiter
     *  carries it to the table and takes the diner's coin. */
    @Test
    void dinerIsServedBreadTheCookBaked() {
        Faction[] f = new Faction[1];
        PlayerMimic waiter = member(MimicRole.WAITER, 2, 2, f, "serve");
        PlayerMimic cook = member(MimicRole.COOK, 4, 2, f, "kitchen");
        GameTestSupport.run(game, "tp 40 -60 40", "/iwo structure at 0 -60 0 building restaurant", "/iwo structure at 0 -60 30 building tavern", "/iwo structure at 30 -60 30 building bakery");
        VillagePlan plan = FactionManager.get(game.level()).createVillagePlan(f[0].getId(), new BlockPos(0, -60, 0));
        plan.addPlot(BuildingType.RESTAURANT, new BlockPos(0, -60, 0), true);
        for (int z = -1; z < 60; z++) { StringBuilder row = new StringBuilder("MAP z=" + String.format("%2d ", z)); // DEBUG
            for (int x = -1; x < 50; x++) { String id = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(game.level().m_8055_(new BlockPos(x, -59, z)).m_60734_()).m_135815_();
                row.append(id.equals("air") ? '.' : id.contains("stair") ? 's' : id.contains("door") ? 'D' : id.contains("chest") ? 'C' : id.contains("crafting") || id.contains("furnace") || id.contains("smoker") ? 'B' : id.contains("glass") ? 'g' : '#'); }
            System.out.println(row); }
        BlockPos shelf = ShopStall.stockChest(waiter);
        System.out.println("MAP shelf " + shelf);
        assertTrue(shelf != null && shelf.equals(ShopStall.stockChest(cook)), () -> "no shared stock chest: " + shelf);
        FactionStores.insert(game.level(), shelf, Items.f_42405_, 3);   // wheat, the makings of one bread
        PlayerMimic diner = member(MimicRole.FARMER, 6, -6, f, "dine");
        diner.getInventory().m_6211_();
        diner.setCoins(20);
        waiter.setDebugShopkeeper(true); // DEBUG
        int purse = waiter.getCoins();
        for (int i = 0; i < 30 && diner.getInventory().count(Items.f_42406_) == 0; i++) GameTestSupport.run(game, "wait 100");
        assertEquals(1, diner.getInventory().count(Items.f_42406_), () -> "not served; waiter at " + waiter.m_20182_() + " diner at " + diner.m_20182_() + " cook at " + cook.m_20182_());
        assertTrue(waiter.getCoins() > purse, "the waiter took coin");
        assertEquals(20 - (waiter.getCoins() - purse), diner.getCoins(), "the diner paid what the waiter took");
    }
}
