/*
 * Runs one entity type that is either a body (mark 0) or one of several marks, and the synced mark
 * number picks the branch each tick. Ceiling and dripped blood hand off to dripping every 10
 * ticks, and wall tallies hand off to tallies every 20. Risen and mark 7 entities remove
 * themselves on a timer, and other server-side entities are reported to the casualty tracker once
 * a second. Only a body with gravity that is not riding anything is dragged and moved. A drag
 * exists as a pair: the dragging field here plus a JerryDraggedBody UUID in that player's
 * persistent data, and the two must agree or the drag is dropped.
 */
package com.evtenia.jerry.entity;

import com.evtenia.jerry.ai.casualties;
import com.evtenia.jerry.ai.domain;
import com.evtenia.jerry.ai.dripping;
import com.evtenia.jerry.ai.playstyle;
import com.evtenia.jerry.ai.recovery;
import com.evtenia.jerry.ai.tallies;
import com.evtenia.jerry.jerry;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Body and blood-mark entity. Mark 0 is a body that can be dragged or
 * carried; the other marks are stains whose behaviour depends on the mark.
 */
public final class remains extends Entity {
    public static final int BED_DAMAGE_MARK = 4;
    public static final int WALL_TALLY_MARK = 8;
    public static final int CEILING_BLOOD_MARK = 9;
    public static final int DRIPPED_BLOOD_MARK = 10;
    public static final int WALL_BLOOD_MARK = 11;
    public static final int RISEN_MARK = 13;
    /**
     * ANY through EDGE are splatter styles; the splatter setter clamps to exactly this 0..4 range.
     */
    public static final int ANY = 0;
    public static final int POOL = 1;
    public static final int DRIP = 2;
    public static final int SPLASH = 3;
    public static final int EDGE = 4;
    private UUID owner;
    private UUID dragging; // player currently dragging this body, if any
    public UUID owner() { return owner; }
    public void owner(UUID value) { owner = value; }

