// Stand-in for the game's host: vertex buffers that draw nothing and record which render types were asked for.
package net.minecraftforge.standin;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** A MultiBufferSource whose consumers count vertices and keep nothing else. */
public final class RecordingBuffers implements MultiBufferSource {
    private final List<RenderType> asked = new ArrayList<>();
    private int vertices;

    private final VertexConsumer consumer = new VertexConsumer() {
        @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
        @Override public void m_5752_() { vertices++; }
    };

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        asked.add(type);
        return consumer;
    }

    /** The render types asked for, in order (each names its texture). */
    public List<RenderType> asked() { return new ArrayList<>(asked); }

    /** Vertices ended so far. */
    public int vertices() { return vertices; }
}
