// Stand-in for the game's host: the vanilla renderer of a living entity, reduced to its body batch.
package net.minecraftforge.standin;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws any living entity of the game's own (cow, zombie...) as the game's renderers do in outline: Forge's
 * RenderLivingEvent around one body batch with the type's texture, "minecraft:textures/entity/cow.png".
 */
public final class PlainLivingRenderer extends LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>> {
    public PlainLivingRenderer(EntityRendererProvider.Context context) {
        super(context, new EntityModel<>() {}, 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(LivingEntity entity) {
        ResourceLocation type = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return new ResourceLocation(type.m_135827_(), "textures/entity/" + type.m_135815_() + ".png");
    }
}
