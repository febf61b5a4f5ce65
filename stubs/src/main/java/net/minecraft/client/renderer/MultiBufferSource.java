// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type; BufferSource keeps one builder per type and ending a batch draws nothing.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    // consumer for a render type
    VertexConsumer m_6299_(RenderType type);

    // an immediate source over one shared builder
    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder, new LinkedHashMap<>());
    }

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder shared;
        protected final Map<RenderType, BufferBuilder> fixedBuffers;
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();

        protected BufferSource(BufferBuilder shared, Map<RenderType, BufferBuilder> fixed) {
            this.shared = shared;
            this.fixedBuffers = fixed;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder builder = open.get(type);
            if (builder != null) return builder;
            builder = fixedBuffers.getOrDefault(type, shared);
            // the shared builder serves one type at a time
            if (builder == shared) open.entrySet().removeIf(entry -> {
                if (entry.getValue() != shared) return false;
                finish(entry.getValue());
                return true;
            });
            if (!builder.m_85732_()) builder.m_166779_(type.mode(), type.format());
            open.put(type, builder);
            return builder;
        }

        // end every open batch
        public void m_109911_() {
            open.values().forEach(BufferSource::finish);
            open.clear();
        }

        // hands the build over; nothing is drawn
        private static void finish(BufferBuilder builder) {
            if (builder.m_85732_()) BufferUploader.drawWithShader(builder.m_231175_());
        }
    }
}
