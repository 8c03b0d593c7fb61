package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.core.TraitConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.util.RandomSource;

/**
 * One mimic's own rolled traits. Only traits that fit the mimic's role and
 * military class can be drawn, split into a universal band and a unique band.
 *
 * <p>The roll draws a buff/debuff pair (or, as an outlier, two of the same
 * kind), then fills the remaining slots with a weighted good/bad coin. Knobs are
 * in {@link TraitConfig}.</p>
 *
 * <p>Rolled once and frozen on a per-instance flag ({@code IWOTraitsRolled});
 * {@link #roll} does nothing on an instance that was already rolled.</p>
 */
public final class MimicTraits {
    private static final String TAG = "IWOTraits";
    private static final String TAG_ROLLED = "IWOTraitsRolled";

    /**
     * EnumSet keeps traits unique and iterates in declaration order, which fixes the order used by
     * save and describe.
     */
    private final EnumSet<MimicTrait> have = EnumSet.noneOf(MimicTrait.class);
    private boolean rolled = false;

    public boolean has(MimicTrait t) { return t != null && have.contains(t); }
    public Set<MimicTrait> all() { return Collections.unmodifiableSet(have); }
    public boolean isRolled() { return rolled; }
    public int count() { return have.size(); }

    /** Adds a trait directly. Returns false if the trait is null or already present. */
    public boolean add(MimicTrait t) { return t != null && have.add(t); }
    public boolean remove(MimicTrait t) { return t != null && have.remove(t); }
    /** Forget everything and un-freeze, so the next {@link #roll} draws again. */
    public void clear() { have.clear(); rolled = false; }
    /** Forget every trait but stay frozen, so no new roll happens. */
    public void clearKeepRolled() { have.clear(); rolled = true; }

    /**
     * Roll the universal and unique bands exactly once for this role's space.
     * Returns false (and rolls nothing) if this instance was already rolled.
     * With the feature switched off the roll still records (frozen, empty).
     */
    public boolean roll(MimicRole role, MilitaryClass mc, RandomSource rng) {
        if (rolled) return false;
        // Set before the config check, so a roll with the feature off freezes the instance;
        // enabling the feature later draws nothing until clear().
        rolled = true;
        if (!TraitConfig.enabled()) return true; // feature off: frozen with no traits

        // Every trait that fits this role, split by band.
        List<MimicTrait> universal = new ArrayList<>();
        List<MimicTrait> unique = new ArrayList<>();
        for (MimicTrait t : MimicTrait.values()) {
            if (t.fits(role, mc)) {
                (t.universal() ? universal : unique).add(t);
            }
        }

        // The unique count is drawn before the universal count; swapping them changes what a given
        // random sequence produces.
        int wantU = between(TraitConfig.UNIQUE_MIN.get(), TraitConfig.UNIQUE_MAX.get(), rng);
        int wantUniv = between(TraitConfig.UNIVERSAL_MIN.get(), TraitConfig.UNIVERSAL_MAX.get(), rng);

        // Usually one buff and one debuff; an outlier roll draws two of the same kind.
        boolean pairGood = rng.m_188503_(100) >= TraitConfig.OUTLIER_CHANCE.get();
        if (pairGood) {
            drawOne(universal, MimicTrait.Kind.BUFF, rng);
            drawOne(universal, MimicTrait.Kind.DEBUFF, rng);
        } else {
            MimicTrait.Kind both = rng.m_188499_() ? MimicTrait.Kind.BUFF : MimicTrait.Kind.DEBUFF;
            drawOne(universal, both, rng);
            // drawOne skips owned traits, so the second draw is a different trait; with none of
            // that kind left it falls back to the weighted coin.
            drawOne(universal, both, rng);
        }

        // The pair already filled two universal slots.
        for (int i = 2; i < wantUniv; i++) weighted(universal, rng);
        for (int i = 0; i < wantU; i++) weighted(unique, rng);

        // Record when unique traits were wanted but the role offers none.
        shortOfUnique = unique.isEmpty() && wantU > 0;
        return true;
    }

    private static int between(int min, int max, RandomSource rng) {
        // Min 2, max 2 gives 2; min 3, max 1 gives 3; a negative min with max ≤ min gives 0.
        if (max <= min) return Math.max(0, min);
        return min + rng.m_188503_(max - min + 1);
    }

    /** Set by {@link #roll}: unique traits were asked for and the role's space
     *  offered none. */
    private boolean shortOfUnique = false;

    /**
     * Not written by save or read by load, so it reads false after a load.
     */
    public boolean isShortOfUnique() { return shortOfUnique; }

    /**
     * Draw one trait of the requested {@link MimicTrait.Kind} from {@code pool}
     * not already present; if that kind is exhausted, fall back to a weighted draw.
     */
    private void drawOne(List<MimicTrait> pool, MimicTrait.Kind kind, RandomSource rng) {
        List<MimicTrait> fit = new ArrayList<>();
        for (MimicTrait t : pool) if (t.kind() == kind && !have.contains(t)) fit.add(t);
        if (fit.isEmpty()) { weighted(pool, rng); return; }
        have.add(fit.get(rng.m_188503_(fit.size())));
    }

    /**
     * The {@code GOOD_CHANCE} coin picks buff or debuff, then a uniform pick among
     * that kind's traits not yet present; if that kind is exhausted, any trait not
     * yet present. Adds nothing only when the whole pool is already owned.
     */
    private void weighted(List<MimicTrait> pool, RandomSource rng) {
        MimicTrait.Kind want = rng.m_188503_(100) < TraitConfig.GOOD_CHANCE.get()
                ? MimicTrait.Kind.BUFF : MimicTrait.Kind.DEBUFF;
        List<MimicTrait> fit = new ArrayList<>();
        for (MimicTrait t : pool) if (t.kind() == want && !have.contains(t)) fit.add(t);
        if (fit.isEmpty()) { // kind exhausted: take whatever's left
            for (MimicTrait t : pool) if (!have.contains(t)) fit.add(t);
        }
        // An empty or fully owned pool adds nothing, so the final count can end up below the
        // wanted one.
        if (!fit.isEmpty()) have.add(fit.get(rng.m_188503_(fit.size())));
    }

    // --------------------------------------------------------------- persistence

    public void save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (MimicTrait t : have) list.add(StringTag.m_129297_(t.name()));
        tag.m_128365_(TAG, list);
        // Traits are stored by enum name, so renaming a constant changes what gets written.
        tag.m_128379_(TAG_ROLLED, rolled);
    }

    public void load(CompoundTag tag) {
        have.clear();
        // rolled comes from its own tag, not from the list, so dropping unknown names below leaves
        // the mimic frozen with fewer traits.
        rolled = tag.m_128471_(TAG_ROLLED);
        // Saved names are matched strictly; unknown ones are dropped and counted.
        ListTag list = tag.m_128437_(TAG, 8);
        int unknown = 0;
        for (int i = 0; i < list.size(); i++) {
            MimicTrait t = MimicTrait.byName(list.m_128778_(i));
            if (t == null) unknown++; else have.add(t);
        }
        if (unknown > 0) {
            IWOMod.LOGGER.warn("[Traits] dropped {} saved trait(s) this build does not know", unknown);
        }
    }

    /** Short diagnostic of what's rolled: each key with + for buffs, - for debuffs. */
    public String describe() {
        if (have.isEmpty()) return "(none)";
        StringBuilder sb = new StringBuilder();
        for (MimicTrait t : have) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(t.key()).append(t.isBuff() ? "+" : "-");
        }
        return sb.toString();
    }
}
