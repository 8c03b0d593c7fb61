// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/** Draws one kind of entity. Nothing reaches a screen: draws go to the buffers, which may record them. */
public abstract class EntityRenderer<T extends Entity> {
    /** entityRenderDispatcher */
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    /** shadowRadius */
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
        this.font = context.m_174028_();
    }

    /** render: the name tag when one is shown. */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        if (this.m_6512_(entity)) {
            this.m_7649_(entity, entity.m_7755_(), poseStack, buffer, packedLight);
        }
    }

    /** shouldShowName */
    protected boolean m_6512_(T entity) {
        return entity.m_6052_() && entity.m_8077_();
    }

    /** renderNameTag */
    protected void m_7649_(T entity, Component name, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (this.f_114476_.m_114471_(entity) > 4096.0) return;
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float x = -this.font.m_92852_(name) / 2.0F;
        this.font.m_272077_(name, x, 0.0F, 0xFFFFFFFF, false, matrix, buffer, Font.DisplayMode.NORMAL, 0, packedLight);
    }

    /** getTextureLocation */
    public abstract ResourceLocation m_5478_(T entity);

    /** getFont */
    public Font m_114481_() { return font; }
}
