package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Console;
import net.minecraftforge.standin.Launcher;

/** ROLE-5..11: the market, stables, smithy, infirmary, kitchen, inn and library, worked by themselves. */
class TradeJobsTest {
    private final Launcher game = fresh();

    private static Launcher fresh() {
        Console.clear();
        Launcher game = GameTestSupport.start();
        GameTestSupport.run(game, "tp 300 -60 300");   // the player stays out of the mimics' way
        return game;
    }

    /** A mimic of the given role at x z, housed in a wooden cabin (bed placed); joins faction f (founded when f[0] is null) unless f is null. */
    PlayerMimic settled(MimicRole role, int x, int z, Faction[] f) {
        PlayerMimic m = GameTestSupport.mimic(game, x, -60, z);
        GameTestSupport.run(game, "setblock " + x + " -60 " + (z + 2) + " minecraft:red_bed", "wait 1");
        m.setRole(role);
        m.setHousePos(new BlockPos(x, -60, z));
        m.setHouseTier(1);
        m.setBedPos(new BlockPos(x, -60, z + 2));
        if (f == null) return m;
        FactionManager fm = FactionManager.get(game.level());
        if (f[0] == null) f[0] = fm.createFaction(m.m_20148_(), Faction.Stance.PEACEFUL, new Random(1));
        else fm.addToFaction(f[0].getId(), m.m_20148_());
        return m;
    }

    int held(PlayerMimic m, Item item) {
        return m.getInventory().count(item);
    }

    int inChest(int x, int y, int z, Item item) {
        Container box = (Container) game.level().m_7702_(new BlockPos(x, y, z));
        int n = 0;
        for (int i = 0; i < box.m_6643_(); i++) if (box.m_8020_(i).m_150930_(item)) n += box.m_8020_(i).m_41613_();
        return n;
    }

    /** ROLE-5: a merchant on its own keeps shop at home by day: it puts its spare goods on the shelf (the home chest), no more than it has. */
    @Test
    void merchantStocksItsStall() {
        PlayerMimic m = settled(MimicRole.MERCHANT, 0, 0, null);
        GameTestSupport.run(game, "setblock 3 -60 0 minecraft:chest");
        m.stow(new ItemStack(Items.f_42416_, 10));   // iron ingots, a general store's ware
        // a shopkeeper without a shift sits some days out: morning after morning until it opens
        for (int day = 0; day < 8 && inChest(3, -60, 0, Items.f_42416_) == 0; day++)
            GameTestSupport.run(game, "/time set " + (day * 24000 + 1000), "wait 300");
        assertTrue(inChest(3, -60, 0, Items.f_42416_) > 0, () -> "nothing on the shelf; " + m.getInventory());
        GameTestSupport.run(game, "wait 200");
        assertEquals(10, inChest(3, -60, 0, Items.f_42416_) + held(m, Items.f_42416_), () -> "goods made or lost; " + m.getInventory());
    }
}
