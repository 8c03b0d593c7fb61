// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** A plain loot table: pools, each rolled some times, each roll picking one weighted entry (an item id with a count range). */
public class LootTable {
    public static final LootTable f_79105_ = new LootTable(new ResourceLocation("empty"), 0);

    private final ResourceLocation id;
    private final List<Pool> pools = new ArrayList<>();

    /** A table whose first pool rolls {@code rolls} times. */
    public LootTable(ResourceLocation id, int rolls) { this.id = id; pool(rolls); }

    /** Starts another pool. */
    public LootTable pool(int rolls) { pools.add(new Pool(rolls, new ArrayList<>())); return this; }

    /** Adds an entry to the last pool: item id ("minecraft:cod"), weight, count min..max (a min of 0 may give nothing). */
    public LootTable add(String item, int weight, int min, int max) { pools.get(pools.size() - 1).entries.add(new Entry(new ResourceLocation(item), weight, min, max)); return this; }

    public ResourceLocation id() { return id; }

    /** getRandomItems: rolled, then Forge's global loot modifiers applied (ForgeHooks.modifyLoot) */
    public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
        LootContext ctx = new LootContext(params, params.m_287258_().m_213780_(), id);
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        roll(ctx, out::add);
        return net.minecraftforge.common.ForgeHooks.modifyLoot(out, ctx);
    }

    /** getRandomItems(params, seed, consumer) */
    public void m_287276_(LootParams params, long seed, Consumer<ItemStack> out) {
        RandomSource r = seed == 0L ? params.m_287258_().m_213780_() : RandomSource.m_216335_(seed);
        LootContext ctx = new LootContext(params, r, id);
        ObjectArrayList<ItemStack> rolled = new ObjectArrayList<>();
        roll(ctx, rolled::add);
        for (ItemStack s : net.minecraftforge.common.ForgeHooks.modifyLoot(rolled, ctx)) out.accept(s);
    }

    /** getRandomItems(params, consumer) */
    public void m_287228_(LootParams params, Consumer<ItemStack> out) { m_287276_(params, 0L, out); }

    private void roll(LootContext ctx, Consumer<ItemStack> out) {
        for (Pool p : pools) roll(ctx, p.rolls, p.entries, out);
    }

    private void roll(LootContext ctx, int rolls, List<Entry> entries, Consumer<ItemStack> out) {
        int total = 0;
        for (Entry e : entries) total += e.weight;
        if (total <= 0) return;
        for (int r = 0; r < rolls; r++) {
            int pick = ctx.m_230907_().m_188503_(total);
            for (Entry e : entries) {
                if ((pick -= e.weight) >= 0) continue;
                int n = e.min + (e.max > e.min ? ctx.m_230907_().m_188503_(e.max - e.min + 1) : 0);
                Item item = BuiltInRegistries.f_257033_.m_7745_(e.item);
                if (n > 0 && item != null && item != Items.f_41852_) out.accept(new ItemStack(item, n));
                break;
            }
        }
    }

    private record Pool(int rolls, List<Entry> entries) {}

    private record Entry(ResourceLocation item, int weight, int min, int max) {}
}
