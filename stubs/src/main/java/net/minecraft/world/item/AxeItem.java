// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float attackDamage, float attackSpeed, Properties properties) {
        super(attackDamage, attackSpeed, tier, BlockTags.f_144280_, properties);
    }

    /** useOn: strip a log or wood into its stripped form, keeping its axis */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState state = level.m_8055_(pos);
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // Blocks are picked by name here; the game uses a fixed strip table, also scrapes wax and
        // oxidation off copper, and plays a sound.
        if (id == null || id.m_135815_().startsWith("stripped_") || !id.m_135815_().matches(".*_(log|wood|stem|hyphae)")) return InteractionResult.PASS;
        ResourceLocation stripped = new ResourceLocation(id.m_135827_(), "stripped_" + id.m_135815_());
        if (!BuiltInRegistries.f_256975_.m_7804_(stripped)) return InteractionResult.PASS;
        if (!level.f_46443_) {
            BlockState to = BuiltInRegistries.f_256975_.m_7745_(stripped).m_49966_();
            if (state.m_61138_(RotatedPillarBlock.f_55923_)) to = to.m_263224_(RotatedPillarBlock.f_55923_, state.m_61143_(RotatedPillarBlock.f_55923_));
            level.m_7731_(pos, to, 11);
            if (context.m_43723_() != null) context.m_43722_().m_41622_(1, context.m_43723_(), p -> {});
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
