// Stand-in for Minecraft's ItemRenderer: item drawing entry points and the items' own renderers (Forge's client item extensions); items have no models here, so nothing is drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class ItemRenderer {
    // Items that gave client extensions (their initializeClient), e.g. a custom renderer built on first use.
    private final Map<Item, IClientItemExtensions> extensions = new LinkedHashMap<>();

    public void register(Item item, IClientItemExtensions extension) {
        extensions.put(item, extension);
    }

    // render an item held by an entity
    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                          PoseStack pose, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
    }

    // render an item on its own
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                          MultiBufferSource buffers, Level level, int seed) {
    }
}
