/*
 * Places an owned entity that cannot be hurt, falls under its own simple physics and can be turned
 * back into the DOG_DECOY_ITEM. The owner UUID is synced, saved under "Owner" and checked by
 * belongsTo. On the server, pickup also asks liberation whether both the player and the owner are
 * participants. A pickup adds the item first, then reports movedDecoy, then removes the entity, so
 * a full inventory leaves the decoy in place and the authority uninformed.
 */
package com.evtenia.jerry.entity;

import com.evtenia.jerry.ai.liberation;
import com.evtenia.jerry.jerry;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/// A placed dog decoy with an owner. It cannot be hurt; its owner, or a participant of a rescue the
/// owner takes part in, can pick it back up as an item, which the [liberation] authority is told.
public final class decoy extends Entity {
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(decoy.class, EntityDataSerializers.f_135041_);

    public decoy(final EntityType<? extends decoy> type, final Level level) {
        super(type, level);
        m_20331_(true);
    }

    public UUID owner() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    public void owner(final UUID owner) {
        f_19804_.m_135381_(OWNER, Optional.ofNullable(owner));
    }

    /**
     * Returns false for an unowned decoy and for a null player, because owner() is checked before
     * equals is called.
     */
    public boolean belongsTo(final UUID player) {
        return owner() != null && owner().equals(player);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(OWNER, Optional.empty());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Simple gravity and drag while not riding anything.
        if (!m_20159_() && !m_20068_()) {
            // Each tick adds 0.04 downward, moves by the velocity, then keeps 70% of it
            // horizontally and 98% vertically. From rest, the first tick moves 0.04 down and
            // leaves a velocity of 0.0392.
            m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
            m_6478_(MoverType.SELF, m_20184_());
            m_20256_(m_20184_().m_82542_(0.7, 0.98, 0.7));
        }
    }

    /// Can be picked unless invisible.
    @Override
    public boolean m_6087_() {
        return !m_20145_();
    }

    /// Picks the decoy back up into the player's inventory.
    @Override
    public InteractionResult m_6096_(final Player player, final InteractionHand hand) {
        // Any one of these conditions turns the click away on both sides, before ownership is
        // considered.
        if (hand != InteractionHand.MAIN_HAND || m_20159_() || m_213877_() || m_20145_() || !player.m_6084_() || player.m_5833_()) {
            return InteractionResult.PASS;
        }
        // Only the owner, or a participant when the owner is one too.
        if (!m_9236_().f_46443_ && !belongsTo(player.m_20148_())
                && !(player instanceof final ServerPlayer sp && liberation.get(sp.f_8924_).isParticipant(sp)
                && liberation.get(sp.f_8924_).participant(owner()))) {
            // Ownership is checked only on the server; the client falls through to the sided
            // result below.
            return InteractionResult.PASS;
        }
        if (!m_9236_().f_46443_) {
            if (!player.m_150109_().m_36054_(new ItemStack((ItemLike) jerry.DOG_DECOY_ITEM.get()))) {
                return InteractionResult.FAIL;
            }
            // Tell the authority before the decoy goes.
            liberation.get(((ServerLevel) m_9236_()).m_7654_()).movedDecoy(this);
            m_146870_();
        }
        // The result is success on the client and consume on the server.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    protected void m_7378_(final CompoundTag tag) {
        // A missing "Owner" key clears the owner, which matches m_7380_ writing the key only when
        // an owner is set.
        owner(tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null);
    }

    @Override
    protected void m_7380_(final CompoundTag tag) {
        if (owner() != null) {
            tag.m_128362_("Owner", owner());
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
