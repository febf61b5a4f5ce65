// Stand-in for Forge's IClientItemExtensions: an item's client-side hooks; here the custom item renderer.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    // The renderer for an item drawn by its own renderer; none unless the item gives one.
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
