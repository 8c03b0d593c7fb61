// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What one recipe slot accepts: some items, or the items of a tag. */
public class Ingredient implements Predicate<ItemStack> {
    /** EMPTY */
    public static final Ingredient f_43901_ = new Ingredient(List.of(), null);

    private final List<ItemStack> stacks;
    @Nullable private final TagKey<Item> tag;
    private ItemStack[] itemStacks;

    protected Ingredient(List<ItemStack> stacks, @Nullable TagKey<Item> tag) {
        this.stacks = stacks;
        this.tag = tag;
    }

    /** of(ItemLike...) */
    public static Ingredient m_43929_(ItemLike... items) {
        return m_43921_(Arrays.stream(items).map(ItemStack::new));
    }

    /** of(ItemStack...) */
    public static Ingredient m_43927_(ItemStack... stacks) { return m_43921_(Arrays.stream(stacks)); }

    /** of(Stream<ItemStack>) */
    public static Ingredient m_43921_(Stream<ItemStack> stacks) {
        List<ItemStack> list = stacks.filter(s -> !s.m_41619_()).toList();
        return list.isEmpty() ? f_43901_ : new Ingredient(list, null);
    }

    /** of(TagKey) */
    public static Ingredient m_204132_(TagKey<Item> tag) { return new Ingredient(List.of(), tag); }

    /** getItems */
    public ItemStack[] m_43908_() {
        if (itemStacks == null) {
            List<ItemStack> out = new ArrayList<>(stacks);
            if (tag != null) {
                for (Item item : BuiltInRegistries.f_257033_) {
                    if (item.m_204114_().m_203656_(tag)) out.add(new ItemStack(item));
                }
            }
            itemStacks = out.toArray(new ItemStack[0]);
        }
        return itemStacks;
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (m_43947_()) return stack.m_41619_();
        if (tag != null && stack.m_204117_(tag)) return true;
        for (ItemStack s : stacks) if (s.m_150930_(stack.m_41720_())) return true;
        return false;
    }

    /** isEmpty */
    public boolean m_43947_() { return stacks.isEmpty() && tag == null; }
}
