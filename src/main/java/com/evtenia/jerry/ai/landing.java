/*
 * Runs a one-off reaction on the real dog during a chapter's landing phase and keeps two records
 * in step. One is an action tag under KEY inside the chapter, holding Started, Done and Real. The
 * other is a receipt in the dog's persistent data, holding token, both ids, dimension, revision,
 * previous face and an expiry. tick starts the reaction between ages 30 and 120; recover re-checks
 * one dog's receipt on its own.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import net.minecraft.nbt.CompoundTag;

/** Server receipt for the real dog's reaction during the landing phase. */
final class landing {
    static final String KEY = "JerryLandingReaction";
    static final int START = 30, END = 120;

    private landing() {}

    static void tick(companion real, companion fake, CompoundTag chapter) {
        CompoundTag action = chapter.m_128469_(KEY);
        // Outside the phase or window, finish runs on every call. Repeating it is harmless: Done
        // is set again and release finds nothing left to remove.
        if (!chapter.m_128461_("Phase").equals("landing")
            || chapter.m_128451_("Age") >= END || action.m_128471_("Done")) {
            finish(real, chapter); return;
        }
        if (chapter.m_128451_("Age") < START || real == null) return;
        if (action.m_128471_("Started")) {
            CompoundTag receipt = real.getPersistentData().m_128469_(KEY);
            // Once started, any failed ownership, eligibility or proximity check ends the reaction
            // for good by marking Done.
            if (!owns(real, receipt, chapter) || !eligible(real) || !nearbyPair(real, fake, chapter)) finish(real, chapter);
            return;
        }
        if (!chapter.m_128403_("Token") || !eligible(real) || !nearbyPair(real, fake, chapter)) return;
        CompoundTag receipt = new CompoundTag();
        receipt.m_128362_("Token", chapter.m_128342_("Token"));
        receipt.m_128362_("Real", real.m_20148_()); receipt.m_128362_("Fake", fake.m_20148_());
        receipt.m_128359_("Dimension", real.m_9236_().m_46472_().m_135782_().toString());
        receipt.m_128356_("Revision", real.actionRevision); receipt.m_128405_("Face", real.expression());
        // Until is the game time when the window closes. At age 30 and game time 1000 it is 1000 +
        // 120 - 30 = 1090.
        receipt.m_128356_("Until", real.m_9236_().m_46467_() + END - chapter.m_128451_("Age"));
        action.m_128379_("Started", true); action.m_128362_("Real", real.m_20148_());
        chapter.m_128365_(KEY, action); real.getPersistentData().m_128365_(KEY, receipt);
        real.expression(6);
    }

    static void recover(companion dog, CompoundTag chapter) {
        CompoundTag receipt = dog.getPersistentData().m_128469_(KEY);
        if (receipt.m_128456_()) return;
        // If the stale receipt's token matches the chapter, the chapter's reaction is ended too. A
        // receipt from another token is only removed from the dog.
        if (!owns(dog, receipt, chapter) || !eligible(dog)) {
            if (receipt.m_128403_("Token") && chapter.m_128403_("Token")
                && receipt.m_128342_("Token").equals(chapter.m_128342_("Token"))) finish(dog, chapter);
            else release(dog);
        }
    }

    private static boolean eligible(companion dog) {
        return dog.m_6084_() && !dog.isImpostor() && !dog.monster() && !dog.m_20159_()
            && !dog.m_20160_() && dog.scenePose() == 0 && dog.f_20916_ == 0
            && dog.m_5448_() == null && dog.actionTicks <= 0
            && (dog.activity() == activity.FOLLOW || dog.activity() == activity.IDLE
                || dog.activity() == activity.WATCH);
    }

    private static boolean nearbyPair(companion real, companion fake, CompoundTag chapter) {
        // Both ids must match the chapter's, and m_20280_ between the dogs must not exceed 36.0.
        return fake != null && fake.isImpostor() && fake.m_6084_() && fake.m_9236_() == real.m_9236_()
            && chapter.m_128403_("Real") && chapter.m_128342_("Real").equals(real.m_20148_())
            && chapter.m_128403_("Fake") && chapter.m_128342_("Fake").equals(fake.m_20148_())
            && real.m_20280_(fake) <= 36.0D;
    }

    private static boolean owns(companion dog, CompoundTag receipt, CompoundTag chapter) {
        CompoundTag action = chapter.m_128469_(KEY);
        // Every field must still agree, including an unchanged revision and a face still at 6, so
        // a newer action on the dog voids the receipt.
        return !receipt.m_128456_() && chapter.m_128461_("Phase").equals("landing")
            && chapter.m_128451_("Age") >= START && chapter.m_128451_("Age") < END
            && action.m_128471_("Started") && !action.m_128471_("Done")
            && action.m_128403_("Real") && action.m_128342_("Real").equals(dog.m_20148_())
            && chapter.m_128403_("Token") && receipt.m_128403_("Token")
            && chapter.m_128342_("Token").equals(receipt.m_128342_("Token"))
            && chapter.m_128403_("Real") && receipt.m_128403_("Real")
            && chapter.m_128342_("Real").equals(dog.m_20148_())
            && receipt.m_128342_("Real").equals(dog.m_20148_())
            && chapter.m_128403_("Fake") && receipt.m_128403_("Fake")
            && chapter.m_128342_("Fake").equals(receipt.m_128342_("Fake"))
            && receipt.m_128461_("Dimension").equals(dog.m_9236_().m_46472_().m_135782_().toString())
            && receipt.m_128454_("Until") > dog.m_9236_().m_46467_()
            && receipt.m_128454_("Revision") == dog.actionRevision && dog.expression() == 6;
    }

    private static void finish(companion real, CompoundTag chapter) {
        if (real != null) release(real);
        CompoundTag action = chapter.m_128469_(KEY);
        action.m_128379_("Done", true);
        chapter.m_128365_(KEY, action);
    }

    private static void release(companion dog) {
        CompoundTag receipt = dog.getPersistentData().m_128469_(KEY);
        dog.getPersistentData().m_128473_(KEY);
        // The saved face is put back only if the receipt is this dog's, the revision is unchanged
        // and the face is still 6, so an expression set later is never overwritten.
        if (receipt.m_128441_("Face") && receipt.m_128403_("Real")
            && receipt.m_128342_("Real").equals(dog.m_20148_())
            && receipt.m_128454_("Revision") == dog.actionRevision && dog.expression() == 6)
            dog.expression(receipt.m_128451_("Face"));
    }
}
