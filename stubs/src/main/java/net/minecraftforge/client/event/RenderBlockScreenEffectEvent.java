// Stand-in for Forge's RenderBlockScreenEffectEvent: the overlay drawn when the player's view is inside a block, fire or water; cancelable.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class RenderBlockScreenEffectEvent extends Event {
    public enum OverlayType { FIRE, BLOCK, WATER }

    private final Player player;
    private final PoseStack poseStack;
    private final OverlayType overlayType;

    public RenderBlockScreenEffectEvent(Player player, PoseStack poseStack, OverlayType overlayType) {
        this.player = player;
        this.poseStack = poseStack;
        this.overlayType = overlayType;
    }

    public Player getPlayer() {
        return player;
    }
}
