/*
 * Defines a coin item that carries one of three fixed denominations and lists its iron-coin value
 * in the tooltip.
 */
package com.lannoto.insanitywithothers.common.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class CoinItem extends Item {

    /**
     * Each value is nine times the one below, so one diamond coin equals 9 gold or 81 iron.
     * CoinHelper breaks change down with these values, turning 100 into 1 diamond, 2 gold and 1
     * iron.
     */
    public enum Denomination {
        IRON   ("Iron Coin",    1),
        GOLD   ("Gold Coin",    9),
        DIAMOND("Diamond Coin", 81);

        public final String label;
        public final int value; // In iron-coin equivalents

        Denomination(String label, int value) {
            this.label = label;
            this.value = value;
        }
    }

    private final Denomination denomination;

    public CoinItem(Denomination denomination, Properties properties) {
        super(properties);
        this.denomination = denomination;
    }

    public Denomination getDenomination() { return denomination; }
    public int getValue() { return denomination.value; }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        // The value line comes first, then the fixed description, then whatever the parent class
        // adds.
        tooltip.add(Component.m_237110_("tooltip.insanitywithothers.coin.value", denomination.value));
        tooltip.add(Component.m_237115_("tooltip.insanitywithothers.coin_item.0"));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
