/*
 * Stages a chest scene for a companion during the planning phase. It picks a nearby chest with a
 * reachable spot in front of it, records that choice in the KEY compound inside the planning tag,
 * then walks the dog there and rummages for a bounded number of steps. The per-scene state lives
 * in that compound: chest, stand, optional other half, counters, and Revision and Health
 * snapshots. The dog's persistent data holds the CONTROL flag and saved FACE and POSE snapshots.
 * tick is called repeatedly and starts the scene lazily through begin; every failed check goes
 * through cancel, which restores face and pose, closes lids and marks the state Done, while
 * reconcile and recoverFace release leftovers when the scene no longer matches.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.jerry;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Planning-phase chest stagecraft. */
public final class stash {
    /**
     * KEY names the compound inside the planning tag; CONTROL, FACE and POSE are keys in the dog's
     * persistent data, not in the planning tag.
     */
    static final String KEY = "PlanningChest";
    private static final String CONTROL = "PlanningChestControl";
    private static final String FACE = "PlanningChestFace";
    private static final String POSE = "PlanningChestPose";
    /**
     * LIMIT caps walking ticks before the chest is first opened; RUMMAGE caps rummage steps in a
     * normal scene, while a Discovery scene allows 140.
     */
    private static final int LIMIT = 160;
    private static final int RUMMAGE = 80;
    /**
     * CLOSED_WAIT is how many paused ticks must pass before a player merely looking at a closed
     * chest counts; WAIT_LIMIT is the pause length that cancels the scene.
     */
    static final int CLOSED_WAIT = 40;
    static final int WAIT_LIMIT = 600;

    private stash() {}

    /**
     * True only when a Chest entry is recorded and Done is not set, so a finished scene reports
     * inactive.
     */
    public static boolean active(CompoundTag planning) {
        CompoundTag state = planning.m_128469_(KEY);
        return state.m_128441_("Chest") && !state.m_128471_("Done");
    }

    static boolean begin(ServerLevel level, companion dog, CompoundTag planning) {
        return beginAt(level, dog, planning, null);
    }

    /**
     * Refuses whenever KEY already exists, so a planning tag holding a Done scene never starts a
     * second one.
     */
    static boolean beginAt(
            ServerLevel level, companion dog, CompoundTag planning, BlockPos hidingPlace) {
        if (planning.m_128441_(KEY) || dog == null || dog.m_9236_() != level || !dog.m_6084_()
                || dog.monster() || dog.m_20159_() || dog.m_20160_() || dog.m_20072_()) {
            return false;
        }
        // A given hiding place is the only chest tried; otherwise find searches around the dog.
        CompoundTag state = hidingPlace == null
                ? find(level, dog) : candidate(level, dog, hidingPlace);
        // A search that found nothing returns a Done-only tag, which is not stored, so a later
        // tick searches again.
        if (state == null || state.m_128471_("Done")) return false;
        // Dog ties the state to this companion; the Revision and Health snapshots let tick cancel
        // when a new action is issued or health drops.
        state.m_128362_("Dog", dog.m_20148_());
        state.m_128356_("Revision", dog.actionRevision);
        state.m_128350_("Health", dog.m_21223_());
        // Discovery is fixed at start and selects the wait-to-be-found variant with its longer
        // step limit.
        state.m_128379_("Discovery", dog.isImpostor()
                && planning.m_128461_("Phase").equals("planning")
                && planning.m_128403_("Token"));
        planning.m_128365_(KEY, state);
        // CONTROL marks that this class drives the dog's navigation and activity; cancel only
        // resets those while the flag is set.
        dog.getPersistentData().m_128379_(CONTROL, true);
        return true;
    }

