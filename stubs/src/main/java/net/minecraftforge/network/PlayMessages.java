// Stand-in for Forge's PlayMessages: SpawnEntity describes a modded entity for the client that is to show it.
package net.minecraftforge.network;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class PlayMessages {
    private PlayMessages() {
    }

    // Id, type, uuid, position, rotation and motion of one entity.
    public static class SpawnEntity implements Packet<ClientGamePacketListener> {
        private final int id;
        private final ResourceLocation type;
        private final UUID uuid;
        private final double x;
        private final double y;
        private final double z;
        private final float yRot;
        private final float xRot;
        private final Vec3 motion;

        public SpawnEntity(Entity entity) {
            this.id = entity.m_19879_();
            this.type = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            this.uuid = entity.m_20148_();
            this.x = entity.m_20185_();
            this.y = entity.m_20186_();
            this.z = entity.m_20189_();
            this.yRot = entity.m_146908_();
            this.xRot = entity.m_146909_();
            this.motion = entity.m_20184_();
        }

        // The client and server share one process here, so the client shows the server's entity itself and
        // nothing is spawned from this message.
        @Override
        public void m_5797_(ClientGamePacketListener handler) {
        }
    }
}
