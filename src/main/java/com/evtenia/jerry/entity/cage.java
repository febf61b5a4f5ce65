/*
 * Marks a rescue with an entity that carries two synced values, a rescue UUID and a visitor id,
 * and keeps itself alive only while the [liberation] authority still claims it. The rescue is
 * written to and read from the saved tag under "Rescue". The visitor id is left out of the tag and
 * reset to -1 on load. On the server the tick asks ownsCage on every 20th value of f_19797_ and
 * calls m_146870_ once the answer is false, so a cage whose rescue has ended lingers for at most
 * that interval.
 */
package com.evtenia.jerry.entity;

import com.evtenia.jerry.ai.liberation;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/// A cage tied to a rescue. It cannot be hurt, does not fall and does not collide, and it removes
/// itself once the [liberation] authority no longer owns it.
public final class cage extends Entity {
    /**
     * Held as an optional so that an unset rescue can be synced as empty; rescueId maps empty to
     * null and null back to empty.
     */
    private static final EntityDataAccessor<Optional<UUID>> RESCUE =
            SynchedEntityData.m_135353_(cage.class, EntityDataSerializers.f_135041_);
    /// The id of the visitor at this cage, or `-1` for none.
    private static final EntityDataAccessor<Integer> VISITOR =
            SynchedEntityData.m_135353_(cage.class, EntityDataSerializers.f_135028_);

    public cage(final EntityType<? extends cage> type, final Level level) {
        super(type, level);
        // A cage cannot be hurt, does not fall and passes through blocks.
        m_20331_(true);
        m_20242_(true);
        f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        // Both values start unset: an empty rescue and visitor -1, which are the values the
        // getters report as none.
        f_19804_.m_135372_(RESCUE, Optional.empty());
        f_19804_.m_135372_(VISITOR, -1);
    }

    /// The rescue this cage answers for, or `null`.
    public UUID rescueId() {
        return f_19804_.m_135370_(RESCUE).orElse(null);
    }

    public void rescueId(final UUID rescue) {
        f_19804_.m_135381_(RESCUE, Optional.ofNullable(rescue));
    }

    /// The id of the visitor at this cage, or `-1` for none. It is not saved, so a reloaded cage
    /// has none.
    public int visitorId() {
        return f_19804_.m_135370_(VISITOR);
    }

    public void visitorId(final int visitor) {
        // Anything below -1 is raised to -1, so -5 is stored as -1 and every negative id reads as
        // none.
        f_19804_.m_135381_(VISITOR, Math.max(-1, visitor));
    }

    @Override
    protected void m_7378_(final CompoundTag tag) {
        // A tag without a "Rescue" UUID sets the rescue to null rather than keeping a previous
        // value.
        rescueId(tag.m_128403_("Rescue") ? tag.m_128342_("Rescue") : null);
        // The visitor is not saved, so a reloaded cage starts without one.
        visitorId(-1);
    }

    @Override
    protected void m_7380_(final CompoundTag tag) {
        // The key is written only when a rescue is set, which is why the read side treats a
        // missing key as none.
        if (rescueId() != null) {
            tag.m_128362_("Rescue", rescueId());
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_6469_(final DamageSource source, final float amount) {
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Once a second, a cage the authority no longer owns removes itself.
        if (m_9236_() instanceof final ServerLevel server
                && f_19797_ % 20 == 0
                && !liberation.get(server.m_7654_()).ownsCage(this)) {
            m_146870_();
        }
    }
}
