/*
 * Computes where a carried companion sits and faces relative to its captor, using offering.palm
 * rotated by body yaw, and keeps a ritual facing toward a nearby player in the linked room. face
 * caches that facing in the chapter tag, resets it when the linked room or dimension changes, and
 * locks it once a player has been picked. hold pins the captor in place and mounts the other
 * companion on it in the captive pose.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Carried-pose geometry and ritual facing for the captor scene. */
public final class climax {
    public static final int HOLDING = 6;
    public static final int LOWERING = 7;
    public static final int CAPTIVE = 8;
    /**
     * Computed once at class initialization from offering.releaseTick.
     */
    public static final int RELEASE_TICK = offering.releaseTick();

    private climax() {
    }

    public static double gripHeight(final float tick, final boolean offer) {
        // Only the vertical component of the palm point is used.
        return offering.palm(tick, offer).f_82480_;
    }

    /** Offset that places the passenger's neck at the captor's palm. */
    public static Vec3 passengerOffset(final float bodyYaw, final float tick, final boolean offer) {
        // Rotates the palm by the captor's yaw, subtracts the neck surface point rotated by the
        // passenger's own yaw so the two points coincide, then lowers the result by 0.95.
        return offering.palm(tick, offer)
                .m_82524_((float) Math.toRadians(180.0f - bodyYaw))
                .m_82546_(inspection.NECK_SURFACE.m_82524_(
                        (float) Math.toRadians(180.0f - passengerYaw(bodyYaw, tick, offer))))
                .m_82520_(0.0, -0.95, 0.0);
    }

    /** Fixed carry point (0.78, 1.35, -0.56) rotated by the captor's yaw. */
    public static Vec3 carriedOffset(final float bodyYaw) {
        return new Vec3(0.78D, 1.35D, -0.56D)
                .m_82524_((float) Math.toRadians(180.0f - bodyYaw));
    }

    /** Yaw turned toward the (0.78, -0.56) carry point relative to the captor. */
    public static float carriedYaw(final float bodyYaw) {
        // atan2(-0.78, -0.56) is about -125.7 degrees, so a body yaw of 0 yields about -125.7.
        return bodyYaw + (float) Math.toDegrees(Math.atan2(-0.78D, -0.56D));
    }

    /** Captor yaw plus the horizontal angle of the palm. */
    public static float passengerYaw(final float bodyYaw, final float tick, final boolean offer) {
        final Vec3 palm = offering.palm(tick, offer);
        return bodyYaw + (float) Math.toDegrees(Math.atan2(-palm.f_82479_, palm.f_82481_));
    }

    public static Vec3 releasedFeet(final companion fake) {
        // Uses the palm at RELEASE_TICK in offer mode, lowered a further 0.185.
        final Vec3 feet = fake.m_20182_()
                .m_82549_(passengerOffset(fake.f_20883_, RELEASE_TICK, true))
                .m_82520_(0.0, -0.185D, 0.0);
        // If the result is within 0.15 of the current height, the current height is kept, so only
        // large drops move the feet vertically.
        return Math.abs(feet.f_82480_ - fake.m_20186_()) < 0.15D
                ? new Vec3(feet.f_82479_, fake.m_20186_(), feet.f_82481_) : feet;
    }

    static void face(final companion fake, final CompoundTag chapter, final ServerPlayer firstContact) {
        if (!chapter.m_128441_("Ritual"))
            return;
        final long linked = chapter.m_128454_("Ritual");
        final String dimension = fake.m_9236_().m_46472_().m_135782_().toString();
        // A missing or stale room or dimension key resets the facing to 180 and unlocks it.
        if (!chapter.m_128441_("RitualFacingRoom") || chapter.m_128454_("RitualFacingRoom") != linked
                || !chapter.m_128461_("RitualFacingDimension").equals(dimension)) {
            chapter.m_128356_("RitualFacingRoom", linked);
            chapter.m_128359_("RitualFacingDimension", dimension);
            chapter.m_128350_("RitualFacing", 180.0f);
            chapter.m_128379_("RitualFacingLocked", false);
        }
        if (!chapter.m_128471_("RitualFacingLocked")) {
            final BlockPos room = BlockPos.m_122022_(linked);
            // firstContact wins when it qualifies; otherwise the nearest qualifying player in the
            // level is chosen.
            final Player selected = approaching(fake, firstContact, room) ? firstContact
                    : fake.m_9236_().m_6907_().stream()
                    .filter(player -> approaching(fake, player, room))
                    .min(Comparator.comparingDouble(player -> player.m_20280_(fake))).orElse(null);
            if (selected != null) {
                final double x = selected.m_20185_() - fake.m_20185_();
                final double z = selected.m_20189_() - fake.m_20189_();
                // At 0.1 horizontal separation or less the angle is unreliable, so the facing
                // stays unlocked. Example: a player at +z gives atan2(1, 0) = 90, and (90 + 270) %
                // 360 = 0.
                if (x * x + z * z > 0.01D) {
                    chapter.m_128350_("RitualFacing",
                            (float) ((Math.toDegrees(Math.atan2(z, x)) + 270.0D) % 360.0D));
                    chapter.m_128379_("RitualFacingLocked", true);
                }
            }
        }
        // The stored yaw is reapplied to all three yaw fields on every call, locked or not.
        final float yaw = chapter.m_128457_("RitualFacing");
        fake.m_146922_(yaw);
        fake.f_20885_ = yaw;
        fake.f_20883_ = yaw;
    }

    private static boolean approaching(final companion fake, final Player player, final BlockPos room) {
        // Qualifies when in the same level, alive, not m_5833_, within 32 blocks, x from room-6 to
        // room+7, z within 8, and height from room-4 to room+5.
        return player != null && player.m_9236_() == fake.m_9236_() && player.m_6084_()
                && !player.m_5833_() && player.m_20280_(fake) <= 32.0D * 32.0D
                && player.m_20185_() >= room.m_123341_() - 6
                && player.m_20185_() <= room.m_123341_() + 7
                && player.m_20189_() >= room.m_123343_() - 8
                && player.m_20189_() <= room.m_123343_() + 8
                && player.m_20186_() <= room.m_123342_() + 5
                && player.m_20186_() >= room.m_123342_() - 4;
    }

    /** Holds the simulated child in place and keeps the real child riding it as captive. */
    static void hold(final companion fake, final companion real, final int tick) {
        fake.scenePose(HOLDING);
        fake.ritualTick(tick);
        fake.crawling(false);
        fake.m_21573_().m_26573_();
        fake.m_20256_(Vec3.f_82478_);
        fake.activity(activity.UPRIGHT, 0);
        real.scenePose(CAPTIVE);
        real.activity(activity.IDLE, 0);
        real.m_21573_().m_26573_();
        real.expression(5);
        // Remounts only when not already riding fake, so repeated calls do not re-trigger
        // mounting.
        if (real.m_20202_() != fake)
            real.m_7998_(fake, true);
    }
}
