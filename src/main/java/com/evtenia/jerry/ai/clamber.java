/*
 * Plans and then drives a scripted climb that takes a companion up from its cellar. prepare checks
 * for seven north-facing rungs at offset (0, 1, 4) from the cellar, an open trapdoor above them
 * and a clear, supported exit beside that trapdoor, and snapshots all of it into a tag. Each tick,
 * advance first reruns valid against that snapshot, then steers through phase 1 (centre and rise
 * up the shaft) and phase 2 (walk to the exit), setting phase 3 on arrival. The caller must keep
 * passing the same tag so that Phase and Age persist between calls.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Climb up the cellar ladder, through the open hatch and onto a supported exit block. */
final class clamber {
    private clamber() {
    }

    /**
     * True only when places.originalCellar is false, a cellar exists, the companion is below
     * cellar height + 8 and its position lies in the box from offsets (-6, 0, -6) to (7, 9, 7).
     * With a null cellar the && short-circuits before any dereference.
     */
    static boolean needed(final companion fake) {
        if (places.originalCellar(fake))
            return false;
        return fake.cellar != null
                && fake.m_20186_() < fake.cellar.m_123342_() + 8
                && new AABB(fake.cellar.m_7918_(-6, 0, -6), fake.cellar.m_7918_(7, 9, 7))
                .m_82390_(fake.m_20182_());
    }

    /**
     * Returns null as soon as any check fails, otherwise a tag holding packed Foot, Top and Exit
     * positions plus serialized states for later comparison in valid.
     */
    static CompoundTag prepare(final ServerLevel level, final companion fake) {
        if (!needed(fake) || !normal(fake))
            return null;
        final BlockPos foot = fake.cellar.m_7918_(0, 1, 4);
        // Top sits seven blocks above Foot, so the rungs occupy Foot through Foot+6 and the hatch
        // is the block directly above the last rung.
        final BlockPos top = foot.m_6630_(7);
        final CompoundTag tag = new CompoundTag();
        tag.m_128356_("Foot", foot.m_121878_());
        tag.m_128356_("Top", top.m_121878_());
        for (int i = 0; i < 7; i++) {
            final BlockPos rung = foot.m_6630_(i);
            // Every block read is guarded by level.m_46805_; a failing guard aborts the plan
            // rather than reading the block.
            if (!level.m_46805_(rung))
                return null;
            final BlockState state = level.m_8055_(rung);
            if (!state.m_60713_(Blocks.f_50155_) || state.m_61143_(LadderBlock.f_54337_) != Direction.NORTH)
                return null;
            // Each rung's full state is stored as Rung0 to Rung6, so any later change to a rung
            // makes valid fail.
            tag.m_128365_("Rung" + i, NbtUtils.m_129202_(state));
        }
        if (!level.m_46805_(top))
            return null;
        final BlockState hatch = level.m_8055_(top);
        // The hatch must be a TrapDoorBlock whose f_57514_ property is true.
        if (!(hatch.m_60734_() instanceof TrapDoorBlock) || !hatch.m_61143_(TrapDoorBlock.f_57514_))
            return null;
        tag.m_128365_("Hatch", NbtUtils.m_129202_(hatch));
        if (!empty(level, fake, column(fake, foot, top)))
            return null;
        // Exits are tried in this order and the first one that passes wins, so WEST beats EAST
        // when both qualify.
        for (final Direction direction : new Direction[]{Direction.WEST, Direction.EAST,
                Direction.NORTH, Direction.SOUTH}) {
            final BlockPos exit = top.m_121945_(direction);
            // The block below the exit must pass support, and the box spanning hatch and exit must
            // be clear for the companion's size.
            if (support(level, exit.m_7495_()) && empty(level, fake, crossing(fake, top, exit))) {
                tag.m_128356_("Exit", exit.m_121878_());
                tag.m_128365_("ExitSupport", NbtUtils.m_129202_(level.m_8055_(exit.m_7495_())));
                return tag;
            }
        }
        return null;
    }