    /** Continues the respected command one bounded step and returns whether ownership remains. */
    public static boolean tick(ServerLevel level, companion dog, CompoundTag planning) {
        CompoundTag state = planning.m_128469_(KEY);
        // A Done state is cancelled again so any face, pose or control still held by the dog is
        // released.
        if (state.m_128471_("Done")) {
            cancel(level, dog, planning);
            return false;
        }
        if (dog == null || dog.m_9236_() != level || !dog.m_6084_() || dog.monster()
                || dog.m_20159_() || dog.m_20160_() || dog.m_20072_()) {
            cancel(level, dog, planning);
            return false;
        }
        // With no chest recorded yet, the scene is begun here; if that fails, nothing is owned and
        // false is returned.
        if (!state.m_128441_("Chest")) {
            if (!begin(level, dog, planning)) return false;
            state = planning.m_128469_(KEY);
        }
        // The state belongs to one dog UUID, so a different companion reaching it cancels the
        // scene.
        if (!state.m_128403_("Dog") || !state.m_128342_("Dog").equals(dog.m_20148_())) {
            cancel(level, dog, planning);
            return false;
        }
        if (!state.m_128441_("Revision")) {
            state.m_128356_("Revision", dog.actionRevision);
            state.m_128350_("Health", dog.m_21223_());
        }
        // Any interference cancels: a new action revision, health below the snapshot, f_20916_
        // above zero, a target, or a scene pose other than 0 or the chest pose 18.
        if (dog.actionRevision != state.m_128454_("Revision")
                || dog.m_21223_() < state.m_128457_("Health") || dog.f_20916_ > 0
                || dog.m_5448_() != null
                || (dog.scenePose() != 0 && dog.scenePose() != rummaging.POSE)) {
            cancel(level, dog, planning);
            return false;
        }
        BlockPos pos = BlockPos.m_122022_(state.m_128454_("Chest"));
        BlockPos stand = BlockPos.m_122022_(state.m_128454_("Stand"));
        // Ticks counts every call, walking included, but LIMIT only applies before Opened, so
        // rummaging itself may run past 160 ticks.
        int ticks = state.m_128451_("Ticks") + 1;
        state.m_128405_("Ticks", ticks);
        // Re-validates the world each tick. The chest must still be usable, the stand still
        // standable and still the block in front of the chest's facing, the single/double type
        // unchanged, and for a double chest the other half still at the recorded spot; for
        // example, a rotated chest cancels the scene.
        if (ticks > LIMIT && !state.m_128471_("Opened")
                || !usable(level, pos) || !standable(level, dog, stand)
                || !pos.m_121945_(level.m_8055_(pos).m_61143_(ChestBlock.f_51478_)).equals(stand)
                || state.m_128441_("OtherChest") != (level.m_8055_(pos)
                        .m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE)
                || (state.m_128441_("OtherChest") && !pos.m_121945_(
                        ChestBlock.m_51584_(level.m_8055_(pos))).equals(
                        BlockPos.m_122022_(state.m_128454_("OtherChest"))))) {
            cancel(level, dog, planning);
            return false;
        }
        // Beyond the 0.36 threshold the dog is still walking; once Opened is set, drifting off the
        // stand cancels instead of walking back.
        if (dog.m_20238_(Vec3.m_82539_(stand)) > 0.36) {
            if (state.m_128471_("Opened")) {
                cancel(level, dog, planning);
                return false;
            }
            dog.activity(activity.FOLLOW, 2);
            // The path is recomputed only on the first tick and every tenth; an unreachable stand
            // cancels the scene.
            if (ticks == 1 || ticks % 10 == 0) {
                Path path = dog.m_21573_().m_7864_(stand, 0);
                if (path == null || !path.m_77403_()) {
                    cancel(level, dog, planning);
                    return false;
                }
                dog.m_21573_().m_26536_(path, 0.85);
            }
            return true;
        }
        // At the stand, navigation is stopped so the dog holds still while rummaging.
        dog.m_21573_().m_26573_();
        int rummage = state.m_128451_("Rummage");
        int limit = state.m_128471_("Discovery") ? 140 : RUMMAGE;
        if (rummage >= limit) {
            cancel(level, dog, planning);
            return false;
        }
        // The Discovery variant pauses at step 16 until it is discovered; Rummage does not advance
        // during the pause.
        boolean waitingForDiscovery = state.m_128471_("Discovery") && rummage >= 16
                && !state.m_128471_("Discovered");
        if (waitingForDiscovery) {
            int waiting = state.m_128451_("Waiting") + 1;
            state.m_128405_("Waiting", waiting);
            if (waiting >= WAIT_LIMIT) {
                cancel(level, dog, planning);
                return false;
            }
            // The chest counts as opened when either half has a viewer; after CLOSED_WAIT, being
            // seen by noticed also counts as observed.
            boolean opened = viewers(level, pos) || state.m_128441_("OtherChest")
                    && viewers(level, BlockPos.m_122022_(state.m_128454_("OtherChest")));
            boolean observed = opened || waiting >= CLOSED_WAIT && noticed(level, pos,
                    state.m_128441_("OtherChest")
                            ? BlockPos.m_122022_(state.m_128454_("OtherChest")) : null);
            // Once first observed, Reveal increments on every paused tick whether or not the chest
            // is still observed. For example, noticed at waiting 40 gives Reveal 1, and at waiting
            // 47 Reveal reaches 8 and the dog is discovered.
            if (observed || state.m_128451_("Reveal") > 0) {
                state.m_128405_("Reveal", state.m_128451_("Reveal") + 1);
            }
            // A chest already open on the first paused tick jumps Reveal to 8, so discovery is
            // immediate.
            if (opened && waiting == 1) state.m_128405_("Reveal", 8);
            // No sound plays when a player opened the chest; otherwise f_11747_ plays on the first
            // paused tick, and f_11749_ plays when Reveal has just become 1.
            if (!opened && (waiting == 1 || state.m_128451_("Reveal") == 1)) {
                level.m_5594_(null, pos,
                        waiting == 1 && state.m_128451_("Reveal") == 0
                                ? SoundEvents.f_11747_ : SoundEvents.f_11749_,
                        SoundSource.BLOCKS, 0.5F, 1.0F);
            }
            // When discovered, clearing waitingForDiscovery lets Rummage advance on this same
            // tick.
            if (state.m_128451_("Reveal") >= 8) {
                state.m_128379_("Discovered", true);
                dog.rummagingHidden(false);
                waitingForDiscovery = false;
            } else {
                dog.rummagingHidden(true);
            }
        }

        Vec3 center = Vec3.m_82512_(pos);
        // atan2 of dz and dx minus 90 turns the dog toward the chest centre; a chest due +x gives
        // 0 - 90 = -90. All three rotation fields get the same value so body and head agree.
        float yaw = (float) Math.toDegrees(Math.atan2(
                center.f_82481_ - dog.m_20189_(), center.f_82479_ - dog.m_20185_())) - 90.0F;
        dog.m_146922_(yaw);
        dog.f_20883_ = yaw;
        dog.m_5616_(yaw);
        dog.m_21563_().m_24950_(center.f_82479_, pos.m_123342_() + 0.65,
                center.f_82481_, 20.0F, 10.0F);
        dog.rummagingAt(pos);
        dog.activity(activity.CHEST, 2);
        // The impostor presentation applies only in the planning phase with a Token.
        if (dog.isImpostor() && planning.m_128461_("Phase").equals("planning")
                && planning.m_128403_("Token")) {
            // FACE is saved only while empty, so repeated ticks keep the pre-scene expression;
            // expression 1 is forced only while the revision is unchanged.
            CompoundTag face = dog.getPersistentData().m_128469_(FACE);
            if (face.m_128456_()) {
                face.m_128362_("Token", planning.m_128342_("Token"));
                face.m_128362_("Dog", dog.m_20148_());
                face.m_128405_("Expression", dog.expression());
                face.m_128356_("Revision", dog.actionRevision);
                dog.getPersistentData().m_128365_(FACE, face);
            }
            if (face.m_128454_("Revision") == dog.actionRevision) dog.expression(1);
            // POSE is likewise saved once with the pose before 18 is applied, for restorePose to
            // put back.
            if (!dog.getPersistentData().m_128441_(POSE)) {
                CompoundTag pose = new CompoundTag();
                pose.m_128362_("Token", planning.m_128342_("Token"));
                pose.m_128405_("Pose", dog.scenePose());
                pose.m_128356_("Revision", dog.actionRevision);
                dog.getPersistentData().m_128365_(POSE, pose);
            }
            // A normal scene jumps its visible frame ahead by 60 from step 62 on; for example,
            // rummage 62 shows frame 122.
            int visibleFrame = !state.m_128471_("Discovery") && rummage >= 62
                    ? rummage + 60 : rummage;
            dog.scenePerformance(rummaging.POSE, visibleFrame);
            // The owner only gets attention when it is on this level, passes m_6084_ and not
            // m_5833_, and its m_20280_ value is under 64.0.
            ServerPlayer player = dog.m_269323_() instanceof ServerPlayer owner
                    && owner.m_9236_() == level && owner.m_6084_()
                    && !owner.m_5833_() && dog.m_20280_(owner) < 64.0 ? owner : null;
            if (player != null) {
                dog.attention(player.m_19879_());
                dog.m_21563_().m_24960_(player, 15.0F, 10.0F);
            }
        }
        // Lid events go out every tenth step, at step 16, and on every paused tick. Action 0 is
        // used while hidden and unrevealed, and 1 otherwise.
        if (rummage % 10 == 0 || waitingForDiscovery || rummage == 16) {
            int openRevision = waitingForDiscovery && state.m_128451_("Reveal") == 0 ? 0 : 1;
            lid(level, pos, openRevision);
            if (state.m_128441_("OtherChest")) {
                lid(level, BlockPos.m_122022_(state.m_128454_("OtherChest")),
                        openRevision);
            }
        }
        if (rummage == 0 || rummage == 40) {
            dog.m_5496_(jerry.RUMMAGE.get(), 0.6F, 1.0F);
        }
        // After discovery, with empty hands and no bone, this extra sound plays at steps 24, 48,
        // 72 and 96.
        if (state.m_128471_("Discovery") && state.m_128471_("Discovered") && rummage >= 24
                && rummage < 120 && rummage % 24 == 0 && dog.m_21205_().m_41619_()
                && dog.m_21206_().m_41619_() && !dog.carriesBone()) {
            dog.m_5496_(SoundEvents.f_11912_, 0.35F, 1.0F);
        }
        // Opened is set after the first tick at the stand; from then on leaving the stand cancels,
        // and cancel closes the lids.
        state.m_128379_("Opened", true);
        if (!waitingForDiscovery) state.m_128405_("Rummage", rummage + 1);
        return true;
    }

