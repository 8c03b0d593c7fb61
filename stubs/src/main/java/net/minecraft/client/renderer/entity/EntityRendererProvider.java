// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

/** Builds an entity's renderer. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create */
    EntityRenderer<T> m_174009_(Context context);

    /** What a renderer is built with. */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final Font font;
        private final ModelManager modelManager;

        public Context(EntityRenderDispatcher entityRenderDispatcher, Font font, ModelManager modelManager) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.font = font;
            this.modelManager = modelManager;
        }

        /** getEntityRenderDispatcher */
        public EntityRenderDispatcher m_174022_() { return entityRenderDispatcher; }

        /** getFont */
        public Font m_174028_() { return font; }

        /** getModelManager */
        public ModelManager m_266367_() { return modelManager; }

        /** bakeLayer: a fresh part tree for the layer. */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            return new ModelPart();
        }
    }
}
