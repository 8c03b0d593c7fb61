/*
 * Draws the bobber as a flat textured square that always faces the camera, using the vanilla
 * fishing-hook image. The pose is pushed, scaled and rotated toward the camera, and four vertices
 * are emitted through a helper. The pose is popped before the base renderer runs.
 */
package com.lannoto.insanitywithothers.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lannoto.insanitywithothers.common.entity.MimicBobber;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Draws the thrown {@link MimicBobber} as a small sprite quad. */
public class MimicBobberRenderer extends EntityRenderer<MimicBobber> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("minecraft", "textures/entity/fishing_hook.png");
    private static final RenderType LAYER = RenderType.m_110452_(TEXTURE);

    public MimicBobberRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(MimicBobber entity, float yaw, float partialTick, PoseStack pose,
                      MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();
        // Halves the unit quad, so the sprite ends up half a block wide.
        pose.m_85841_(0.5F, 0.5F, 0.5F);
        // Billboard towards the camera (the vanilla fishing-hook trick).
        pose.m_252781_(this.f_114476_.m_253208_());
        // The extra 180° turn about Y makes the quad's front face the viewer after the camera
        // rotation.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));

        PoseStack.Pose book = pose.m_85850_();
        Matrix4f mat = book.m_252922_();
        Matrix3f normal = book.m_252943_();
        VertexConsumer vc = buffers.m_6299_(LAYER);
        // One vertex per call: corner x, y, then U, V
        quad(vc, mat, normal, packedLight, 0.0f, 0, 0, 1);
        // Corners go counter-clockwise: (0,0), (1,0), (1,1), (0,1). V is inverted, so the bottom
        // corners sample v=1 and the image stays upright.
        quad(vc, mat, normal, packedLight, 1.0f, 0, 1, 1);
        quad(vc, mat, normal, packedLight, 1.0f, 1, 1, 0);
        quad(vc, mat, normal, packedLight, 0.0f, 1, 0, 0);

        // Popping first means the base renderer gets the caller's unscaled, unrotated pose.
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    private static void quad(VertexConsumer vc, Matrix4f mat, Matrix3f normal, int packedLight,
                             float x, int y, int u, int v) {
        // Subtracting 0.5 centres the quad on the origin. For example, corner x=1, y=0 maps to
        // (0.5, -0.5), which is 0.25 blocks after scaling. The white, full-alpha colour leaves the
        // texture untinted, and the normal always points up.
        vc.m_252986_(mat, x - 0.5F, y - 0.5F, 0.0F)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(MimicBobber entity) {
        // Returns the same image the quad samples.
        return TEXTURE;
    }
}