    /** Checks vanilla's observer count for the chest. */
    private static boolean viewers(ServerLevel level, BlockPos pos) {
        return ChestBlockEntity.m_59086_(level, pos) > 0;
    }

    /** A minimal geometric witness test; it never reads the impostor plan. */
    private static boolean noticed(ServerLevel level, BlockPos pos, BlockPos other) {
        Vec3 center = Vec3.m_82512_(pos);
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_() || player.m_5803_()
                    || player.m_20238_(center) > 36.0) continue;
            Vec3 eye = player.m_146892_();
            Vec3 toChest = center.m_82546_(eye);
            // A dot product below 0.65 between the view vector and the unit direction to the chest
            // skips the player; this is a cone of about 49 degrees.
            if (player.m_20252_(1.0F).m_82526_(toChest.m_82541_()) < 0.65) continue;
            BlockHitResult ray = level.m_45547_(new ClipContext(eye, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (ray.m_6662_() == HitResult.Type.MISS
                    || ray.m_82425_().equals(pos)
                    || other != null && ray.m_82425_().equals(other)) return true;
        }
        return false;
    }

    /**
     * Face and pose are restored regardless of CONTROL. Navigation and activity are reset only
     * when the revision snapshot still matches or is missing, so a newer command to the dog is not
     * overridden.
     */
    public static void cancel(ServerLevel level, companion dog, CompoundTag planning) {
        CompoundTag state = planning.m_128469_(KEY);
        if (dog != null) restoreFace(dog);
        if (dog != null) restorePose(dog);
        if (dog != null && dog.getPersistentData().m_128471_(CONTROL)) {
            if (!state.m_128441_("Revision")
                    || state.m_128454_("Revision") == dog.actionRevision) {
                dog.m_21573_().m_26573_();
                if (dog.activity() == activity.CHEST || dog.activity() == activity.FOLLOW) {
                    dog.activity(activity.FOLLOW, 0);
                }
            }
            dog.getPersistentData().m_128473_(CONTROL);
            dog.rummagingAt(null);
        }
        // An empty or already-Done state returns here, so lids are closed at most once per scene.
        if (state.m_128456_() || state.m_128471_("Done")) return;
        if (state.m_128441_("Chest") && state.m_128471_("Opened")) {
            BlockPos pos = BlockPos.m_122022_(state.m_128454_("Chest"));
            lid(level, pos, 0);
            if (state.m_128441_("OtherChest")) {
                lid(level, BlockPos.m_122022_(state.m_128454_("OtherChest")), 0);
            }
        }
        // Done stays set, so active reports false and beginAt refuses while KEY remains in the
        // tag.
        state.m_128379_("Opened", false);
        state.m_128379_("Done", true);
    }

