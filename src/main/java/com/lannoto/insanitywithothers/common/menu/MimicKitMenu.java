package com.lannoto.insanitywithothers.common.menu;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The mimic's kit menu:
 *   - GEAR slots view the mimic's equipment (MAIN/OFF/HEAD/CHEST/LEGS/FEET) directly.
 *   - PACK slots are the mimic's bag ({@link PlayerMimic#getInventory()}, up to 54 slots shown).
 *   - a full vanilla player inventory + hotbar below.
 * On the client the menu is built from the mimic's entity id and pack size sent in the open packet
 * ({@link #MimicKitMenu(int, Inventory, FriendlyByteBuf)}).
 */
public class MimicKitMenu extends AbstractContainerMenu {
    // ------- screen layout -------
    public static final int TITLE_H = 10;
    public static final int GEAR_Y = 30;
    public static final int GEAR_LABEL_X = 122;
    public static final int PACK_Y = 54;

    // ------- layout (slot-group order in {@code slots}) -------
    private static final int GEAR_START = 0;
    private static final int GEAR_COUNT = 6;
    private static final int PACK_START = GEAR_START + GEAR_COUNT;   // pack occupies [PACK_START, PACK_START+packCount)
    private static final int PACK_COUNT = 54;            // max pack slots shown (double chest)
    private static final int PLAYER_INV_COUNT = 36;
    private static final int GEAR_END = GEAR_START + GEAR_COUNT;

    /** Gear display order; index {@code 0} is the mainhand. */
    private static final EquipmentSlot[] GEAR = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private static final int PACK_COLS = 9;

    private final PlayerMimic mimic;   // null if the entity id didn't resolve to a mimic
    private final Container pack;      // the mimic's inventory, or a throwaway stand-in when there is no mimic
    private final Container gear;      // a Container view onto the mimic's equipment
    private final int packCount;       // pack size snapshot at open; sizes the grid
    private final int packRows;
    private final int packEnd;         // PACK_START + packCount: first player-inventory index
    private final int playerEnd;       // exclusive end of the player region: packEnd + PLAYER_INV_COUNT
    private final int playerY;         // y of the player's 3-row main inventory
    private final int hotbarY;         // y of the player's hotbar row
    private final int height;          // menu height for the screen

    /** Client constructor: resolve the mimic by entity id, then read the pack size. */
    public MimicKitMenu(int id, Inventory playerInventory, FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the entity id is read before the pack size.
        // The server must write them in that order.
        this(id, playerInventory, entity(playerInventory, buf.m_130242_()), buf.m_130242_());
    }

    private static PlayerMimic entity(Inventory playerInventory, int entityId) {
        Entity e = playerInventory.f_35978_.m_9236_().m_6815_(entityId);
        // Anything that isn't a PlayerMimic, including no entity at all, yields null.
        return e instanceof PlayerMimic m ? m : null;
    }

    /** Server constructor: size the screen for the mimic's current pack size (27 when there is no mimic). */
    public MimicKitMenu(int id, Inventory playerInventory, PlayerMimic mimic) {
        // 27 is the fallback grid size when there is no mimic.
        this(id, playerInventory, mimic, mimic == null ? 27 : mimic.packSlots());
    }

    /** Core constructor; {@code mimic} may be {@code null}. {@code packSlots} drives the grid so the client and
     *  server agree on the slot indices. */
    public MimicKitMenu(int id, Inventory playerInventory, PlayerMimic mimic, int packSlots) {
        super(ModMenus.MIMIC_KIT.get(), id);
        this.mimic = mimic;
        // Without a mimic, full-size throwaway containers keep every slot index valid. m_6875_
        // returns false in that case.
        this.pack = mimic == null ? new SimpleContainer(PACK_COUNT) : mimic.getInventory();
        this.gear = mimic == null ? new SimpleContainer(GEAR_COUNT) : new GearView(mimic);
        // Clamped to [1, 54]. For example, 0 becomes 1 and 60 becomes 54.
        this.packCount = Math.max(1, Math.min(PACK_COUNT, packSlots));
        // Rounds up: 27 slots give 3 rows, 28 give 4.
        this.packRows = (packCount + PACK_COLS - 1) / PACK_COLS;
        this.packEnd = PACK_START + packCount;
        // With 3 pack rows, playerY = 54 + 54 + 14 = 122, hotbarY = 180 and height = 206.
        this.playerY = PACK_Y + packRows * 18 + 14;
        this.hotbarY = playerY + 58;
        this.height = hotbarY + 26;
        // Slot order is gear [0, 6), pack [6, packEnd), then player [packEnd, playerEnd). For 27
        // pack slots that is player slots 33 to 68. m_7648_ depends on this order.
        this.playerEnd = packEnd + PLAYER_INV_COUNT;

        // Gear row. Mainhand and offhand take anything; armor slots take one piece that fits that slot.
        for (int i = 0; i < GEAR_COUNT; i++) {
            // Copied into a final local so the anonymous slot can capture it.
            final int idx = i;
            this.m_38897_(new Slot(gear, i, 8 + i * 18, GEAR_Y) {
                @Override public boolean m_5857_(ItemStack stack) {
                    if (idx <= 1) return true;                                   // mainhand / offhand: anything
                    // Slots 2 to 5 accept only an item whose equipment slot equals GEAR at that
                    // index.
                    return LivingEntity.m_147233_(stack) == GEAR[idx];           // armor: only the matching piece
                }
                // Armor slots hold a single item; hand slots hold up to 64.
                @Override public int m_6641_() { return idx <= 1 ? 64 : 1; }
            });
        }

        // Pack grid: one slot per active pack slot, nine per row.
        for (int i = 0; i < packCount; i++) {
            // Only the first packCount container slots are shown, even when the container is
            // larger.
            this.m_38897_(new Slot(pack, i, 8 + (i % PACK_COLS) * 18, PACK_Y + (i / PACK_COLS) * 18));
        }

        // Player main inventory (3 rows) + hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player container indices 9 to 35 are the main rows and 0 to 8 the hotbar, added
                // in that order after the pack.
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, playerY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInventory, col, 8 + col * 18, hotbarY));
        }
    }

    /** Active pack slot count for this session (drives grid size + shift-move boundary). */
    public int packCount() { return packCount; }
    public int packRows()  { return packRows; }
    /** Y of the player's 3-row main inventory grid (for the screen's section labels). */
    public int playerY()   { return playerY; }
    /** Y of the player's hotbar row. */
    public int hotbarY()   { return hotbarY; }
    /** Menu height in pixels. */
    public int height()    { return height; }

    /** Shift-click: player → the gear slot matching the item, else the pack; gear/pack → player. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot s = this.f_38839_.get(index);
        if (!s.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = s.m_7993_(), copy = stack.m_41777_();
        // Indices at or past packEnd are player slots.
        if (index >= packEnd) {
            // player → the gear slot for the item's own equipment slot first, then the pack
            EquipmentSlot want = LivingEntity.m_147233_(stack);
            int gearIdx = -1;
            for (int i = 0; i < GEAR.length; i++) {
                if (GEAR[i] == want) {
                    gearIdx = i;
                    break;
                }
            }
            // Because GEAR_START is 0, the GEAR index is also the menu slot index. An item whose
            // equipment slot is MAINHAND therefore tries gear slot 0 before the pack.
            boolean moved = gearIdx >= 0 && this.m_38903_(stack, gearIdx, gearIdx + 1, false);
            // If the gear slot is absent or full, the pack [GEAR_END, packEnd) is tried. The else
            // branch fills the player region from its end backwards.
            if (!moved && !this.m_38903_(stack, GEAR_END, packEnd, false)) return ItemStack.f_41583_;
        } else if (!this.m_38903_(stack, packEnd, playerEnd, true)) {
            // gear/pack → player
            return ItemStack.f_41583_;
        }
        // A fully moved stack clears the source slot; a partial move only marks it changed.
        if (stack.m_41619_()) s.m_5852_(ItemStack.f_41583_); else s.m_6654_();
        return copy;
    }

    @Override public boolean m_6875_(Player player) {
        // 64.0 is a squared distance, so the mimic must be within 8 blocks.
        return mimic != null && mimic.m_6084_() && mimic.canManage(player) && player.m_20280_(mimic) <= 64.0;
    }

    // ======================================================================================================
    // Gear view
    // ======================================================================================================

    /** A live {@link Container} view onto the mimic's equipment, so equip slots behave exactly like vanilla ones. */
    private static final class GearView implements Container {
        private final PlayerMimic m;
        GearView(PlayerMimic m) { this.m = m; }

        @Override public int m_6643_() { return GEAR_COUNT; }
        @Override public boolean m_7983_() {
            // Empty only when all six equipment slots are empty.
            for (EquipmentSlot s : GEAR) if (!m.m_6844_(s).m_41619_()) return false;
            return true;
        }
        /**
         * Out-of-range indices read as empty rather than throwing.
         */
        @Override public ItemStack m_8020_(int i) { return i < 0 || i >= GEAR_COUNT ? ItemStack.f_41583_ : m.m_6844_(GEAR[i]); }
        @Override public ItemStack m_7407_(int i, int count) {
            ItemStack cur = m_8020_(i);
            if (cur.m_41619_()) return ItemStack.f_41583_;
            ItemStack out = cur.m_41620_(count);
            // The split has shrunk cur, so it is written back; an exhausted stack is stored as the
            // empty stack.
            m.m_8061_(GEAR[i], cur.m_41619_() ? ItemStack.f_41583_ : cur);
            m_6596_();
            return out;
        }
        @Override public ItemStack m_8016_(int i) {
            // Copied before the slot is cleared so the caller gets the removed items.
            ItemStack cur = m_8020_(i).m_41777_();
            m.m_8061_(GEAR[i], ItemStack.f_41583_);
            return cur;
        }
        @Override public void m_6836_(int i, ItemStack stack) {
            if (i < 0 || i >= GEAR_COUNT) return;
            m.m_8061_(GEAR[i], stack);
            m_6596_();
        }
        /**
         * No-op; changes go straight onto the mimic through m_8061_.
         */
        @Override public void m_6596_() { /* the equipment lives on the mimic itself */ }
        @Override public boolean m_6542_(Player player) { return m.m_6084_(); }
        @Override public void m_6211_() { for (EquipmentSlot s : GEAR) m.m_8061_(s, ItemStack.f_41583_); }
    }
}