    static Vec3 foot(final CompoundTag chapter) {
        return Vec3.m_82539_(BlockPos.m_122022_(chapter.m_128454_("Foot")));
    }

    static boolean active(final CompoundTag chapter) {
        // Phase reads as 0 when absent, so a freshly prepared tag counts as active until advance
        // writes 3.
        return !chapter.m_128456_() && chapter.m_128451_("Phase") < 3;
    }

    static boolean atFoot(final ServerLevel level, final companion fake, final CompoundTag chapter) {
        final Vec3 base = foot(chapter);
        final BlockPos at = fake.m_20183_();
        final AABB box = fake.m_20191_();
        // 0.0324 is 0.18 squared, so the position must be within 0.18 of the Foot point. Height
        // must also be in a -0.12 to +1.25 window, the companion must share Foot's x and z column
        // on the ladder block, its box must stay 0.001 inside that column, and the box shrunk by
        // 0.001 must be clear.
        return fake.m_20182_().m_82546_(base).m_165925_() <= 0.0324
                && fake.m_20186_() >= base.f_82480_ - 0.12
                && fake.m_20186_() <= base.f_82480_ + 1.25
                && (fake.m_20096_() || fake.m_6147_())
                && at.m_123341_() == BlockPos.m_122022_(chapter.m_128454_("Foot")).m_123341_()
                && at.m_123343_() == BlockPos.m_122022_(chapter.m_128454_("Foot")).m_123343_()
                && level.m_8055_(at).m_60713_(Blocks.f_50155_)
                && box.f_82288_ >= at.m_123341_() + 0.001
                && box.f_82291_ <= at.m_123341_() + 0.999
                && box.f_82290_ >= at.m_123343_() + 0.001
                && box.f_82293_ <= at.m_123343_() + 0.999
                && empty(level, fake, box.m_82406_(0.001));
    }

    static boolean valid(final ServerLevel level, final companion fake, final CompoundTag chapter) {
        // A finished or empty tag is never reported as invalid.
        if (!active(chapter))
            return true;
        final BlockPos foot = BlockPos.m_122022_(chapter.m_128454_("Foot"));
        final BlockPos top = BlockPos.m_122022_(chapter.m_128454_("Top"));
        final BlockPos exit = BlockPos.m_122022_(chapter.m_128454_("Exit"));
        // Foot is re-derived from the current cellar, so a moved or cleared cellar cancels the
        // climb.
        if (!normal(fake) || fake.cellar == null || !foot.equals(fake.cellar.m_7918_(0, 1, 4)))
            return false;
        for (int i = 0; i < 7; i++) {
            final BlockPos rung = foot.m_6630_(i);
            if (!level.m_46805_(rung) || !NbtUtils.m_129202_(level.m_8055_(rung))
                    .equals(chapter.m_128423_("Rung" + i)))
                return false;
        }
        // The hatch must serialize identically, so closing or replacing it invalidates the route.
        if (!level.m_46805_(top) || !NbtUtils.m_129202_(level.m_8055_(top)).equals(chapter.m_128423_("Hatch")))
            return false;
        if (!support(level, exit.m_7495_()) || !NbtUtils.m_129202_(level.m_8055_(exit.m_7495_()))
                .equals(chapter.m_128423_("ExitSupport")))
            return false;
        if (!empty(level, fake, column(fake, foot, top)) || !empty(level, fake, crossing(fake, top, exit)))
            return false;
        if (chapter.m_128451_("Phase") == 1) {
            final Vec3 ladder = Vec3.m_82539_(foot);
            // Phase 1 bound: 0.16 is 0.4 squared, so the companion must stay within 0.4 of the
            // ladder point and between Foot-0.12 and Top+0.65 in height.
            return fake.m_20182_().m_82546_(ladder).m_165925_() <= 0.16
                    && fake.m_20186_() >= foot.m_123342_() - 0.12
                    && fake.m_20186_() <= top.m_123342_() + 0.65;
        }
        if (chapter.m_128451_("Phase") == 2) {
            // Phase 2 bound: inside the crossing box grown by 0.12 and no lower than Top-0.12.
            return crossing(fake, top, exit).m_82400_(0.12).m_82390_(fake.m_20182_())
                    && fake.m_20186_() >= top.m_123342_() - 0.12;
        }
        return true;
    }

