package com.lannoto.insanitywithothers.common.item;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Read/write the 8-slot contents of a Coin Purse, stored in the stack's NBT under a
 * {@code Purse} compound. Isolated here so the menu and the item share one format.
 */
public final class PurseContents {

    public static final int SLOTS = 8;
    private static final String TAG = "Purse";

    private PurseContents() {}

    /** The item tag of things a purse will hold. */
    public static final TagKey<Item> STORABLE =
            ItemTags.create(new ResourceLocation("insanitywithothers", "purse_storable"));

    /** Can this purse hold this stack? (Never another purse.) */
    public static boolean canStore(ItemStack stack) {
        // A purse is rejected even if it carries the storable tag, so purses never nest.
        if (stack.m_41619_() || stack.m_41720_() instanceof PurseItem) return false;
        return stack.m_204117_(STORABLE);
    }

    public static NonNullList<ItemStack> read(ItemStack stack) {
        // The list always has SLOTS entries, filled with empty stacks, so callers can index 0 to 7
        // without checks.
        NonNullList<ItemStack> items = NonNullList.m_122780_(SLOTS, ItemStack.f_41583_);
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG)) {
            // Only slots that fit in the 8-entry list are loaded.
            ContainerHelper.m_18980_(tag.m_128469_(TAG), items);
        }
        return items;
    }

    public static void write(ItemStack stack, NonNullList<ItemStack> items) {
        boolean any = false;
        for (ItemStack s : items) if (!s.m_41619_()) { any = true; break; }
        // An all-empty purse drops its Purse key, and the whole tag if nothing else is left, so
        // isEmpty() then reads true.
        if (!any) {
            if (stack.m_41782_()) {
                stack.m_41749_(TAG);
                CompoundTag t = stack.m_41783_();
                if (t != null && t.m_128456_()) stack.m_41751_(null);
            }
            return;
        }
        CompoundTag wrapper = new CompoundTag();
        ContainerHelper.m_18976_(wrapper, items, true);
        stack.m_41784_().m_128365_(TAG, wrapper);
    }

    public static boolean isEmpty(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // This relies on write() removing the key when every slot is empty.
        return tag == null || !tag.m_128441_(TAG);
    }

    /** Total coin value held in the purse ({@link CoinItem#getValue()} summed). */
    public static int coinValue(ItemStack stack) {
        if (isEmpty(stack)) return 0;
        int total = 0;
        for (ItemStack s : read(stack)) {
            // Each stack adds value times count. Example: 3 coins worth 9 each add 27.
            if (s.m_41720_() instanceof CoinItem coin) total += coin.getValue() * s.m_41613_();
        }
        return total;
    }

    /** Rough "how full" (0..SLOTS) for the bar / tooltip. */
    public static int usedSlots(ItemStack stack) {
        if (isEmpty(stack)) return 0;
        int used = 0;
        for (ItemStack s : read(stack)) if (!s.m_41619_()) used++;
        return used;
    }
}
