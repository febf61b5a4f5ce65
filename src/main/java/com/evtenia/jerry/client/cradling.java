/*
 * Works out where a companion is held in an inspecting cat's palm, and eases it down after
 * release. While the companion rides the cat, the pose is sampled from the cat's inspect clip and
 * also recorded per companion in a weak map. After dismount during scene 9, that record gives a
 * vertical offset that shrinks to zero over three frames instead of snapping. The records are
 * dropped on logout, on a world change, after a stale hold, or once the scene ends.
 */
package com.evtenia.jerry.client;

import com.evtenia.jerry.ai.climax;
import com.evtenia.jerry.ai.inspection;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Palm-held pose of a companion during the cat's inspection clip. */
@Mod.EventBusSubscriber(modid = "jerry", value = Dist.CLIENT)
public record cradling(Vec3 position, Vec3 translation, float yaw) {
  /** Frames over which the release offset eases back to zero. */
  private static final double RELEASE_DURATION = 3.0D;
  /** Vertical offset of the palm at the start of a release. */
  private static final double RELEASE_START_Y = -0.185D;

  /** Last held position, latched for the release ease. */
  private static final class Handoff {
    /**
     * This holds the cat's UUID, the last held position, and the tick it was recorded. A NaN
     * startFrame means the release ease has not started yet.
     */
    UUID cat;
    Vec3 held;
    int heldTick;
    double startFrame = Double.NaN;
    double correction;
  }

  /**
   * Weak keys mean an unloaded companion does not keep its entry alive.
   */
  private static final Map<companion, Handoff> handoffs =
      new WeakHashMap<>();
  private static WeakReference<Object> world =
      new WeakReference<>(null);

  @SubscribeEvent public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) { handoffs.clear(); world.clear(); }

  /** Held pose for the companion, or null when it is not being held. */
  public static cradling forEntity(companion source, float partialTick) {
    // A world change need not fire a logout first.
    if (world.get() != source.m_9236_()) { handoffs.clear(); world = new WeakReference<>(source.m_9236_()); }
    // The riding pose always wins, and computing it also refreshes the handoff record.
    cradling held = forPassenger(source, partialTick);
    if (held != null) return held;
    Handoff handoff = handoffs.get(source);
    // Once the companion has dismounted, ease it from the last held position instead of snapping.
    if (!source.monster() && source.scenePose() == inspection.RELEASING && source.catReleaseAge() >= 0 && !source.m_20159_()) {
      Entity actor = source.m_9236_().m_6815_(source.catReleaseActor());
      // The ease only applies when the release actor is the same cat that last held this
      // companion.
      if (handoff != null && actor instanceof performer cat && cat.kind() == performer.MUTANT_CAT && cat.m_20148_().equals(handoff.cat)) {
        Vec3 current = new Vec3(source.f_19790_, source.f_19791_, source.f_19792_).m_165921_(source.m_20182_(), partialTick);
        double frame = source.f_19797_ + (double) partialTick;
        if (Double.isNaN(handoff.startFrame)) {
          // Drop a hold that ended too long ago.
          if (source.f_19797_ - handoff.heldTick > 5) { handoffs.remove(source); return null; }
          // Measure the offset once, then ease it back each frame.
          handoff.correction = releaseCorrectionAtStart(handoff.held, current);
          handoff.startFrame = frame;
        }
        // Elapsed time is measured from the first release frame and clamped at zero before the
        // offset is computed.
        Vec3 release = new Vec3(0.0D, releaseCorrection(handoff.correction, Math.max(0.0D, frame - handoff.startFrame)), 0.0D);
        return new cradling(current.m_82549_(release), release, Mth.m_14189_(partialTick, source.f_20884_, source.f_20883_));
      }
    } else if (source.monster() || source.scenePose() != climax.CAPTIVE && source.scenePose() != inspection.RELEASING) {
      // Stale carry metadata must not recreate the old hold.
      handoffs.remove(source);
    }
    return null;
  }

  static double releaseCorrectionAtStart(Vec3 held, Vec3 nativeCurrent) {
    // The result is clamped to the range [-0.185, 0]. If held and current are both at y 64.0, it
    // gives -0.185. If current sits at y 63.9, it gives -0.085.
    return Mth.m_14008_(held.f_82480_ + RELEASE_START_Y - nativeCurrent.f_82480_, RELEASE_START_Y, 0.0D);
  }
  static double releaseCorrection(double initial, double elapsed) {
    // The offset rises by 0.185/3 each frame and stops at zero. From -0.185, it is -0.0925 after
    // 1.5 frames and 0 from 3 frames on.
    return Math.min(0.0D, initial - RELEASE_START_Y * Math.max(0.0D, elapsed) / RELEASE_DURATION);
  }
  /** Pose for a companion riding the inspecting cat; records it for the later release. */
  static cradling forPassenger(companion passenger, float partialTick) {
    // Resetting startFrame on every held frame makes a later release measure its offset again from
    // this newest position.
    if (!passenger.monster() && passenger.m_20202_() instanceof performer cat) {
      cradling pose = sample(passenger.scenePose(), cat.kind(), cat.clip(),
          new Vec3(cat.f_19790_, cat.f_19791_, cat.f_19792_), cat.m_20182_(), cat.f_20884_, cat.f_20883_,
          cat.clipAge(), new Vec3(passenger.f_19790_, passenger.f_19791_, passenger.f_19792_), passenger.m_20182_(), partialTick);
      if (pose != null) {
        Handoff handoff = handoffs.computeIfAbsent(passenger, ignored -> new Handoff());
        handoff.cat = cat.m_20148_(); handoff.held = pose.position(); handoff.heldTick = passenger.f_19797_; handoff.startFrame = Double.NaN;
      }
      return pose;
    }
    return null;
  }

  /** Palm pose during the cat's "inspect" clip, or null outside it. */
  static cradling sample(int scene, int actorKind, String clip, Vec3 actorPrev, Vec3 actorPos,
      float actorPrevYaw, float actorYaw, float age, Vec3 passengerPrev, Vec3 passengerPos, float pt) {
    // A pose exists only in scene 8, for actor kind 1, during the clip named "inspect".
    if (scene != climax.CAPTIVE || actorKind != performer.MUTANT_CAT || !"inspect".equals(clip)) return null;
    float yaw = Mth.m_14189_(pt, actorPrevYaw, actorYaw);
    float frame = age + pt;
    Vec3 palm = actorPrev.m_165921_(actorPos, pt).m_82549_(inspection.passengerOffset(yaw, frame));
    Vec3 current = passengerPrev.m_165921_(passengerPos, pt);
    // translation is the palm minus the companion's own interpolated position, which is the shift
    // needed to draw it in the palm.
    return new cradling(palm, palm.m_82546_(current), inspection.passengerYaw(yaw, frame));
  }
}
