package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.function.Predicate;

import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;

/**
 * Tools in a town that divides its labour: a mimic asks the smith for a tool of the kind it
 * needs and waits on it for a while.
 */
public final class TownTools {
    private TownTools() {}

    /**
     * Each kind names its stone and iron tool and the head material count: 2, 3, 3 and 1.
     */
    public enum Kind {
        HOE(Items.f_42429_, Items.f_42387_, 2),
        AXE(Items.f_42428_, Items.f_42386_, 3),
        PICKAXE(Items.f_42427_, Items.f_42385_, 3),
        SHOVEL(Items.f_42426_, Items.f_42384_, 1);

        public final Item stone;
        public final Item iron;
        /** How much material the tool's head takes. */
        public final int head;
        Kind(Item stone, Item iron, int head) { this.stone = stone; this.iron = iron; this.head = head; }
    }

    /** What kind of tool this item is, or {@code null} for anything else. */
    public static Kind of(Item i) {
        if (i instanceof HoeItem) return Kind.HOE;
        if (i instanceof AxeItem) return Kind.AXE;
        if (i instanceof PickaxeItem) return Kind.PICKAXE;
        if (i instanceof ShovelItem) return Kind.SHOVEL;
        return null;
    }

    /**
     * The predicate for an ask: anything of {@code want}'s kind when the want is a tool,
     * exact identity for anything else.
     */
    public static Predicate<Item> fills(Item want) {
        // A null want gives a predicate that matches only null.
        Kind k = want == null ? null : of(want);
        // Any item of a tool's kind fills an ask. For example, an ask for a stone axe is met by an
        // iron axe.
        return k == null ? (i -> i == want) : (i -> of(i) == k);
    }

    /** The kind a mimic is waiting on, or {@code null}. */
    public static Kind wanted(PlayerMimic m) {
        Item w = m.getWantedMaterial();
        return w == null ? null : of(w);
    }

    /** Ticks a mimic waits on the smith before it stops waiting. */
    public static final long SMITH_PATIENCE = 6_000L;

    /**
     * Whether the mimic should wait for the smith to make a tool of this kind. A mimic not yet
     * asking for this kind asks for the stone one and waits; one already asking waits until its
     * patience is spent.
     */
    public static boolean waitForSmith(PlayerMimic m, Kind kind) {
        // Mimics in a town that does not divide labour never wait on the smith.
        if (!m.dividesLabour()) return false;
        // Any other current ask, tool or not, is replaced by the stone tool of this kind.
        if (wanted(m) != kind) {
            m.wantsMaterial(kind.stone);
            return true;
        }
        // The patience is 6000 ticks of waiting on the current ask.
        return m.wantedWaitingTicks() < SMITH_PATIENCE;
    }

    /** A tool of this kind arrived: stop asking for it. */
    public static void gotOne(PlayerMimic m, Kind kind) {
        // An ask for some other kind is left in place.
        if (wanted(m) == kind) m.clearWantedMaterial();
    }
}
