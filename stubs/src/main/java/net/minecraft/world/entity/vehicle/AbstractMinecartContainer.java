// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.vehicle;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A minecart with a chest (27 slots). */
public class AbstractMinecartContainer extends AbstractMinecart implements Container {
    private final ItemStack[] items = new ItemStack[27];
    @Nullable private ResourceLocation lootTable;

    public AbstractMinecartContainer(EntityType<? extends AbstractMinecartContainer> type, Level level) {
        super(type, level);
        java.util.Arrays.fill(items, ItemStack.f_41583_);
    }

    /** Fills it from its loot table, once (there are no chest loot tables here, so it only forgets it). */
    public void m_219949_(@Nullable Player player) { lootTable = null; }
    public void m_219960_(@Nullable ResourceLocation table) { lootTable = table; }

    public int m_6643_() { return items.length; }
    public boolean m_7983_() {
        for (ItemStack s : items) if (!s.m_41619_()) return false;
        return true;
    }
    public ItemStack m_8020_(int slot) { return items[slot]; }
    public ItemStack m_7407_(int slot, int count) {
        ItemStack s = items[slot];
        if (s.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack out = s.m_41620_(count);
        return out;
    }
    public ItemStack m_8016_(int slot) {
        ItemStack s = items[slot];
        items[slot] = ItemStack.f_41583_;
        return s;
    }
    public void m_6836_(int slot, ItemStack stack) { items[slot] = stack; }
    public void m_6596_() {}
    public boolean m_6542_(Player player) { return m_6084_() && player.m_20280_(this) <= 64.0; }
    public void m_6211_() { java.util.Arrays.fill(items, ItemStack.f_41583_); }

    /**
     * The game saves the stacks as one "Items" list with a slot byte per entry, or the pending
     * loot table's id in their place; this stub writes one "Slot" plus index compound per filled
     * slot and never saves the loot table.
     */
    @Override protected void m_7380_(CompoundTag tag) {
        for (int i = 0; i < items.length; i++) if (!items[i].m_41619_()) tag.m_128365_("Slot" + i, items[i].m_41739_(new CompoundTag()));
    }
    @Override protected void m_7378_(CompoundTag tag) {
        for (int i = 0; i < items.length; i++) items[i] = tag.m_128441_("Slot" + i) ? ItemStack.m_41712_(tag.m_128469_("Slot" + i)) : ItemStack.f_41583_;
    }
}
