// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Supplier<Block> block;
    private Block resolved;

    public BlockItem(Block block, Properties properties) {
        this(() -> block, properties);
    }

    /** Stand-in: the block is found when first asked for (Items are made before every block is registered). */
    public BlockItem(Supplier<Block> block, Properties properties) {
        super(properties);
        this.block = block;
        ALL.add(this);
    }

    /** Every block item made, so Item.m_41439_ (byBlock) can resolve their blocks when asked. */
    static final java.util.List<BlockItem> ALL = new java.util.ArrayList<>();

    /** Resolve every block item's block into Item.f_41373_ (BY_BLOCK). */
    static void resolveAll() {
        for (BlockItem item : ALL) item.m_40614_();
    }

    /** getBlock */
    public Block m_40614_() {
        if (resolved == null) {
            resolved = block.get();
            if (resolved != null) Item.f_41373_.putIfAbsent(resolved, this);
        }
        return resolved != null ? resolved : BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", "air"));
    }

    /** useOn: place the block in the clicked spot (or against the clicked face), facing as the placer looks */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        BlockPos pos = context.m_8083_();
        BlockState against = level.m_8055_(pos);
        if (!against.m_247087_()) pos = pos.m_121945_(context.m_43719_());
        BlockState state = m_40614_().m_49966_();
        if (!level.m_8055_(pos).m_247087_() || state.m_60795_()) return InteractionResult.FAIL;
        Direction look = player != null ? player.m_6350_() : Direction.NORTH;
        boolean twoPart = state.m_60734_() instanceof DoorBlock || state.m_60734_() instanceof BedBlock;
        state = state.m_263224_(HorizontalDirectionalBlock.f_54117_, twoPart ? look : look.m_122424_());
        // the second half of a door (above) or a bed (its head, one step the way it faces)
        BlockPos otherPos = null;
        BlockState other = null;
        if (state.m_60734_() instanceof DoorBlock) {
            otherPos = pos.m_7494_();
            other = state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER);
            state = state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER);
        } else if (state.m_60734_() instanceof BedBlock) {
            otherPos = pos.m_121945_(look);
            other = state.m_61124_(BedBlock.f_49440_, BedPart.HEAD);
            state = state.m_61124_(BedBlock.f_49440_, BedPart.FOOT);
        }
        if (otherPos != null && !level.m_8055_(otherPos).m_247087_()) return InteractionResult.FAIL;
        if (!level.f_46443_) {
            BlockState old = level.m_8055_(pos);
            BlockState oldOther = otherPos == null ? null : level.m_8055_(otherPos);
            level.m_7731_(pos, state, 11);
            if (otherPos != null) level.m_7731_(otherPos, other, 11);
            if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, against, player))) {
                level.m_7731_(pos, old, 11);
                if (otherPos != null) level.m_7731_(otherPos, oldOther, 11);
                return InteractionResult.FAIL;
            }
            context.m_43722_().m_41774_(1);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public String m_5524_() { return super.m_5524_().replaceFirst("^item\\.", "block."); }
}
