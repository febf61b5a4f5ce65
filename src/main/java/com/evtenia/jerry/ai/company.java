/*
 * Runs a short staged scene in which a real companion dog, standing near its impostor copy,
 * watches its owner, driven by a request tag that the caller keeps. begin checks that owner, dog
 * and copy are in a quiet, stable situation. It then stores their ids and the dog's action state,
 * health and position under Companion. tick is called repeatedly, rechecks everything against that
 * snapshot and, while request Age runs from 28 to 119, holds the watch pose while mirroring the
 * snapshot into the dog's persistent data as a receipt. finish, or recover once no live scene
 * backs the receipt, restores the dog from the receipt and deletes it.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Briefly puts the real dog into a watch pose aimed at its owner while the impostor copy is nearby. */
public final class company {
    /**
     * Scene pose number set while watching; controls and release treat a dog showing any other
     * pose as no longer held by this scene.
     */
    public static final int POSE = 21;
    private static final String KEY = "Companion", RECEIPT = "JerryShoreCompanion";

    private company() {
    }

    public static boolean begin(ServerLevel level, ServerPlayer owner, companion dog, companion copy,
                                CompoundTag request) {
        // Returns false without storing anything unless the request already carries a Token and
        // ready passes, so tick later sees an empty state and does nothing.
        if (!request.m_128403_("Token") || !ready(level, owner, dog, copy)) return false;
        CompoundTag state = new CompoundTag();
        state.m_128362_("Dog", dog.m_20148_());
        state.m_128362_("Fake", copy.m_20148_());
        state.m_128362_("Owner", owner.m_20148_());
        state.m_128362_("Token", request.m_128342_("Token"));
        state.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        // Revision, Activity, Ticks, Attention and Health are what unchanged compares and release
        // restores; Attention is left out when the dog watches nothing, which release turns into
        // -1.
        state.m_128356_("Revision", dog.actionRevision);
        state.m_128405_("Activity", dog.activity().ordinal());
        state.m_128405_("Ticks", dog.actionTicks);
        if (dog.attention() != null) state.m_128362_("Attention", dog.attention().m_20148_());
        state.m_128350_("Health", dog.m_21223_());
        state.m_128347_("X", dog.m_20185_());
        state.m_128347_("Y", dog.m_20186_());
        state.m_128347_("Z", dog.m_20189_());
        request.m_128365_(KEY, state);
        return true;
    }

    public static void tick(ServerLevel level, ServerPlayer owner, companion copy, CompoundTag request) {
        CompoundTag state = request.m_128469_(KEY);
        // An empty state means begin never succeeded; Done means finish already ran, so one
        // request can never restart the scene.
        if (state.m_128456_() || state.m_128471_("Done")) return;
        companion dog = find(level, state);
        // Active is set by the first posing tick; from then on the dog's receipt must still match
        // and controls must hold, while before it the stricter ready checks are repeated.
        boolean owned = state.m_128471_("Active");
        // Term order matters when find returns null: unchanged calls safe, which rejects a null
        // dog, before the owned branch dereferences it.
        if (!request.m_128403_("Token") || !state.m_128403_("Token")
                || !request.m_128342_("Token").equals(state.m_128342_("Token"))
                || !unchanged(level, owner, dog, copy, state)
                || (owned && (!same(dog.getPersistentData().m_128469_(RECEIPT), state) || !controls(dog)))
                || (!owned && !ready(level, owner, dog, copy))) {
            finish(level, request);
            return;
        }
        // Age is advanced by the caller and the first 28 counts only validate. Example: Age 28
        // gives age 0 and the first pose frame, Age 119 gives 91, the last, and Age 120 gives 92
        // and ends the scene.
        int age = request.m_128451_("Age") - 28;
        if (age < 0) return;
        if (age >= 92) {
            finish(level, request);
            return;
        }

        state.m_128379_("Active", true);
        // Sample stamps the game time; controls accepts a receipt only while Sample is 0 to 2
        // ticks old, so if tick stops being called the receipt soon stops counting as controlled.
        state.m_128356_("Sample", level.m_46467_());
        dog.m_21573_().m_26573_();
        dog.activity(activity.WATCH, 2);
        dog.attention(owner.m_19879_());
        dog.m_21563_().m_24960_(owner, 12F, 8F);
        dog.scenePerformance(POSE, age);
        // This receipt is what controls, same and release later read back from the dog.
        dog.getPersistentData().m_128365_(RECEIPT, state.m_6426_());
    }

    /**
     * A repeated call changes nothing more: the receipt is already gone, so release returns early
     * and the flags are rewritten to the same values.
     */
    public static void finish(ServerLevel level, CompoundTag request) {
        CompoundTag state = request.m_128469_(KEY);
        if (state.m_128456_()) return;
        // find searches every level, so a dog that changed dimension still loses its pose and
        // receipt, though release then skips restoring activity and attention.
        companion dog = find(level, state);
        if (dog != null) release(dog, state);
        state.m_128379_("Active", false);
        state.m_128379_("Done", true);
    }

