/*
 * Runs an owner-placed cage entity through four synced phases (open, falling, closed, lifting)
 * that traps one captive for as long as one encounter token stays current. A trap starts when the
 * owner's cage is baited and close() is called with a captive and token; each server tick then
 * re-checks the director's token, the captive's presence and distance, and the footprint blocks.
 * Any failed check calls open(), which sends the cage back to lifting. Lifting returns to open on
 * its own. Owner UUID, phase, phase clock and bait are synced to clients; captive, encounter,
 * missing-tick count and watered are kept server-side and saved to NBT.
 */
package com.evtenia.jerry.entity;

import com.evtenia.jerry.ai.director;
import com.evtenia.jerry.ai.footprint;
import com.evtenia.jerry.config;
import com.evtenia.jerry.jerry;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

public final class gibbet extends Entity {

    public static final int OPEN = 0;
    public static final int FALLING = 1;
    public static final int CLOSED = 2;
    public static final int LIFTING = 3;
    public static final int DROP_TICKS = 12;

    /**
     * Synced fields: PHASE and CLOCK only change together through phase(next), so CLOCK always
     * counts ticks since the last phase change.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(gibbet.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.m_135353_(gibbet.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CLOCK = SynchedEntityData.m_135353_(gibbet.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> BAIT = SynchedEntityData.m_135353_(gibbet.class, EntityDataSerializers.f_135035_);

    /**
     * The captive's UUID is re-resolved every tick rather than kept as a reference, so it survives
     * unloads and reloads.
     */
    private UUID captive;
    private UUID encounter;
    /**
     * Consecutive ticks the captive could not be found; after 101 the cage opens.
     */
    private int missing;
    private boolean watered;

    public gibbet(EntityType<? extends gibbet> type, Level level) {
        super(type, level);
        // Disables gravity and physics so the cage stays where it was placed.
        m_20242_(true);
        f_19794_ = true;
        m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return EntityDimensions.m_20398_(1.4F, 2.0F);
    }

    @Override
    public AABB m_6921_() {
        // The render-culling box is 6 wide and 6.2 tall, much larger than the 1.4 by 2 hitbox, so
        // the cage stays visible while its model is only partly in view.
        return new AABB(m_20185_() - 3.0D, m_20186_(), m_20189_() - 3.0D, m_20185_() + 3.0D, m_20186_() + 6.2D, m_20189_() + 3.0D);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(PHASE, OPEN);
        f_19804_.m_135372_(CLOCK, 0);
        f_19804_.m_135372_(BAIT, false);
    }

    public UUID owner() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    public void owner(UUID value) {
        f_19804_.m_135381_(OWNER, Optional.ofNullable(value));
    }

    public int phase() {
        return f_19804_.m_135370_(PHASE);
    }

    public int age() {
        return f_19804_.m_135370_(CLOCK);
    }

    public boolean baited() {
        return f_19804_.m_135370_(BAIT);
    }

    public void bait() {
        f_19804_.m_135381_(BAIT, true);
    }

    public boolean closed() {
        return phase() == CLOSED;
    }

    /**
     * Only the recorded captive counts, and only while the cage is falling or closed; a null cat
     * is never held.
     */
    public boolean holding(performer cat) {
        return cat != null
                && cat.m_20148_().equals(captive)
                && (closed() || phase() == FALLING);
    }

    public boolean watered() {
        return watered;
    }

    /**
     * Needs a live, open, baited cage, a player allowed to use it, and a clear footprint at its
     * block position.
     */
    public boolean ready(UUID player) {
        return m_6084_() && phase() == OPEN && baited() && mayUse(player)
                && footprint.clear(m_9236_(), m_20183_());
    }

    /**
     * A null player or an unowned cage always fails; otherwise the owner passes, or anyone passes
     * when the shared-companion config is on.
     */
    private boolean mayUse(UUID player) {
        UUID owner = owner();
        return player != null && owner != null && (owner.equals(player) || config.SHARED_COMPANION.get());
    }

