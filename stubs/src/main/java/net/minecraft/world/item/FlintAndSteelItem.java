// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) { super(properties); }

    /** useOn: lights fire in the air on the clicked face (Forge posts the placing as a player's EntityPlaceEvent) */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        // Only empty air on the clicked face is lit here; the game also lights campfires and
        // candles, places soul fire where it fits, and plays a sound.
        if (!level.m_8055_(pos).m_60795_()) return InteractionResult.FAIL;
        if (!level.f_46443_) {
            BlockState fire = Blocks.f_50083_.m_49966_();
            level.m_7731_(pos, fire, 11);
            if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, fire, level.m_8055_(context.m_8083_()), player))) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 11);
                return InteractionResult.FAIL;
            }
            if (player != null) context.m_43722_().m_41622_(1, player, p -> {});
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
