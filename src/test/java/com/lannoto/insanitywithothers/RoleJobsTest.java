package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.*;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import net.minecraft.core.BlockPos;
import net.minecraftforge.standin.Console;
import net.minecraftforge.standin.Launcher;

/** ROLE: each trade's work, done by itself. */
class RoleJobsTest {
    private final Launcher game = fresh();

    private static Launcher fresh() {
        Console.clear();
        return GameTestSupport.start();
    }

    void tree(int x, int z) {
        for (int y = -60; y < -55; y++) GameTestSupport.run(game, "setblock " + x + " " + y + " " + z + " minecraft:oak_log");
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            GameTestSupport.run(game, "setblock " + (x + dx) + " -55 " + (z + dz) + " minecraft:oak_leaves");
    }

    /** A mimic of the given role at x z, housed (bed placed) and a member of faction f (founded by it when null). */
    PlayerMimic settled(MimicRole role, int x, int z, com.lannoto.insanitywithothers.common.entity.social.Faction[] f) {
        PlayerMimic m = GameTestSupport.mimic(game, x, -60, z);
        GameTestSupport.run(game, "setblock " + x + " -60 " + (z + 2) + " minecraft:red_bed", "wait 1");
        m.setRole(role);
        m.setHousePos(new BlockPos(x, -60, z));
        m.setHouseTier(1);
        m.setBedPos(new BlockPos(x, -60, z + 2));
        FactionManager fm = FactionManager.get(game.level());
        if (f[0] == null) f[0] = fm.createFaction(m.m_20148_(), com.lannoto.insanitywithothers.common.entity.social.Faction.Stance.PEACEFUL, new Random(1));
        else fm.addToFaction(f[0].getId(), m.m_20148_());
        return m;
    }

    @Test
    void exploreAll() {
        for (int i = 0; i < 8; i++) tree(-20 + i * 6, 30);
        GameTestSupport.run(game, "summon minecraft:cow 10 -60 20", "summon minecraft:cow 12 -60 20", "summon minecraft:sheep 14 -60 20", "summon minecraft:horse 16 -60 20", "summon minecraft:pig 18 -60 22");
        Map<PlayerMimic, Set<String>> seen = new LinkedHashMap<>();
        MimicRole[] roles = MimicRole.values();
        var f = new com.lannoto.insanitywithothers.common.entity.social.Faction[1];
        for (int i = 0; i < roles.length; i++) seen.put(settled(roles[i], -60 + i * 6, 0, f), new TreeSet<>());
        for (int t = 0; t < 4000; t++) {
            game.input("wait 1");
            for (var e : seen.entrySet()) e.getKey().f_21345_.m_25386_().forEach(w -> e.getValue().add(w.m_26015_().getClass().getSimpleName()));
        }
        for (var e : seen.entrySet()) System.out.println("ROLE " + e.getKey().getRole() + " alive=" + e.getKey().m_6084_() + " coins=" + e.getKey().getCoins() + " inv=" + e.getKey().getInventory().toString().replace(", 0 air", "") + " goals=" + e.getValue());
        var fm = FactionManager.get(game.level());
        fm.getAllFactions().forEach(x -> System.out.println("FACTION " + x.getName() + " " + x.size() + " plan=" + fm.getVillagePlan(x.getId())));
    }
}
