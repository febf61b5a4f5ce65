/*
 * Models a cat remnant that takes no damage and cannot be targeted. Its owner and carrier are
 * synced to clients as optional UUIDs, while the source cat and bonded companion are server fields
 * saved to NBT. Bonding writes the companion's UUID here and this remnant's UUID into the
 * companion's JerryEncounters compound, and belongsTo requires both halves to match. Interaction
 * lets the owner, or the bonded companion's player, claim it as carrier or release it onto a
 * nearby spot that safeLanding approves.
 */
package com.evtenia.jerry.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Invulnerable cat remnant that its owner, or the player of its bonded
 * companion, can pick up and set down by sneaking and right-clicking it.
 */
public final class remnant extends Entity {
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(remnant.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> CARRIER =
            SynchedEntityData.m_135353_(remnant.class, EntityDataSerializers.f_135041_);

    /**
     * Saved and loaded under SourceCat; no code shown here reads it otherwise.
     */
    private UUID sourceCat;
    /** The companion this remnant is bonded to, if any. */
    private UUID companion;
    private int blocked;

    public remnant(EntityType<? extends remnant> type, Level level) {
        super(type, level);
        // Invulnerable from construction, and the hurt override also refuses all damage.
        m_20331_(true);
    }

    public UUID owner() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    public void owner(UUID value) {
        f_19804_.m_135381_(OWNER, Optional.ofNullable(value));
    }

    public UUID sourceCat() { return sourceCat; }
    public void sourceCat(UUID value) { sourceCat = value; }

    /** Bonds this remnant to the companion, recording the link on both sides. */
    public void companion(companion dog) {
        // Impostor companions are never bonded. A bond to an earlier dog is not cleared here; the
        // field is simply overwritten.
        if (dog == null || dog.isImpostor()) return;
        companion = dog.m_20148_();
        // The compound is fetched, changed and put back, so the write lands even when
        // JerryEncounters did not exist yet.
        CompoundTag progress = dog.getPersistentData().m_128469_("JerryEncounters");
        progress.m_128362_("CatRemnant", m_20148_());
        dog.getPersistentData().m_128365_("JerryEncounters", progress);
    }

    /** True if this remnant and {@code dog} are bonded to each other. */
    public boolean belongsTo(companion dog) {
        if (dog == null || dog.isImpostor()
                || !dog.m_20148_().equals(companion)) {
            return false;
        }
        CompoundTag progress =
                dog.getPersistentData().m_128469_("JerryEncounters");
        // Both halves are needed: if the dog was later bonded to a different remnant, this fails
        // even though this field still names the dog.
        return progress.m_128403_("CatRemnant")
                && progress.m_128342_("CatRemnant").equals(m_20148_());
    }

    /** The cat's owner, or the player of the living bonded companion, may handle the remnant. */
    private boolean canHandle(Player player) {
        // The owner needs no companion. Anyone else must be on the server, with the companion
        // loaded, alive and bonded both ways, and then the companion's belongsToPlayer decides.
        if (player.m_20148_().equals(owner())) return true;
        if (companion == null
                || !(m_9236_() instanceof ServerLevel level)
                || !(level.m_8791_(companion) instanceof companion dog)
                || !dog.m_6084_()
                || !belongsTo(dog)) {
            return false;
        }
        return dog.belongsToPlayer(player);
    }

    public UUID carrier() {
        return f_19804_.m_135370_(CARRIER).orElse(null);
    }

    public boolean settled() {
        // A squared speed below 0.01 means under 0.1 blocks per tick.
        return m_6084_() && !m_20159_() && carrier() == null
                && m_20096_() && m_20184_().m_82556_() < 0.01;
    }

    public static remnant leave(ServerLevel level, performer cat, UUID owner) {
        return null;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(CARRIER, Optional.empty());
    }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // 25D is a squared distance, so within 5 blocks; the player must also be sneaking with an
        // empty main hand and have line of sight.
        boolean eligible = hand == InteractionHand.MAIN_HAND
                && player.m_6144_()
                && player.m_21120_(hand).m_41619_()
                && player.m_6084_()
                && !player.m_5833_()
                && player.m_20280_(this) <= 25D
                && player.m_142582_(this)
                && !m_213877_();
        if (!eligible) return InteractionResult.PASS;
        // The client reports success without checking permission; the server makes the real
        // decision.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!canHandle(player)) return InteractionResult.PASS;
        // A riding remnant is released even when this player is not its carrier.
        if (player.m_20148_().equals(carrier()) || m_20159_()) {
            return release(player)
                    ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        // A remnant carried by someone else, or one holding passengers, can't be claimed.
        if (carrier() != null || !m_20197_().isEmpty()) {
            return InteractionResult.FAIL;
        }
        // A player may carry only one remnant at a time.
        boolean occupied = m_9236_().m_6443_(remnant.class,
                player.m_20191_().m_82400_(16D), other ->
                other != this && player.m_20148_().equals(other.carrier()))
                .isEmpty();
        if (!occupied) return InteractionResult.FAIL;
        // Carrying only records the UUID; the remnant is not mounted here.
        f_19804_.m_135381_(CARRIER, Optional.of(player.m_20148_()));
        blocked = 0;
        return InteractionResult.CONSUME;
    }

    public boolean release(Player player) {
        // Only a riding remnant needs a landing spot. If none is found it stays mounted and the
        // caller returns FAIL; one that is not riding just has its carrier cleared.
        if (m_20159_()) {
            Vec3 landing = safeLanding(player);
            if (landing == null) return false;
            m_8127_();
            m_146884_(landing);
        }
        f_19804_.m_135381_(CARRIER, Optional.empty());
        blocked = 0;
        m_20256_(Vec3.f_82478_);
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        // On the server the remnant unbinds from its companion and removes itself.
        if (companion != null
                && ((ServerLevel) m_9236_()).m_8791_(companion) instanceof companion dog) {
            CompoundTag progress = dog.getPersistentData().m_128469_("JerryEncounters");
            if (progress.m_128403_("CatRemnant")
                    && progress.m_128342_("CatRemnant").equals(m_20148_())) {
                progress.m_128473_("CatRemnant");
            }
        }
        m_8127_();
        f_19804_.m_135381_(CARRIER, Optional.empty());
        m_146870_();
    }

    private Vec3 safeLanding(Player player) {
        // Searches around the player's block, or around the remnant's own block when the player is
        // null.
        BlockPos origin = player == null
                ? m_20183_() : player.m_20183_();
        // Rings by Chebyshev radius 0..4: radius 0 is the origin column and radius 1 the 8 columns
        // around it, up to 81 columns. Each column is tried at heights 0, +1, -1, +2, -2, so
        // nearer spots win.
        for (int radius = 0; radius <= 4; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Skips inner cells that a smaller radius already visited.
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                    for (int y : new int[] {0, 1, -1, 2, -2}) {
                        BlockPos feet = origin.m_7918_(x, y, z);
                        Vec3 point = Vec3.m_82539_(feet);
                        // Moves the remnant's current box so it sits at the candidate point.
                        AABB box = m_20191_().m_82383_(
                                point.m_82546_(m_20182_()));
                        // A spot is rejected if it is over 6 blocks (36 squared) from the remnant,
                        // in an unloaded chunk, past the world border, in fluid, without a sturdy
                        // top face below it, or overlapping block collisions.
                        if (point.m_82557_(m_20182_()) > 36.0
                                || !m_9236_().m_46805_(feet)
                                || !m_9236_().m_6857_().m_61935_(box)
                                || !m_9236_().m_6425_(feet).m_76178_()
                                || !m_9236_().m_8055_(feet.m_7495_())
                                        .m_60783_(m_9236_(),
                                                feet.m_7495_(), Direction.UP)
                                || m_9236_().m_186434_(this, box).iterator()
                                        .hasNext()) {
                            continue;
                        }
                        // The point is the bottom centre of the feet block.
                        return point;
                    }
                }
            }
        }
        // Null makes release refuse and keep the remnant mounted.
        return null;
    }

    @Override
    public AABB m_6921_() {
        // Widens the culling box by 1.1 on each horizontal side and 0.2 vertically.
        return m_20191_().m_82377_(1.1D, 0.2D, 1.1D);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        owner(tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null);
        sourceCat(tag.m_128403_("SourceCat") ? tag.m_128342_("SourceCat") : null);
        companion = tag.m_128403_("Companion") ? tag.m_128342_("Companion") : null;
        // The carrier is restored from the save, so a claim persists across a reload.
        f_19804_.m_135381_(CARRIER, tag.m_128403_("Carrier")
                ? Optional.of(tag.m_128342_("Carrier")) : Optional.empty());
        blocked = 0;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (owner() != null) tag.m_128362_("Owner", owner());
        if (sourceCat != null) tag.m_128362_("SourceCat", sourceCat);
        if (companion != null) tag.m_128362_("Companion", companion);
        if (carrier() != null) tag.m_128362_("Carrier", carrier());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