    /** Releases stale presentation ownership independently of mutable chapter state. */
    public static void reconcile(companion dog) {
        // Keeps things as they are only if the dog is plausibly still rummaging: CHEST activity or
        // pose 18, a recorded usable chest, and within 0.36 of its stand. Otherwise every piece of
        // chest presentation is released.
        if (!(dog.m_9236_() instanceof ServerLevel level)) return;
        boolean ownedPose = dog.activity() == activity.CHEST || dog.scenePose() == rummaging.POSE;
        BlockPos hidden = dog.rummagingAt();
        if (hidden == null && !ownedPose && !dog.rummagingHidden()) return;
        boolean plausible = ownedPose && hidden != null && !dog.monster()
                && !dog.m_20159_() && !dog.m_20160_() && !dog.m_20072_()
                && usable(level, hidden);
        if (plausible) {
            BlockPos stand = hidden.m_121945_(level.m_8055_(hidden)
                    .m_61143_(ChestBlock.f_51478_));
            plausible = standable(level, dog, stand)
                    && dog.m_20238_(Vec3.m_82539_(stand)) <= 0.36;
        }
        if (plausible) return;
        restoreFace(dog);
        restorePose(dog);
        dog.rummagingAt(null);
        dog.getPersistentData().m_128473_(CONTROL);
        // restorePose only resets pose 18 when a POSE snapshot exists; this also covers pose 18
        // with no snapshot.
        if (dog.scenePose() == rummaging.POSE) dog.scenePose(0);
        if (dog.activity() == activity.CHEST) dog.activity(activity.FOLLOW, 0);
        if (ownedPose) dog.m_21573_().m_26573_();
    }

