/*
 * Drives a companion's short odd reactions, keeping all of their state as keys in the entity's
 * persistent data tag. Speech enters through hear(), which lets several other behaviours claim the
 * words first and only then picks a retort, gated by a reply cooldown and a decaying frustration
 * count. Repeated hits go through hit(), which after 20 counted hits clears competing behaviours
 * and sets up a one-time stretch. settle() is the recurring driver: it starts that pending
 * stretch, schedules quiet moments, runs react() for the stored reply, and otherwise holds the dog
 * still at a remembered yaw. begin() writes a reply's state and cancel() clears it, restoring the
 * face saved before the first reply.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.tom;

import java.util.Comparator;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Short-lived strange reactions to spoken words, quiet moments and repeated hits.
 */
public final class obsession {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private obsession() {
    }

    /**
     * Off the server side this reports the dog as watched, so no unseen time builds up there. On
     * the server, a player counts when alive, not a spectator, inside the 48-squared distance,
     * with line of sight, and facing the dog: the dot product of the look vector with the unit
     * vector from the player's eyes to the box centre must exceed 0.35, which is a cone of roughly
     * 70 degrees.
     */
    public static boolean watched(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) {
            return true;
        }
        Vec3 center = dog.m_20191_().m_82399_();
        return level.m_6907_().stream().anyMatch(player -> player.m_6084_()
                && !player.m_5833_()
                && player.m_20280_(dog) < 48.0D * 48.0D
                && player.m_142582_(dog)
                && player.m_20154_().m_82526_(center.m_82546_(player.m_146892_()).m_82541_()) > 0.35D);
    }

    /**
     * UnseenTicks rises by one per unwatched call, capped at 20, and drops to 0 on any watched
     * call. The result is true only after 20 unwatched calls in a row; for example, 19 unseen
     * calls followed by one seen call start the count over.
     */
    public static boolean readyToChange(companion dog) {
        CompoundTag data = dog.getPersistentData();
        int unseen = watched(dog) ? 0 : Math.min(20, data.m_128451_("UnseenTicks") + 1);
        data.m_128405_("UnseenTicks", unseen);
        return unseen >= 20;
    }

    /**
     * Picks the nearest eligible companion around the speaker, or null, and hands off to the
     * overload, whose guard turns null into false.
     */
    public static boolean hear(ServerPlayer player, String raw) {
        companion dog = player.m_284548_().m_6443_(companion.class, player.m_20191_().m_82400_(16.0D),
                        candidate -> candidate.m_6084_() && !candidate.respondsToVoice()
                                && !candidate.monster()
                                && candidate.m_21824_()
                                && familiar(candidate, player)
                                && candidate.m_142582_(player))
                .stream()
                .min(Comparator.comparingDouble(player::m_20280_))
                .orElse(null);
        return hear(dog, player, raw);
    }

    /** Lets the given companion react to words the player said nearby. */
    public static boolean hear(companion dog, ServerPlayer player, String raw) {
        // Every eligibility check is repeated here because callers can name a dog directly rather
        // than going through the search.
        if (dog == null || !player.m_6084_() || player.m_5833_()
                || player.m_9236_() != dog.m_9236_()
                || !dog.m_6084_()
                || dog.respondsToVoice() || dog.monster()
                || !dog.m_21824_() || !familiar(dog, player)
                || dog.m_20280_(player) > 16.0D * 16.0D
                || !dog.m_142582_(player)) {
            return false;
        }
        // Handlers run in a fixed priority order, and the first one that consumes the words ends
        // the call. Returning true means the speech was handled, even when no strange reply
        // follows.
        if (homeward.controls(dog)) {
            return true;
        }
        if (acclimation.hear(dog, player)) {
            return true;
        }
        if (stubborn.hear(dog, player, raw)) {
            return true;
        }
        if (caving.request(dog, player, raw)) {
            return true;
        }
        // A busy or cave-guiding dog still swallows the words but shows nothing.
        if (dog.caveGuiding() || !available(dog)) {
            return true;
        }
        long now = dog.m_9236_().m_46467_();
        CompoundTag data = dog.getPersistentData();
        // begin() sets this cooldown to 200 ticks after each reply starts.
        if (now < data.m_128454_("NextStrangeReply")) {
            return true;
        }
        // Frustration falls back to 0 once more than 1200 ticks have passed since the last hostile
        // phrase. Each hostile phrase adds 1, capped at 5. For example, four hostile lines within
        // the window give 4, which makes ANGRY possible.
        int frustration = now - data.m_128454_("LastFrustration") > 1200L ? 0 : data.m_128451_("Frustration");
        if (retort.hostile(raw)) {
            frustration = Math.min(5, frustration + 1);
            data.m_128356_("LastFrustration", now);
        }
        data.m_128405_("Frustration", frustration);
        // In the closed register every reply is STARE. In the open register the context phase is
        // at least 2, and ritual lines are allowed once RitualRoom exists or the phase reaches 4.
        boolean openRegister = dog.phase() >= 2 || dog.expression() != 0;
        int contextPhase = openRegister ? Math.max(2, dog.phase()) : 1;
        retort reply = openRegister
                ? retort.choose(raw, contextPhase, data.m_128441_("RitualRoom") || dog.phase() >= 4,
                data.m_128451_("StrangeReplies"))
                : retort.STARE;
        // ANGRY overrides the choice when frustration is at least 4 and the bite cooldown has
        // passed, unless player.m_7500_() holds or the player is a spectator.
        if (openRegister && frustration >= 4 && now >= data.m_128454_("NextWarningBite")
                && !player.m_7500_() && !player.m_5833_()) {
            reply = retort.ANGRY;
        }
        // innocence may swap the reply, so the stretch checks in begin() apply to whatever reply
        // comes out of this step.
        reply = innocence.answer(dog, reply, raw, data.m_128451_("StrangeReplies"));
        begin(dog, player, reply, now);
        return true;
    }

    /**
     * The player must own the tamed dog, unless the SHARED_COMPANION config lets any player count.
     */
    private static boolean familiar(companion dog, ServerPlayer player) {
        return dog.m_21824_() && (config.SHARED_COMPANION.get() || player.m_20148_().equals(dog.m_21805_()));
    }

    /**
     * Returns false for an ineligible hit and for any counted hit below 20. It returns true once
     * the stretch has played, for hits within 10 ticks of the last counted one, and on the 20th
     * counted hit, where competing behaviours are cancelled and settle() runs at once so the
     * stretch can start on this tick.
     */
    public static boolean hit(companion dog, ServerPlayer player) {
        if (dog.respondsToVoice()
                || (!dog.isImpostor() && dog.phase() < 2)
                || dog.monster()
                || !dog.m_6084_()
                || !player.m_6084_()
                || player.m_5833_()
                || player.m_9236_() != dog.m_9236_()
                || !familiar(dog, player)
                || dog.m_20280_(player) > 16.0D * 16.0D
                || !dog.m_142582_(player)
                || ritual.owns(dog) || inRescue(dog)
                || homeward.controls(dog)
                || (dog.scenePose() != 0 && !distortion.owns(dog.scenePose()))) {
            return false;
        }
        CompoundTag data = dog.getPersistentData();
        long now = dog.m_9236_().m_46467_();
        // After the stretch has played, further hits are absorbed without being counted.
        if (data.m_128471_("HitStretchPlayed")) {
            return true;
        }
        // Hits closer than 10 ticks apart count once, so a burst of swings adds 1 rather than
        // several.
        if (data.m_128441_("LastStrangeHit") && now - data.m_128454_("LastStrangeHit") < 10L) {
            return true;
        }
        data.m_128356_("LastStrangeHit", now);
        data.m_128362_("LastStrangeHitBy", player.m_20148_());
        data.m_128405_("StrangeHits", Math.min(20, data.m_128451_("StrangeHits") + 1));
        if (data.m_128451_("StrangeHits") < 20) {
            return false;
        }
        acclimation.cancel(dog);
        sunbathing.cancel(dog);
        caving.cancel(dog);
        cancel(dog);
        dog.activity(activity.IDLE, 0);
        settle(dog);
        return true;
    }

    /**
     * Strange reactions need a dog that no other behaviour, target, action or scene claims. Unless
     * it is an impostor, the dog must also be in phase 2 or higher, and its activity must be IDLE,
     * FOLLOW or WATCH. Any scene pose present must belong to distortion.
     */
    private static boolean available(companion dog) {
        return !sunbathing.active(dog)
                && !acclimation.active(dog)
                && !mourning.active(dog)
                && !innocence.hidden(dog)
                && !innocence.performing(dog)
                && !homeward.controls(dog)
                && !dog.respondsToVoice()
                && !dog.monster()
                && dog.m_21824_()
                && dog.hugLookTick() == 0
                && (dog.isImpostor() || dog.phase() >= 2)
                && (dog.scenePose() == 0 || distortion.owns(dog.scenePose()))
                && dog.funnyTick() == 0 && !dog.m_20159_() && !dog.m_20160_()
                && !ritual.owns(dog) && !strike.performing(dog) && !inRescue(dog)
                && !vigil.active(dog)
                && !doubles.gesturing(dog) && !puppies.active(dog)
                && dog.m_5448_() == null && dog.actionTicks == 0 && !dog.working()
                && !dog.m_20072_() && !dog.m_20077_()
                && (dog.activity() == activity.IDLE || dog.activity() == activity.FOLLOW
                || dog.activity() == activity.WATCH);
    }

    /**
     * Counts only while the server-wide rescue is active and this dog is either controlled by it
     * or is its journey companion.
     */
    private static boolean inRescue(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        liberation rescue = liberation.get(level.m_7654_());
        return rescue.active() && (liberation.controls(dog) || rescue.isJourneyCompanion(dog));
    }

    /**
     * True only while the dog is still available and StrangeReplyUntil lies ahead of the current
     * time.
     */
    public static boolean reacting(companion dog) {
        return available(dog) && dog.getPersistentData().m_128454_("StrangeReplyUntil")
                > dog.m_9236_().m_46467_();
    }

    public static void cancel(companion dog) {
        CompoundTag data = dog.getPersistentData();
        // Attention is reset only when it holds the -2 sentinel or matches the Tom id recorded in
        // StrangeAttention, so attention set by other code survives.
        if (dog.attentionId() == -2
                || data.m_128441_("StrangeAttention")
                && dog.attentionId() == data.m_128451_("StrangeAttention")) {
            dog.attention(-1);
        }
        data.m_128473_("StrangeAttention");
        // The saved face comes back only if the current expression is still the one this code
        // applied; a face changed by something else in the meantime is left alone.
        if (data.m_128441_("StrangeReplyFace")
                && data.m_128441_("AppliedStrangeFace")
                && dog.expression() == data.m_128451_("AppliedStrangeFace")) {
            dog.expression(data.m_128451_("StrangeReplyFace"));
        }
        data.m_128473_("StrangeReplyUntil");
        data.m_128473_("StrangeReplyFace");
        data.m_128473_("AppliedStrangeFace");
        data.m_128473_("StrangeReply");
        data.m_128473_("StrangeListener");
        // A scene pose is cleared only when distortion owns it, leaving other scenes untouched.
        if (distortion.owns(dog.scenePose())) {
            dog.scenePose(0);
        }
    }

    private static void begin(companion dog, ServerPlayer player, retort reply, long now) {
        CompoundTag data = dog.getPersistentData();
        // STRETCH falls back to HEAD_TILT unless 20 hits have been counted, the stretch has not
        // yet played, and there is room for it.
        if (reply == retort.STRETCH && (data.m_128451_("StrangeHits") < 20
                || data.m_128471_("HitStretchPlayed") || !roomToStretch(dog))) {
            reply = retort.HEAD_TILT;
        }
        if (reply == retort.STRETCH) {
            data.m_128379_("HitStretchPlayed", true);
        }
        // The pre-reply face is saved only once, so a chain of back-to-back replies still restores
        // the original face.
        if (!data.m_128441_("StrangeReplyFace")) {
            data.m_128405_("StrangeReplyFace", dog.expression());
        }
        // Social replies, EMPTY_STARE and HOLD_BREATH last 160 ticks, posed replies 120, and the
        // rest 100.
        data.m_128356_("StrangeReplyUntil", now + (mannerisms.social(reply)
                || reply == retort.EMPTY_STARE || reply == retort.HOLD_BREATH
                ? 160 : reply.pose() == 0 ? 100 : 120));
        data.m_128356_("StrangeReplyStart", now);
        // The next reply is allowed 200 ticks after this one starts, which leaves at least 40
        // quiet ticks even after a 160-tick reply.
        data.m_128356_("NextStrangeReply", now + 200L);
        data.m_128359_("StrangeReply", reply.name());
        // The mask keeps the count non-negative after it wraps: Integer.MAX_VALUE + 1 becomes
        // Integer.MIN_VALUE, and masking that gives 0.
        data.m_128405_("StrangeReplies", data.m_128451_("StrangeReplies") + 1 & Integer.MAX_VALUE);
        data.m_128362_("StrangeListener", player.m_20148_());
        // Clearing these lets react() plan one fresh step and lets a new ANGRY reply bite once.
        data.m_128473_("StrangeStep");
        data.m_128473_("WarningBite");
        dog.attention(player.m_19879_());
        dog.m_21573_().m_26573_();
        dog.activity(activity.IDLE, 0);
        dog.voiceResponsive(false);
        if (reply.pose() != 0) {
            dog.scenePose(reply.pose());
        }
        if (reply == retort.STRETCH) {
            data.m_128356_("NextStretch", now + 2_400L);
            dog.expression(4);
            data.m_128405_("AppliedStrangeFace", 4);
        }
        // Frustration restarts at 1 rather than 0, so three more hostile phrases reach 4 again.
        // The bite itself then waits for NextWarningBite, 1200 ticks away.
        if (reply == retort.ANGRY) {
            data.m_128356_("NextWarningBite", now + 1_200L);
            data.m_128405_("Frustration", 1);
            dog.m_5496_(SoundEvents.f_12619_, 0.65F, 0.7F);
        }
    }

    public static void settle(companion dog) {
        // While homeward controls the dog, strange state is dropped and the frozen yaw is
        // forgotten.
        if (homeward.controls(dog)) {
            cancel(dog);
            dog.getPersistentData().m_128473_("StillYaw");
            return;
        }
        if (stubborn.tick(dog)) {
            return;
        }
        CompoundTag data = dog.getPersistentData();
        // A stretch is pending after 20 hits. LastStrangeHitBy must resolve to a living,
        // non-spectator player inside the 16-squared distance before it starts.
        if (data.m_128451_("StrangeHits") >= 20
                && !data.m_128471_("HitStretchPlayed")
                && available(dog)
                && !dog.caveGuiding()
                && roomToStretch(dog)
                && data.m_128403_("LastStrangeHitBy")
                && dog.m_9236_().m_46003_(data.m_128342_("LastStrangeHitBy")) instanceof ServerPlayer player
                && player.m_6084_() && !player.m_5833_()
                && dog.m_20280_(player) < 16.0D * 16.0D) {
            cancel(dog);
            begin(dog, player, retort.STRETCH, dog.m_9236_().m_46467_());
        }
        // Availability is read after a possible stretch start, so it reflects the current tick.
        boolean free = available(dog);
        long now = dog.m_9236_().m_46467_();
        boolean reacting = data.m_128454_("StrangeReplyUntil") > now;
        // A busy dog ends its reply early; the next check then calls cancel() to restore the face
        // and pose.
        if (reacting && !free) {
            data.m_128473_("StrangeReplyUntil");
            reacting = false;
        }
        if (!reacting && (data.m_128441_("StrangeReplyFace") || distortion.owns(dog.scenePose()))) {
            cancel(dog);
        }
        // Quiet moments are checked only on ticks where f_19797_ is a multiple of 20, and only
        // with the companion player inside the 12-squared distance.
        if (free && !reacting && !dog.caveGuiding() && dog.f_19797_ % 20 == 0
                && (dog.phase() >= 2 || (dog.isImpostor() && dog.expression() != 0))
                && dog.companion() instanceof ServerPlayer player
                && dog.m_20280_(player) < 12.0D * 12.0D) {
            if (!data.m_128441_("FirstStrangeMoment")) {
                data.m_128356_("FirstStrangeMoment", now);
            }
            int count = data.m_128451_("QuietMoments");
            // The first deadline uses the current count. When it fires, the next deadline uses
            // count + 1 and the masked counter advances, so mannerisms.interval sees increasing
            // counts.
            if (!data.m_128441_("NextQuietMoment")) {
                data.m_128356_("NextQuietMoment", now + mannerisms.interval(dog.phase(), count));
            }
            if (now >= data.m_128454_("NextQuietMoment")) {
                data.m_128356_("NextQuietMoment", now + mannerisms.interval(dog.phase(), count + 1));
                data.m_128405_("QuietMoments", count + 1 & Integer.MAX_VALUE);
                // The choice depends on the phase, the time since the first moment, whether a Tom
                // is near, and the moment count.
                retort pose = mannerisms.choose(dog.phase(), now - data.m_128454_("FirstStrangeMoment"),
                        nearbyTom(dog) != null, count);
                begin(dog, player, innocence.act(dog, pose, count), now);
                reacting = true;
            }
        }
        // react() returns true while the dog is walking a step, which skips the freeze below.
        if (reacting && free && react(dog, now)) {
            return;
        }
        // When perception or strike is handling the dog outside a reply, it is left unfrozen and
        // its yaw is forgotten.
        if (!reacting && (perception.watching(dog) || strike.performing(dog))) {
            data.m_128473_("StillYaw");
            return;
        }
        // A following dog freezes only when m_26571_() reports on its navigation; a reply freezes
        // the dog regardless of its activity.
        boolean mayFreeze = free && (reacting
                || dog.activity() == activity.IDLE
                || dog.activity() == activity.WATCH
                || (dog.activity() == activity.FOLLOW && dog.m_21573_().m_26571_()));
        if (!mayFreeze) {
            data.m_128473_("StillYaw");
            return;
        }
        dog.m_21839_(false);
        dog.m_21837_(false);
        dog.m_21573_().m_26573_();
        dog.activity(activity.IDLE, 0);
        // StillYaw is captured once, so each later tick pins body and head to the yaw the dog had
        // when the freeze began, or to the yaw react() wrote.
        if (!data.m_128441_("StillYaw")) {
            data.m_128350_("StillYaw", dog.f_20883_);
        }
        float yaw = data.m_128457_("StillYaw");
        dog.m_146922_(yaw);
        dog.m_5618_(yaw);
        // Outside a reply, a living, visible attention target keeps the head free to track it.
        Entity remembered = reacting ? null : dog.attention();
        if (remembered != null && remembered.m_6084_() && dog.m_142582_(remembered)) {
            return;
        }
        // The look point sits 4 blocks along the yaw at eye height: yaw 0 looks toward z + 4, and
        // yaw 90 looks toward x - 4.
        dog.m_5616_(yaw);
        dog.m_146926_(0.0F);
        double rad = Math.toRadians(yaw);
        // The attention id is read before the look call and written back while reacting, so the
        // reply's target holds after the call.
        int ownReply = dog.attentionId();
        dog.m_21563_().m_24950_(dog.m_20185_() - Math.sin(rad) * 4.0D, dog.m_20188_(),
                dog.m_20189_() + Math.cos(rad) * 4.0D, 0.0F, 0.0F);
        if (reacting) {
            dog.attention(ownReply);
        }
    }

    private static boolean react(companion dog, long now) {
        CompoundTag data = dog.getPersistentData();
        retort reply;
        // A stored name that matches no constant throws, and the reply is cancelled instead of
        // running.
        try {
            reply = retort.valueOf(data.m_128461_("StrangeReply"));
        } catch (IllegalArgumentException missing) {
            cancel(dog);
            return false;
        }
        ServerLevel level = (ServerLevel) dog.m_9236_();
        // The listener must still exist, be alive, not be a spectator, and stay inside the
        // 16-squared distance, or the reply ends.
        Player player = data.m_128403_("StrangeListener")
                ? level.m_46003_(data.m_128342_("StrangeListener")) : null;
        if (player == null || !player.m_6084_() || player.m_5833_()
                || dog.m_20280_(player) > 16.0D * 16.0D) {
            cancel(dog);
            return false;
        }
        // Age counts ticks since begin() and drives every timed branch below.
        long age = now - data.m_128454_("StrangeReplyStart");
        if (reply == retort.STRETCH && !roomToStretch(dog)) {
            cancel(dog);
            return false;
        }
        // Passing the age lets a lost pose resume at the matching point.
        if (reply.pose() != 0 && dog.scenePose() != reply.pose()) {
            dog.scenePerformance(reply.pose(), (int) age);
        }
        // A face is applied for STRETCH, from phase 2 on, or when the saved face was non-zero;
        // otherwise 0. For example, TEETH shows 3 between ages 25 and 75 (at age 40) and 1 outside
        // that window (at age 80).
        int face = reply == retort.STRETCH || dog.phase() >= 2 || data.m_128451_("StrangeReplyFace") != 0 ? switch (reply) {
            case STRETCH, ANGRY -> 4;
            case SMILE -> 3;
            case TEETH -> age >= 25L && age <= 75L ? 3 : 1;
            case DELAYED_SMILE -> age < 55L ? 1 : 3;
            case SILENT_GRIN -> age >= 30L && age <= 95L ? 3 : 2;
            case WATCH_DOOR, STARE_AT_FLOOR -> 2;
            case RETREAT -> age < 60L ? 2 : 7;
            case PUPPY_EYES -> 5;
            case SHIVER, LOOK_BEHIND -> 11;
            case SIDE_EYE, LOOK_AWAY, BACK_AWAY -> 2;
            case FREEZE, PETS -> 7;
            default -> 1;
        } : 0;
        // Tearful replies force face 6 over the table.
        face = innocence.tearful(dog, reply) ? 6 : face;
        dog.expression(face);
        data.m_128405_("AppliedStrangeFace", face);
        dog.attention(player.m_19879_());
        // Social replies look at the nearest Tom. Its id is recorded so cancel() can clear that
        // attention later.
        tom nearTom = mannerisms.social(reply) ? nearbyTom(dog) : null;
        if (nearTom != null) {
            dog.attention(nearTom.m_19879_());
        }
        if (nearTom != null) {
            data.m_128405_("StrangeAttention", nearTom.m_19879_());
        }
        // The -2 sentinel is cleared by cancel(). On tick 1 of EMPTY_STARE the frozen yaw is
        // turned 25 degrees from the body yaw.
        if (reply == retort.EMPTY_STARE || reply == retort.HOLD_BREATH) {
            dog.attention(-2);
            if (reply == retort.EMPTY_STARE && age == 1L) {
                data.m_128350_("StillYaw", dog.f_20883_ + 25.0F);
            }
        }
        // A shadowed Tom that faces the dog (dot product above 0.55) stops the step, and returning
        // false lets settle() freeze the dog.
        if (reply == retort.SHADOW_TOM && nearTom != null && nearTom.m_20154_()
                .m_82526_(dog.m_146892_().m_82546_(nearTom.m_146892_()).m_82541_()) > 0.55D) {
            dog.m_21573_().m_26573_();
            dog.activity(activity.IDLE, 0);
            return false;
        }
        // For the first 75 ticks the yaw points at the door using atan2(-dx, dz), the inverse of
        // the look formula in settle(). A door straight along +z gives yaw 0, and attention is
        // cleared so the head follows that yaw.
        if (reply == retort.WATCH_DOOR && dog.hasHouse() && age < 75L) {
            Vec3 door = Vec3.m_82512_(dog.house.door()).m_82546_(dog.m_20182_());
            data.m_128350_("StillYaw", (float) Math.toDegrees(Math.atan2(-door.f_82479_, door.f_82481_)));
            dog.attention(-1);
        }
        // The nearest visible living cat or wolf within 12 becomes the focus; with none, the
        // listener stays the focus.
        if (reply == retort.PETS) {
            LivingEntity pet = level.m_6443_(LivingEntity.class, dog.m_20191_().m_82400_(12.0D),
                            entity -> entity != dog && entity.m_6084_()
                                    && (entity instanceof Cat || entity instanceof Wolf)
                                    && dog.m_142582_(entity))
                    .stream().min(Comparator.comparingDouble(dog::m_20280_)).orElse(null);
            if (pet != null) {
                dog.attention(pet.m_19879_());
            }
        }
        // The bite comes once per ANGRY reply, from age 35, within 2.5 blocks (6.25 squared), with
        // sight of the player and player health above 1.
        if (reply == retort.ANGRY && age >= 35L && !data.m_128471_("WarningBite")
                && dog.m_20280_(player) <= 6.25D && dog.m_142582_(player)
                && !player.m_7500_() && player.m_21223_() > 1.0F) {
            data.m_128379_("WarningBite", true);
            dog.m_6674_(InteractionHand.MAIN_HAND);
            // Damage is at most health minus 1. For example, health 2.5 gives 1.5, which HARD
            // difficulty divides down to 1.0.
            float damage = Math.min(2.0F, player.m_21223_() - 1.0F);
            if (level.m_46791_() == Difficulty.HARD) {
                damage /= 1.5F;
            }
            player.m_6469_(dog.m_269291_().m_269333_(dog), damage);
        }
        // Steps run from age 20 until 120 for social replies and until 80 for the rest.
        int motionEnd = mannerisms.social(reply) ? 120 : 80;
        if (reply.moves() && age >= 20L && age < motionEnd) {
            // The step target is planned once per reply. StrangeStep is set even when no path is
            // taken, so a failed step is not retried.
            if (!data.m_128441_("StrangeStep")) {
                // RETREAT and BACK_AWAY move 2.2 and 1.3 blocks straight away from the player
                // horizontally. CIRCLE aims 2 blocks out from the player on the dog's side,
                // shifted 1.2 sideways. SNIFF stops 1.4 blocks short of the player. SHADOW_TOM
                // aims 1.8 behind the Tom's facing, and AVOID_TOM moves 1.6 away from the Tom.
                Vec3 target = switch (reply) {
                    case RETREAT, BACK_AWAY -> dog.m_20182_().m_82549_(dog.m_20182_()
                            .m_82546_(player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D)
                            .m_82541_().m_82490_(reply == retort.RETREAT ? 2.2D : 1.3D));
                    case DOOR -> dog.hasHouse() ? Vec3.m_82539_(dog.house.door()) : null;
                    case BED -> dog.hasHouse() ? Vec3.m_82539_(dog.house.bed()) : null;
                    case CIRCLE -> {
                        Vec3 away = dog.m_20182_().m_82546_(player.m_20182_())
                                .m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
                        yield player.m_20182_().m_82549_(away.m_82490_(2.0D))
                                .m_82520_(-away.f_82481_ * 1.2D, 0.0D, away.f_82479_ * 1.2D);
                    }
                    case SNIFF -> player.m_20182_().m_82549_(dog.m_20182_()
                            .m_82546_(player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D)
                            .m_82541_().m_82490_(1.4D));
                    case SHADOW_TOM -> nearTom == null ? null : nearTom.m_20182_()
                            .m_82546_(nearTom.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_()
                                    .m_82490_(1.8D));
                    case AVOID_TOM -> nearTom == null ? null : dog.m_20182_().m_82549_(dog.m_20182_()
                            .m_82546_(nearTom.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D)
                            .m_82541_().m_82490_(1.6D));
                    default -> player.m_20182_();
                };
                data.m_128379_("StrangeStep", true);
                // Targets farther than 6 blocks (36 squared) are ignored.
                if (target != null && dog.m_20182_().m_82557_(target) <= 36.0D) {
                    BlockPos feet = BlockPos.m_274446_(target);
                    // Only step onto a dry spot with solid ground below.
                    if (!level.m_6425_(feet).m_76178_()
                            || !level.m_8055_(feet.m_7495_()).m_60783_(
                                    level, feet.m_7495_(), Direction.UP)) {
                        target = null;
                    }
                    // A path is followed only when path.m_77403_() holds.
                    Path path = target == null ? null : dog.m_21573_().m_7864_(feet, 0);
                    if (path != null && path.m_77403_()) {
                        dog.m_21573_().m_26536_(path, 0.65D);
                    }
                }
            }
            // While navigation is still running, the dog follows and drops its frozen yaw, and
            // returning true keeps settle() from freezing it.
            if (!dog.m_21573_().m_26571_()) {
                data.m_128473_("StillYaw");
                dog.activity(activity.FOLLOW, 0);
                return true;
            }
        }
        // Any walking still under way stops once the motion window closes.
        if (reply.moves() && age >= motionEnd) {
            dog.m_21573_().m_26573_();
        }
        // During the first 25 ticks, LOOK_AWAY drifts 0.5 degrees per tick one way and PEEK the
        // other, adding up to about 12.5 degrees.
        if ((reply == retort.LOOK_AWAY || reply == retort.PEEK) && age < 25L) {
            float yaw = data.m_128441_("StillYaw") ? data.m_128457_("StillYaw") : dog.f_20883_;
            data.m_128350_("StillYaw", yaw + (reply == retort.PEEK ? -0.5F : 0.5F));
        }
        return false;
    }

    /**
     * Needs m_20096_() and a 1.3-wide box reaching 2.9 above the feet that m_45756_ reports as
     * clear.
     */
    private static boolean roomToStretch(companion dog) {
        if (!dog.m_20096_()) {
            return false;
        }
        return dog.m_9236_().m_45756_(dog, new AABB(dog.m_20185_() - 0.65D, dog.m_20186_() + 0.01D,
                dog.m_20189_() - 0.65D, dog.m_20185_() + 0.65D, dog.m_20186_() + 2.9D,
                dog.m_20189_() + 0.65D));
    }

    /**
     * Finds the nearest living, tamed, unscarred Tom within 10 that is not hugging, passes
     * m_20159_, shares the dog's owner unless SHARED_COMPANION is on, and is in sight, or returns
     * null.
     */
    private static tom nearbyTom(companion dog) {
        return dog.m_9236_().m_6443_(tom.class, dog.m_20191_().m_82400_(10.0D),
                        candidate -> candidate.m_6084_() && candidate.m_21824_()
                                && !candidate.scarred()
                                && !candidate.m_20159_()
                                && candidate.hugTick() == 0
                                && (config.SHARED_COMPANION.get() || Objects.equals(candidate.m_21805_(), dog.m_21805_()))
                                && dog.m_142582_(candidate))
                .stream().min(Comparator.comparingDouble(dog::m_20280_)).orElse(null);
    }
}
