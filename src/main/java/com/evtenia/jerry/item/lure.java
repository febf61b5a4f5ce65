/*
 * An item that places a decoy from jerry.DOG_DECOY on the upper face of a clicked block, turned
 * away from the player and owned by them. m_6225_ checks the target position, builds the entity,
 * checks its bounding box for room, and only then adds the entity to the level and takes one item.
 * Any failed check returns FAIL and spawns nothing. The client draws the item with a lazily built
 * effigy renderer.
 */
package com.evtenia.jerry.item;

import com.evtenia.jerry.client.effigy;
import com.evtenia.jerry.entity.decoy;
import com.evtenia.jerry.entity.performer;
import com.evtenia.jerry.jerry;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class lure extends Item {
    public lure(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private effigy renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new effigy();
                }
                return renderer;
            }
        });
    }

    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        // The target is the neighbour of the clicked block on the clicked face; only UP passes the
        // next check, so it is always the block above.
        BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        ItemStack stack = context.m_43722_();

        // A null player or any face other than the top fails before the world is queried.
        if (player == null || context.m_43719_() != Direction.UP) return InteractionResult.FAIL;
        if (!player.m_36204_(pos, Direction.UP, stack) || !level.m_7966_(player, pos) || !level.m_46805_(pos) || level.m_151570_(pos)) {
            return InteractionResult.FAIL;
        }
        // The block under pos is tested with Direction.UP, so the support check is about the face
        // the decoy will stand on.
        if (!level.m_6857_().m_61937_(pos) || !level.m_6425_(pos).m_76178_() || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
            return InteractionResult.FAIL;
        }

        decoy decoyEntity = jerry.DOG_DECOY.get().m_20615_(level);
        // A null from the entity type's factory also fails.
        if (decoyEntity == null) return InteractionResult.FAIL;

        // Position, yaw and owner are set before the checks below because those checks read the
        // entity's current bounding box.
        decoyEntity.m_146884_(Vec3.m_82539_(pos));
        // Yaw is the player's yaw plus 180, passed through Mth.m_14177_, so the decoy faces
        // opposite the player.
        decoyEntity.m_146922_(Mth.m_14177_(player.m_146908_() + 180.0f));
        decoyEntity.owner(player.m_20148_());
        if (!level.m_45786_(decoyEntity)) return InteractionResult.FAIL;
        // Any entity in the way, other than performers of kind 3 or higher, blocks placement
        if (!level.m_6249_(decoyEntity, decoyEntity.m_20191_(), entity -> !(entity instanceof performer actor && actor.kind() >= performer.WRITING)).isEmpty()) {
            return InteractionResult.FAIL;
        }

        // The entity is added and the stack shrunk only when f_46443_ is false; a player whose
        // f_35937_ ability flag is set keeps the item.
        if (!level.f_46443_) {
            if (!level.m_7967_(decoyEntity)) return InteractionResult.FAIL;
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }

        // m_19078_ takes f_46443_, so both sides report a result once every check has passed.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
