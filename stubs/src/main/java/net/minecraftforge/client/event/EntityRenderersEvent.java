// Stand-in for Forge's EntityRenderersEvent: registering entity and block-entity renderer factories, and adding layers to built renderers.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> entities = new LinkedHashMap<>();
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntities = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            // Only recorded in this map, unlike Forge, which passes the provider to vanilla's
            // EntityRenderers registry.
            entities.put(type, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                                                                        BlockEntityRendererProvider<T> provider) {
            // Likewise only recorded, where Forge registers with vanilla's BlockEntityRenderers.
            blockEntities.put(type, provider);
        }

        // What was registered, in order.
        public Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() {
            return Collections.unmodifiableMap(entities);
        }

        public Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers() {
            return Collections.unmodifiableMap(blockEntities);
        }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;

        // the renderers built so far, by entity type
        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers) {
            // Takes only the entity renderers; Forge's AddLayers also carries player skin
            // renderers, models and context.
            this.renderers = renderers;
        }

        // The renderer built for the type, or null when there is none.
        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<?>> R getRenderer(EntityType<?> type) {
            return (R) renderers.get(type);
        }
    }
}
