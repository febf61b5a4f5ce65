/*
 * Defines a stationary entity that ignores damage and moves a player through the rift, via
 * liberation.useRift, either when the player right-clicks it or when the server finds them
 * standing inside it. A synced sealed flag drives sealedTicks, a 0–20 counter that openness()
 * turns into a 0–1 fraction. A rift that liberation does not own removes itself. Each player's
 * latest arrival is stored in their persistent data under ARRIVAL, so someone who just came
 * through a rift is not sent straight back.
 */
package com.evtenia.jerry.entity;

import com.evtenia.jerry.ai.liberation;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public final class rift extends Entity {
    private static final String ARRIVAL = "JerryRiftArrival";
    private static final EntityDataAccessor<Optional<UUID>> RESCUE =
            SynchedEntityData.m_135353_(rift.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> EXIT =
            SynchedEntityData.m_135353_(rift.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> SEALED =
            SynchedEntityData.m_135353_(rift.class, EntityDataSerializers.f_135035_);
    /**
     * Local animation counter, clamped to 0–20: it climbs while sealed and falls while open, so 20
     * means fully sealed.
     */
    private int sealedTicks;

    public rift(EntityType<? extends rift> type, Level level) {
        super(type, level);
        m_20242_(true);
        m_20331_(true);
        f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        // Defaults are no rescue id, not an exit and open.
        f_19804_.m_135372_(RESCUE, Optional.empty());
        f_19804_.m_135372_(EXIT, false);
        f_19804_.m_135372_(SEALED, false);
    }

    public boolean sealed() {return f_19804_.m_135370_(SEALED);}
    /**
     * Writes only on change, so repeated calls with the same value leave the synced entry
     * untouched.
     */
    public void sealed(boolean sealed) {if (sealed() != sealed) f_19804_.m_135381_(SEALED, sealed);}
    public float openness(float partialTick) {
        // Interpolates between ticks. For example, sealedTicks 10 while sealed with partialTick
        // 0.5 gives 10.5, so openness is (20-10.5)/20 = 0.475.
        var ticks = sealedTicks + (sealed() ? partialTick : -partialTick);
        return net.minecraft.util.Mth.m_14036_((20.0F - ticks) / 20.0F, 0.0F, 1.0F);
    }
    public UUID rescueId() {return f_19804_.m_135370_(RESCUE).orElse(null);}
    public void rescueId(UUID rescueId) {f_19804_.m_135381_(RESCUE, Optional.ofNullable(rescueId));}
    public boolean exit() {return f_19804_.m_135370_(EXIT);}
    public void exit(boolean exit) {f_19804_.m_135381_(EXIT, exit);}

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing Rescue key reads back as null, which matches the write side where no id means
        // the key is never stored.
        rescueId(tag.m_128403_("Rescue") ? tag.m_128342_("Rescue") : null);
        exit(tag.m_128471_("Exit"));
        sealed(tag.m_128471_("Sealed"));
        // Starts the counter at its end value so a loaded rift appears fully sealed or fully open
        // without replaying the animation.
        sealedTicks = sealed() ? 20 : 0;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (rescueId() != null) tag.m_128362_("Rescue", rescueId());
        tag.m_128379_("Exit", exit());
        tag.m_128379_("Sealed", sealed());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {return NetworkHooks.getEntitySpawningPacket(this);}

    @Override
    public boolean m_6087_() {return m_6084_();}

    @Override
    public boolean m_6469_(DamageSource source, float amount) {return false;}

    @Override
    public void m_8119_() {
        super.m_8119_();
        sealedTicks = net.minecraft.util.Mth.m_14045_(sealedTicks + (sealed() ? 1 : -1), 0, 20);
        if (!(m_9236_() instanceof ServerLevel level)) {return;}
        var rescue = liberation.get(level.m_7654_());
        if (!rescue.ownsRift(this)) {
            // A rift that liberation does not own is removed, checked only once every 20 ticks.
            if (f_19797_ % 20 == 0) m_146870_();
            return;
        }
        // Waits 40 ticks after spawning, then checks players only every fifth tick.
        if (f_19797_ < 40 || f_19797_ % 5 != 0) {return;}
        // Iterates over a copy because useRift may move the player and change the level's player
        // list during the loop.
        for (var player : java.util.List.copyOf(level.m_6907_())) {
            updateArrival(player);
            var dx = player.m_20185_() - m_20185_();
            var dz = player.m_20189_() - m_20189_();
            // Exit rifts catch players in a wider circle. The check compares squared distances, so
            // no square root is taken.
            var radius = exit() ? 2.4D : 1.65D;
            if (dx * dx + dz * dz > radius * radius || player.m_20186_() < m_20186_() - .45D
                    || player.m_20186_() > m_20186_() + 1.5D || player.m_20159_() || waitingAtArrival(player)) {continue;}
            rescue.useRift(player, this);
        }
    }

    public static boolean coolingDown(ServerPlayer player) {
        var tag = player.getPersistentData().m_128469_(ARRIVAL);
        if (!tag.m_128441_("Time")) return false;
        var elapsed = player.m_9236_().m_46467_() - tag.m_128454_("Time");
        // Cooldown lasts 60 game ticks. A negative elapsed value, meaning time has gone backwards,
        // also counts as not cooling down.
        return elapsed >= 0L && elapsed < 60L;
    }

    private static boolean waitingAtArrival(ServerPlayer player) {
        updateArrival(player);
        return player.getPersistentData().m_128469_(ARRIVAL).m_128441_("Time");
    }

    // Marks the arrival as left once the player moves away, and forgets it after the cooldown.
    public static void updateArrival(ServerPlayer player) {
        var tag = player.getPersistentData().m_128469_(ARRIVAL);
        if (!tag.m_128441_("Time")) return;
        var at = BlockPos.m_122022_(tag.m_128454_("Position"));
        var dx = player.m_20185_() - (at.m_123341_() + .5D);
        var dz = player.m_20189_() - (at.m_123343_() + .5D);
        // The player has left if they changed dimension, are 2.5 or more blocks away horizontally
        // from the block centre (6.25 = 2.5²), or are 2 or more blocks away vertically.
        if (!tag.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())
                || dx * dx + dz * dz >= 6.25D
                || Math.abs(player.m_20186_() - at.m_123342_()) >= 2D) {
            tag.m_128379_("Left", true);
        }
        // The record is cleared only once the player has left and the cooldown is over. A player
        // who stays put keeps it and is never pulled back in.
        if (tag.m_128471_("Left") && !coolingDown(player)) player.getPersistentData().m_128473_(ARRIVAL);
    }

    public static void arrived(ServerPlayer player) {
        var tag = new CompoundTag();
        tag.m_128356_("Time", player.m_9236_().m_46467_());
        tag.m_128356_("Position", player.m_20183_().m_121878_());
        tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        // Replaces any earlier arrival, which resets both Left and the cooldown.
        player.getPersistentData().m_128365_(ARRIVAL, tag);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sender) liberation.get(sender.m_20194_()).useRift(sender, this);
        // Main-hand use is handled only on the server. The result returned depends on the level's
        // f_46443_ flag.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }
}