    /**
     * Compares the token in FACE, or in POSE when FACE is absent, with the planning Token. Both
     * are restored when the phase is not planning, the scene is inactive, the tokens differ, or
     * the state belongs to another dog.
     */
    static void recoverFace(companion dog, CompoundTag planning) {
        if (!dog.getPersistentData().m_128441_(FACE)
                && !dog.getPersistentData().m_128441_(POSE)) return;
        CompoundTag face = dog.getPersistentData().m_128469_(
                dog.getPersistentData().m_128441_(FACE) ? FACE : POSE);
        CompoundTag state = planning.m_128469_(KEY);
        if (!planning.m_128461_("Phase").equals("planning") || !active(planning)
                || !planning.m_128403_("Token") || !face.m_128403_("Token")
                || !planning.m_128342_("Token").equals(face.m_128342_("Token"))
                || !state.m_128403_("Dog")
                || !state.m_128342_("Dog").equals(dog.m_20148_())) {
            restoreFace(dog);
            restorePose(dog);
        }
    }

    /**
     * The snapshot is removed first, and the pose is restored only if it is still 18, so a pose
     * set by something else is kept.
     */
    private static void restorePose(companion dog) {
        if (!dog.getPersistentData().m_128441_(POSE)) return;
        CompoundTag pose = dog.getPersistentData().m_128469_(POSE);
        dog.getPersistentData().m_128473_(POSE);
        dog.rummagingAt(null);
        if (dog.scenePose() == rummaging.POSE) {
            dog.scenePose(pose.m_128451_("Pose"));
            if (dog.actionRevision == pose.m_128454_("Revision")
                    && dog.activity() == activity.CHEST) {
                dog.activity(activity.FOLLOW, 0);
            }
        }
    }

    /**
     * FACE is always removed; the expression is restored only for the same dog and revision, and
     * only while it is still the forced 1.
     */
    private static void restoreFace(companion dog) {
        CompoundTag face = dog.getPersistentData().m_128469_(FACE);
        dog.getPersistentData().m_128473_(FACE);
        if (face.m_128403_("Dog") && face.m_128342_("Dog").equals(dog.m_20148_())
                && dog.actionRevision == face.m_128454_("Revision")
                && dog.expression() == 1) {
            dog.expression(face.m_128451_("Expression"));
        }
    }

    /**
     * Scans a 13x13x5 box around the dog, keeps usable chests within 36.0, sorts them nearest
     * first and tries at most six with candidate.
     */
    private static CompoundTag find(ServerLevel level, companion dog) {
        ArrayList<BlockPos> chests = new ArrayList<>();
        for (BlockPos open : BlockPos.m_121940_(
                dog.m_20183_().m_7918_(-6, -2, -6),
                dog.m_20183_().m_7918_(6, 2, 6))) {
            if (dog.m_20238_(Vec3.m_82512_(open)) <= 36.0
                    && usable(level, open)) {
                chests.add(open.m_7949_());
            }
        }
        chests.sort(Comparator.comparingDouble(pos -> dog.m_20238_(Vec3.m_82512_(pos))));
        for (BlockPos open : chests.subList(0, Math.min(6, chests.size()))) {
            CompoundTag state = candidate(level, dog, open);
            if (state != null) return state;
        }
        CompoundTag state = new CompoundTag();
        state.m_128379_("Done", true);
        return state;
    }

