// Stand-in for Minecraft's EntityRenderDispatcher: renderers by entity type (registered by the launcher), the camera orientation, and packed light; rendering draws nothing.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private PlayerRenderer playerRenderer;
    private final Quaternionf cameraOrientation = new Quaternionf();

    // the renderer for a type, made from its provider
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRenderer<T> renderer) {
        renderers.put(type, renderer);
    }

    public void setPlayerRenderer(PlayerRenderer renderer) {
        playerRenderer = renderer;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (playerRenderer != null && (Object) entity instanceof Player) return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer;
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    // render at an offset from the pose
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partial,
                                             PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        pose.m_85836_();
        try {
            pose.m_85837_(x, y, z);
            renderer.m_7392_(entity, yaw, partial, pose, buffers, light);
        } finally {
            pose.m_85849_();
        }
    }

    // block and sky light at the entity; burning entities are fully block-lit
    public <E extends Entity> int m_114394_(E entity, float partial) {
        BlockPos pos = BlockPos.m_274446_(entity.m_20318_(partial));
        int block = entity.m_6060_() ? 15 : entity.m_9236_().m_45517_(LightLayer.BLOCK, pos);
        return LightTexture.m_109885_(block, entity.m_9236_().m_45517_(LightLayer.SKY, pos));
    }

    // the camera's rotation, for sprites facing the viewer
    public Quaternionf m_253208_() {
        return cameraOrientation;
    }
}
