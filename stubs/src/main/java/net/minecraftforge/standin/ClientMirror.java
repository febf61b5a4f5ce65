// Stand-in launcher: the game's entity and block-entity tracking and player updates, keeping the client's level and player in step with the server (one process, so the client level holds the server's own entity objects).
package net.minecraftforge.standin;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

final class ClientMirror {
    // How far from the player the client is told about entities.
    private static final double TRACKING_RANGE = 128.0D;

    final ClientLevel level;
    final LocalPlayer player;
    private final ServerPlayer serverPlayer;
    private final ServerLevel shown;
    private final Set<Entity> tracked = new LinkedHashSet<>();
    private final Set<BlockPos> blocks = new HashSet<>();
    // The block entities the last frame drew (`.look` prints them).
    final Set<BlockEntity> drawn = new LinkedHashSet<>();

    // The client's level for the server player's level, and its client player (with the server player's id).
    ClientMirror(Minecraft minecraft, ClientPacketListener connection, ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        this.shown = serverPlayer.m_284548_();
        this.level = new ClientLevel(connection, shown.m_46472_(), DimensionType.OVERWORLD);
        this.player = new LocalPlayer(minecraft, level, connection, serverPlayer.m_36316_());
        player.m_20234_(serverPlayer.m_19879_());
        sync();
        level.m_7967_(player);
    }

    ServerLevel shown() {
        return shown;
    }

    /**
     * One update from the server: the client player takes the server player's position, look, pose, health,
     * effects, hands and game mode; the level's time follows; entities near the player appear in the client level and
     * removed or distant ones leave it; the blocks of the level's block entities are set in the client level (which
     * makes its own block entities), as the chunks and block updates the server sends carry them.
     */
    void sync() {
        player.m_7678_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                serverPlayer.m_146908_(), serverPlayer.m_146909_());
        player.m_20260_(serverPlayer.m_6144_());
        player.m_20124_(serverPlayer.m_20089_());
        player.m_21153_(serverPlayer.m_21223_());
        // The server's effect updates: the client player has the server player's effects (e.g. the ritual vision).
        player.m_21221_().clear();
        for (net.minecraft.world.effect.MobEffectInstance effect : serverPlayer.m_21220_())
            player.m_21221_().put(effect.m_19544_(), effect);
        player.f_20916_ = serverPlayer.f_20916_;
        player.f_19797_ = serverPlayer.f_19797_;
        for (InteractionHand hand : InteractionHand.values()) player.m_21008_(hand, serverPlayer.m_21120_(hand));
        player.setGameMode(serverPlayer.f_8941_.m_9290_());
        level.setGameTime(shown.m_46467_());

        for (Entity entity : shown.entityList()) {
            if (entity == serverPlayer || tracked.contains(entity) || entity.m_20280_(serverPlayer) > TRACKING_RANGE * TRACKING_RANGE)
                continue;
            if (level.m_7967_(entity)) tracked.add(entity);
        }
        for (Entity entity : Set.copyOf(tracked)) {
            boolean gone = entity.m_213877_() || entity.m_9236_() != shown
                    || entity.m_20280_(serverPlayer) > TRACKING_RANGE * TRACKING_RANGE;
            if (gone) {
                tracked.remove(entity);
                level.removeEntity(entity);
            }
        }
        Set<BlockPos> now = new HashSet<>();
        for (LevelChunk chunk : shown.loadedChunks()) now.addAll(chunk.m_5928_());
        blocks.addAll(now);
        for (BlockPos pos : Set.copyOf(blocks)) {
            BlockState state = shown.m_8055_(pos);
            if (level.m_8055_(pos) != state) level.m_7731_(pos, state, 3);
            if (!now.contains(pos)) blocks.remove(pos);
        }
    }

    /**
     * One drawn frame of the level's entities, as the game's level renderer does: each entity of the client level
     * (the first-person player excepted) whose renderer wants it this frame is rendered by its type's renderer, then
     * each block entity of the client level by its type's renderer (within the renderer's view distance).
     * The view looks all around the player within the tracking range; drawing itself does nothing.
     */
    void renderEntities(Minecraft minecraft, float partial) {
        EntityRenderDispatcher dispatcher = minecraft.entityRenderDispatcher;
        if (dispatcher == null) return;
        double cx = player.m_20185_(), cy = player.m_20188_(), cz = player.m_20189_();
        float range = (float) TRACKING_RANGE;
        Frustum view = new Frustum(new Matrix4f(), new Matrix4f().ortho(-range, range, -range, range, -range, range));
        view.prepare(cx, cy, cz);
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        for (Entity entity : Set.copyOf(tracked)) {
            Out.guarded(() -> {
                EntityRenderer<? super Entity> renderer = dispatcher.m_114382_(entity);
                if (renderer == null || !renderer.m_5523_(entity, view, cx, cy, cz)) return;
                dispatcher.m_114384_(entity, entity.m_20185_() - cx, entity.m_20186_() - cy, entity.m_20189_() - cz,
                        Mth.m_14179_(partial, entity.f_19859_, entity.m_146908_()), partial, new PoseStack(), buffers,
                        dispatcher.m_114394_(entity, partial));
            });
        }
        Vec3 camera = new Vec3(cx, cy, cz);
        drawn.clear();
        for (BlockPos pos : blocks) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity != null) Out.guarded(() -> {
                if (minecraft.m_167982_().render(blockEntity, partial, new PoseStack(), buffers, camera))
                    drawn.add(blockEntity);
            });
        }
        buffers.m_109911_();
    }

    // The player left this level: every entity leaves the client level.
    void clear() {
        for (Entity entity : Set.copyOf(tracked)) level.removeEntity(entity);
        tracked.clear();
        level.removeEntity(player);
    }
}