    /**
     * ready() is checked with the owner's UUID, so the only player check here is that an owner
     * exists. A null token or any failed director or footprint check leaves every field unchanged
     * and returns false.
     */
    public boolean close(performer cat, UUID token) {
        if (!(m_9236_() instanceof ServerLevel level)
                || !ready(owner())
                || token == null
                || !director.get(level.m_7654_()).admits(cat)
                || !footprint.mayClose(level, this, cat)) {
            return false;
        }

        captive = cat.m_20148_();
        encounter = token;
        // A new capture clears the watered flag and the missing counter left over from an earlier
        // one.
        watered = false;
        missing = 0;
        phase(FALLING);
        holdStill(cat);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11794_, SoundSource.BLOCKS, 0.8F, 0.7F);
        return true;
    }

    /**
     * Stops navigation, sets the move target to the cat's current spot, and zeroes speed and
     * horizontal velocity. Vertical velocity is kept, so the cat can still fall.
     */
    public void holdStill(performer cat) {
        if (!holding(cat)) {
            return;
        }

        cat.m_21573_().m_26573_();
        cat.m_21566_().m_6849_(cat.m_20185_(), cat.m_20186_(), cat.m_20189_(), 0.0D);
        cat.m_7910_(0.0F);
        cat.m_21570_(0.0F);
        cat.m_21564_(0.0F);
        cat.m_20334_(0.0D, cat.m_20184_().f_82480_, 0.0D);
    }

    /**
     * Safe to call repeatedly: an open cage stays open, and a lifting cage keeps its clock instead
     * of restarting the lift. watered is not cleared here, only by the next close().
     */
    public void open() {
        if (m_9236_() instanceof ServerLevel level) {
            footprint.open(level, m_20183_());
        }
        if (phase() != OPEN && phase() != LIFTING) {
            phase(LIFTING);
        }
        encounter = null;
        captive = null;
        missing = 0;
    }

    private void phase(int next) {
        f_19804_.m_135381_(PHASE, next);
        f_19804_.m_135381_(CLOCK, 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // The clock is capped at 1200 so a long-closed cage never overflows it.
        f_19804_.m_135381_(CLOCK, Math.min(1200, age() + 1));
        if (!footprint.loaded(level, m_20183_())) {
            return;
        }
        // Support is checked once a second; losing it pops the cage as items with no player to
        // receive them.
        if (f_19797_ % 20 == 0 && !footprint.supported(level, m_20183_())) {
            dismantle(null);
            return;
        }
        // Lifting lasts twice the drop time: 24 ticks, then the cage is open again.
        if (phase() == LIFTING && age() >= DROP_TICKS * 2) {
            phase(OPEN);
        }
        if (phase() != FALLING && !closed()) {
            return;
        }

        // The cage only stays down while the encounter that closed it is still the active one.
        director manager = director.get(level.m_7654_());
        CompoundTag state = manager.m_7176_(new CompoundTag());
        // Missing director state, a disabled director, or a token from any other encounter all
        // release the captive.
        if (!director.enabled(level.m_7654_()) || !state.m_128403_("Token") || !state.m_128342_("Token").equals(encounter)) {
            open();
            return;
        }

        Entity entity = level.m_8791_(captive);
        // An unloaded or non-performer captive is given 100 ticks to reappear; on tick 101 the
        // cage opens.
        if (!(entity instanceof performer cat)) {
            missing++;
            if (missing > 100) {
                open();
            }
            return;
        }

        missing = 0;
        // 6.25 is a squared distance, so a captive more than 2.5 blocks from the cage is released.
        if (!manager.admits(cat) || !cat.m_6084_() || cat.m_20238_(m_20182_()) > 6.25D) {
            open();
            return;
        }
        holdStill(cat);

        // While falling, the footprint is retried each tick. At age 12 a successful
        // footprint.close() consumes the bait and locks the cage; a failure at that point opens it
        // again.
        if (phase() == FALLING) {
            if (!footprint.mayClose(level, this, cat)) {
                open();
            } else if (age() >= DROP_TICKS && footprint.close(level, m_20183_())) {
                f_19804_.m_135381_(BAIT, false);
                phase(CLOSED);
                level.m_5594_(null, m_20183_(), SoundEvents.f_12055_, SoundSource.BLOCKS, 1.0F, 0.65F);
            } else if (age() >= DROP_TICKS) {
                open();
            }
        } else if (!footprint.intact(level, m_20183_())) {
            open();
        }
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Off-hand clicks, dead or spectating players, and players who may not use the cage all
        // pass through untouched.
        if (m_213877_() || hand != InteractionHand.MAIN_HAND
                || !player.m_6084_()
                || player.m_5833_()
                || !mayUse(player.m_20148_())) {
            return InteractionResult.PASS;
        }

        ItemStack held = player.m_21120_(hand);
        // Sneaking with an empty hand packs the cage up, but only for the owner, even when sharing
        // is on. Changes happen on the server only, while both sides return the sided result.
        if (player.m_6144_() && held.m_41619_()) {
            if (!player.m_20148_().equals(owner())) {
                return InteractionResult.PASS;
            }
            if (!m_9236_().f_46443_) {
                dismantle(player);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // Bait takes either of two items, only on an open, unbaited cage; one item is consumed
        // unless the player builds instantly.
        if (phase() == OPEN && !baited() && (held.m_150930_(Items.f_42527_) || held.m_150930_(Items.f_42531_))) {
            if (!m_9236_().f_46443_) {
                f_19804_.m_135381_(BAIT, true);
                if (!player.m_150110_().f_35937_) {
                    held.m_41774_(1);
                }
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12019_, SoundSource.BLOCKS, 0.4F, 0.8F);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // Allowed once per capture while closed; the held item is replaced by a different item
        // stack unless the player builds instantly, then 70 particles burst 2 blocks above the
        // base.
        if (closed() && !watered && held.m_150930_(Items.f_42447_)) {
            if (m_9236_() instanceof ServerLevel level) {
                watered = true;
                if (!player.m_150110_().f_35937_) {
                    player.m_21008_(hand, new ItemStack(Items.f_42446_));
                }
                level.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 2.0D, m_20189_(), 70, 1.0D, 1.4D, 1.0D, 0.1D);
                level.m_5594_(null, m_20183_(), SoundEvents.f_11778_, SoundSource.BLOCKS, 0.8F, 1.0F);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only an attack from the owner does anything, and it dismantles the cage; every other
        // source is ignored and reports no damage.
        if (!m_213877_() && !m_9236_().f_46443_ && source.m_7639_() instanceof Player player
                && owner() != null && owner().equals(player.m_20148_())) {
            dismantle(player);
            return true;
        }
        return false;
    }

    public void packUp(Player player) {
        // Clearing bait first means packUp never returns a bait item.
        f_19804_.m_135381_(BAIT, false);
        dismantle(player);
    }

    private void dismantle(Player player) {
        if (m_213877_() || !(m_9236_() instanceof ServerLevel)) {
            return;
        }

        // Bait is read before open() and the clear below, so it decides whether a bait item comes
        // back. A baited cage always returns one item of the first bait kind.
        boolean fish = baited();
        open();
        f_19804_.m_135381_(BAIT, false);
        ItemStack kit = new ItemStack(jerry.HANGING_CAGE_ITEM.get());
        // Each item goes into the player's inventory when it fits and otherwise drops at the cage;
        // with a null player both always drop.
        if (player == null || !player.m_150109_().m_36054_(kit)) {
            m_19983_(kit);
        }
        if (fish) {
            ItemStack bait = new ItemStack(Items.f_42527_);
            if (player == null || !player.m_150109_().m_36054_(bait)) {
                m_19983_(bait);
            }
        }
        m_146870_();
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        owner(tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null);
        // Stored phase is clamped into 0..3, so for example a saved 9 loads as LIFTING; a negative
        // clock loads as 0.
        f_19804_.m_135381_(PHASE, Math.max(OPEN, Math.min(LIFTING, tag.m_128451_("Phase"))));
        f_19804_.m_135381_(CLOCK, Math.max(0, tag.m_128451_("Clock")));
        f_19804_.m_135381_(BAIT, tag.m_128471_("Bait"));
        captive = tag.m_128403_("Captive") ? tag.m_128342_("Captive") : null;
        encounter = tag.m_128403_("Encounter") ? tag.m_128342_("Encounter") : null;
        watered = tag.m_128471_("Watered");
        // A falling or closed cage saved without both captive and encounter cannot be resumed, so
        // it loads as lifting.
        if ((captive == null || encounter == null) && (phase() == FALLING || closed())) {
            phase(LIFTING);
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (owner() != null) {
            tag.m_128362_("Owner", owner());
        }
        tag.m_128405_("Phase", phase());
        tag.m_128405_("Clock", age());
        tag.m_128379_("Bait", baited());
        if (captive != null) {
            tag.m_128362_("Captive", captive);
        }
        if (encounter != null) {
            tag.m_128362_("Encounter", encounter);
        }
        tag.m_128379_("Watered", watered);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
