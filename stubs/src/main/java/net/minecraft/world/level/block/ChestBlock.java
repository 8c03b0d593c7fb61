// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

public class ChestBlock extends BaseEntityBlock {
    public static final DirectionProperty f_51478_ = BlockStateProperties.f_61374_;
    public static final EnumProperty<ChestType> f_51479_ = BlockStateProperties.f_61392_;
    public static final BooleanProperty f_51480_ = BlockStateProperties.f_61362_;

    public ChestBlock(Property<?>... props) {
        super(props);
        addProperties(f_51478_, f_51479_, f_51480_);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }

    /** use: opens the chest's menu (both halves of a double chest) for the player */
    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (level.f_46443_) return net.minecraft.world.InteractionResult.SUCCESS;
        // The game first checks whether the chest is blocked, by a solid block or a cat above it,
        // and then opens nothing; this stub opens it anyway.
        Container box = m_51511_(this, state, level, pos, false);
        if (box != null) player.m_5893_(new net.minecraft.world.SimpleMenuProvider((id, inv, p) -> new net.minecraft.world.inventory.ChestMenu(id, inv, box),
                net.minecraft.network.chat.Component.m_237115_(box.m_6643_() > 27 ? "container.chestDouble" : "container.chest")));
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    /** getConnectedDirection: where the other half of a double chest is */
    public static Direction m_51584_(BlockState state) {
        Direction f = state.m_61143_(f_51478_);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? f.m_122427_() : f.m_122428_();
    }

    /** getContainer: the chest's slots, both halves for a double chest (the RIGHT half first, as in the game) */
    @Nullable
    public static Container m_51511_(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // ignoreBlocked is ignored here; the game returns null for a blocked chest when it is
        // false.
        if (!(level.m_7702_(pos) instanceof ChestBlockEntity here)) return null;
        if (!state.m_61138_(f_51479_) || state.m_61143_(f_51479_) == ChestType.SINGLE) return here;
        BlockPos otherPos = pos.m_121945_(m_51584_(state));
        BlockState os = level.m_8055_(otherPos);
        // The neighbour's facing is not compared, while the game pairs two halves only when both
        // face the same way.
        if (!os.m_60713_(block) || os.m_61143_(f_51479_) == ChestType.SINGLE || os.m_61143_(f_51479_) == state.m_61143_(f_51479_)
                || !(level.m_7702_(otherPos) instanceof ChestBlockEntity other)) return here;
        return state.m_61143_(f_51479_) == ChestType.RIGHT ? new Double(here, other) : new Double(other, here);
    }

    /** Two chests as one container (the game's CompoundContainer). */
    private record Double(Container first, Container second) implements Container {
        private Container of(int slot) { return slot < first.m_6643_() ? first : second; }
        private int in(int slot) { return slot < first.m_6643_() ? slot : slot - first.m_6643_(); }
        @Override public int m_6643_() { return first.m_6643_() + second.m_6643_(); }
        @Override public boolean m_7983_() { return first.m_7983_() && second.m_7983_(); }
        @Override public ItemStack m_8020_(int slot) { return of(slot).m_8020_(in(slot)); }
        @Override public ItemStack m_7407_(int slot, int count) { return of(slot).m_7407_(in(slot), count); }
        @Override public ItemStack m_8016_(int slot) { return of(slot).m_8016_(in(slot)); }
        @Override public void m_6836_(int slot, ItemStack stack) { of(slot).m_6836_(in(slot), stack); }
        @Override public void m_6596_() { first.m_6596_(); second.m_6596_(); }
        @Override public boolean m_6542_(Player player) { return first.m_6542_(player) && second.m_6542_(player); }
        @Override public void m_6211_() { first.m_6211_(); second.m_6211_(); }
    }
}
