package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The order a crafter-hire works through: one item, how many of it are wanted,
 * and how many have been made so far.
 *
 * Stored as persistent data on the crafter-hire.
 */
public final class WorkshopOrder {

    private static final String ITEM_KEY  = "IWOWorkshopItem";
    private static final String COUNT_KEY = "IWOWorkshopCount";
    private static final String MADE_KEY  = "IWOWorkshopMade";

    /** Sentinel: keep crafting forever. */
    public static final int UNLIMITED = -1;

    private WorkshopOrder() {}

    public static Item item(PlayerMimic npc) {
        CompoundTag pd = npc.getPersistentData();
        // A missing key reads as the no-item value, which stillWanted and missing both treat as
        // having no order.
        if (!pd.m_128441_(ITEM_KEY)) return Items.f_41852_;
        // Text that does not parse to an id gives null, which also reads as no item.
        ResourceLocation id = ResourceLocation.m_135820_(pd.m_128461_(ITEM_KEY));
        return id == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(id);
    }

    public static void setItem(PlayerMimic npc, Item item) {
        CompoundTag pd = npc.getPersistentData();
        if (item == null || item == Items.f_41852_) {
            pd.m_128473_(ITEM_KEY);
        } else {
            pd.m_128359_(ITEM_KEY, BuiltInRegistries.f_257033_.m_7981_(item).toString());
        }
        // Changing the item, or clearing it, restarts the made tally at 0.
        pd.m_128405_(MADE_KEY, 0);
    }

    /** Items wanted — {@link #UNLIMITED} for an endless order, 16 when unset. */
    public static int wanted(PlayerMimic npc) {
        CompoundTag pd = npc.getPersistentData();
        return pd.m_128441_(COUNT_KEY) ? pd.m_128451_(COUNT_KEY) : 16;
    }

    public static void setWanted(PlayerMimic npc, int count) {
        npc.getPersistentData().m_128405_(COUNT_KEY, count);
        npc.getPersistentData().m_128405_(MADE_KEY, 0);   // a new job starts its tally over
    }

    public static int made(PlayerMimic npc) {
        return npc.getPersistentData().m_128451_(MADE_KEY);
    }

    public static void addMade(PlayerMimic npc, int n) {
        npc.getPersistentData().m_128405_(MADE_KEY, made(npc) + n);
    }

    /** Is there still something to make — an endless order, or an
     *  unfinished one? */
    public static boolean stillWanted(PlayerMimic npc) {
        if (item(npc) == Items.f_41852_) return false;
        int want = wanted(npc);
        // UNLIMITED is tested first so -1 is never compared with made; any other count at or below
        // made, 0 included, ends the order.
        return want == UNLIMITED || made(npc) < want;
    }

    /** The first thing the order still lacks before work can start. */
    public enum Missing { NOTHING, ITEM, SUPPLY_CHEST, OUTPUT_CHEST, ZONE }

    /**
     * Checks run in a fixed order and only the first gap is reported, so a missing item hides
     * missing chests and a missing zone.
     */
    public static Missing missing(PlayerMimic npc) {
        if (item(npc) == Items.f_41852_) return Missing.ITEM;
        if (npc.getHireSupplyChest() == null) return Missing.SUPPLY_CHEST;
        if (npc.getHireOutputChest() == null) return Missing.OUTPUT_CHEST;
        if (npc.getHireBuildMarker() == null) return Missing.ZONE;
        return Missing.NOTHING;
    }
}