    /**
     * Rejects a chest beyond 1024.0, an unusable chest, an unstandable stand, or a stand with no
     * path or a path failing m_77403_. Chest, Stand and OtherChest are stored as packed longs.
     */
    private static CompoundTag candidate(ServerLevel level, companion dog, BlockPos pos) {
        if (dog.m_20238_(Vec3.m_82512_(pos)) > 1024.0
                || !usable(level, pos)) return null;
        BlockPos stand = pos.m_121945_(level.m_8055_(pos).m_61143_(ChestBlock.f_51478_));
        if (!standable(level, dog, stand)) return null;
        Path path = dog.m_21573_().m_7864_(stand, 0);
        if (path == null || !path.m_77403_()) return null;
        CompoundTag state = new CompoundTag();
        state.m_128356_("Chest", pos.m_121878_());
        state.m_128356_("Stand", stand.m_121878_());
        BlockState first = level.m_8055_(pos);
        if (first.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            state.m_128356_("OtherChest", pos.m_121945_(ChestBlock.m_51584_(first)).m_121878_());
        }
        return state;
    }

    /**
     * For a double chest, the other half must also pass clearLid, share the facing and point back
     * to pos, so mismatched pairs are rejected.
     */
    private static boolean usable(ServerLevel level, BlockPos pos) {
        if (!clearLid(level, pos)) return false;
        BlockState state = level.m_8055_(pos);
        if (state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) return true;
        BlockPos other = pos.m_121945_(ChestBlock.m_51584_(state));
        if (!clearLid(level, other)) return false;
        BlockState otherState = level.m_8055_(other);
        return otherState.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE
                && otherState.m_61143_(ChestBlock.f_51478_)
                == state.m_61143_(ChestBlock.f_51478_)
                && other.m_121945_(ChestBlock.m_51584_(otherState)).equals(pos);
    }

    /**
     * Both pos and the block above must be loaded, pos must be within the border, and the block
     * must be f_50087_ with a ChestBlockEntity. f_51480_ must be false and the block above must
     * pass m_60795_.
     */
    private static boolean clearLid(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos) || !level.m_46805_(pos.m_7494_())
                || !level.m_6857_().m_61937_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        return state.m_60713_(Blocks.f_50087_)
                && level.m_7702_(pos) instanceof ChestBlockEntity
                && !state.m_61143_(ChestBlock.f_51480_)
                && level.m_8055_(pos.m_7494_()).m_60795_();
    }

    private static void lid(ServerLevel level, BlockPos pos, int action) {
        if (level.m_46805_(pos) && level.m_8055_(pos).m_60713_(Blocks.f_50087_)) {
            // Sends block event 1 with max(action, viewer count), so action 0 only closes the lid
            // when no player is viewing.
            level.m_7696_(pos, Blocks.f_50087_, 1,
                    Math.max(action, ChestBlockEntity.m_59086_(level, pos)));
        }
    }

    /**
     * Needs loaded blocks around pos, pos within the border, empty fluid, and a solid upward face
     * below; the dog's box is then moved onto pos.
     */
    private static boolean standable(ServerLevel level, companion dog, BlockPos pos) {
        if (!level.m_46805_(pos) || !level.m_46805_(pos.m_7495_())
                || !level.m_46805_(pos.m_7494_()) || !level.m_6857_().m_61937_(pos)
                || !level.m_6425_(pos).m_76178_()
                || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(),
                        Direction.UP)) return false;
        AABB box = dog.m_20191_().m_82383_(
                Vec3.m_82539_(pos).m_82546_(dog.m_20182_()));
        // Raises a short box to 1.7 tall; a box 0.85 tall grows by 0.85, and taller boxes are
        // unchanged. It must then fit within the border and be free under m_45756_.
        box = box.m_82363_(0.0, Math.max(0.0, 1.7 - box.m_82376_()), 0.0);
        return level.m_6857_().m_61935_(box) && level.m_45756_(dog, box);
    }
}
