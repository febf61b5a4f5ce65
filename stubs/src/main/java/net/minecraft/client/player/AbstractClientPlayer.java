// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it, with its skin model and texture.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
    }

    // getModelName: the default skin for the player's UUID, "slim" (Alex) or "default" (Steve)
    public String m_108564_() {
        return (m_20148_().hashCode() & 1) == 1 ? "slim" : "default";
    }

    // getSkinTextureLocation: the default skin's texture
    public ResourceLocation m_108560_() {
        return new ResourceLocation("minecraft", "slim".equals(m_108564_())
                ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
    }
}
