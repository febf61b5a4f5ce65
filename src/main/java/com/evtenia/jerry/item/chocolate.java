/*
 * An item whose display name is fixed yellow text and which, when used on a performer of kind 2,
 * passes the player, the performer and the stack to liberation's offerChocolate on the server.
 */
package com.evtenia.jerry.item;

import com.evtenia.jerry.ai.liberation;
import com.evtenia.jerry.entity.performer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class chocolate extends Item {
    public chocolate(Item.Properties properties) {
        super(properties);
    }

    public Component m_7626_(ItemStack stack) {
        return Component.m_237113_("THE DARKEST CHOCOLATE").m_130940_(ChatFormatting.YELLOW);
    }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Any other target, or a performer of another kind, gets PASS so the normal interaction
        // still runs.
        if (!(target instanceof performer actor) || actor.kind() != performer.PICKLES) return InteractionResult.PASS;

        // When the level's f_46443_ flag is set, it reports SUCCESS without calling liberation.
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;

        // CONSUME only when the player is a ServerPlayer and offerChocolate returns true;
        // otherwise the result is PASS.
        return player instanceof ServerPlayer server && liberation.get(server.f_8924_).offerChocolate(server, actor, stack)
                ? InteractionResult.CONSUME
                : InteractionResult.PASS;
    }
}