    /**
     * Each key gets its default in the define step below and is read and written through the
     * accessor pairs, so client copies follow server changes.
     */
    private static final EntityDataAccessor<Integer> COLLAR = SynchedEntityData.m_135353_(remains.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> MARK = SynchedEntityData.m_135353_(remains.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> CUB = SynchedEntityData.m_135353_(remains.class,
            EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> PROP_HEIGHT = SynchedEntityData.m_135353_(remains.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> TALLY_COUNT = SynchedEntityData.m_135353_(remains.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SPLATTER = SynchedEntityData.m_135353_(remains.class,
            EntityDataSerializers.f_135028_);

    public remains(EntityType<? extends remains> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        // The collar is stored as the dye's int id, not as a DyeColor.
        f_19804_.m_135372_(COLLAR, DyeColor.BLUE.m_41060_());
        f_19804_.m_135372_(MARK, 0);
        f_19804_.m_135372_(CUB, false);
        // The default of 1 lies inside the 0.3..3 range the setter enforces, and load keeps it
        // when the tag has no PropHeight.
        f_19804_.m_135372_(PROP_HEIGHT, 1f);
        f_19804_.m_135372_(TALLY_COUNT, 0);
        f_19804_.m_135372_(SPLATTER, 0);
    }

    public int splatter() { return f_19804_.m_135370_(SPLATTER); }
    public void splatter(int value) {
        // Clamped to ANY..EDGE, so 7 is stored as 4 and -2 as 0.
        f_19804_.m_135381_(SPLATTER, Math.max(ANY, Math.min(EDGE, value)));
    }

    public int tallyCount() { return f_19804_.m_135370_(TALLY_COUNT); }
    public void tallyCount(int value) {
        // Only negative values are clamped, to 0; there is no upper bound.
        f_19804_.m_135381_(TALLY_COUNT, Math.max(0, value));
    }

    public float propHeight() { return f_19804_.m_135370_(PROP_HEIGHT); }
    public void propHeight(float value) {
        // For example, 5 becomes 3 and 0.1 becomes 0.3.
        f_19804_.m_135381_(PROP_HEIGHT, Math.max(0.3f, Math.min(3f, value)));
    }

    public int collar() { return f_19804_.m_135370_(COLLAR); }
    public void collar(DyeColor color) { f_19804_.m_135381_(COLLAR, color.m_41060_()); }

    public int mark() { return f_19804_.m_135370_(MARK); }
    /**
     * No range check: any int is synced and saved unchanged.
     */
    public void mark(int mark) { f_19804_.m_135381_(MARK, mark); }

    public boolean cub() { return f_19804_.m_135370_(CUB); }
    public void cub(boolean value) { f_19804_.m_135381_(CUB, value); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The server removes a risen mark once its age passes 900 ticks (45 seconds at 20 ticks
        // per second). On both sides the return skips every branch below, physics included.
        if (mark() == RISEN_MARK) {
            if (!m_9236_().f_46443_ && f_19797_ > 900) {
                m_146870_();
            }
            return;
        }
        // Story-mode cleanup: a body flagged StrayDiscovery but not TomWasAbsent is removed when
        // recovery reports the owner still has a Tom that is not lost, unless the body carries an
        // OriginalWolf UUID.
        if (m_9236_() instanceof ServerLevel serverLevel
                && mark() == 0 && owner() != null
                && getPersistentData().m_128471_("StrayDiscovery")
                && !getPersistentData().m_128471_("TomWasAbsent")
                && playstyle.get(serverLevel.m_7654_()).story()) {
            recovery family = recovery.get(serverLevel.m_7654_());
            if (family.hasTom(owner()) && !family.lostTom(owner())
                    && !getPersistentData().m_128403_("OriginalWolf")) {
                m_146870_();
                return;
            }
        }
        // The server removes a body in domain.DIMENSION whose JerryPicklesRescue compound holds a
        // Token UUID; an absent compound reads as empty, so the check is false.
        if (!m_9236_().f_46443_ && mark() == 0
                && m_9236_().m_46472_().equals(domain.DIMENSION)
                && getPersistentData().m_128469_("JerryPicklesRescue").m_128403_("Token")) {
            m_146870_();
            return;
        }
        if (!m_9236_().f_46443_ && (mark() == CEILING_BLOOD_MARK || mark() == DRIPPED_BLOOD_MARK)) {
            // The return keeps blood marks out of the casualty tracker and out of physics.
            if (f_19797_ % 10 == 0) {
                dripping.tick(this);
            }
            return;
        }
        if (!m_9236_().f_46443_ && mark() == WALL_TALLY_MARK) {
            // Same early return, so tallies never reach the tracker or physics.
            if (f_19797_ % 20 == 0) {
                tallies.refresh(this);
            }
            return;
        }
        if (!m_9236_().f_46443_ && mark() == 7) {
            // Mark 7 goes once game time reaches the stored FunnyExpires tick; a missing key reads
            // as 0, so such an entity goes on its first server tick.
            if (m_9236_().m_46467_() >= getPersistentData().m_128454_("FunnyExpires")) {
                m_146870_();
            }
            return;
        }
        // Once a second, record this entity with the casualty tracker.
        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0) {
            // The cast holds because the client-side check excludes client levels. This runs for
            // every mark that reaches this point, stains included, not only bodies.
            casualties.get(((ServerLevel) m_9236_()).m_7654_()).remember(this);
        }
        // Any non-zero mark, gravity-free entities (as stain and seeping make them) and a body
        // riding a player stop here; a riding body follows its vehicle instead.
        if (mark() != 0 || m_20068_() || m_20159_()) return;
        if (!m_9236_().f_46443_) {
            // Drag sets the horizontal velocity before gravity is added, so the pull and the fall
            // combine in the single move below.
            drag();
        }
        // Gravity and friction for a free-standing body.
        m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82542_(0.8, 0.98, 0.8));
    }

    /**
     * Stops dragging and clears the dragging player's marker if it still
     * points at this body.
     */
    private void releaseDrag() {
        // Looks the player up in this level only; if they are elsewhere, their marker stays but
        // the field still clears.
        Player player = dragging == null ? null : m_9236_().m_46003_(dragging);
        // The UUID match leaves alone a marker that now names a different body.
        if (player != null
                && player.getPersistentData().m_128403_("JerryDraggedBody")
                && m_20148_().equals(player.getPersistentData()
                        .m_128342_("JerryDraggedBody"))) {
            player.getPersistentData().m_128473_("JerryDraggedBody");
        }
        dragging = null;
    }

    /**
     * Pulls this body after the dragging player; lets go when the player is
     * gone, dead, spectating, too far away or no longer marked as dragging it.
     */
    private void drag() {
        if (dragging == null) {
            return;
        }
        Player player = m_9236_().m_46003_(dragging);
        // 25.0 is a squared distance, so the drag breaks beyond 5 blocks. Starting to drag another
        // body overwrites the player's marker, which makes this check let this body go.
        if (player == null || !player.m_6084_() || player.m_5833_() || m_20280_(player) > 25.0
                || !player.getPersistentData().m_128403_("JerryDraggedBody")
                || !m_20148_().equals(player.getPersistentData().m_128342_("JerryDraggedBody"))) {
            releaseDrag();
            return;
        }
        // Only the horizontal offset is kept (y zeroed), so vertical motion stays with gravity.
        Vec3 delta = player.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
        double distance = delta.m_82553_();
        // Within 1.5 blocks the horizontal velocity is zeroed, so the body stops short of the
        // player. Past that, speed is 0.3 per block beyond 1.4, capped at 0.26: at 2.0 blocks it
        // is 0.18, and at 3.0 it would be 0.48 and is capped.
        if (distance > 1.5) {
            Vec3 pull = delta.m_82541_().m_82490_(Math.min(0.26, (distance - 1.4) * 0.3));
            m_20334_(pull.f_82479_, m_20184_().f_82480_, pull.f_82481_);
            // Turns the body along the pull; the atan2 heading is offset by a quarter turn.
            m_146922_((float) Math.toDegrees(Math.atan2(-delta.f_82479_,
                    delta.f_82481_)) + 90f);
        } else {
            m_20334_(0, m_20184_().f_82480_, 0);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Missing keys read as 0 or false, so a bare tag loads as a mark 0 body with collar id 0
        // rather than the blue default. The collar bypasses any setter, so any int is accepted.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        f_19804_.m_135381_(COLLAR, tag.m_128451_("Collar"));
        mark(tag.m_128451_("Mark"));
        cub(tag.m_128471_("Cub"));
        // Only this key is tested for presence, so the default of 1 survives a tag without it; the
        // tally and splatter setters re-clamp loaded values.
        if (tag.m_128441_("PropHeight")) propHeight(tag.m_128457_("PropHeight"));
        tallyCount(tag.m_128451_("TallyCount"));
        splatter(tag.m_128451_("Splatter"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The owner is omitted when null, matching the presence check on load. The dragging field
        // is never saved, so a drag does not survive a reload.
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128405_("Collar", collar());
        tag.m_128405_("Mark", mark());
        tag.m_128379_("Cub", cub());
        tag.m_128350_("PropHeight", propHeight());
        tag.m_128405_("TallyCount", tallyCount());
        tag.m_128405_("Splatter", splatter());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /** Only bodies (mark 0) can be targeted. */
    @Override
    public boolean m_6087_() {
        return mark() == 0;
    }

    /** Culling box sized to each mark. */
    @Override
    public AABB m_6921_() {
        // Bodies and every mark not listed here fall through to the default box.
        if (mark() == CEILING_BLOOD_MARK || mark() == DRIPPED_BLOOD_MARK) {
            return new AABB(m_20185_() - 0.5, m_20186_() - 0.1, m_20189_() - 0.5,
                    m_20185_() + 0.5, m_20186_() + 0.1, m_20189_() + 0.5);
        }
        if (mark() == WALL_BLOOD_MARK) {
            return new AABB(m_20185_() - 0.9, m_20186_() - 0.9, m_20189_() - 0.9,
                    m_20185_() + 0.9, m_20186_() + 0.9, m_20189_() + 0.9);
        }
        // Mark 5 gets an 11-block-wide, 0.4-tall box, so it stays rendered while its origin is off
        // screen.
        if (mark() == 5) {
            return new AABB(m_20185_() - 5.5, m_20186_() - 0.1, m_20189_() - 5.5,
                    m_20185_() + 5.5, m_20186_() + 0.3, m_20189_() + 5.5);
        }
        if (mark() == WALL_TALLY_MARK) {
            return new AABB(m_20185_() - 0.5, m_20186_(), m_20189_() - 0.5,
                    m_20185_() + 0.5, m_20186_() + 1.9, m_20189_() + 0.5);
        }
        return super.m_6921_();
    }

    /** Ceiling blood samples its position slightly below the entity. */
    @Override
    public Vec3 m_7371_(float partial) {
        return mark() == CEILING_BLOOD_MARK
                ? new Vec3(m_20185_(), m_20186_() - 0.035, m_20189_())
                : super.m_7371_(partial);
    }

    /**
     * Empty-handed main-hand use of a body: sneaking picks it up onto the
     * player or sets it down; otherwise it starts or stops dragging it.
     * A body held or dragged by someone else can't be taken.
     */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // 16 is a squared distance, so within 4 blocks. The client runs the same checks, so both
        // sides return PASS together.
        boolean canLift = mark() == 0
                && hand == InteractionHand.MAIN_HAND
                && player.m_21120_(hand).m_41619_()
                && !player.m_5833_()
                && player.m_20280_(this) <= 16;
        if (!canLift) {
            return InteractionResult.PASS;
        }
        if (!m_9236_().f_46443_) {
            // && binds tighter than ||: this fails if the body rides a vehicle other than this
            // player, or if another player is dragging it.
            if (m_20159_() && m_20202_() != player || dragging != null && !dragging.equals(player.m_20148_())) {
                return InteractionResult.FAIL;
            }
            // Sneaking toggles carrying: any drag is dropped first, then a riding body dismounts,
            // otherwise it is forced onto the player as a passenger.
            if (player.m_6144_()) {
                releaseDrag();
                if (m_20159_()) {
                    m_8127_();
                } else {
                    m_7998_(player, true);
                }
            } else if (player.m_20148_().equals(dragging)) {
                releaseDrag();
            } else {
                // A carried body is dismounted first because the tick skips dragging while riding.
                // Writing the marker replaces one naming another body, which makes that body's
                // next drag check release it.
                if (m_20159_()) m_8127_();
                dragging = player.m_20148_();
                player.getPersistentData().m_128362_("JerryDraggedBody", m_20148_());
            }
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /** Spawns a gravity-free mark of the given style. */
    public static remains stain(Level level, double x, double y, double z, int style) {
        remains stain = new remains(jerry.REMAINS.get(), level);
        stain.m_6034_(x, y, z);
        stain.mark(style);
        // No gravity also makes the tick stop before drag and physics, so the mark stays where it
        // was placed.
        stain.m_20242_(true);
        level.m_7967_(stain);
        return stain;
    }

    /** Spawns a gravity-free mark 1 with the edge splatter, turned to the given yaw. */
    public static remains seeping(Level level, double x, double y, double z, float yaw) {
        remains stain = new remains(jerry.REMAINS.get(), level);
        stain.m_6034_(x, y, z);
        stain.mark(1);
        // A seeping stain is mark 1 with EDGE splatter, and the yaw sets its facing.
        stain.splatter(EDGE);
        stain.m_146922_(yaw);
        stain.m_20242_(true);
        level.m_7967_(stain);
        return stain;
    }
}
