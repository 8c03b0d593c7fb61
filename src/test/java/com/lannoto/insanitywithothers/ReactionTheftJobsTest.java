package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Grievance;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;

/** REACT-6: a player taking from a mimic's chest, or setting fire by its home. */
class ReactionTheftJobsTest {
    private final Launcher game = GameTestSupport.startPinned();

    @AfterEach
    void defaults() {
        GameTestSupport.unpin();
    }

    /** A mimic from a spawn egg at x z, housed at its feet, without traits. */
    private PlayerMimic housed(int x, int z) {
        PlayerMimic m = GameTestSupport.egg(game, x, z);
        GameTestSupport.run(game, "wait 10");
        m.traits().clearKeepRolled();   // no trait scales what it feels
        m.setHousePos(new BlockPos(x, -60, z));
        return m;
    }

    /** A chest at x -60 z holding these stacks. */
    private Container chest(int x, int z, ItemStack... stacks) {
        GameTestSupport.run(game, "setblock " + x + " -60 " + z + " minecraft:chest");
        Container box = (Container) game.level().m_7702_(new BlockPos(x, -60, z));
        for (int i = 0; i < stacks.length; i++) box.m_6836_(i, stacks[i]);
        return box;
    }

    private void watchedBy(PlayerMimic m) {
        GameTestSupport.watchedBy(game, m);
    }

    private int rel(PlayerMimic m) {
        return m.getPlayerRelationship(game.player());
    }

    private Grievance.Note note(PlayerMimic m) {
        return Grievance.against(game.level(), m, game.player().m_20148_());
    }

    /** REACT-6 theft: bread taken from a mimic's chest before its eyes (picked up in the chest screen) costs standing and files a THEFT grievance asking the bread back. */
    @Test
    void takingFromAMimicsChest() {
        PlayerMimic m = housed(3, 0);
        Container box = chest(2, 2, new ItemStack(Items.f_42406_, 5));
        int r0 = rel(m);
        watchedBy(m);
        String out = GameTestSupport.run(game, "useon 2 -60 2", "screen", "click minecraft:bread", "close");
        assertTrue(out.contains("[screen] opened Chest (ContainerScreen)"), out);
        assertTrue(box.m_7983_(), out);
        assertEquals(5, game.player().m_150109_().m_18947_(Items.f_42406_));
        assertTrue(rel(m) < r0, r0 + " -> " + rel(m));
        Grievance.Note note = note(m);
        assertNotNull(note);
        assertEquals(Grievance.Kind.THEFT, note.kind());
        assertEquals(Items.f_42406_, note.demand().item());
        assertEquals(5, note.demand().count());
    }

    /** REACT-6 theft rules: a look costs less and asks nothing; a second look soon after is free; putting the stolen goods back settles the bill; a chest far from the house is no one's business. */
    @Test
    void chestRules() {
        PlayerMimic m = housed(3, 0);
        Container box = chest(2, 2, new ItemStack(Items.f_42406_, 5));
        int r0 = rel(m);
        watchedBy(m);
        GameTestSupport.run(game, "useon 2 -60 2", "close");
        int look = r0 - rel(m);
        assertTrue(look > 0, "a look cost nothing");
        assertNull(note(m).demand());
        GameTestSupport.run(game, "useon 2 -60 2", "close");
        assertEquals(r0 - look, rel(m));

        GameTestSupport.run(game, "useon 2 -60 2", "click minecraft:bread", "close");
        int r1 = rel(m);
        assertTrue(r0 - look - r1 > look, "taking cost no more than looking");
        assertEquals(5, note(m).demand().count());
        // Back in the chest: picked up in the inventory and put down in the chest's first slot.
        GameTestSupport.run(game, "useon 2 -60 2", "click minecraft:bread", "click slot 0", "close");
        assertEquals(5, box.m_18947_(Items.f_42406_));
        assertNull(note(m));
        assertTrue(rel(m) > r1, r1 + " -> " + rel(m));

        PlayerMimic far = housed(-6, 0);
        far.setHousePos(new BlockPos(-12, -60, 0));   // 11 blocks from the chest
        chest(-1, -1, new ItemStack(Items.f_42406_, 5));
        int f0 = rel(far);
        watchedBy(far);
        GameTestSupport.run(game, "useon -1 -60 -1", "click minecraft:bread", "close");
        assertEquals(f0, rel(far));
        assertNull(note(far));
    }

    /** REACT-6 theft rule: bread taken on the first visit and put back settles the bill; the return is not charged as a look. */
    @Test
    void puttingBackWhatWasTakenAtOnceIsNoLook() {
        PlayerMimic m = housed(3, 0);
        Container box = chest(2, 2, new ItemStack(Items.f_42406_, 5));
        watchedBy(m);
        GameTestSupport.run(game, "useon 2 -60 2", "click minecraft:bread", "close");
        assertEquals(5, note(m).demand().count());
        GameTestSupport.run(game, "useon 2 -60 2", "click minecraft:bread", "click slot 0", "close");
        assertEquals(5, box.m_18947_(Items.f_42406_));
        assertNull(note(m));
    }

    /** REACT-6 fire: flint and steel struck on the ground by a mimic's home lights fire there; the owner files a PROPERTY grievance with a bill and thinks worse of the player. */
    @Test
    void settingFireByAMimicsHome() {
        PlayerMimic m = housed(4, 0);
        int r0 = rel(m);
        String out = GameTestSupport.run(game, "hold minecraft:flint_and_steel", "useon 2 -61 2", "block 2 -60 2", "wait 40");
        assertTrue(out.contains("[block] minecraft:fire"), out);
        Grievance.Note note = note(m);
        assertNotNull(note, out);
        assertEquals(Grievance.Kind.PROPERTY, note.kind());
        assertTrue(note.demand().price() > 0);
        assertTrue(rel(m) < r0, r0 + " -> " + rel(m));
    }

    /** REACT-6 fire rule: a fire lit more than 12 blocks from any home or pen is nobody's loss. */
    @Test
    void fireFarFromAnyHomeIsNobodysLoss() {
        PlayerMimic m = housed(4, 0);
        m.setHousePos(new BlockPos(20, -60, 0));
        int r0 = rel(m);
        String out = GameTestSupport.run(game, "hold minecraft:flint_and_steel", "useon -2 -61 2", "block -2 -60 2", "wait 40");
        assertTrue(out.contains("[block] minecraft:fire"), out);
        assertNull(note(m));
        assertEquals(r0, rel(m));
    }
}
