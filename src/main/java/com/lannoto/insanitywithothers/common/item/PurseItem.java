/*
 * Implements the Coin Purse, whose contents live in the stack's NBT and are read and written only
 * through PurseContents. Using it from the main hand on the server opens a PurseMenu tied to the
 * selected hotbar slot. That slot index is also written into the open-screen buffer, so client and
 * server locate the same stack. The tooltip, glint and bar are all derived from PurseContents. The
 * static fill method lets other code push stacks into free slots and get back whatever did not
 * fit.
 */
package com.lannoto.insanitywithothers.common.item;

import com.lannoto.insanitywithothers.common.menu.PurseMenu;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkHooks;

/**
 * The 8-slot Coin Purse. Right-click it in the main hand to open its menu; the tooltip
 * lists what it holds and the bar shows how full it is.
 */
public class PurseItem extends Item {

    public PurseItem(Properties properties) {
        super(properties);
    }

    public static Properties defaultProperties() {
        // Never stacks.
        return new Properties().m_41487_(1);
    }

    /** Main hand only: opens the menu, which tracks the purse by the selected hotbar slot. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Off-hand use passes, because the menu finds the purse by the selected hotbar slot, which
        // would point at a different stack.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.m_19098_(held);
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            // The slot is captured once, so the menu factory and the client buffer carry the same
            // index.
            final int idx = sp.m_150109_().f_35977_;
            MenuProvider provider = new SimpleMenuProvider(
                    (id, inv, p) -> new PurseMenu(id, inv, idx), held.m_41786_());
            NetworkHooks.openScreen(sp, provider, buf -> buf.m_130130_(idx));
        }
        // The level's side flag is passed as the second argument, so the client side and the
        // server side return different results.
        return InteractionResultHolder.m_19092_(held, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        int used = PurseContents.usedSlots(stack);
        if (used == 0) {
            tooltip.add(Component.m_237115_("tooltip.insanitywithothers.purse.empty").m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237110_("tooltip.insanitywithothers.purse.used", used, PurseContents.SLOTS)
                    .m_130940_(ChatFormatting.GRAY));
            int value = PurseContents.coinValue(stack);
            if (value > 0) {
                tooltip.add(Component.m_237110_("tooltip.insanitywithothers.purse.value", value)
                        .m_130940_(ChatFormatting.GOLD));
            }
            // The first four stacks by name, then a count of the rest.
            int shown = 0;
            for (ItemStack s : PurseContents.read(stack)) {
                if (s.m_41619_()) continue;
                // Example: with six filled slots, four lines are shown and then the more-line with
                // 6 - 4 = 2. With exactly four filled, the loop ends before reaching this check
                // again, so no more-line appears.
                if (shown == 4) {
                    tooltip.add(Component.m_237110_("tooltip.insanitywithothers.purse.more", used - shown)
                            .m_130940_(ChatFormatting.DARK_GRAY));
                    break;
                }
                tooltip.add(Component.m_237113_(" ").m_7220_(s.m_41786_()).m_130946_(" x" + s.m_41613_())
                        .m_130940_(ChatFormatting.DARK_GRAY));
                shown++;
            }
        }
        super.m_7373_(stack, level, tooltip, flag);
    }

    /** A purse with anything in it glints. */
    @Override
    public boolean m_5812_(ItemStack stack) {
        // The glint follows the presence of the Purse tag. Because write removes that tag once
        // every slot is empty, an emptied purse stops glinting.
        return !PurseContents.isEmpty(stack);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar is shown under the same tag test as the glint.
        return !PurseContents.isEmpty(stack);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // The division is in integers and rounds down. For example, 3 of 8 slots used gives 13*3/8
        // = 4, and all 8 slots give 13, the cap.
        return Math.min(13, 13 * PurseContents.usedSlots(stack) / PurseContents.SLOTS);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // The bar keeps this one fixed RGB colour at every fill level.
        return 0xC9A227;
    }

    @Override
    public boolean m_6777_(BlockState state, Level level, BlockPos pos, Player player) {
        return true;
    }

    /**
     * Puts each storable offered stack into the next free slot of the purse and returns what
     * didn't go in (not storable, or no free slot left).
     */
    public static List<ItemStack> fill(ItemStack purse, List<ItemStack> offered) {
        NonNullList<ItemStack> items = PurseContents.read(purse);
        List<ItemStack> leftOver = new ArrayList<>();
        for (ItemStack in : offered) {
            // Empty offered stacks are skipped silently, so they are neither stored nor returned.
            if (in.m_41619_()) continue;
            if (!PurseContents.canStore(in)) {
                leftOver.add(in);
                continue;
            }
            boolean placed = false;
            for (int i = 0; i < items.size(); i++) {
                // Each accepted stack takes a whole empty slot and is never merged with a matching
                // one. Eight single coins therefore fill the purse.
                if (items.get(i).m_41619_()) {
                    // The offered ItemStack object itself goes into the list; no copy is made
                    // here.
                    items.set(i, in);
                    placed = true;
                    break;
                }
            }
            if (!placed) leftOver.add(in);
        }
        // This runs even if nothing was placed. When every slot is empty, write strips the Purse
        // tag instead of saving an empty list.
        PurseContents.write(purse, items);
        return leftOver;
    }
}
