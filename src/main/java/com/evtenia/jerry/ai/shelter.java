/*
 * Runs the cat-shelter scene: while the cat visits, the real dog that sees it close by runs off
 * to hide (through hideaway) and stays hidden as long as the cat is around, then comes back out.
 * Its state lives in the scene tag (the director's state or the chapter data) under CatShelter,
 * only while the dog is sheltering, and a copy is kept on the dog's data under JerryCatShelter.
 * tick starts it at most once per cat (CatSheltered), drives it and stamps the copy; controls
 * reports whether it holds the dog; recover cancels a copy that no running tick stamps any more.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.performer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/** The real dog hides from a visiting cat and waits it out. */
final class shelter {
    private static final String KEY = "CatShelter";
    private static final String DONE = "CatSheltered";
    private static final String OWN = "JerryCatShelter";
    /** The dog takes fright at a cat within 16 blocks (squared) that it can see. */
    private static final double NOTICE = 16.0 * 16.0;
    /** The cat counts as still around, so the dog keeps hiding, while within 24 blocks (squared). */
    private static final double AROUND = 24.0 * 24.0;
    /** A copy not stamped by a running scene for this many ticks is left over and cancelled. */
    private static final long STALE = 40L;

    private shelter() {
    }

    /**
     * Cancels the dog's copy when no tick has stamped it lately, for example after the encounter
     * ended, the story was switched off or the scene moved on without the cat.
     */
    static void recover(ServerLevel level, companion dog) {
        CompoundTag copy = dog.getPersistentData().m_128469_(OWN);
        if (copy.m_128456_()) {
            return;
        }
        long now = level.m_46467_();
        long seen = copy.m_128454_("Seen");
        if (now >= seen && now - seen <= STALE && copy.m_128461_("Dimension").equals(dimension(level))) {
            return;
        }
        // A chest from another dimension is not touched from here.
        if (!copy.m_128461_("Dimension").equals(dimension(level))) {
            copy.m_128473_("HideChest");
        }
        hideaway.cancel(level, copy, dog);
        dog.getPersistentData().m_128473_(OWN);
    }

    static boolean controls(ServerLevel level, CompoundTag state, companion dog) {
        CompoundTag scene = state.m_128469_(KEY);
        if (!owns(level, dog, scene)) {
            return false;
        }
        // recover has already cancelled a copy that went stale, so the scene is dropped as well.
        if (dog.getPersistentData().m_128469_(OWN).m_128456_()) {
            state.m_128473_(KEY);
            return false;
        }
        boolean active = hideaway.controls(level, scene, dog);
        if (!hideaway.active(scene)) {
            finish(state, dog);
        }
        return active;
    }

    /**
     * Starts the scene when the dog is free and sees this cat close by, once per cat. While it
     * runs, WaitOut keeps the dog hidden as long as the cat is alive, here and near; a lost dog,
     * a hurt dog, or a dog that is no longer free ends it at once.
     */
    static void tick(ServerLevel level, CompoundTag state, companion dog, performer cat) {
        if (dog == null) {
            return;
        }
        CompoundTag scene = state.m_128469_(KEY);
        if (!state.m_128441_(KEY)) {
            if (cat == null || !available(dog) || dog.scenePose() != 0 || dog.working()
                    || dog.activity() != activity.FOLLOW && dog.activity() != activity.IDLE
                    || state.m_128403_(DONE) && state.m_128342_(DONE).equals(cat.m_20148_())
                    || !cat.m_6084_() || cat.m_9236_() != level || dog.m_9236_() != level
                    || dog.m_20280_(cat) > NOTICE || !dog.m_142582_(cat)) {
                return;
            }
            state.m_128362_(DONE, cat.m_20148_());
            scene.m_128362_("Dog", dog.m_20148_());
            scene.m_128362_("Cat", cat.m_20148_());
            scene.m_128359_("Dimension", dimension(level));
            // Health is the baseline: losing any of it ends the scene.
            scene.m_128350_("Health", dog.m_21223_());
            scene.m_128379_("WaitOut", true);
            hideaway.begin(level, scene, dog);
            if (!hideaway.active(scene)) {
                return;
            }
            state.m_128365_(KEY, scene);
            dog.getPersistentData().m_128365_(OWN, scene.m_6426_());
            stamp(level, dog);
            return;
        }
        if (!owns(level, dog, scene) || !available(dog) || dog.m_21223_() < scene.m_128457_("Health")) {
            cancel(level, state, scene, owns(level, dog, scene) ? dog : null);
            return;
        }
        boolean around = cat != null && cat.m_6084_() && cat.m_9236_() == level
                && cat.m_20148_().equals(scene.m_128342_("Cat")) && dog.m_20280_(cat) <= AROUND;
        if (around) {
            scene.m_128379_("WaitOut", true);
        } else {
            scene.m_128473_("WaitOut");
        }
        hideaway.tick(level, scene, dog);
        if (hideaway.active(scene)) {
            stamp(level, dog);
        } else {
            finish(state, dog);
        }
    }

    /** Drops the scene and the copy once hideaway has finished. */
    private static void finish(CompoundTag state, companion dog) {
        state.m_128473_(KEY);
        dog.getPersistentData().m_128473_(OWN);
    }

    private static void cancel(ServerLevel level, CompoundTag state, CompoundTag scene, companion dog) {
        hideaway.cancel(level, scene, dog);
        state.m_128473_(KEY);
        if (dog != null) {
            dog.getPersistentData().m_128473_(OWN);
        }
    }

    private static void stamp(ServerLevel level, companion dog) {
        CompoundTag copy = dog.getPersistentData().m_128469_(OWN);
        if (!copy.m_128456_()) {
            copy.m_128356_("Seen", level.m_46467_());
        }
    }

    /** The stored Dog UUID and dimension must match this real dog. */
    private static boolean owns(ServerLevel level, companion dog, CompoundTag scene) {
        return dog != null && !dog.isImpostor() && scene.m_128403_("Dog")
                && scene.m_128342_("Dog").equals(dog.m_20148_())
                && scene.m_128461_("Dimension").equals(dimension(level))
                && dog.m_9236_() == level;
    }

    private static boolean available(companion dog) {
        return !dog.isImpostor() && dog.m_6084_() && !dog.monster()
                && !dog.m_20159_() && !dog.m_20160_() && !dog.m_21523_()
                && dog.m_5448_() == null && !dog.m_20072_() && !dog.m_20077_() && !dog.m_6060_()
                && !ritual.owns(dog);
    }

    private static String dimension(ServerLevel level) {
        return level.m_46472_().m_135782_().toString();
    }
}
