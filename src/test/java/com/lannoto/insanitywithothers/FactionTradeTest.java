/*
 * Checks that a farmer mimic sells surplus stock to a miner ally in the same peaceful faction.
 * Both mimics are spawned four blocks apart with spawning paused, and the seller is given 30 of
 * one item. The test then waits until some of the item leaves the seller, and checks that the
 * buyer holds exactly that amount and that coins moved from buyer to seller.
 */
package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;

/** A mimic sells the surplus of its trade to an allied mimic nearby, for coin (FactionTradeGoal). */
class FactionTradeTest {
    private final Launcher game = GameTestSupport.start();

    @Test
    void surplusIsSoldToAnAllyForCoin() {
        GameTestSupport.run(game, "/iwo debug spawning pause", "tp 60 -60 60");
        PlayerMimic seller = GameTestSupport.mimic(game, 0.5, -60, 0.5);
        PlayerMimic buyer = GameTestSupport.mimic(game, 4.5, -60, 0.5);
        FactionManager factions = FactionManager.get(game.level());
        // A fixed seed makes the Random passed to faction creation give the same values on every
        // run.
        Faction f = factions.createFaction(seller.m_20148_(), Faction.Stance.PEACEFUL, new Random(1));
        factions.addToFaction(f.getId(), buyer.m_20148_());
        seller.setRole(MimicRole.FARMER);
        buyer.setRole(MimicRole.MINER);
        seller.getInventory().add(Items.f_42406_, 30);
        int sellerCoins = seller.getCoins(), buyerCoins = buyer.getCoins();
        // At most 30 waits of 100 ticks each (3000 ticks in all); the loop ends as soon as the
        // count drops below 30, so the first sale ends the wait early.
        for (int i = 0; i < 30 && seller.getInventory().count(Items.f_42406_) == 30; i++) GameTestSupport.run(game, "wait 100");
        int sold = 30 - seller.getInventory().count(Items.f_42406_);
        assertTrue(sold > 0, "no bread sold");
        // Every unit that left the seller must now be with the buyer.
        assertEquals(sold, buyer.getInventory().count(Items.f_42406_));
        assertTrue(seller.getCoins() > sellerCoins && buyer.getCoins() < buyerCoins,
                "coins " + sellerCoins + "->" + seller.getCoins() + ", " + buyerCoins + "->" + buyer.getCoins());
    }
}
