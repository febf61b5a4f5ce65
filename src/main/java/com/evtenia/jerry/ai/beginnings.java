/*
 * Gates the companion story's opening and any further adoptions on persistent tags and several
 * shared story records. canAdoptAnother settles play style first, then refreshes recovery from
 * every living non-impostor companion the player may count, and only after that asks recovery,
 * brood and pack. ready and withoutTom both mark the opening complete once the bed has been
 * disturbed, and missing turns the same checks into a hint for the player.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.config;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class beginnings {
    private beginnings() {}

    public static boolean hasTom(Player player) {
        // Reads a flag inside the PlayerPersisted compound; a missing compound or key reads as
        // false.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_("JerryTomAssigned");
    }

    /** Whether the current play style and story state let the player adopt another wolf. */
    public static boolean canAdoptAnother(ServerPlayer player) {
        playstyle mode = playstyle.get(player.f_8924_);
        if (mode.waiting()) return false;
        if (mode.normal() || epilogue.finished(player.f_8924_)) return true;
        CompoundTag data = player.getPersistentData().m_128469_("PlayerPersisted");
        recovery companions = recovery.get(player.f_8924_);
        // Walks every entity in every level so recovery knows about distant companions; with
        // SHARED_COMPANION on, other players' companions count too.
        for (ServerLevel level : player.f_8924_.m_129785_()) for (Entity entity : level.m_8583_())
            if (entity instanceof com.evtenia.jerry.entity.companion dog && dog.m_6084_() && !dog.isImpostor()
                    && (dog.m_21830_(player) || config.SHARED_COMPANION.get())) companions.remember(dog);
        if (companions.adoptionsClosed(player.m_20148_())) return false;
        // For a player who has lost Tom, brood alone decides.
        if (companions.lostTom(player.m_20148_())) return brood.get(player.f_8924_).canAdopt(player);
        if (hasTom(player) || companions.hasTom(player.m_20148_())) return false;
        if (companions.canAdoptAnother(player.m_20148_())) return true;
        // A player who never adopted and has no candidate or shared companion may adopt only while
        // pack counts none for them.
        if (!data.m_128471_("JerryAdopted") && !data.m_128403_("JerryCandidate")
                && !companions.hasSharedCompanion())
            return pack.get(player.f_8924_).count(player.m_20148_(), config.SHARED_COMPANION.get()) == 0;
        // Falls back to companions within 64 blocks, checking again after each one is remembered.
        for (com.evtenia.jerry.entity.companion dog : player.m_284548_().m_6443_(
                com.evtenia.jerry.entity.companion.class, player.m_20191_().m_82400_(64), found ->
                        found.m_6084_() && !found.isImpostor()
                                && (found.m_21830_(player) || config.SHARED_COMPANION.get()))) {
            companions.remember(dog);
            if (companions.canAdoptAnother(player.m_20148_())) return true;
        }
        return false;
    }

    public static boolean ready(com.evtenia.jerry.entity.companion dog) {
        // Completion sticks: once the flag is set, the other checks are skipped.
        if (dog.getPersistentData().m_128471_("JerryOpeningComplete")) return true;
        if (sunbathing.pending(dog)) return false;
        // Needs a disturbed bed, and without Tom also story day 2 or later; && binds tighter than
        // ||, so having Tom skips the day check.
        if (!dog.bloodPlaced || !hasTom(dog) && dog.storyDay() < 2) return false;
        if (!hasTom(dog)) dog.getPersistentData().m_128379_("JerryOpeningWithoutTom", true);
        dog.getPersistentData().m_128379_("JerryOpeningComplete", true);
        return true;
    }

    private static boolean hasTom(com.evtenia.jerry.entity.companion dog) {
        // Tries the owner first, then the companion() player, so either one can supply Tom.
        Player owner = dog.m_269323_() instanceof Player player ? player
                : dog.companion() instanceof Player player ? player : null;
        return dog.getPersistentData().m_128403_("JerryTom")
                || (owner != null && hasTom(owner));
    }

    /** Completes the opening without Tom once the bed is disturbed and the second story day has come. */
    public static boolean withoutTom(com.evtenia.jerry.entity.companion dog) {
        if (bereavement.waiting(dog)) return false;
        if (sunbathing.pending(dog)) return false;
        if (!dog.bloodPlaced || dog.storyDay() < 2) return false;
        // A found first victim clears the Tom-less flag and leaves the opening incomplete.
        if (discovery.firstVictim(dog) != null) {
            dog.getPersistentData().m_128473_("JerryOpeningWithoutTom");
            return false;
        }
        dog.getPersistentData().m_128379_("JerryOpeningWithoutTom", true);
        dog.getPersistentData().m_128379_("JerryOpeningComplete", true);
        return true;
    }

    public static String missing(com.evtenia.jerry.entity.companion dog, Player player) {
        // Calls ready, so asking for the hint can itself complete the opening and set its flags.
        if (ready(dog)) return "";
        if (!dog.bloodPlaced) return "Jerry has not disturbed a bed at home yet.";
        return !dog.getPersistentData().m_128403_("JerryTom") && !hasTom(player)
                ? "Let a day pass with Jerry. You can also adopt another wolf to meet Tom." : "";
    }
}
