/*
 * Tracks one washing session per dog in a compound stored under KEY in its persistent data, in
 * which each player who keeps looking at the washing dog causes one reaction. tick drives
 * everything. It closes the session when any blocking condition holds and reopens it otherwise. It
 * keeps a current observer until its time runs out or sight is lost. Otherwise it picks the
 * nearest unseen watcher and needs the same one on NOTICE_TICKS calls in a row before the dog
 * turns its face and gaze to it for DURATION ticks.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.companion;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Reacts once per player who is seen watching the dog wash. */
public final class witness {
    /**
     * Every session field lives in this one compound, so replacing it in begin also wipes the Seen
     * list and the streak.
     */
    static final String KEY = "WashingWitness";
    public static final int FACE = 2;
    public static final int DURATION = 60;
    private static final int NOTICE_TICKS = 4;
    private static final double RANGE = 16;

    private witness() {}

    public static void begin(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel)) return;
        // finish runs first so a held observer gives back the dog's attention and face before the
        // tag is replaced; the fresh tag has no Seen entries, so every player can be noticed
        // again.
        finish(dog);
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Open", true);
        tag.m_128356_("Started", dog.m_9236_().m_46467_());
        dog.getPersistentData().m_128365_(KEY, tag);
    }

    /** True when the dog is washing, shows the witness face, and its attention is on a player. */
    public static boolean looking(companion dog) {
        return dog.m_6084_() && !dog.ordinaryFace() && !dog.monster()
            && dog.activity() == activity.WASH && dog.scenePose() == 0
            && dog.expression() == FACE && dog.attention() instanceof Player;
    }

    public static void tick(companion dog, boolean nearWater) {
        // Any one of these conditions ends the session through finish.
        if (!(dog.m_9236_() instanceof ServerLevel level) || !nearWater || dog.activity() != activity.WASH
            || dog.actionTicks <= 0 || !dog.m_6084_() || dog.ordinaryFace() || dog.monster() || dog.m_20145_()
            || dog.scenePose() != 0 || dog.funnyTick() != 0 || dog.hugLookTick() > 0 || dog.griefTick() >= 0
            || dog.pleaTick() >= 0 || dog.m_5448_() != null || ritual.owns(dog)
            || liberation.controls(dog) || director.controls(dog)) { finish(dog); return; }
        CompoundTag tag = dog.getPersistentData().m_128469_(KEY);
        // A closed or missing session is reopened here, so the first qualifying call after finish
        // starts with an empty Seen list.
        if (!tag.m_128471_("Open")) { begin(dog); tag = dog.getPersistentData().m_128469_(KEY); }
        long now = level.m_46467_();
        if (tag.m_128403_("Observer")) {
            Player current = level.m_46003_(tag.m_128342_("Observer"));
            // The observer is kept while the time is before Until and it is still visible;
            // otherwise it is released and a new search runs in the same call.
            if (now < tag.m_128454_("Until") && visible(dog, current)) { look(dog, current, tag); return; }
            release(dog, tag);
        }

        CompoundTag seen = tag.m_128469_("Seen");
        ServerPlayer observer = level.m_6907_().stream()
            .filter(player -> !seen.m_128441_(player.m_20148_().toString()))
            .filter(player -> watches(dog, player))
            .min(Comparator.comparingDouble(dog::m_20280_)).orElse(null);
        // Finding no candidate resets the streak, so the count must be reached without a gap.
        if (observer == null) { tag.m_128473_("Noticing"); tag.m_128473_("NoticeTicks"); return; }
        boolean same = tag.m_128403_("Noticing") && tag.m_128342_("Noticing").equals(observer.m_20148_());
        // Example: the same player on three calls gives streaks 1, 2 and 3 and returns each time;
        // the fourth call reaches NOTICE_TICKS of 4 and reacts, while a different player in
        // between restarts at 1.
        int streak = same ? tag.m_128451_("NoticeTicks") + 1 : 1;
        tag.m_128362_("Noticing", observer.m_20148_());
        tag.m_128405_("NoticeTicks", streak);
        if (streak < NOTICE_TICKS) return;

        seen.m_128379_(observer.m_20148_().toString(), true);
        tag.m_128365_("Seen", seen);
        tag.m_128405_("Reactions", tag.m_128451_("Reactions") + 1);
        tag.m_128362_("Observer", observer.m_20148_());
        tag.m_128356_("Until", now + DURATION);
        // The expression shown before the reaction is saved so release can put it back.
        tag.m_128405_("Face", dog.expression());
        tag.m_128473_("Noticing"); tag.m_128473_("NoticeTicks");
        dog.getPersistentData().m_128356_("CaughtWashing", chronology.day(level.m_46468_()) + 1L);
        look(dog, observer, tag);
    }

    private static boolean visible(companion dog, Player player) {
        return player != null && player.m_6084_() && !player.m_5833_() && !player.m_5803_()
            && player.m_9236_() == dog.m_9236_() && dog.m_20280_(player) <= RANGE * RANGE
            && player.m_142582_(dog) && dog.m_142582_(player);
    }

    private static boolean watches(companion dog, Player player) {
        if (!visible(dog, player)) return false;
        Vec3 toDog = dog.m_20191_().m_82399_().m_82546_(player.m_146892_());
        // The length check skips a near-zero vector before it is normalized; the dot product above
        // 0.78 requires the player's facing to point close to the dog.
        return toDog.m_82556_() > 1.0E-4 && player.m_20154_().m_82526_(toDog.m_82541_()) > 0.78;
    }

    private static void look(companion dog, Player player, CompoundTag tag) {
        tag.m_128405_("Attention", player.m_19879_());
        dog.attention(player.m_19879_());
        dog.expression(FACE);
        dog.m_21563_().m_24960_(player, 25.0F, 20.0F);
    }

    private static void release(companion dog, CompoundTag tag) {
        if (!tag.m_128403_("Observer")) return;
        // Attention and face are restored only while they still hold the values look set, so a
        // change made elsewhere meanwhile is not undone.
        if (dog.attentionId() == tag.m_128451_("Attention")) dog.attention(-1);
        if (dog.expression() == FACE && tag.m_128441_("Face")) dog.expression(tag.m_128451_("Face"));
        tag.m_128473_("Observer"); tag.m_128473_("Attention"); tag.m_128473_("Until"); tag.m_128473_("Face");
    }

    public static void finish(companion dog) {
        if (!(dog.m_9236_() instanceof ServerLevel)) return;
        CompoundTag tag = dog.getPersistentData().m_128469_(KEY);
        release(dog, tag); tag.m_128379_("Open", false);
        tag.m_128473_("Noticing"); tag.m_128473_("NoticeTicks");
    }
}