    public static void recover(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel)) return;
        CompoundTag state = dog.getPersistentData().m_128469_(RECEIPT);
        // Only a receipt that controls no longer vouches for is released; a dog mid-scene keeps
        // its pose.
        if (!state.m_128456_() && !controls(dog)) release(dog, state);
    }

    public static boolean controls(companion dog) {
        if (dog == null || !(dog.m_9236_() instanceof ServerLevel level)) return false;
        CompoundTag state = dog.getPersistentData().m_128469_(RECEIPT);
        // Besides the receipt's own fields, liberation must confirm the dog as the shore companion
        // for this Token.
        if (!state.m_128403_("Token") || !state.m_128403_("Dog") || !state.m_128342_("Dog").equals(dog.m_20148_())
                || !state.m_128471_("Active") || state.m_128471_("Done")
                || !state.m_128403_("Fake") || !state.m_128403_("Owner")
                || !liberation.get(level.m_7654_()).ownsShoreCompanion(dog, state.m_128342_("Token"))) return false;
        Entity fake = level.m_8791_(state.m_128342_("Fake"));
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(state.m_128342_("Owner"));
        // Example: a Sample of 1000 passes at game times 1000, 1001 and 1002, and fails from 1003
        // on or if the clock reads earlier than 1000.
        long sample = level.m_46467_() - state.m_128454_("Sample");
        return sample >= 0 && sample <= 2 && dog.scenePose() == POSE
                && dog.activity() == activity.WATCH
                && dog.actionTicks >= 0 && dog.actionTicks <= 2
                && unchanged(level, owner, dog, fake instanceof companion c ? c : null, state);
    }

    private static boolean ready(ServerLevel level, ServerPlayer owner, companion dog, companion copy) {
        // Beyond safe, the dog must show no scene pose, have actionTicks 0, be following or idle,
        // have m_26571_ true and motion below 0.0064, be more than 80 ticks past lastVoiceTick,
        // and carry no receipt from an earlier scene.
        return safe(level, owner, dog, copy) && dog.scenePose() == 0 && dog.actionTicks == 0
                && (dog.activity() == activity.FOLLOW || dog.activity() == activity.IDLE)
                && dog.m_21573_().m_26571_() && dog.m_20184_().m_165925_() < 0.0064
                && dog.lastVoiceTick + 80L < level.m_46467_()
                && dog.getPersistentData().m_128469_(RECEIPT).m_128456_();
    }

    private static boolean unchanged(ServerLevel level, ServerPlayer owner, companion dog,
                                     companion copy, CompoundTag state) {
        // Health may rise but any drop below the snapshot fails, as does a changed actionRevision,
        // dimension or identity.
        return safe(level, owner, dog, copy) && state.m_128403_("Dog") && state.m_128403_("Fake")
                && state.m_128403_("Owner") && state.m_128342_("Dog").equals(dog.m_20148_())
                && state.m_128342_("Fake").equals(copy.m_20148_()) && state.m_128342_("Owner").equals(owner.m_20148_())
                && state.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())
                && dog.actionRevision == state.m_128454_("Revision")
                && dog.m_21223_() >= state.m_128457_("Health")
                && dog.m_20238_(new Vec3(
                state.m_128459_("X"), state.m_128459_("Y"), state.m_128459_("Z"))) <= 0.36;
    }

    private static boolean safe(ServerLevel level, ServerPlayer owner, companion dog, companion copy) {
        // The dog's m_20280_ must be at most 64 to the owner and from 1 to 16 to the copy, with
        // heights within 0.6; the copy must be an impostor and the dog not, both sharing one
        // m_21805_ value.
        if (owner == null || owner.m_9236_() != level || !owner.m_6084_() || owner.m_5833_()
                || owner.m_5803_() || owner.f_20916_ > 0 || owner.m_6060_() || owner.m_20072_()
                || owner.m_20077_() || owner.m_20159_() || copy == null || copy.m_9236_() != level
                || !copy.m_6084_() || !copy.isImpostor() || dog == null || dog == copy
                || dog.m_9236_() != level || !dog.m_6084_() || dog.isImpostor()
                || !dog.belongsToPlayer(owner) || dog.m_21805_() == null
                || !dog.m_21805_().equals(copy.m_21805_()) || dog.monster()
                || dog.funnyTick() != 0 || dog.m_21827_() || dog.working()
                || dog.m_20159_() || dog.m_20160_() || dog.m_21523_() || dog.m_5448_() != null
                || dog.f_20916_ > 0 || dog.m_6060_() || !dog.m_20096_() || dog.m_20072_() || dog.m_20077_()
                || puppies.active(dog) || refuge.active(dog) || dog.m_20280_(owner) > 64
                || dog.m_20280_(copy) > 16.0
                || dog.m_20280_(copy) < 1
                || Math.abs(dog.m_20186_() - copy.m_20186_()) > 0.6
                || !dog.m_142582_(owner) || !dog.m_142582_(copy)) return false;
        AABB box = new AABB(dog.m_20185_() - 1.5, dog.m_20186_(), dog.m_20189_() - 1.5,
                dog.m_20185_() + 1.5, dog.m_20186_() + 1.9, dog.m_20189_() + 1.5);
        // Scans one layer just below the 3 by 3 box; the 0.001 shrink keeps an edge on a block
        // boundary out of the next block, e.g. dog x 10.5 gives box 9.0 to 12.0 and columns 9 to
        // 11, not 9 to 12.
        for (BlockPos pos : BlockPos.m_121940_(
                BlockPos.m_274561_(box.f_82288_, box.f_82289_ - 0.1, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_ - 0.001, box.f_82289_ - 0.1, box.f_82293_ - 0.001))) {
            if (!level.m_46805_(pos) || !level.m_8055_(pos).m_60783_(level, pos, Direction.UP)
                    || !level.m_6425_(pos.m_7494_()).m_76178_()) return false;
        }
        return !level.m_186434_(dog, box).iterator().hasNext();
    }

    private static companion find(ServerLevel level, CompoundTag state) {
        if (!state.m_128403_("Dog")) return null;
        for (ServerLevel world : level.m_7654_().m_129785_()) {
            Entity entity = world.m_8791_(state.m_128342_("Dog"));
            if (entity instanceof companion dog) return dog;
        }
        return null;
    }

    /**
     * Active, Sample, Done and position are not compared, so receipts copied on different ticks of
     * one scene still match.
     */
    private static boolean same(CompoundTag a, CompoundTag b) {
        return a.m_128403_("Dog") && b.m_128403_("Dog") && a.m_128342_("Dog").equals(b.m_128342_("Dog"))
                && a.m_128403_("Token") && b.m_128403_("Token")
                && a.m_128342_("Token").equals(b.m_128342_("Token"))
                && a.m_128403_("Fake") && b.m_128403_("Fake") && a.m_128342_("Fake").equals(b.m_128342_("Fake"))
                && a.m_128403_("Owner") && b.m_128403_("Owner") && a.m_128342_("Owner").equals(b.m_128342_("Owner"))
                && a.m_128461_("Dimension").equals(b.m_128461_("Dimension"))
                && a.m_128454_("Revision") == b.m_128454_("Revision");
    }

    private static void release(companion dog, CompoundTag state) {
        CompoundTag receipt = dog.getPersistentData().m_128469_(RECEIPT);
        // A receipt from another scene or another dog is left in place.
        if (!same(receipt, state) || !receipt.m_128342_("Dog").equals(dog.m_20148_())) return;
        boolean pose = dog.scenePose() == POSE;
        // The pose is cleared whenever it is POSE, but activity and attention are restored only
        // while revision and dimension still match the receipt.
        boolean conditions = pose && dog.actionRevision == receipt.m_128454_("Revision")
                && dog.m_9236_().m_46472_().m_135782_().toString().equals(receipt.m_128461_("Dimension"));
        if (pose) dog.scenePose(0);
        if (conditions) {
            // Activity is left alone once something else has replaced WATCH; an out-of-range
            // stored ordinal falls back to FOLLOW.
            if (dog.activity() == activity.WATCH && dog.actionTicks >= 0 && dog.actionTicks <= 2) {
                dog.m_21573_().m_26573_();
                int type = receipt.m_128451_("Activity");
                dog.activity(type >= 0 && type < activity.values().length ? activity.values()[type] : activity.FOLLOW,
                        receipt.m_128451_("Ticks"));
            }
            Entity current = dog.m_9236_().m_6815_(dog.attentionId());
            // Attention is handed back only while the dog still watches the recorded owner: the
            // earlier target if still alive, else -1.
            if (current != null && receipt.m_128403_("Owner")
                    && current.m_20148_().equals(receipt.m_128342_("Owner"))) {
                Entity previous = receipt.m_128403_("Attention") && dog.m_9236_() instanceof ServerLevel source
                        ? source.m_8791_(receipt.m_128342_("Attention")) : null;
                dog.attention(previous != null && previous.m_6084_() ? previous.m_19879_() : -1);
            }
        }
        // Reached for every matching receipt, so it is removed even when nothing else was
        // restored.
        dog.getPersistentData().m_128473_(RECEIPT);
    }
}
