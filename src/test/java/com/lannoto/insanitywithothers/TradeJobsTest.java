package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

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

    /** A building of the faction's town at x z: put up as the structure command does, and entered in the town plan as built. */
    BlockPos townBuilding(Faction f, BuildingType type, int x, int z) {
        GameTestSupport.run(game, "/iwo structure at " + x + " -60 " + z + " building " + type.name().toLowerCase());
        FactionManager fm = FactionManager.get(game.level());
        BlockPos at = new BlockPos(x, -60, z);
        VillagePlan plan = fm.getVillagePlan(f.getId());
        if (plan == null) plan = fm.createVillagePlan(f.getId(), at);
        plan.addPlot(type, at, true);
        return at;
    }

    void probe(PlayerMimic m, int ticks) {   // TEMP
        for (int t = 0; t < ticks; t += 20) { GameTestSupport.run(game, "wait 20");
            var pth = m.m_21573_().m_26570_();
            System.out.println("PROBE " + game.level().m_46468_() + " " + m.m_20183_() + String.format(" %.2f %.2f ", m.m_20185_(), m.m_20189_()) + (pth == null || pth.m_77392_() ? "nopath" : pth.m_77400_() + "/" + pth.m_77406_()) + " " + game.level().m_8055_(new BlockPos(7, -59, 4)) + " " + m.f_21345_.m_25386_().map(g -> g.m_26015_().getClass().getSimpleName()).toList()); }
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
    /** ROLE-11: a town's scholar studies at the library by day and writes out a book at a lectern from book, ink and feather. */
    @Test
    void scholarStudiesAndCopiesABook() {
        Faction[] f = new Faction[1];
        settled(MimicRole.LEADER, -20, 0, f);
        PlayerMimic s = settled(MimicRole.SCHOLAR, 6, 25, f);
        townBuilding(f[0], BuildingType.LIBRARY, 2, 4);   // a 13 by 13 library, its door facing the scholar's house
        s.stow(new ItemStack(Items.f_42517_, 2));   // books
        s.stow(new ItemStack(Items.f_42532_, 2));   // ink sacs
        s.stow(new ItemStack(Items.f_42402_, 2));   // feathers
        GameTestSupport.run(game, "/time set 1000");
        for (int i = 0; i < 12 && held(s, Items.f_42614_) == 0; i++) GameTestSupport.run(game, "wait 100");
        assertTrue(held(s, Items.f_42614_) > 0, () -> "no book written; at " + s.m_20183_() + " " + s.getInventory().toString().replace(", 0 air", ""));
        assertEquals(2, held(s, Items.f_42517_) + held(s, Items.f_42614_), "one book used for each written");
    }

    /** ROLE-10: an innkeeper minds the desk of its inn; a guest who slept in a room unasked is asked for the rent in the morning. */
    @Test
    void innkeeperMindsTheDeskAndAsksForRent() {
        GameTestSupport.run(game, "tp 20 -60 20", "/iwo structure at 0 -60 0 building inn");
        PlayerMimic keeper = GameTestSupport.mimic(game, 2, -60, 2);
        keeper.setupAsInnkeeper(new BlockPos(0, -60, 0));   // as a settlement sets up its inn
        for (int y = -59; y <= -58; y++) for (int z = -1; z <= 12; z++) { StringBuilder row = new StringBuilder("MAP " + y + " "); for (int x = -1; x <= 14; x++) { String b = game.level().m_8055_(new BlockPos(x, y, z)).toString(); row.append(b.contains("air") ? '.' : b.contains("door") ? 'D' : b.contains("bed") ? 'B' : b.contains("chest") ? 'C' : b.contains("stair") ? 's' : b.contains("slab") ? '_' : b.contains("carpet") ? 'c' : b.contains("fence") ? 'f' : '#'); } System.out.println(row); }
        GameTestSupport.run(game, "/time set 1000"); probe(keeper, 1000);
        BlockPos stand = BuildingGenerator.innReception(new BlockPos(0, -60, 0)).stand();
        assertTrue(keeper.m_20183_().m_123314_(stand, 2.5), () -> "not at the desk " + stand + " but at " + keeper.m_20183_());
        BlockPos bed = keeper.firstFreeRoom();
        String at = bed.m_123341_() + " " + bed.m_123342_() + " " + bed.m_123343_();
        String out = GameTestSupport.run(game, "/time set 13000", "tp " + bed.m_123341_() + " -59 " + (bed.m_123343_() + 1), "useon " + at, "wait 120");
        assertTrue(keeper.rentOwed(bed), out);
        out = "";
        for (int i = 0; i < 10 && !out.contains("rent"); i++) out += GameTestSupport.run(game, "wait 100");
        assertTrue(out.contains("rent"), out);
    }
}
