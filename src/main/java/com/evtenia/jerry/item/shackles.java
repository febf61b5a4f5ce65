/*
 * A cage kit item. When a server player crafts it, oneoff.made marks them. Using it on a block
 * spawns a gibbet owned by the player. m_6225_ picks a position, lets it drop through up to six
 * empty blocks for faces other than the top, checks permissions, footprint.clear and that no
 * gibbet is nearby, and then on the server spawns the cage, takes one kit and uses one fish as
 * bait. The item also adds a grey hint line to its tooltip and reports the largest int as its
 * entity lifespan.
 */
package com.evtenia.jerry.item;

import com.evtenia.jerry.ai.footprint;
import com.evtenia.jerry.entity.gibbet;
import com.evtenia.jerry.jerry;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class shackles extends Item {
    public shackles(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> text, TooltipFlag advanced) {
        text.add(Component.m_237115_("item.jerry.hanging_cage.hint").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public void m_7836_(ItemStack stack, Level level, Player player) {
        if (player instanceof ServerPlayer crafter) {
            oneoff.made(crafter);
        }
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // The largest int is used as the lifespan, so a dropped kit in practice never expires.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean m_41475_() { return true; }

    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        ItemStack item = context.m_43722_();
        BlockPos clicked = context.m_8083_();
        // On a top face whose block fails the m_60838_ test, the clicked block itself is used; in
        // every other case the neighbour on the clicked face is used.
        BlockPos pos = context.m_43719_() != Direction.UP || level.m_8055_(clicked).m_60838_(level, clicked)
                ? clicked.m_121945_(context.m_43719_())
                : clicked;

        // Drop down through empty space, up to six blocks, unless placed on a top face
        for (int down = 0; down < 6 && context.m_43719_() != Direction.UP; down++) {
            // For example, a click on a side face with three empty-shaped blocks beneath moves pos
            // down three and stops above the first block whose shape is not empty.
            if (!level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_()).m_83281_()) break;
            pos = pos.m_7495_();
        }

        // These checks run on both sides, so client and server agree on FAIL before anything is
        // spawned.
        if (player == null || !level.m_7966_(player, pos) || !player.m_36204_(pos, Direction.UP, item)) {
            return InteractionResult.FAIL;
        }
        // Placement fails if any gibbet lies in the search box built from pos's block box with
        // m_82400_(2.0).
        if (!footprint.clear(level, pos) || !level.m_45976_(gibbet.class, new AABB(pos).m_82400_(2.0)).isEmpty()) {
            return InteractionResult.FAIL;
        }

        // Spawning, item use and baiting happen only when f_46443_ is false; the other side just
        // returns the result.
        if (!level.f_46443_) {
            gibbet cage = jerry.HANGING_CAGE.get().m_20615_(level);
            if (cage == null) return InteractionResult.FAIL;

            VoxelShape ground = level.m_8055_(pos).m_60812_(level, pos);
            // X and Z are centred in the block; Y adds the shape's m_83297_ value on the Y axis,
            // so a shape topping at 0.5 at y=64 gives 64.5, and an empty shape adds nothing.
            cage.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + (ground.m_83281_() ? 0.0 : ground.m_83297_(Direction.Axis.Y)), pos.m_123343_() + 0.5);
            cage.owner(player.m_20148_());
            // If the level refuses the cage, no kit is taken and no fish is used.
            if (!level.m_7967_(cage)) return InteractionResult.FAIL;
            if (!player.m_150110_().f_35937_) {
                item.m_41774_(1);
            }

            // Use the first fish found in the inventory as bait
            Inventory pack = player.m_150109_();
            // Only the first slot that holds either of the two fish items is used: one fish is
            // taken unless f_35937_ is set, bait is called once, and the scan stops; with no fish,
            // bait is never called.
            for (int slot = 0; slot < pack.m_6643_(); slot++) {
                ItemStack fish = pack.m_8020_(slot);
                if (!fish.m_150930_(Items.f_42527_) && !fish.m_150930_(Items.f_42531_)) continue;

                if (!player.m_150110_().f_35937_) {
                    fish.m_41774_(1);
                }
                cage.bait();
                break;
            }
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }
}
