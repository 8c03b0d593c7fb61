// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

/** Finds each entity's renderer and knows where the camera is. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Font font;
    private final ModelManager modelManager = new ModelManager();
    private final Quaternionf cameraOrientation = new Quaternionf();
    /** crosshairPickEntity */
    public Entity f_114359_;

    public EntityRenderDispatcher(Font font) {
        this.font = font;
    }

    /** Builds the renderers from the providers registered in EntityRenderersEvent.RegisterRenderers. */
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, font, modelManager);
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.m_174009_(context)));
    }

    /** getRenderer: the registered one; the game's own living entities get a plain vanilla one; else null. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityRenderer<?> r = renderers.get(entity.m_6095_());
        if (r == null && entity instanceof net.minecraft.world.entity.LivingEntity
                && !(entity instanceof net.minecraft.world.entity.player.Player)
                && "minecraft".equals(net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135827_())) {
            r = renderers.computeIfAbsent(entity.m_6095_(),
                    t -> new net.minecraftforge.standin.PlainLivingRenderer(new EntityRendererProvider.Context(this, font, modelManager)));
        }
        return (EntityRenderer<? super T>) r;
    }

    /** render: draws one entity (nothing reaches a screen; the buffers may record). */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }

    /** distanceToSqr: from the camera entity to the entity. */
    public double m_114471_(Entity entity) {
        Entity camera = Minecraft.m_91087_().m_91288_();
        if (camera == null) return 0.0;
        double dx = entity.m_20185_() - camera.m_20185_();
        double dy = entity.m_20186_() - camera.m_20186_();
        double dz = entity.m_20189_() - camera.m_20189_();
        return dx * dx + dy * dy + dz * dz;
    }

    /** cameraOrientation */
    public Quaternionf m_253208_() { return cameraOrientation; }
}