    /** Returns 0 while moving, 1 on arrival, -1 when the route is invalid or has timed out. */
    static int advance(final ServerLevel level, final companion fake, final CompoundTag chapter) {
        // Validity is checked before Age increments, so an invalid route fails without consuming
        // time.
        if (!valid(level, fake, chapter))
            return -1;
        final int age = chapter.m_128451_("Age") + 1;
        chapter.m_128405_("Age", age);
        // Age counts calls on this tag; the 201st call returns -1.
        if (age > 200)
            return -1;
        final BlockPos top = BlockPos.m_122022_(chapter.m_128454_("Top"));
        final Vec3 centre = Vec3.m_82539_(top);
        final Vec3 exit = Vec3.m_82539_(BlockPos.m_122022_(chapter.m_128454_("Exit")));
        fake.activity(activity.FOLLOW, 2);
        // m_21566_ is given the companion's own coordinates with speed 0, while the velocities set
        // below produce the motion.
        fake.m_21566_().m_6849_(fake.m_20185_(), fake.m_20186_(), fake.m_20189_(), 0.0D);
        if (chapter.m_128451_("Phase") <= 1) {
            chapter.m_128405_("Phase", 1);
            // Centring first: until within 0.15 (0.0225 squared) of the hatch centre, each axis
            // moves by the clamped difference. Example: 0.3 east of centre gives x velocity -0.04,
            // with vertical velocity unchanged.
            if (fake.m_20182_().m_82546_(centre).m_165925_() > 0.0225) {
                fake.m_20334_(Mth.m_14008_(centre.f_82479_ - fake.m_20185_(), -0.04, 0.04),
                        fake.m_20184_().f_82480_, Mth.m_14008_(centre.f_82481_ - fake.m_20189_(), -0.04, 0.04));
                return 0;
            }
            // Once centred, the companion rises at 0.16 per call, still centring, until it is
            // above Top+0.08.
            if (fake.m_20186_() < top.m_123342_() + 0.08) {
                fake.m_20334_(Mth.m_14008_(centre.f_82479_ - fake.m_20185_(), -0.04, 0.04), 0.16,
                        Mth.m_14008_(centre.f_82481_ - fake.m_20189_(), -0.04, 0.04));
                return 0;
            }
            // No return here, so the same call continues straight into the phase 2 steering below.
            chapter.m_128405_("Phase", 2);
        }
        final Vec3 delta = exit.m_82546_(fake.m_20182_());
        // Arrival needs a distance within 0.16 (0.0256 squared) of the exit point, ground contact
        // and a height within 0.12 of it. Horizontal motion is then zeroed and Phase 3 ends the
        // climb.
        if (delta.m_165925_() <= 0.0256 && fake.m_20096_() && Math.abs(fake.m_20186_() - exit.f_82480_) < 0.12) {
            fake.m_20334_(0.0D, fake.m_20184_().f_82480_, 0.0D);
            chapter.m_128405_("Phase", 3);
            return 1;
        }
        final double distance = Math.sqrt(delta.m_165925_());
        // Speed is capped at 0.12 but shrinks to the remaining distance near the end: 0.5 away
        // gives 0.12, while 0.05 away gives 0.05, so the last step lands on the target.
        final double speed = Math.min(0.12D, distance);
        double rise = fake.m_20184_().f_82480_;
        final boolean shaft = BlockPos.m_274561_(fake.m_20185_(), top.m_123342_(), fake.m_20189_()).equals(top);
        // While still over the hatch column, the companion keeps lifting at 0.12 until Top+0.22,
        // then holds vertical velocity at 0 so it clears the hatch edge before moving sideways.
        if (shaft)
            rise = fake.m_20186_() < top.m_123342_() + 0.22 ? 0.12D : 0.0D;
        // The distance < 0.001 guard avoids dividing by zero when the companion is already on the
        // exit point.
        fake.m_20334_(distance < 0.001 ? 0.0D : delta.f_82479_ / distance * speed,
                rise,
                distance < 0.001 ? 0.0D : delta.f_82481_ / distance * speed);
        return 0;
    }

