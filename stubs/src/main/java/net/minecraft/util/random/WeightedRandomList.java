// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.RandomSource;

/** A list to draw entries from, each as likely as its weight. */
public class WeightedRandomList<E extends WeightedEntry> {
    private final List<E> items;
    private final int totalWeight;

    private WeightedRandomList(List<? extends E> items) {
        this.items = List.copyOf(items);
        // Summed as int with no limit, so a total over Integer.MAX_VALUE wraps; the game sums as
        // long and throws IllegalArgumentException then.
        this.totalWeight = this.items.stream().mapToInt(e -> e.m_142631_().m_146281_()).sum();
    }

    public static <E extends WeightedEntry> WeightedRandomList<E> m_146328_(List<? extends E> items) { return new WeightedRandomList<>(items); }

    @SafeVarargs
    public static <E extends WeightedEntry> WeightedRandomList<E> m_146330_(E... items) { return new WeightedRandomList<>(List.of(items)); }

    public static <E extends WeightedEntry> WeightedRandomList<E> m_146332_() { return new WeightedRandomList<>(List.of()); }

    public boolean m_146337_() { return items.isEmpty(); }

    public List<E> m_146338_() { return items; }

    public Optional<E> m_216829_(RandomSource random) {
        if (totalWeight == 0) return Optional.empty();
        int pick = random.m_188503_(totalWeight);
        for (E e : items) {
            pick -= e.m_142631_().m_146281_();
            if (pick < 0) return Optional.of(e);
        }
        return Optional.empty();
    }
}
