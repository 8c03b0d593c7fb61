// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, int attackDamage, float attackSpeed, Properties properties) {
        super((float) attackDamage, attackSpeed, tier, BlockTags.f_144281_, properties);
    }

    /** useOn: till dirt, grass or a path with air above into farmland */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_());
        String name = id == null ? "" : id.m_135815_();
        // Only dirt, grass and path are tilled; the game also turns coarse and rooted dirt into
        // dirt, the latter dropping hanging roots.
        if (!name.matches("dirt|grass_block|dirt_path") || !level.m_8055_(pos.m_7494_()).m_60795_()) return InteractionResult.PASS;
        if (!level.f_46443_) {
            level.m_7731_(pos, BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", "farmland")).m_49966_(), 11);
            if (context.m_43723_() != null) context.m_43722_().m_41622_(1, context.m_43723_(), p -> {});
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