    private static boolean normal(final companion fake) {
        // Only non-monster companions at most 0.65 wide and 1.0 tall can start or continue a
        // climb.
        return !fake.monster() && fake.m_20205_() <= 0.65D && fake.m_20206_() <= 1.0f;
    }

    private static AABB column(final companion fake, final BlockPos foot, final BlockPos top) {
        // Half-width is half the companion's width plus 0.004, so a 0.6 width gives 0.304 either
        // side of the column centre. The box runs from just above Foot up to Top + height + 0.6.
        final double width = fake.m_20205_() * 0.5D + 0.004D;
        return new AABB(foot.m_123341_() + 0.5D - width, foot.m_123342_() + 0.001,
                foot.m_123343_() + 0.5D - width,
                foot.m_123341_() + 0.5D + width, top.m_123342_() + fake.m_20206_() + 0.6D,
                foot.m_123343_() + 0.5D + width);
    }

    private static AABB crossing(final companion fake, final BlockPos top, final BlockPos exit) {
        final double width = fake.m_20205_() * 0.5D + 0.004D;
        // Same margins as column, but stretched horizontally to cover both the hatch and exit
        // columns at hatch level.
        return new AABB(Math.min(top.m_123341_(), exit.m_123341_()) + 0.5D - width,
                top.m_123342_() + 0.001, Math.min(top.m_123343_(), exit.m_123343_()) + 0.5D - width,
                Math.max(top.m_123341_(), exit.m_123341_()) + 0.5D + width,
                top.m_123342_() + fake.m_20206_() + 0.6D,
                Math.max(top.m_123343_(), exit.m_123343_()) + 0.5D + width);
    }

    private static boolean empty(final ServerLevel level, final companion fake, final AABB volume) {
        // The box must fit inside level.m_6857_().
        if (!level.m_6857_().m_61935_(volume))
            return false;
        // The max corner is pulled in by 0.001 so that cells touched only on an exact boundary are
        // skipped. Every covered cell must be loaded and have an empty fluid state.
        for (final BlockPos at : BlockPos.m_121940_(
                BlockPos.m_274561_(volume.f_82288_, volume.f_82289_, volume.f_82290_),
                BlockPos.m_274561_(volume.f_82291_ - 0.001D, volume.f_82292_ - 0.001D, volume.f_82293_ - 0.001D)))
            if (!level.m_46805_(at) || !level.m_6425_(at).m_76178_())
                return false;
        // Block collisions for fake must be absent, and so must any other entity that is m_6084_,
        // not m_5833_, and either living or m_5829_.
        return !level.m_186434_(fake, volume).iterator().hasNext()
                && level.m_6249_(fake, volume, entity -> entity.m_6084_() && !entity.m_5833_()
                && (entity instanceof LivingEntity || entity.m_5829_())).isEmpty();
    }

    private static boolean support(final ServerLevel level, final BlockPos at) {
        if (!level.m_46805_(at))
            return false;
        final BlockState state = level.m_8055_(at);
        // The block must be sturdy on its UP face, hold no fluid and be none of the three excluded
        // block types.
        return state.m_60783_(level, at, Direction.UP) && level.m_6425_(at).m_76178_()
                && !state.m_60713_(Blocks.f_50450_) && !state.m_60713_(Blocks.f_50683_)
                && !state.m_60713_(Blocks.f_50684_);
    }
}
